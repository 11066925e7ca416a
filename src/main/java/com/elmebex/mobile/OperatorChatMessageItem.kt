/*
 * Renders one message row in a lazy chat list. It picks the entry at the given index, places it at
 * the start or end, wraps it in a rounded card, and hands all body rendering to
 * OperatorChatScreenMessageContent. The class keeps no state of its own. Every MutableState it
 * receives is passed on as the same object, so writes the message content makes to loading, error,
 * selection, thread or scroll state are seen wherever else the screen reads those states.
 */
package com.elmebex.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Built from the list it draws and the screen's shared states. invoke reads items directly, so the
 * index it gets must come from this same list.
 */
internal class OperatorChatMessageItem(
    private val items: List<ChatDisplayMessage>,
    private val appContext: Context,
    private val profile: AuthProfile,
    private val chatAutoDownload: Boolean,
    private val scope: CoroutineScope,
    private val sessionViewModel: SessionViewModel,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isSupportChatMode: Boolean,
    private val selectedSupportRoomId: MutableState<Int?>,
    private val snapshot: MutableState<GuardianChatSnapshot?>,
    private val selectedThreadId: MutableState<Int?>,
    private val selectedThreadKind: String,
    private val selectedClassroomGroupId: MutableState<Int?>,
    private val usesClassroomFamilyInbox: Boolean,
    private val threads: MutableState<List<SupervisorChatThread>>,
    private val liveGroups: MutableState<List<LiveGroupChatTarget>>,
    private val pendingApprovals: MutableState<List<PendingChatMediaApproval>>,
    private val roomMeta: MutableState<ChatRoomMetaSnapshot?>,
    private val statusMessage: MutableState<String?>,
    private val pendingPreservedScroll: MutableState<Pair<Int, Int>?>,
    private val forceScrollToBottomToken: MutableState<Int>
) {
    /**
     * Draws the entry at index. An index outside 0 until items.size throws when items is read, so
     * the lazy list's item count must equal items.size.
     */
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val display = items[index]
        // Only the primary message decides alignment and card colour, while the whole display
        // entry still goes to the content renderer below.
        val message = display.primaryMessage
        // Own messages are aligned to the end and tinted with the accent colour.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (message.sentByCurrentUser) Arrangement.End else Arrangement.Start
        ) {
            Card(
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (message.sentByCurrentUser) Accent else Color.White
                )
            ) {
                // The value this call returns is then invoked with this, the card's ColumnScope
                // receiver, so the message body is laid out as the card's column content.
                OperatorChatScreenMessageContent(
                    message = message,
                    displayMessage = display,
                    appContext = appContext,
                    profile = profile,
                    chatAutoDownload = chatAutoDownload,
                    scope = scope,
                    sessionViewModel = sessionViewModel,
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    isSupportChatMode = isSupportChatMode,
                    selectedSupportRoomId = selectedSupportRoomId,
                    snapshot = snapshot,
                    selectedThreadId = selectedThreadId,
                    selectedThreadKind = selectedThreadKind,
                    selectedClassroomGroupId = selectedClassroomGroupId,
                    usesClassroomFamilyInbox = usesClassroomFamilyInbox,
                    threads = threads,
                    liveGroups = liveGroups,
                    pendingApprovals = pendingApprovals,
                    roomMeta = roomMeta,
                    statusMessage = statusMessage,
                    pendingPreservedScroll = pendingPreservedScroll,
                    forceScrollToBottomToken = forceScrollToBottomToken
                )(this)
            }
        }
    }
}
