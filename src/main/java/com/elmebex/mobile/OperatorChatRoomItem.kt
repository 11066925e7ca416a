/*
 * Draws one support room as a clickable card in a lazy list and sends its click to
 * OperatorChatRoomClick. The class holds the room list and shared screen state. invoke picks the
 * room by index and highlights it when its id equals the selected room id. It then passes the
 * shared state holders, unchanged, to the click handler.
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
 * Only items and selectedSupportRoomId are read here. Every other field is passed straight through
 * to the click handler.
 */
class OperatorChatRoomItem(
    private val items: List<GuardianChatRoom>,
    private val selectedSupportRoomId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val snapshot: MutableState<GuardianChatSnapshot?>,
    private val appContext: Context,
    private val profile: AuthProfile,
    private val messageListState: LazyListState,
    private val sessionViewModel: SessionViewModel,
    private val isLoadingOlderMessages: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val pendingPreservedScroll: MutableState<Pair<Int, Int>?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must come from this same list. An index outside it throws.
        val room = items[index]
        // This one flag drives both the tinted background and the stronger primary border. An
        // unselected card falls back to the plain card colors.
        val selected = selectedSupportRoomId.value == room.id
        val containerColor = if (selected) Accent.copy(alpha = 0.08f) else CardBackground
        val cardShape = RoundedCornerShape(16.dp)
        val cardColors = CardDefaults.cardColors(containerColor = containerColor)
        val cardBorder = BorderStroke(
            1.dp,
            if (selected) Primary.copy(alpha = 0.35f) else CardBorder,
        )
        // The keys are the MutableState holders themselves, not their values. A new selected id
        // therefore does not rebuild the handler. Only a different room or a different holder
        // object does. isLoadingOlderMessages, isLoading, errorMessage and pendingPreservedScroll
        // are passed in but are not keys.
        val onClick =
            remember(
                room,
                selectedSupportRoomId,
                scope,
                snapshot,
                appContext,
                profile,
                messageListState,
                sessionViewModel,
            ) {
                OperatorChatRoomClick(
                    room,
                    selectedSupportRoomId,
                    scope,
                    appContext,
                    profile,
                    messageListState,
                    sessionViewModel,
                    isLoadingOlderMessages,
                    snapshot,
                    isLoading,
                    errorMessage,
                    pendingPreservedScroll,
                )
            }
        Card(
            onClick = onClick,
            shape = cardShape,
            colors = cardColors,
            border = cardBorder,
        ) {
            // The card content gets the same selected flag that chose the colors above.
            OperatorChatRoomCardContent(selected, room)
        }
    }
}
