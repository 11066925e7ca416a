/*
 * Sends a child request for one student through ElmebexApi, holding isSubmitting true for the
 * duration and writing the server reply or an error text into the shared message state.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState

internal suspend fun sendChildRequest(
    appContext: Application,
    profile: AuthProfile,
    student: GuardianStudent,
    sessionViewModel: SessionViewModel,
    isSubmitting: MutableState<Boolean>,
    selectedOption: MutableState<Int>,
    message: MutableState<String?>
) {
    isSubmitting.value = true
    try {
        val option = selectedOption.value
        val result = ElmebexApi.requestChild(appContext, profile, student, option)
        message.value = result
    } catch (e: ElmebexApiError.MobileSessionInvalidated) {
        // An invalidated mobile session leaves message untouched and hands control to the session
        // view model instead.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (e: Exception) {
        message.value = "Unable to send the request right now."
    }
    isSubmitting.value = false
}
