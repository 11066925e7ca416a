/*
 * Renders the body of one chat bubble on the operator chat screen: author, text, attachment
 * previews with Download, Refresh and Delete actions, reactions and time. The class holds one
 * message and references to the screen's MutableState holders. invoke passes those holders
 * unchanged to downloadChatAttachment, reloadOperatorChat and deleteOperatorChatMessage. It reads
 * only isLoading itself, so all three action buttons are disabled while isLoading.value is true.
 */
package com.elmebex.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the message, its display form and the shared state holders so the bubble can be drawn by
 * a single invoke call. Every MutableState field is forwarded as the holder object, not its
 * current value.
 */
internal class OperatorChatScreenMessageContent(
    private val message: GuardianChatMessage,
    private val displayMessage: ChatDisplayMessage,
    private val appContext: Context?,
    private val profile: AuthProfile?,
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
    private val forceScrollToBottomToken: MutableState<Int>,
) {
    /**
     * Lays out a column capped at 300 dp wide, with 14 dp horizontal and 10 dp vertical padding
     * and 6 dp between items.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier
            .widthIn(max = 300.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The author line appears only on other people's messages, and is skipped when the
            // author is null or blank.
            if (!message.sentByCurrentUser && !message.author.isNullOrBlank()) {
                Text(text = message.author, color = Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            if (message.text.isNotBlank()) {
                // Blank text is skipped. Throughout the bubble, the sender's own messages use
                // white or translucent white, and others use Ink or Muted.
                Text(text = message.text, color = if (message.sentByCurrentUser) Color.White else Ink)
            }
            // Attachments and the message actions are shown only when at least one attachment has a file name
            if (displayMessage.groupedAttachments.any { !it.mediaFileName.isNullOrBlank() }) {
                // Once any attachment has a file name, every grouped attachment is rendered,
                // including ones without a name. For example, with two attachments where only the
                // second is named, both get a preview and a label.
                for (attachment in displayMessage.groupedAttachments) {
                    ChatAttachmentPreview(
                        appContext!!,
                        profile,
                        attachment,
                        chatAutoDownload,
                        remember(scope, appContext, profile, sessionViewModel, attachment) {
                            {
                                downloadChatAttachment(attachment, scope, appContext, profile, sessionViewModel, isLoading, errorMessage)
                            }
                        },
                    )
                    Text(text = chatAttachmentLabel(attachment), color = if (message.sentByCurrentUser) Color.White else Ink, fontWeight = FontWeight.Medium)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // This button downloads by the whole message, separately from the
                    // per-attachment lambdas passed to the previews.
                    TextButton(onClick = remember(scope, appContext, profile, sessionViewModel, message) {
                        {
                            downloadChatAttachment(message, scope, appContext, profile, sessionViewModel, isLoading, errorMessage)
                        }
                    }, enabled = !isLoading.value) {
                        Text("Download")
                    }
                    // The keys are the state holder objects, not their values, so the lambda
                    // survives value changes and the holders are read only when the button is
                    // clicked.
                    TextButton(onClick = remember(scope, isSupportChatMode, selectedSupportRoomId, snapshot, appContext, profile, selectedThreadId, selectedThreadKind, selectedClassroomGroupId, usesClassroomFamilyInbox, threads, liveGroups, pendingApprovals, roomMeta, sessionViewModel) {
                        {
                            reloadOperatorChat(
                                scope, isSupportChatMode, appContext, profile, selectedThreadKind, usesClassroomFamilyInbox,
                                sessionViewModel, isLoading, errorMessage, statusMessage, selectedSupportRoomId, snapshot,
                                selectedThreadId, selectedClassroomGroupId, threads, liveGroups, pendingApprovals, roomMeta,
                                pendingPreservedScroll, forceScrollToBottomToken,
                            )
                        }
                    }, enabled = !isLoading.value) {
                        Text("Refresh")
                    }
                    // Delete is offered only on messages sent by the current user.
                    if (message.sentByCurrentUser) {
                        TextButton(onClick = remember(scope, isSupportChatMode, snapshot, appContext, profile, selectedSupportRoomId, selectedThreadId, selectedThreadKind, selectedClassroomGroupId, usesClassroomFamilyInbox, threads, liveGroups, pendingApprovals, roomMeta, sessionViewModel, message) {
                            {
                                deleteOperatorChatMessage(
                                    message, scope, isSupportChatMode, appContext, profile, selectedThreadKind,
                                    usesClassroomFamilyInbox, sessionViewModel, isLoading, errorMessage, statusMessage,
                                    selectedSupportRoomId, snapshot, selectedThreadId, selectedClassroomGroupId, threads,
                                    liveGroups, pendingApprovals, roomMeta,
                                )
                            }
                        }, enabled = !isLoading.value) {
                            Text("Delete")
                        }
                    }
                }
            }
            // The reaction pill appears only for a positive count. A 999 dp corner radius gives
            // the card fully rounded ends at any height.
            if (displayMessage.reactionCount > 0) {
                Card(shape = RoundedCornerShape(999.dp), colors = CardDefaults.cardColors(containerColor = (if (message.sentByCurrentUser) Color.White.copy(alpha = 0.18f) else Primary.copy(alpha = 0.12f)))) {
                    ChatReactionsRow(displayMessage, message)
                }
            }
            // The timestamp is always shown, at 85 percent white on the user's own messages and
            // Muted on others.
            Text(text = message.time, color = if (message.sentByCurrentUser) Color.White.copy(alpha = 0.85f) else Muted, fontSize = 12.sp)
        }
    }
}
