/*
 * Submits a payment for the selected student and curriculum, shows the outcome in message, and
 * holds isSubmitting true for the duration of the call.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState

internal suspend fun queuePaymentFromScreen(
    appContext: Application,
    profile: AuthProfile?,
    students: List<GuardianStudent>,
    sessionViewModel: SessionViewModel,
    isSubmitting: MutableState<Boolean>,
    selectedStudentIndex: MutableState<Int>,
    selectedCurriculumIndex: MutableState<Int>,
    amount: MutableState<String>,
    message: MutableState<String>
) {
    isSubmitting.value = true
    try {
        // An out-of-range student index throws here and is reported through the generic catch.
        message.value = ElmebexApi.queuePayment(
            appContext = appContext,
            profile = profile,
            student = students[selectedStudentIndex.value],
            curriculumIndex = selectedCurriculumIndex.value,
            amountPaidText = amount.value
        )
    } catch (_: ElmebexApiError.MobileSessionInvalidated) {
        // An invalidated session is handed to the session view model, and message keeps its
        // previous text.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (_: Exception) {
        message.value = "Unable to queue the payment right now."
    }
    isSubmitting.value = false
}
