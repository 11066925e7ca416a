package com.elmebex.mobile

import android.content.Context
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens a support room: selects it at once (so its card shows selected while loading), then loads
 * the room's newest page, where the screen lands the list.
 */
internal class OperatorChatRoomClick(
    private val room: GuardianChatRoom,
    private val selectedSupportRoomId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val profile: AuthProfile,
    private val messageListState: LazyListState,
    private val sessionViewModel: SessionViewModel,
    private val isLoadingOlderMessages: MutableState<Boolean>,
    private val snapshot: MutableState<GuardianChatSnapshot?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val pendingPreservedScroll: MutableState<Pair<Int, Int>?>,
) : () -> Unit {
    override fun invoke() {
        selectedSupportRoomId.value = room.id
        // A scroll kept for the previous room's older page must not move the new room's list.
        pendingPreservedScroll.value = null
        scope.launch {
            // A fling still running on the previous list must not carry over to this one.
            messageListState.stopScroll()
            runChatRequest(sessionViewModel, isLoading, errorMessage) {
                snapshot.value = ElmebexApi.fetchSupervisorSupportChat(appContext, profile, room.id, offset = 0, limit = CHAT_PAGE_SIZE)
                // An older-page load still running for the previous room is dropped when it ends.
                isLoadingOlderMessages.value = false
            }
        }
    }
}
