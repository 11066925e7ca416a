/*
 * Uploads the selected local file as a doctor's note for the leave request in detail, with
 * isUploadingNote as its busy flag. A successful upload stores the server's reply as the message
 * and clears the selection. It then reloads the dashboard, followed by the request detail. Any
 * other exception except session invalidation sets a fixed failure message and marks the outcome
 * unsuccessful.
 */
package com.elmebex.mobile

import android.app.Application
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun uploadLeaveDoctorNote(
    appContext: Application,
    profile: AuthProfile,
    sessionViewModel: SessionViewModel,
    isUploadingNote: MutableState<Boolean>,
    detail: MutableState<LeaveRequestDetail?>,
    selectedNote: MutableState<LocalChatMedia?>,
    message: MutableState<String>,
    isSuccess: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    dashboard: MutableState<LeaveDashboardSnapshot?>,
    selectedLeaveTypeIndex: MutableState<Int>,
    approverComment: MutableState<String>
) {
    isUploadingNote.value = true
    try {
        val requestId = detail.value!!.requestId
        // A missing request or a missing note throws here inside the try, which ends in the
        // generic failure message.
        val note = selectedNote.value!!
        val result = ElmebexApi.uploadLeaveDoctorNote(
            appContext,
            profile,
            requestId,
            note.file
        )
        message.value = result
        isSuccess.value = true
        // Cleared only after the upload returns, so a failed upload leaves the chosen file
        // selected.
        selectedNote.value = null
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
        // approverComment is passed only to this reload; the upload call itself does not send it.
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
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (e: Exception) {
        message.value = "Unable to upload the doctor's note right now."
        isSuccess.value = false
    }
    isUploadingNote.value = false
}
