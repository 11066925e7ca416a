package com.elmebex.mobile

import android.content.Context
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens an inbox thread: selects it, drops what belonged to the previous one (recipient editor,
 * status, pending uploads, kept scroll), then loads the thread's newest page in the selected
 * classroom group. Teachers' thread cards also pass the override that makes the thread's kind the
 * one sent with replies; the supervisors' cards have none.
 */
internal class OperatorChatThreadClick(
    private val thread: SupervisorChatThread,
    private val selectedTeacherThreadKindOverride: MutableState<String?>?,
    private val scope: CoroutineScope,
    private val selectedThreadKind: String?,
    private val appContext: Context,
    private val profile: AuthProfile,
    private val messageListState: LazyListState,
    private val sessionViewModel: SessionViewModel,
    private val isLoadingOlderMessages: MutableState<Boolean>,
    private val snapshot: MutableState<GuardianChatSnapshot?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val statusMessage: MutableState<String?>,
    private val selectedClassroomGroupId: MutableState<Int?>,
    private val pendingPreservedScroll: MutableState<Pair<Int, Int>?>,
    private val pendingTeacherUploads: MutableState<List<PendingTeacherUpload>>,
    private val roomMeta: MutableState<ChatRoomMetaSnapshot?>,
    private val selectedThreadId: MutableState<Int?>,
) : () -> Unit {
    /**
     * For the supervisors' cards: the override is null, so the safe call in invoke leaves the
     * thread kind alone.
     */
    constructor(
        thread: SupervisorChatThread,
        scope: CoroutineScope,
        selectedThreadKind: String?,
        appContext: Context,
        profile: AuthProfile,
        messageListState: LazyListState,
        sessionViewModel: SessionViewModel,
        isLoadingOlderMessages: MutableState<Boolean>,
        snapshot: MutableState<GuardianChatSnapshot?>,
        isLoading: MutableState<Boolean>,
        errorMessage: MutableState<String?>,
        statusMessage: MutableState<String?>,
        selectedClassroomGroupId: MutableState<Int?>,
        pendingPreservedScroll: MutableState<Pair<Int, Int>?>,
        pendingTeacherUploads: MutableState<List<PendingTeacherUpload>>,
        roomMeta: MutableState<ChatRoomMetaSnapshot?>,
        selectedThreadId: MutableState<Int?>,
    ) : this(
        thread, null, scope, selectedThreadKind, appContext, profile, messageListState, sessionViewModel,
        isLoadingOlderMessages, snapshot, isLoading, errorMessage, statusMessage, selectedClassroomGroupId,
        pendingPreservedScroll, pendingTeacherUploads, roomMeta, selectedThreadId,
    )

    override fun invoke() {
        // Tapping the open thread again keeps what is on screen.
        if (selectedThreadId.value == thread.chatRoomId && selectedThreadKind == thread.threadKind) return
        // The selection changes at once, but the previous thread's snapshot stays on screen until
        // the fetch below replaces it.
        selectedThreadId.value = thread.chatRoomId
        // Has no effect when the override is null.
        selectedTeacherThreadKindOverride?.value = thread.threadKind
        roomMeta.value = null
        statusMessage.value = null
        pendingPreservedScroll.value = null
        // Emptied now so the old thread's uploads never show under the new one; the fetch result
        // refills it.
        pendingTeacherUploads.value = emptyList()
        scope.launch {
            // A fling still running on the previous list must not carry over to this one.
            messageListState.stopScroll()
            runChatRequest(sessionViewModel, isLoading, errorMessage) {
                // A null classroom group is sent as 0. Offset 0 with CHAT_PAGE_SIZE asks for the
                // newest page only.
                val result = ElmebexApi.fetchSupervisorThread(
                    context = appContext,
                    profile = profile,
                    roomId = thread.chatRoomId,
                    selectedGroupId = selectedClassroomGroupId.value ?: 0,
                    offset = 0,
                    limit = CHAT_PAGE_SIZE
                )
                snapshot.value = result
                pendingTeacherUploads.value = result.pendingTeacherUploads
                // Paging of older messages starts over for the new thread.
                isLoadingOlderMessages.value = false
            }
        }
    }
}
