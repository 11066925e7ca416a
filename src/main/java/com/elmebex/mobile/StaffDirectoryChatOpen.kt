/*
 * Asks the server for the campus chat room of a staff member and opens it when a positive room id
 * comes back. Otherwise the failure is shown as a status message through onStateChange.
 */
package com.elmebex.mobile

import android.app.Application

internal suspend fun openStaffChat(
    onStateChange: (StaffDirectoryUiState) -> Unit,
    state: StaffDirectoryUiState,
    entry: StaffDirectoryEntry,
    appContext: Application,
    profile: AuthProfile,
    onOpenChat: (Int) -> Unit,
    sessionViewModel: SessionViewModel
) {
    // Every later copy starts from the same state passed in, so it replaces this progress text. On
    // success it stays in place.
    onStateChange(state.copy(statusMessage = "Opening chat for ${entry.fullName}..."))
    try {
        val (roomId, errorMessage) = ElmebexApi.fetchStaffCampusChatRoomId(
            context = appContext,
            profile = profile,
            teacherId = entry.teacherId
        )
        // A room id of zero or below means no room, and the server's error text is shown if it is
        // not blank.
        if (roomId > 0) {
            onOpenChat(roomId)
        } else {
            onStateChange(
                state.copy(
                    statusMessage = errorMessage.ifBlank { "Unable to open this staff chat." }
                )
            )
        }
    } catch (invalidated: ElmebexApiError.MobileSessionInvalidated) {
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (e: Exception) {
        onStateChange(state.copy(statusMessage = "Unable to open this staff chat right now."))
    }
}
