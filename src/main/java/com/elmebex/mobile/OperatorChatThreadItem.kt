/*
 * Draws one supervisor chat thread as a clickable card in a lazy list and sends its click to
 * OperatorChatThreadClick. Unlike the room card, it has no selected styling: every thread card
 * uses the same background and border. invoke picks the thread by index and hands it to the click
 * handler. It also passes the shared screen state: the selection holders, room meta, loading,
 * error and status holders, pending uploads and the preserved scroll.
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
 * Only items is read directly. selectedThreadKind is a plain value, not a state holder, so it
 * changes only when a new instance is built.
 */
class OperatorChatThreadItem(
    private val items: List<SupervisorChatThread>,
    private val selectedTeacherThreadKindOverride: MutableState<String?>,
    private val scope: CoroutineScope,
    private val selectedThreadKind: String?,
    private val snapshot: MutableState<GuardianChatSnapshot?>,
    private val appContext: Context,
    private val profile: AuthProfile,
    private val selectedClassroomGroupId: MutableState<Int?>,
    private val messageListState: LazyListState,
    private val roomMeta: MutableState<ChatRoomMetaSnapshot?>,
    private val selectedThreadId: MutableState<Int?>,
    private val sessionViewModel: SessionViewModel,
    private val isLoadingOlderMessages: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val statusMessage: MutableState<String?>,
    private val pendingPreservedScroll: MutableState<Pair<Int, Int>?>,
    private val pendingTeacherUploads: MutableState<List<PendingTeacherUpload>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must come from this same list. An index outside it throws.
        val thread = items[index]
        val cardShape = RoundedCornerShape(16.dp)
        val cardColors = CardDefaults.cardColors(containerColor = CardBackground)
        // The colors and border are fixed, so the selected thread is not marked on its card.
        val cardBorder = BorderStroke(1.dp, CardBorder)
        // selectedThreadKind is a value key, so a different kind rebuilds the handler. Changes
        // inside the MutableState keys do not rebuild it; only a new holder object does. The
        // loading, error, status, scroll and upload holders are passed in but are not keys.
        val onClick =
            remember(
                thread,
                selectedTeacherThreadKindOverride,
                scope,
                selectedThreadKind,
                snapshot,
                appContext,
                profile,
                selectedClassroomGroupId,
                messageListState,
                roomMeta,
                selectedThreadId,
                sessionViewModel,
            ) {
                OperatorChatThreadClick(
                    thread,
                    selectedTeacherThreadKindOverride,
                    scope,
                    selectedThreadKind,
                    appContext,
                    profile,
                    messageListState,
                    sessionViewModel,
                    isLoadingOlderMessages,
                    snapshot,
                    isLoading,
                    errorMessage,
                    statusMessage,
                    selectedClassroomGroupId,
                    pendingPreservedScroll,
                    pendingTeacherUploads,
                    roomMeta,
                    selectedThreadId,
                )
            }
        Card(
            onClick = onClick,
            shape = cardShape,
            colors = cardColors,
            border = cardBorder,
        ) {
            // The content gets only the thread, not any selection state.
            OperatorChatThreadCardContent(thread)
        }
    }
}
