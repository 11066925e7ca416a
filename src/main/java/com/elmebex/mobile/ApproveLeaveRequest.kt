/*
 * Approves the leave request held in detail through ElmebexApi, trimming the approver comment
 * first, and reports the outcome through the shared message and isSuccess states. On success it
 * reloads the dashboard and then this request's detail, reusing the captured requestId.
 * isSubmitting stays raised for the whole call.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun approveLeaveRequest(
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
        // A null detail throws here inside the try, so it ends in the generic failure message
        // instead of escaping the function.
        val requestId = detail.value!!.requestId
        val result = ElmebexApi.approveLeaveRequest(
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
        // A session invalidation leaves message and isSuccess as they were and hands control to
        // the session view model.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (e: Exception) {
        message.value = "Unable to approve this leave request right now."
        isSuccess.value = false
    }
    // Runs after success and after either catch branch, so the submitting flag is cleared in all
    // three cases.
    isSubmitting.value = false
}
