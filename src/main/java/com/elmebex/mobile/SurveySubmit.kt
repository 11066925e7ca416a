/*
 * Submits the current survey answers and reports the result through the caller's state holders,
 * clearing both messages first.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState

internal suspend fun submitSurvey(
    appContext: Application,
    profile: AuthProfile,
    sessionViewModel: SessionViewModel,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    successMessage: MutableState<String>,
    answers: MutableState<List<Int>>
) {
    isSubmitting.value = true
    errorMessage.value = ""
    successMessage.value = ""
    try {
        val message = ElmebexApi.submitSurveyAnswers(
            context = appContext,
            profile = profile,
            answers = answers.value
        )
        // A blank server reply is replaced with a default confirmation.
        successMessage.value = message.ifBlank { "Survey submitted." }
    } catch (invalidated: ElmebexApiError.MobileSessionInvalidated) {
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (e: Exception) {
        errorMessage.value = "Unable to submit the survey right now."
    }
    // Reset after success and after either failure branch, so the form can be submitted again.
    isSubmitting.value = false
}
