/*
 * Sends the leave form to the server and, if a note is selected, uploads it against the returned
 * request id. It then shows a combined message, resets the form and reloads the dashboard and the
 * new request's detail. The MutableState parameters hold the screen's state: they are read as
 * input and written with the results. An invalidated mobile session from either call goes to the
 * session view model. Any other submission failure shows a generic error.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * This must run inside a coroutine, and scope is only passed on to the loaders.
 */
internal suspend fun submitLeaveRequest(
    appContext: Application,
    profile: AuthProfile,
    currentSnapshot: LeaveDashboardSnapshot,
    sessionViewModel: SessionViewModel,
    isSubmitting: MutableState<Boolean>,
    selectedLeaveTypeIndex: MutableState<Int>,
    fromDate: MutableState<String>,
    fromTime: MutableState<String>,
    toDate: MutableState<String>,
    toTime: MutableState<String>,
    reason: MutableState<String>,
    isEmergency: MutableState<Boolean>,
    selectedNote: MutableState<LocalChatMedia?>,
    message: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    dashboard: MutableState<LeaveDashboardSnapshot?>,
    detail: MutableState<LeaveRequestDetail?>,
    approverComment: MutableState<String>
) {
    isSubmitting.value = true
    try {
        // An index out of range gives null, so the request goes out with an empty leave type id,
        // for example index 5 when there are three types.
        val leaveType = currentSnapshot.leaveTypes.getOrNull(selectedLeaveTypeIndex.value)
        // Every text field is trimmed before it is sent, and the returned request id can be blank.
        val (submissionMessage, requestId) = ElmebexApi.createLeaveRequest(
            appContext = appContext,
            profile = profile,
            leaveTypeId = leaveType?.id.orEmpty(),
            fromDate = fromDate.value.trim(),
            fromTime = fromTime.value.trim(),
            toDate = toDate.value.trim(),
            toTime = toTime.value.trim(),
            reason = reason.value.trim(),
            emergency = isEmergency.value
        )
        val baseMessage = submissionMessage.ifBlank { "Leave request submitted." }
        // The note can only be uploaded once the server has returned a request id; with no id the
        // selected note is dropped when the form resets. A failed upload is told after the
        // submission, which stands.
        val noteMessage = if (selectedNote.value != null && requestId.isNotBlank()) {
            try {
                // The text returned by the upload becomes the note message.
                ElmebexApi.uploadLeaveDoctorNote(
                    appContext = appContext,
                    profile = profile,
                    requestId = requestId,
                    file = selectedNote.value!!.file
                )
            } catch (error: ElmebexApiError.MobileSessionInvalidated) {
                // This rethrow lets the outer catch hand session loss to the view model instead of
                // showing an upload error.
                throw error
            } catch (error: Exception) {
                "Unable to upload the doctor's note right now."
            }
        } else {
            ""
        }
        // The note upload result is appended only when it has something to say
        message.value = if (noteMessage.isBlank()) baseMessage else "$baseMessage $noteMessage".trim()
        // Success is set before the reloads, and they receive message and isSuccess as well.
        isSuccess.value = true
        reason.value = ""
        isEmergency.value = false
        selectedNote.value = null
        // The dates reset to today, the start time to now and the end time to the next hour.
        fromDate.value = currentDateText()
        fromTime.value = currentTimeText()
        toDate.value = currentDateText()
        toTime.value = nextHourText()
        // The dashboard reloads only after the form has been reset, and it shares the same index
        // and message state.
        loadDashboard(
            scope = scope,
            appContext = appContext,
            profile = profile,
            sessionViewModel = sessionViewModel,
            isLoading = isLoading,
            dashboard = dashboard,
            selectedLeaveTypeIndex = selectedLeaveTypeIndex,
            message = message,
            isSuccess = isSuccess
        )
        if (requestId.isNotBlank()) {
            // This fills detail and approverComment for the request just created.
            loadDetail(
                scope = scope,
                appContext = appContext,
                profile = profile,
                sessionViewModel = sessionViewModel,
                isLoading = isLoading,
                detail = detail,
                approverComment = approverComment,
                message = message,
                isSuccess = isSuccess,
                requestId = requestId
            )
        }
    } catch (error: ElmebexApiError.MobileSessionInvalidated) {
        // Message and isSuccess keep their previous values in this path.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (error: Exception) {
        message.value = "Unable to submit the leave request right now."
        isSuccess.value = false
    }
    // This runs after success and after either caught failure, so the submitting flag is always
    // cleared in those paths.
    isSubmitting.value = false
}
