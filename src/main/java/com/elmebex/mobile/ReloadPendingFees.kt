/*
 * Reloads a student's pending fees by delegating to loadPendingFees with isRefresh set, passing
 * along every state holder it may update.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState

internal suspend fun reloadPendingFees(
    student: GuardianStudent?,
    appContext: Application,
    profile: AuthProfile?,
    sessionViewModel: SessionViewModel,
    isRefreshing: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    rows: MutableState<List<GuardianPendingFeeRow>>
) {
    // A null student is forwarded unchanged to loadPendingFees.
    loadPendingFees(
        student = student,
        appContext = appContext,
        profile = profile,
        sessionViewModel = sessionViewModel,
        isRefreshing = isRefreshing,
        isLoading = isLoading,
        errorMessage = errorMessage,
        rows = rows,
        isRefresh = true
    )
}
