/*
 * Checks a normalized enrollment number and verification code with the server, storing the
 * returned snapshot and message in shared state while the loading flag is set.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState

internal suspend fun verifyEnrollmentAccessCode(
    appContext: Application,
    profile: AuthProfile,
    normalizedEnrollmentNumber: String,
    normalizedVerificationCode: String,
    sessionViewModel: SessionViewModel,
    isLoading: MutableState<Boolean>,
    snapshot: MutableState<EnrollmentAccessSnapshot?>,
    statusMessage: MutableState<String>
) {
    isLoading.value = true

    try {
        val result = ElmebexApi.verifyEnrollmentAccess(
            appContext,
            profile,
            normalizedEnrollmentNumber,
            normalizedVerificationCode
        )
        snapshot.value = result
        statusMessage.value = result.message
    } catch (_: ElmebexApiError.MobileSessionInvalidated) {
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (error: Exception) {
        // Falls back to a fixed message when the error carries none.
        statusMessage.value = error.message ?: "Unable to verify the parent code right now."
    }

    isLoading.value = false
}
