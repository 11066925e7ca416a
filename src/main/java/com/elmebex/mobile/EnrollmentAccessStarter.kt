/*
 * Starts enrollment verification for an already normalized enrollment number, writing the server's
 * snapshot and message into shared Compose state while a loading flag is set.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState

internal suspend fun submitEnrollmentAccess(
    appContext: Application,
    profile: AuthProfile,
    normalizedEnrollmentNumber: String,
    sessionViewModel: SessionViewModel,
    isLoading: MutableState<Boolean>,
    verificationCode: MutableState<String>,
    snapshot: MutableState<EnrollmentAccessSnapshot?>,
    statusMessage: MutableState<String>,
    enrollmentNumber: MutableState<String>
) {
    isLoading.value = true
    // Clears any earlier code before a new verification starts.
    verificationCode.value = ""

    try {
        val result = ElmebexApi.startEnrollmentAccess(appContext, profile, normalizedEnrollmentNumber)
        snapshot.value = result
        statusMessage.value = result.message
        // Keeps the server's enrollment id, and falls back to the submitted number when that id is
        // blank.
        enrollmentNumber.value = result.enrollmentId.ifBlank { normalizedEnrollmentNumber }
    } catch (_: ElmebexApiError.MobileSessionInvalidated) {
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (error: Exception) {
        statusMessage.value = error.message ?: "Unable to start enrollment verification right now."
    }

    isLoading.value = false
}
