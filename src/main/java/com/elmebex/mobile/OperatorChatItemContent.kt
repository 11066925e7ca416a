/*
 * Renders one chat thread row of a lazy list as a clickable card. The class holds the thread list
 * and the screen's shared state holders. invoke looks up the thread at the given index, works out
 * whether it is selected, and styles the card from that. A click passes the thread and every state
 * holder to OperatorChatThreadClick, so each row acts on the same screen-wide state.
 */
package com.elmebex.mobile

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState is supplied by the caller, so writes made through a row's click are seen
 * wherever else the screen reads that state.
 */
internal class OperatorChatItemContent(
    private val items: List<SupervisorChatThread>,
    private val coroutineScope: CoroutineScope,
    private val selectedThreadKind: String?,
    private val snapshotState: MutableState<GuardianChatSnapshot?>,
    private val appContext: Context,
    private val profile: AuthProfile,
    private val selectedClassroomGroupIdState: MutableState<Int?>,
    private val messageListState: LazyListState,
    private val roomMetaState: MutableState<ChatRoomMetaSnapshot?>,
    private val selectedThreadIdState: MutableState<Int?>,
    private val sessionViewModel: SessionViewModel,
    private val isLoadingOlderMessagesState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val statusMessageState: MutableState<String?>,
    private val pendingPreservedScrollState: MutableState<Pair<Int, Int>?>,
    private val pendingTeacherUploadsState: MutableState<List<PendingTeacherUpload>>
) {
    /**
     * Called once per list index; the index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index]
        val isSelected = selectedThreadIdState.value == thread.chatRoomId
        // A selected row gets Accent at 8% alpha as its background and Primary at 35% alpha as its
        // border. Other rows use the plain card colors.
        val backgroundColor = if (isSelected) Accent.copy(alpha = 0.08f) else CardBackground
        val borderColor = if (isSelected) Primary.copy(alpha = 0.35f) else CardBorder
        // The click handler is remembered against the thread and the listed keys, so a row keeps
        // the same lambda across recompositions until one of those keys changes.
        Card(
            onClick = remember(
                coroutineScope,
                selectedThreadKind,
                snapshotState,
                appContext,
                profile,
                selectedClassroomGroupIdState,
                messageListState,
                roomMetaState,
                selectedThreadIdState,
                sessionViewModel,
                thread
            ) {
                OperatorChatThreadClick(
                    thread,
                    coroutineScope,
                    selectedThreadKind,
                    appContext,
                    profile,
                    messageListState,
                    sessionViewModel,
                    isLoadingOlderMessagesState,
                    snapshotState,
                    isLoadingState,
                    errorMessageState,
                    statusMessageState,
                    selectedClassroomGroupIdState,
                    pendingPreservedScrollState,
                    pendingTeacherUploadsState,
                    roomMetaState,
                    selectedThreadIdState
                )
            },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = backgroundColor),
            border = BorderStroke(1.dp, borderColor),
            content = {
                OperatorChatThreadContent(isSelected, thread)
            }
        )
    }
}
