/*
 * Keeps all chat state in remembered holders and passes them to top-level helpers.
 * reloadOperatorChat and deleteOperatorChatMessage call loadOperatorChat, which fetches either the
 * support chat or the inbox plus the open thread and writes the results into the holders.
 * runChatRequest wraps each request with a loading flag, session handling and error text.
 * groupChatMessages turns loaded messages into bubbles, shown newest first in a reversed list, and
 * loadOlder prepends earlier pages. Sending, deleting, approving or rejecting media and saving
 * room recipients each end by loading the chat again; the smaller composables draw cards,
 * attachments, pending uploads and the recipient editor.
 */
package com.elmebex.mobile

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Messages per page; older pages start at the snapshot's nextOffset. */
internal const val CHAT_PAGE_SIZE = 10

/**
 * Chat for guardians, teachers and supervisors: the support rooms, and for staff the inbox
 * (threads, live groups, pending media approvals). A staff chat opened from the directory
 * (initialRoomId) lands on its room in the support chat.
 */
@Composable
fun ChatScreen(sessionViewModel: SessionViewModel, profile: AuthProfile, initialRoomId: Int?) {
    // The application context goes to every request, download and file opener on this screen.
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // One list state is shared by the message list, both scroll effects and loadOlder.
    val messageListState = rememberLazyListState()
    val isLoading = remember { mutableStateOf(false) }
    // A separate flag from isLoading, so fetching older pages disables only its own button and
    // never the Send button.
    val isLoadingOlderMessages = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val snapshot = remember { mutableStateOf<GuardianChatSnapshot?>(null) }
    // Seeded from the directory's room; null lets the first load take the room the server picks.
    val selectedSupportRoomId = remember { mutableStateOf(initialRoomId) }
    val selectedThreadId = remember { mutableStateOf<Int?>(null) }
    // When set, this kind wins over the kind of the selected thread.
    val selectedTeacherThreadKindOverride = remember { mutableStateOf<String?>(null) }
    val selectedClassroomGroupId = remember { mutableStateOf<Int?>(null) }
    val selectedLiveGroup = remember { mutableStateOf<LiveGroupChatTarget?>(null) }
    val threads = remember { mutableStateOf(emptyList<SupervisorChatThread>()) }
    val liveGroups = remember { mutableStateOf(emptyList<LiveGroupChatTarget>()) }
    val pendingApprovals = remember { mutableStateOf(emptyList<PendingChatMediaApproval>()) }
    val pendingTeacherUploads = remember { mutableStateOf(emptyList<PendingTeacherUpload>()) }
    val roomMeta = remember { mutableStateOf<ChatRoomMetaSnapshot?>(null) }
    // Holds the item index and scroll offset to restore after older messages are added; null when
    // no restore is pending.
    val pendingPreservedScroll = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Each successful reload increments it. 0 means nothing has loaded yet, so the scroll effect
    // does nothing.
    val forceScrollToBottomToken = remember { mutableStateOf(0) }
    val selectedMedia = remember { mutableStateOf(emptyList<LocalChatMedia>()) }
    val draft = remember { mutableStateOf("") }
    // Only read for non-guardians; guardians are always in the support chat.
    var inboxMode by remember { mutableStateOf(false) }
    var showApprovals by remember { mutableStateOf(false) }

    // Guardians always get the support chat whatever inboxMode holds.
    val isSupportChatMode = profile.isGuardianAccess || !inboxMode
    // Teachers see the families of the classroom (live group) they picked; supervisors see all.
    val usesClassroomFamilyInbox = profile.isTeacherStyleAccess
    // The override comes first, then the kind of the thread whose chatRoomId matches the selected
    // thread, then "". For example, threads [room 5 of kind "family"] with thread 5 selected and
    // no override give "family"; with no thread selected the result is "".
    val selectedThreadKind = selectedTeacherThreadKindOverride.value
        ?: threads.value.firstOrNull { it.chatRoomId == selectedThreadId.value }?.threadKind.orEmpty()
    // The support room in support mode and the selected thread in the inbox; either can be null.
    val openRoomId = if (isSupportChatMode) selectedSupportRoomId.value else selectedThreadId.value
    // A live group stays the send target only while its room is the open one.
    val activeLiveGroup = selectedLiveGroup.value?.takeIf { !isSupportChatMode && it.roomId == selectedThreadId.value }

    // Loads run in a scope of the open mode that a mode switch cancels, so a load still under way
    // cannot fill the other mode's screen with its late answer.
    val modeScope = remember(isSupportChatMode) { CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job])) }
    // The mode scope's Job is a child of the composition's Job, so it also ends when the screen
    // leaves. Disposal on a mode change cancels the old mode's loads.
    DisposableEffect(modeScope) { onDispose { modeScope.cancel() } }
    // reload captures this composition's values, but the ids and lists it fills are holders read
    // when it runs.
    val reload = {
        reloadOperatorChat(
            modeScope, isSupportChatMode, appContext, profile, selectedThreadKind, usesClassroomFamilyInbox,
            sessionViewModel, isLoading, errorMessage, statusMessage, selectedSupportRoomId, snapshot,
            selectedThreadId, selectedClassroomGroupId, threads, liveGroups, pendingApprovals, roomMeta,
            pendingPreservedScroll, forceScrollToBottomToken,
        )
    }
    // The lifecycle observer is created once per key, so it calls through this holder to reach the
    // newest reload rather than the one captured when it was added.
    val currentReload by rememberUpdatedState(reload)
    // Adding the observer to a resumed lifecycle delivers ON_RESUME at once: that is the first
    // load, and a mode switch (a new key) loads the other mode the same way.
    DisposableEffect(lifecycleOwner, isSupportChatMode) {
        // Only ON_RESUME reloads, so coming back to the app refreshes the open room.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentReload()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OperatorChatLifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The list is laid out from the bottom, so item 0 is the newest entry; another room or thread
    // opens there too.
    LaunchedEffect(forceScrollToBottomToken.value, snapshot.value?.selectedRoomId) {
        // The token guard skips the scroll before any load has finished. After that, a change of
        // room also lands on the newest message.
        if (forceScrollToBottomToken.value > 0) messageListState.scrollToItem(0)
    }
    // Scrolls back to the saved position after older messages were added, then clears it so the
    // restore runs once.
    LaunchedEffect(pendingPreservedScroll.value) {
        pendingPreservedScroll.value?.let { (index, offset) ->
            messageListState.scrollToItem(index, offset)
            pendingPreservedScroll.value = null
        }
    }
    LaunchedEffect(snapshot.value) {
        // Pending uploads are copied from each new snapshot; a null snapshot empties them.
        pendingTeacherUploads.value = snapshot.value?.pendingTeacherUploads.orEmpty()
    }

    // Picked files are copied into selectedMedia in the composition scope, not the mode scope, so
    // a mode switch keeps them.
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { uris.copyPickedChatMedia(appContext, selectedMedia) }
    }
    val visualPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        scope.launch { uris.copyVisualPickedChatMedia(appContext, selectedMedia) }
    }

    // The text, media, room and live group are captured at the tap, so edits made during the
    // request do not change what is sent.
    val send: () -> Unit = {
        val text = draft.value.trim()
        val media = selectedMedia.value
        val roomId = openRoomId
        val liveGroup = activeLiveGroup
        scope.launch {
            runChatRequest(sessionViewModel, isLoading, errorMessage) {
                // The status becomes the result of the branch taken. Media come first and always
                // give null, then a live group, then the support room, then the inbox thread; a
                // blank answer is turned into null so no status row shows.
                statusMessage.value = when {
                    media.isNotEmpty() -> {
                        // Only the last file of a batch pushes, so recipients hear of it once.
                        media.forEachIndexed { index, item ->
                            val suppressPush = index < media.lastIndex
                            // Every file of the batch goes to the open mode's upload. Support
                            // uploads take a room id that may be null, while thread uploads use 0
                            // when no thread or classroom group is set. With 3 files, indexes 0
                            // and 1 suppress the push and index 2 sends it.
                            if (isSupportChatMode) {
                                ElmebexApi.uploadSupervisorSupportMedia(appContext, profile, roomId, text, item.file, item.mediaKind, suppressPush, media.size)
                            } else {
                                ElmebexApi.uploadSupervisorThreadMedia(
                                    context = appContext,
                                    profile = profile,
                                    roomId = roomId ?: 0,
                                    message = text,
                                    localFile = item.file,
                                    mediaKind = item.mediaKind,
                                    threadKind = selectedThreadKind,
                                    classGroupId = selectedClassroomGroupId.value ?: 0,
                                    suppressPush = suppressPush,
                                    batchCount = media.size
                                )
                            }
                        }
                        // Cleared only after every upload returned; a failure leaves the files
                        // selected.
                        selectedMedia.value = emptyList()
                        null
                    }
                    // A live group is sent to only for text; media in the same state still go
                    // through the thread upload above.
                    liveGroup != null -> ElmebexApi.sendLiveGroupMessage(appContext, profile, liveGroup.groupId, liveGroup.groupName, text)
                    isSupportChatMode -> ElmebexApi.sendSupervisorSupportMessage(appContext, profile, roomId, text).message
                    else -> ElmebexApi.sendSupervisorThreadMessage(
                        context = appContext,
                        profile = profile,
                        roomId = roomId ?: 0,
                        message = text,
                        threadKind = selectedThreadKind,
                        classGroupId = selectedClassroomGroupId.value ?: 0
                    ).message
                }?.ifBlank { null }
                // Reached only when the send succeeded, because an exception skips to
                // runChatRequest's handler, so a failed send keeps the draft.
                draft.value = ""
                // The reload launches its own coroutine in the mode scope and ends by scrolling to
                // the newest message.
                reload()
            }
        }
    }
    // Does nothing before the first snapshot exists.
    val loadOlder: () -> Unit = {
        val current = snapshot.value
        if (current != null) {
            scope.launch {
                // Uses the older-messages flag, so the message list and Send button stay usable
                // while it runs.
                runChatRequest(sessionViewModel, isLoadingOlderMessages, errorMessage) {
                    val older = if (isSupportChatMode) {
                        // The page starts at the snapshot's nextOffset and holds up to
                        // CHAT_PAGE_SIZE messages.
                        ElmebexApi.fetchSupervisorSupportChat(appContext, profile, current.selectedRoomId, current.nextOffset, CHAT_PAGE_SIZE)
                    } else {
                        ElmebexApi.fetchSupervisorThread(
                            context = appContext,
                            profile = profile,
                            roomId = current.selectedRoomId ?: 0,
                            selectedGroupId = selectedClassroomGroupId.value ?: 0,
                            offset = current.nextOffset,
                            limit = CHAT_PAGE_SIZE
                        )
                    }
                    // A reload or another room opened meanwhile keeps what it loaded.
                    if (snapshot.value === current) {
                        // The current scroll position is saved before the longer list is set, so
                        // the restore effect can put the same item back in view.
                        pendingPreservedScroll.value = messageListState.firstVisibleItemIndex to messageListState.firstVisibleItemScrollOffset
                        // Messages are kept oldest first, so the older page goes in front; paging
                        // state now comes from the older page.
                        snapshot.value = current.copy(
                            messages = older.messages + current.messages,
                            hasMoreMessages = older.hasMoreMessages,
                            nextOffset = older.nextOffset
                        )
                    }
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Guardians get no mode buttons.
        if (!profile.isGuardianAccess) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching mode clears the shown snapshot and recipient editor. The new mode
                // value makes a new mode scope and a new lifecycle observer, which loads the other
                // mode.
                ChatModeButton("Support chat", selected = isSupportChatMode, tag = "chatModeSupport") {
                    inboxMode = false
                    snapshot.value = null
                    roomMeta.value = null
                }
                ChatModeButton("Inbox", selected = !isSupportChatMode, tag = "chatModeInbox") {
                    inboxMode = true
                    snapshot.value = null
                    roomMeta.value = null
                }
            }
        }
        if (isSupportChatMode) {
            // Empty until the first support load returns.
            val rooms = snapshot.value?.rooms.orEmpty()
            LazyRow(modifier = Modifier.testTag("chatRooms"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys are "room-" plus the room id, so room ids must be unique in the list.
                items(
                    count = rooms.size,
                    key = OperatorChatRoomKeyIndex({ "room-${(it as GuardianChatRoom).id}" }, rooms),
                    contentType = OperatorChatRoomContentTypeIndex(OperatorChatRoomContentTypeDefault, rooms)
                ) { index ->
                    OperatorChatRoomItem(
                        rooms, selectedSupportRoomId, scope, snapshot, appContext, profile, messageListState,
                        sessionViewModel, isLoadingOlderMessages, isLoading, errorMessage, pendingPreservedScroll,
                    )(this, index)
                }
            }
        } else {
            val threadItems = threads.value
            LazyRow(modifier = Modifier.testTag("chatThreads"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Teacher-style accounts and supervisors get different item composables over the
                // same thread list.
                if (usesClassroomFamilyInbox) {
                    items(
                        count = threadItems.size,
                        key = OperatorChatThreadKeyIndex({ "thread-${(it as SupervisorChatThread).chatRoomId}" }, threadItems),
                        contentType = OperatorChatThreadContentTypeIndex(OperatorChatThreadContentTypeDefault, threadItems)
                    ) { index ->
                        OperatorChatThreadItem(
                            threadItems, selectedTeacherThreadKindOverride, scope, selectedThreadKind, snapshot, appContext,
                            profile, selectedClassroomGroupId, messageListState, roomMeta, selectedThreadId, sessionViewModel,
                            isLoadingOlderMessages, isLoading, errorMessage, statusMessage, pendingPreservedScroll,
                            pendingTeacherUploads,
                        )(this, index)
                    }
                } else {
                    items(
                        count = threadItems.size,
                        key = OperatorChatItemKey({ thread: SupervisorChatThread -> "thread-${thread.chatRoomId}" }, threadItems),
                        contentType = OperatorChatItemContentType(OperatorChatThreadSectionContentTypeDefault, threadItems)
                    ) { index ->
                        OperatorChatItemContent(
                            threadItems, scope, selectedThreadKind, snapshot, appContext, profile, selectedClassroomGroupId,
                            messageListState, roomMeta, selectedThreadId, sessionViewModel, isLoadingOlderMessages,
                            isLoading, errorMessage, statusMessage, pendingPreservedScroll, pendingTeacherUploads,
                        )(this, index)
                    }
                }
            }
            // The live group row appears only when the inbox returned any live groups.
            if (liveGroups.value.isNotEmpty()) {
                LazyRow(modifier = Modifier.testTag("chatLiveGroups"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(liveGroups.value.size) { index ->
                        val group = liveGroups.value[index]
                        // A group counts as selected only while its room is the open thread. A tap
                        // opens its room, makes its id the classroom group (which a teacher's
                        // inbox load uses), drops any kind override and the recipient editor, then
                        // reloads.
                        LiveGroupCard(group, selected = group == activeLiveGroup) {
                            selectedLiveGroup.value = group
                            selectedThreadId.value = group.roomId
                            selectedClassroomGroupId.value = group.groupId
                            selectedTeacherThreadKindOverride.value = null
                            roomMeta.value = null
                            // reload reads the selection holders when it runs, so the values set
                            // just above are the ones it loads.
                            reload()
                        }
                    }
                }
            }
            // The toggle appears only when approvals are pending; it switches the content area
            // between messages and approvals.
            if (pendingApprovals.value.isNotEmpty()) {
                TextButton(onClick = { showApprovals = !showApprovals }, modifier = Modifier.testTag("chatApprovalsToggle")) {
                    Text(if (showApprovals) "Back to messages" else "Pending approvals (${pendingApprovals.value.size})")
                }
            }
        }

        snapshot.value?.let { current ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(current.roomTitle, color = Ink, fontWeight = FontWeight.Bold)
                    if (current.participantNames.isNotEmpty()) {
                        Text(current.participantNames.joinToString(), color = Muted, fontSize = 12.sp)
                    }
                }
                // The button appears only with an open room and no editor already open.
                if (openRoomId != null && roomMeta.value == null) {
                    TextButton(onClick = {
                        scope.launch {
                            runChatRequest(sessionViewModel, isLoading, errorMessage) {
                                // A loaded meta snapshot switches the content area to the
                                // recipient editor.
                                roomMeta.value = ElmebexApi.fetchChatRoomMeta(appContext, profile, openRoomId)
                            }
                        }
                    }, modifier = Modifier.testTag("chatRecipients")) {
                        Text("Recipients")
                    }
                }
            }
        }
        errorMessage.value?.let { Text(it, color = Color(0xFFB3261E)) }
        statusMessage.value?.let { Text(it, color = Primary) }
        // The server's own message for the room, shown only when not blank.
        snapshot.value?.message?.takeIf { it.isNotBlank() }?.let { Text(it, color = Muted) }

        // The content area takes the remaining height. The recipient editor wins over approvals,
        // and approvals win over messages.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val meta = roomMeta.value
            when {
                // Only the ids of selected recipients are saved. On success the editor closes and
                // the chat reloads; on failure it stays open with the edits.
                meta != null -> ChatRoomRecipientsEditor(meta, roomMeta, isLoading.value) {
                    scope.launch {
                        runChatRequest(sessionViewModel, isLoading, errorMessage) {
                            ElmebexApi.saveChatRoomMeta(
                                context = appContext,
                                profile = profile,
                                roomId = meta.roomId,
                                roomTitle = meta.roomTitle,
                                recipientIds = meta.recipients.filter { it.isSelected }.map { it.id }
                            )
                            roomMeta.value = null
                            reload()
                        }
                    }
                }
                // Approvals show only in the inbox, only when toggled on and only while some are
                // pending.
                showApprovals && !isSupportChatMode && pendingApprovals.value.isNotEmpty() -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(pendingApprovals.value.size) { index ->
                        val approval = pendingApprovals.value[index]
                        PendingApprovalCard(appContext, profile, approval, enabled = !isLoading.value) { approve ->
                            scope.launch {
                                runChatRequest(sessionViewModel, isLoading, errorMessage) {
                                    // Approve and reject both report the server's text as the
                                    // status; blank text shows none.
                                    statusMessage.value = if (approve) {
                                        ElmebexApi.approvePendingChatMedia(appContext, profile, approval.id)
                                    } else {
                                        ElmebexApi.rejectPendingChatMedia(appContext, profile, approval.id)
                                    }.ifBlank { null }
                                    reload()
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Grouping runs again only when the snapshot changes. Reversing puts the
                    // newest bubble at index 0, the bottom of the reversed layout.
                    val displays = remember(snapshot.value) { groupChatMessages(snapshot.value?.messages.orEmpty()).asReversed() }
                    // Pending uploads are emitted first, so in the reversed layout they sit below
                    // the newest message.
                    val uploads = pendingTeacherUploads.value.asReversed()
                    LazyColumn(
                        state = messageListState,
                        reverseLayout = true,
                        modifier = Modifier.fillMaxSize().testTag("chatMessages"),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(uploads.size) { index ->
                            OperatorChatUploadItem(uploads, appContext, profile, scope, errorMessage, isLoading).invoke(this, index)
                        }
                        // A bubble's key is the id of its first message, so grouped bubbles keep
                        // stable keys.
                        items(
                            count = displays.size,
                            key = OperatorChatItemKey({ display: ChatDisplayMessage -> display.id }, displays),
                            contentType = OperatorChatItemContentType(OperatorChatMessageContentTypeDefault, displays)
                        ) { index ->
                            OperatorChatMessageItem(
                                displays, appContext, profile, true, scope, sessionViewModel, isLoading, errorMessage,
                                isSupportChatMode, selectedSupportRoomId, snapshot, selectedThreadId, selectedThreadKind,
                                selectedClassroomGroupId, usesClassroomFamilyInbox, threads, liveGroups, pendingApprovals,
                                roomMeta, statusMessage, pendingPreservedScroll, forceScrollToBottomToken,
                            ).invoke(this, index)
                        }
                        // Emitted last, so in the reversed layout the button sits above the oldest
                        // loaded message.
                        if (snapshot.value?.hasMoreMessages == true) {
                            item(key = "older") {
                                TextButton(onClick = loadOlder, enabled = !isLoadingOlderMessages.value, modifier = Modifier.testTag("chatLoadOlder")) {
                                    Text("Load older messages")
                                }
                            }
                        }
                    }
                }
            }
        }

        // Inbox replies need an open thread or live group; the support chat always has its room.
        if (roomMeta.value == null && (isSupportChatMode || openRoomId != null)) {
            // Tapping a chip removes that one file from the selection before sending.
            if (selectedMedia.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(selectedMedia.value.size) { index ->
                        val item = selectedMedia.value[index]
                        TextButton(onClick = { selectedMedia.value = selectedMedia.value - item }) {
                            Text("${item.fileName} ✕", fontSize = 12.sp)
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The system photo picker offers images and videos together.
                TextButton(onClick = {
                    visualPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                }, modifier = Modifier.testTag("chatPickPhoto")) { Text("Photo") }
                // The document picker allows any type; the copy step decides the media kind.
                TextButton(onClick = { documentPicker.launch(arrayOf("*/*")) }, modifier = Modifier.testTag("chatPickFile")) { Text("File") }
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    placeholder = { Text(activeLiveGroup?.let { "Message ${it.groupName}" } ?: "Message") },
                    modifier = Modifier.weight(1f).testTag("chatInput")
                )
                // Disabled while any request using isLoading runs, reloads included.
                Button(onClick = send, enabled = !isLoading.value, modifier = Modifier.testTag("chatSend")) { Text("Send") }
            }
        }
    }
}

/**
 * Loads what the open mode shows: the support room's newest page, or the inbox (threads, live
 * groups, approvals) and the open thread's newest page; an open recipient editor is loaded again.
 * Lands the list on the newest message.
 */
internal fun reloadOperatorChat(
    scope: CoroutineScope,
    isSupportChatMode: Boolean,
    appContext: Context?,
    profile: AuthProfile?,
    selectedThreadKind: String,
    usesClassroomFamilyInbox: Boolean,
    sessionViewModel: SessionViewModel,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    selectedSupportRoomId: MutableState<Int?>,
    snapshot: MutableState<GuardianChatSnapshot?>,
    selectedThreadId: MutableState<Int?>,
    selectedClassroomGroupId: MutableState<Int?>,
    threads: MutableState<List<SupervisorChatThread>>,
    liveGroups: MutableState<List<LiveGroupChatTarget>>,
    pendingApprovals: MutableState<List<PendingChatMediaApproval>>,
    roomMeta: MutableState<ChatRoomMetaSnapshot?>,
    pendingPreservedScroll: MutableState<Pair<Int, Int>?>,
    forceScrollToBottomToken: MutableState<Int>,
) {
    // Nothing happens without a profile. A null context falls back to the view model's
    // Application.
    val account = profile ?: return
    val context = appContext ?: sessionViewModel.getApplication()
    scope.launch {
        runChatRequest(sessionViewModel, isLoading, errorMessage) {
            loadOperatorChat(
                context, account, isSupportChatMode, usesClassroomFamilyInbox, selectedSupportRoomId, snapshot,
                selectedThreadId, selectedClassroomGroupId, threads, liveGroups, pendingApprovals, roomMeta,
            )
            // Reached only after a successful load. Clearing the pending restore keeps an old
            // page's position from applying to the new list, and the token scrolls to the newest
            // message.
            pendingPreservedScroll.value = null
            forceScrollToBottomToken.value += 1
        }
    }
}

/**
 * Deletes one of the user's own messages in the open support room or inbox thread, shows the
 * server's message and loads the chat again.
 */
internal fun deleteOperatorChatMessage(
    message: GuardianChatMessage,
    scope: CoroutineScope,
    isSupportChatMode: Boolean,
    appContext: Context?,
    profile: AuthProfile?,
    selectedThreadKind: String,
    usesClassroomFamilyInbox: Boolean,
    sessionViewModel: SessionViewModel,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    statusMessage: MutableState<String?>,
    selectedSupportRoomId: MutableState<Int?>,
    snapshot: MutableState<GuardianChatSnapshot?>,
    selectedThreadId: MutableState<Int?>,
    selectedClassroomGroupId: MutableState<Int?>,
    threads: MutableState<List<SupervisorChatThread>>,
    liveGroups: MutableState<List<LiveGroupChatTarget>>,
    pendingApprovals: MutableState<List<PendingChatMediaApproval>>,
    roomMeta: MutableState<ChatRoomMetaSnapshot?>,
) {
    val account = profile ?: return
    val context = appContext ?: sessionViewModel.getApplication()
    scope.launch {
        runChatRequest(sessionViewModel, isLoading, errorMessage) {
            // Messages the server sent without a numeric id cannot be named in a delete.
            val chatId = message.id.toIntOrNull() ?: throw IOException("This message cannot be deleted.")
            val result = if (isSupportChatMode) {
                // The support delete takes the open room id even when it is null; the thread
                // delete uses 0 when no thread is selected.
                ElmebexApi.deleteSupervisorSupportMessage(context, account, chatId, selectedSupportRoomId.value)
            } else {
                ElmebexApi.deleteSupervisorThreadMessage(context, account, chatId, selectedThreadId.value ?: 0)
            }
            statusMessage.value = result.message.ifBlank { null }
            // Loads directly rather than through reloadOperatorChat, so the scroll token is not
            // bumped and the list is not forced to the newest message.
            loadOperatorChat(
                context, account, isSupportChatMode, usesClassroomFamilyInbox, selectedSupportRoomId, snapshot,
                selectedThreadId, selectedClassroomGroupId, threads, liveGroups, pendingApprovals, roomMeta,
            )
        }
    }
}

/**
 * Fetches the newest page for the open mode and writes it into the holders. The support chat takes
 * one request; the inbox takes one request plus, with a thread open, one more for that thread.
 */
private suspend fun loadOperatorChat(
    context: Context,
    profile: AuthProfile,
    isSupportChatMode: Boolean,
    usesClassroomFamilyInbox: Boolean,
    selectedSupportRoomId: MutableState<Int?>,
    snapshot: MutableState<GuardianChatSnapshot?>,
    selectedThreadId: MutableState<Int?>,
    selectedClassroomGroupId: MutableState<Int?>,
    threads: MutableState<List<SupervisorChatThread>>,
    liveGroups: MutableState<List<LiveGroupChatTarget>>,
    pendingApprovals: MutableState<List<PendingChatMediaApproval>>,
    roomMeta: MutableState<ChatRoomMetaSnapshot?>,
) {
    val roomId = if (isSupportChatMode) {
        val result = ElmebexApi.fetchSupervisorSupportChat(context, profile, selectedSupportRoomId.value, offset = 0, limit = CHAT_PAGE_SIZE)
        snapshot.value = result
        // With no room chosen yet, the server's first room becomes the open one.
        selectedSupportRoomId.value = result.selectedRoomId
        result.selectedRoomId
    } else {
        // Supervisors always ask for group 0. Teachers ask for their picked classroom group, or 0
        // before one is picked.
        val groupId = if (usesClassroomFamilyInbox) selectedClassroomGroupId.value ?: 0 else 0
        val inbox = ElmebexApi.fetchSupervisorInbox(context, profile, groupId)
        threads.value = inbox.threads
        liveGroups.value = inbox.liveGroups
        pendingApprovals.value = inbox.pendingApprovals
        val threadId = selectedThreadId.value
        // With no thread selected, the snapshot becomes null and the message area stays empty.
        snapshot.value = threadId?.let {
            ElmebexApi.fetchSupervisorThread(context, profile, it, selectedClassroomGroupId.value ?: 0, offset = 0, limit = CHAT_PAGE_SIZE)
        }
        threadId
    }
    // A recipient editor is refreshed only when it is already open; a closed one stays closed.
    if (roomMeta.value != null && roomId != null) {
        roomMeta.value = ElmebexApi.fetchChatRoomMeta(context, profile, roomId)
    }
}

/**
 * Downloads one attachment (its remote URL first, then the chat document) and opens it in a
 * viewer app.
 */
internal fun downloadChatAttachment(
    message: GuardianChatMessage,
    scope: CoroutineScope,
    appContext: Context?,
    profile: AuthProfile?,
    sessionViewModel: SessionViewModel,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    val account = profile ?: return
    val context = appContext ?: sessionViewModel.getApplication()
    scope.launch {
        runChatRequest(sessionViewModel, isLoading, errorMessage) {
            // A missing kind becomes "file", and a missing name becomes "attachment_" plus the
            // message id, for example "attachment_42".
            val kind = message.mediaKind.orEmpty().ifBlank { "file" }
            val fileName = message.mediaFileName.orEmpty().ifBlank { "attachment_${message.id}" }
            val urls = ElmebexApi.makeGuardianChatAttachmentUrls(context, account, message)
            var failure: Exception = IOException("This attachment has no file to download.")
            // URLs are tried in order, and the first that downloads is opened. An IOException
            // moves on to the next URL, while any other exception leaves the loop at once and
            // reaches runChatRequest.
            for (url in urls) {
                try {
                    openLocalFile(context, downloadGenericAttachment(context, url, fileName, kind), kind, "Open attachment")
                    return@runChatRequest
                } catch (error: IOException) {
                    failure = error
                }
            }
            // Throws the last download error, or the no-file message when the URL list was empty.
            throw failure
        }
    }
}

/**
 * The label falls back from the file name to the media kind to "Attachment".
 */
internal fun chatAttachmentLabel(attachment: GuardianChatMessage): String =
    attachment.mediaFileName.orEmpty().ifBlank { attachment.mediaKind.orEmpty().ifBlank { "Attachment" } }

/**
 * Runs one chat request with the loading flag up; a dropped mobile session signs out, any other
 * failure shows its message.
 */
internal suspend fun runChatRequest(
    sessionViewModel: SessionViewModel,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    block: suspend () -> Unit
) {
    // Any earlier error is cleared when each request starts.
    isLoading.value = true
    errorMessage.value = null
    try {
        block()
    } catch (cancelled: CancellationException) {
        // A load cancelled by a mode switch leaves the screen and the loading flag to the new mode's load.
        throw cancelled
    } catch (invalidated: ElmebexApiError.MobileSessionInvalidated) {
        // A dropped session sets no error text; the view model takes over.
        sessionViewModel.handleMobileSessionInvalidated()
    } catch (error: Exception) {
        // A blank or missing message gets the fallback text.
        errorMessage.value = error.message?.ifBlank { null } ?: "Unable to reach the chat right now."
    }
    // Reached after success and after the caught failures, but not after cancellation, which
    // rethrows first.
    isLoading.value = false
}

/**
 * One bubble per message, except: a media message without text sent right after another media
 * message by the same author at the same time joins its bubble (a batch upload), and a reply made
 * only of emoji counts as a reaction on the bubble before it.
 */
internal fun groupChatMessages(messages: List<GuardianChatMessage>): List<ChatDisplayMessage> {
    val displays = mutableListOf<ChatDisplayMessage>()
    for (message in messages) {
        // A message counts as media when any of its file name, document id or remote URL is set.
        val hasMedia = !message.mediaFileName.isNullOrBlank() || !message.mediaDocumentId.isNullOrBlank() || !message.mediaRemoteUrl.isNullOrBlank()
        val previous = displays.lastOrNull()
        // The length counts UTF-16 units, so "👍👍👍👍" (8 units) is a reaction and five of them are
        // not. "?!" also qualifies, because it holds no letter or digit.
        val isReaction = !hasMedia && message.text.isNotBlank() && message.text.trim().length <= 8 &&
            message.text.none { it.isLetterOrDigit() }
        // A batch needs a previous bubble that already has attachments, the same author and sender
        // flag, and an identical time string.
        val joinsBatch = hasMedia && message.text.isBlank() && previous != null && previous.groupedAttachments.isNotEmpty() &&
            previous.primaryMessage.author == message.author &&
            previous.primaryMessage.sentByCurrentUser == message.sentByCurrentUser &&
            previous.primaryMessage.time == message.time
        // A reaction or batch member replaces the last bubble with an updated copy, and a reaction
        // message itself is not kept. For example, "Hi", "👍", "👍" give one bubble with
        // reactionCount 2. A reaction with no bubble before it becomes its own bubble.
        displays += when {
            previous != null && isReaction -> displays.removeAt(displays.lastIndex).let { it.copy(reactionCount = it.reactionCount + 1) }
            previous != null && joinsBatch -> displays.removeAt(displays.lastIndex).let { it.copy(groupedAttachments = it.groupedAttachments + message) }
            else -> ChatDisplayMessage(message.id, message, if (hasMedia) listOf(message) else emptyList(), 0)
        }
    }
    return displays
}

/**
 * The attachment's thumbnail once downloaded (images and videos, when autoDownload), else a plain
 * tile; a tap opens the attachment.
 */
@Composable
internal fun ChatAttachmentPreview(
    context: Context,
    profile: AuthProfile?,
    message: GuardianChatMessage,
    autoDownload: Boolean,
    onClick: () -> Unit
) {
    val kind = message.mediaKind.orEmpty().lowercase()
    // Restarts when the message id or autoDownload changes. Only images and videos are fetched,
    // and any failure, including a missing URL, leaves the plain tile.
    val thumbnail by produceState<Bitmap?>(null, message.id, autoDownload) {
        if (autoDownload && profile != null && (kind == "image" || kind == "video")) {
            value = runCatching {
                val url = ElmebexApi.makeGuardianChatAttachmentUrl(context, profile, message) ?: return@runCatching null
                val file = downloadGenericAttachment(context, url, message.mediaFileName.orEmpty().ifBlank { "attachment_${message.id}" }, kind)
                // Decoding the thumbnail runs on the IO dispatcher.
                withContext(Dispatchers.IO) { loadChatAttachmentThumbnail(message, file) }
            }.getOrNull()
        }
    }
    // The tile grows from 48 dp to 160 dp high once a thumbnail exists.
    Box(
        modifier = Modifier
            .size(width = 220.dp, height = if (thumbnail != null) 160.dp else 48.dp)
            .clickable(onClick = onClick)
            .testTag("chatAttachment:${message.id}"),
        contentAlignment = Alignment.Center
    ) {
        val bitmap = thumbnail
        if (bitmap != null) {
            Image(bitmap = bitmap.asImageBitmap(), contentDescription = chatAttachmentLabel(message), modifier = Modifier.fillMaxSize())
        } else {
            // A blank kind reads "Open file".
            Text("Open ${kind.ifBlank { "file" }}", color = Muted)
        }
    }
}

@Composable
internal fun ChatReactionsRow(display: ChatDisplayMessage, message: GuardianChatMessage) {
    // White on the current user's own messages, Primary on others.
    Text(
        text = "♥ ${display.reactionCount}",
        color = if (message.sentByCurrentUser) Color.White else Primary,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

@Composable
internal fun OperatorChatThreadContent(isSelected: Boolean, thread: SupervisorChatThread) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        // Selected threads get the Primary name color; the detail and unread rows appear only when
        // present.
        Text(thread.name, color = if (isSelected) Primary else Ink, fontWeight = FontWeight.Bold)
        if (thread.threadDetail.isNotBlank()) {
            Text(thread.threadDetail, color = Muted, fontSize = 12.sp)
        }
        if (thread.unreadCount > 0) {
            Text("${thread.unreadCount} unread", color = Accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
internal fun OperatorChatThreadCardContent(thread: SupervisorChatThread) {
    // Always drawn as unselected.
    OperatorChatThreadContent(isSelected = false, thread = thread)
}

@Composable
internal fun OperatorChatRoomCardContent(selected: Boolean, room: GuardianChatRoom) {
    Text(
        text = room.title,
        color = if (selected) Primary else Ink,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
    )
}

/** A teacher's upload waiting for (or refused) approval: its text, preview and status. */
@Composable
internal fun OperatorChatScreenUploadContent(
    upload: PendingTeacherUpload,
    appContext: Context,
    profile: AuthProfile,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (upload.messageText.isNotBlank()) {
            Text(upload.messageText, color = Color.White)
        }
        // Text-only uploads show no preview or open button.
        if (!upload.isTextOnly()) {
            // An upload has no remote URL, so the preview comes from its local path or approval
            // id.
            PendingMediaThumbnail(appContext, profile, upload.approvalId, upload.localPath, "", upload.fileName, upload.mediaKind)
            TextButton(onClick = {
                scope.launch {
                    isLoading.value = true
                    errorMessage.value = null
                    // The open button manages the flags itself rather than through runChatRequest;
                    // a null file shows a per-file message.
                    val file = loadPendingMediaFile(upload.localPath, "", profile, upload.approvalId, appContext, upload.fileName, upload.mediaKind)
                    if (file == null) {
                        errorMessage.value = "Unable to open ${upload.fileName} right now."
                    } else {
                        // A failure to start a viewer, for example when no app handles the type,
                        // becomes the error text.
                        runCatching { openLocalFile(appContext, file, upload.mediaKind, "Open file") }
                            .onFailure { errorMessage.value = it.message }
                    }
                    isLoading.value = false
                }
            }, enabled = !isLoading.value) {
                Text("Open ${upload.fileName}", color = Color.White)
            }
        }
        // A blank status reads "Waiting for approval".
        Text(upload.approvalStatus.ifBlank { "Waiting for approval" }, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        Text(upload.submittedAt, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
    }
}

@Composable
private fun PendingMediaThumbnail(
    context: Context,
    profile: AuthProfile,
    approvalId: Int?,
    filePath: String,
    remoteUrl: String,
    fileName: String,
    mediaKind: String
) {
    // Reloads when the approval id, path or URL changes. Nothing is drawn until a preview exists,
    // so a failed load leaves no space.
    val preview by produceState<Bitmap?>(null, approvalId, filePath, remoteUrl) {
        value = loadPendingMediaFile(filePath, remoteUrl, profile, approvalId, context, fileName, mediaKind)
            ?.let { extractPendingPreview(mediaKind, it) }
    }
    preview?.let {
        Image(bitmap = it.asImageBitmap(), contentDescription = fileName, modifier = Modifier.size(160.dp))
    }
}

@Composable
private fun PendingApprovalCard(
    context: Context,
    profile: AuthProfile,
    approval: PendingChatMediaApproval,
    enabled: Boolean,
    onDecide: (approve: Boolean) -> Unit
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CardBackground),
        border = BorderStroke(1.dp, CardBorder)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${approval.senderName} → ${approval.targetTitle}", color = Ink, fontWeight = FontWeight.Bold)
            // Blank sender, target or time fields are dropped.
            listOf(approval.senderAccess, approval.targetDetail, approval.requestedAt).filter { it.isNotBlank() }.forEach {
                Text(it, color = Muted, fontSize = 12.sp)
            }
            if (approval.messageText.isNotBlank()) Text(approval.messageText, color = Ink)
            if (!approval.isTextOnly()) {
                Text(approval.fileName, color = Ink)
                PendingMediaThumbnail(context, profile, approval.id, approval.localPath, approval.remoteUrl, approval.fileName, approval.mediaKind)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Approve sends true and Reject sends false to the caller's handler; both are
                // disabled while a request runs.
                Button(onClick = { onDecide(true) }, enabled = enabled, modifier = Modifier.testTag("approve:${approval.id}")) { Text("Approve") }
                TextButton(onClick = { onDecide(false) }, enabled = enabled, modifier = Modifier.testTag("reject:${approval.id}")) { Text("Reject") }
            }
        }
    }
}

@Composable
private fun ChatRoomRecipientsEditor(
    meta: ChatRoomMetaSnapshot,
    roomMeta: MutableState<ChatRoomMetaSnapshot?>,
    isLoading: Boolean,
    onSave: () -> Unit
) {
    // The sort affects only the display. Edits map over meta.recipients by id, so the stored order
    // is left unchanged.
    val recipients = meta.recipients.sortedWith(ChatRoomRecipientOptionNameComparator())
    LazyColumn(modifier = Modifier.fillMaxSize().testTag("chatRecipientList"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            // Edits only replace the held snapshot; nothing reaches the server until Save.
            OutlinedTextField(
                value = meta.roomTitle,
                onValueChange = { roomMeta.value = meta.copy(roomTitle = it) },
                label = { Text("Room title") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("chatRoomTitle")
            )
        }
        items(
            count = recipients.size,
            key = OperatorChatRecipientKeyIndex({ "recipient-${(it as ChatRoomRecipientOption).id}" }, recipients),
            contentType = OperatorChatRecipientContentTypeIndex(OperatorChatRecipientContentTypeDefault, recipients)
        ) { index ->
            val option = recipients[index]
            // Flips the one recipient whose id matches and leaves the others as they are.
            val toggle = {
                roomMeta.value = meta.copy(recipients = meta.recipients.map { if (it.id == option.id) it.copy(isSelected = !it.isSelected) else it })
            }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(onClick = toggle)) {
                Checkbox(checked = option.isSelected, onCheckedChange = { toggle() }, modifier = Modifier.testTag("recipient:${option.id}"))
                Text(option.name, color = Ink)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onSave, enabled = !isLoading, modifier = Modifier.testTag("chatRoomSave")) { Text("Save") }
                // Cancel discards the edits by clearing the holder, which also returns the content
                // area to messages; no request is made.
                TextButton(onClick = { roomMeta.value = null }) { Text("Cancel") }
            }
        }
    }
}

@Composable
private fun LiveGroupCard(group: LiveGroupChatTarget, selected: Boolean, onClick: () -> Unit) {
    // A selected group gets a tinted background and a Primary border.
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (selected) Accent.copy(alpha = 0.08f) else CardBackground),
        border = BorderStroke(1.dp, if (selected) Primary.copy(alpha = 0.35f) else CardBorder),
        modifier = Modifier.testTag("liveGroup:${group.groupId}")
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(group.groupName, color = Ink, fontWeight = FontWeight.Bold)
            Text("${group.presentCount} present", color = Muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun ChatModeButton(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    // The current mode is drawn as a filled button and the other as a text button; both stay
    // clickable.
    if (selected) {
        Button(onClick = onClick, modifier = Modifier.testTag(tag)) { Text(label) }
    } else {
        TextButton(onClick = onClick, modifier = Modifier.testTag(tag)) { Text(label) }
    }
}
