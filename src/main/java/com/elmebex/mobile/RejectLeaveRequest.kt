/*
 * Rejects the leave request held in detail via ElmebexApi with the trimmed approver comment,
 * following the same steps as approval. isSubmitting is raised for the duration, and the server's
 * reply becomes the success message. The dashboard is reloaded, then this request's detail.
 * Failures map to a fixed message, except session invalidation.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun rejectLeaveRequest(
    appContext: Application,
    profile: AuthProfile,
    sessionViewModel: SessionViewModel,
    isSubmitting: MutableState<Boolean>,
    detail: MutableState<LeaveRequestDetail?>,
    approverComment: MutableState<String>,
    message: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    dashboard: MutableState<LeaveDashboardSnapshot?>,
    selectedLeaveTypeIndex: MutableState<Int>
) {
    isSubmitting.value = true
    try {
        // requestId is read once here and reused for the detail reload below, so that reload
        // targets the request that was just rejected.
        val requestId = detail.value!!.requestId
        val result = ElmebexApi.rejectLeaveRequest(
            appContext,
            profile,
            requestId,
            approverComment.value.trim()
        )
        message.value = result
        isSuccess.value = true
        loadDashboard(
            scope,
            appContext,
            profile,
            sessionViewModel,
            isLoading,
            dashboard,
            selectedLeaveTypeIndex,
            message,
            isSuccess
        )
        loadDetail(
            scope,
            appContext,
            profile,
            sessionViewModel,
            isLoading,
            detail,
            approverComment,
            message,
            isSuccess,
            requestId
        )
    } catch (e: ElmebexApiError.MobileSessionInvalidated) {
        // Session invalidation skips the failure message, and message and isSuccess keep their
        // previous values.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (e: Exception) {
        message.value = "Unable to reject this leave request right now."
        isSuccess.value = false
    }
    // Cleared on every path out of the try, including both catch branches.
    isSubmitting.value = false
}
