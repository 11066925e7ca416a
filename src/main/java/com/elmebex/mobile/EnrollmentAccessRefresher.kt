/*
 * Packages a refresh of verified files as a zero-argument function object, so it can be passed
 * wherever a () -> Unit callback is expected; each call forwards the same captured scope, state
 * holders, profile and session view model to refreshVerifiedFiles.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class EnrollmentAccessRefresher(
    private val scope: CoroutineScope,
    private val snapshot: MutableState<EnrollmentAccessSnapshot?>,
    private val enrollmentNumber: MutableState<String>,
    private val appContext: Application,
    private val profile: AuthProfile,
    private val sessionViewModel: SessionViewModel,
    private val isLoading: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        refreshVerifiedFiles(
            scope = scope,
            snapshot = snapshot,
            enrollmentNumber = enrollmentNumber,
            appContext = appContext,
            profile = profile,
            sessionViewModel = sessionViewModel,
            isLoading = isLoading,
            statusMessage = statusMessage
        )
    }
}
