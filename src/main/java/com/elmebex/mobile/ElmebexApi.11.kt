package com.elmebex.mobile

import android.content.Context
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.regex.Pattern
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ElmebexApi {
    private fun parseArrayChatMessages(xml: String): List<GuardianChatMessage> {
        val chatIds = extractPipeList("chatids", xml)
        val texts = extractPipeList("texts", xml)
        val times = extractPipeList("times", xml)
        val sentList = extractPipeList("sentlist", xml)
        val readList = extractPipeList("readlist", xml)
        val authors = extractPipeList("authors", xml)
        val mediaDocs = extractPipeList("mediadocs", xml)
        val mediaFiles = extractPipeList("mediafiles", xml)
        val mediaKinds = extractPipeList("mediakinds", xml)
        val mediaUrls = extractPipeList("mediaurls", xml)
        // Chat ids are not counted here, so ids beyond the longest content list are ignored.
        val size = maxOf(
            texts.size,
            times.size,
            sentList.size,
            readList.size,
            authors.size,
            mediaDocs.size,
            mediaFiles.size,
            mediaKinds.size,
            mediaUrls.size
        )
        if (size <= 0) return emptyList()

        // Lists may differ in length; missing entries read as blank, and an index with no text,
        // time or media is dropped. The author and flags alone do not keep a row.
        return (0 until size).mapNotNull { index ->
            val text = safeValue(texts, index)
            val time = safeValue(times, index)
            val mediaDoc = safeValue(mediaDocs, index)
            val mediaFile = safeValue(mediaFiles, index)
            val mediaKind = safeValue(mediaKinds, index)
            val mediaUrl = safeValue(mediaUrls, index)
            if (text.isBlank() && time.isBlank() && mediaDoc.isBlank() && mediaFile.isBlank() && mediaKind.isBlank() && mediaUrl.isBlank()) {
                null
            } else {
                GuardianChatMessage(
                    chatId = safeValue(chatIds, index).ifBlank { "chat-$index" },
                    text = text,
                    dateText = time,
                    authorName = emptyToNull(safeValue(authors, index)),
                    isSent = safeValue(sentList, index) == "1",
                    isRead = safeValue(readList, index) == "1",
                    mediaKind = emptyToNull(mediaKind),
                    mediaDoc = emptyToNull(mediaDoc),
                    mediaFile = emptyToNull(mediaFile),
                    mediaUrl = emptyToNull(mediaUrl)
                )
            }
        }
    }

    private fun parseStructuredChatMessages(xml: String): List<GuardianChatMessage> {
        // Non-greedy and dot-all so each chat block stops at its own closing tag and may span
        // lines.
        val blockRegex = Pattern.compile("<chat>(.*?)</chat>", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
        val matcher = blockRegex.matcher(xml)
        val items = mutableListOf<GuardianChatMessage>()
        while (matcher.find()) {
            val block = matcher.group(1) ?: ""
            items.add(
                GuardianChatMessage(
                    chatId = extractTag("chatid", block).ifBlank { "chat-${items.size}" },
                    text = extractTag("text", block),
                    dateText = extractTag("time", block),
                    authorName = emptyToNull(extractTag("author", block)),
                    isSent = extractTag("sent", block) == "1",
                    isRead = extractTag("read", block) == "1",
                    mediaKind = emptyToNull(extractTag("mediakind", block)),
                    mediaDoc = emptyToNull(extractTag("mediadoc", block)),
                    mediaFile = emptyToNull(extractTag("mediafile", block)),
                    mediaUrl = emptyToNull(extractTag("mediaurl", block))
                )
            )
        }
        return items
    }

    private fun parseSupervisorThreads(xml: String): List<SupervisorChatThread> {
        return parseSupervisorInboxSnapshot(xml).threads
    }
    private fun parseSupervisorInboxSnapshot(xml: String): SupervisorChatInboxSnapshot {
        return SupervisorChatInboxSnapshot(
            threads = parseSupervisorThreadEntries(xml),
            liveGroups = parseLiveGroupChatTargets(xml),
            pendingMedia = parsePendingChatMediaApprovals(xml)
        )
    }
    private fun parseSupervisorThreadEntries(xml: String): List<SupervisorChatThread> {
        // Threads are separated by "|||" and fields by "|": name, room id, unread count, then
        // optional kind and detail.
        return extractTag("threads", xml)
            .split("|||")
            .mapNotNull { item ->
                val parts = item.split("|")
                if (parts.size >= 3) {
                    // Entries with a non-numeric room id or a blank name are skipped rather than
                    // failing the whole list.
                    val chatRoomId = parts[1].toIntOrNull() ?: return@mapNotNull null
                    if (parts[0].isBlank()) return@mapNotNull null
                    SupervisorChatThread(
                        chatRoomId = chatRoomId,
                        name = parts[0],
                        unreadCount = parts[2].toIntOrNull() ?: 0,
                        threadKind = parts.getOrElse(3) { "saved" },
                        threadDetail = parts.getOrElse(4) { "" }
                    )
                } else {
                    null
                }
            }
    }
    private fun parseLiveGroupChatTargets(xml: String): List<LiveGroupChatTarget> {
        val names = extractPipeList("livegroupnames", xml)
        val roomsIds = extractPipeList("livegroupids", xml)
        val groupRoomIds = extractPipeList("livegrouproomids", xml)
        val counts = extractPipeList("livegroupcounts", xml)
        val size = maxOf(names.size, roomsIds.size, groupRoomIds.size, counts.size)
        if (size <= 0) return emptyList()

        return (0 until size).mapNotNull { index ->
            val name = safeValue(names, index).trim()
            if (name.isBlank()) return@mapNotNull null
            // A missing or zero room id means the group cannot be opened, so it is skipped.
            val chatRoomId = safeValue(groupRoomIds, index).toIntOrNull() ?: 0
            if (chatRoomId == 0) return@mapNotNull null
            LiveGroupChatTarget(
                key = "live-group-$chatRoomId-$name",
                classGroupId = safeValue(roomsIds, index).toIntOrNull() ?: 0,
                chatRoomId = chatRoomId,
                name = name,
                childCount = safeValue(counts, index).toIntOrNull() ?: 0
            )
        }
    }
    private fun parsePendingChatMediaApprovals(xml: String): List<PendingChatMediaApproval> {
        val ids = extractPipeList("pendingmediaids", xml)
        val senders = extractPipeList("pendingmediasenders", xml)
        val accesses = extractPipeList("pendingmediaaccesses", xml)
        val targets = extractPipeList("pendingmediatargets", xml)
        val targetDetails = extractPipeList("pendingmediatargetdetails", xml)
        val targetKinds = extractPipeList("pendingmediatargetkinds", xml)
        val mediaFiles = extractPipeList("pendingmediafiles", xml)
        val mediaKinds = extractPipeList("pendingmediakinds", xml)
        val mediaDocs = extractPipeList("pendingmediapaths", xml)
        val mediaUrls = extractPipeList("pendingmediaurls", xml)
        val messages = extractPipeList("pendingmediamessages", xml)
        val times = extractPipeList("pendingmediadates", xml)
        // Access, target detail, target kind, kind and path lists do not widen the size; their
        // extra entries are ignored.
        val size = maxOf(
            ids.size,
            senders.size,
            targets.size,
            mediaFiles.size,
            mediaUrls.size,
            messages.size,
            times.size
        )
        if (size <= 0) return emptyList()

        return (0 until size).mapNotNull { index ->
            val mediaId = safeValue(ids, index).toIntOrNull() ?: return@mapNotNull null
            PendingChatMediaApproval(
                mediaId = mediaId,
                senderName = safeValue(senders, index),
                senderAccess = safeValue(accesses, index),
                targetName = safeValue(targets, index),
                targetDetail = safeValue(targetDetails, index),
                targetKind = safeValue(targetKinds, index),
                mediaFile = safeValue(mediaFiles, index),
                mediaKind = safeValue(mediaKinds, index),
                mediaDoc = safeValue(mediaDocs, index),
                mediaUrl = safeValue(mediaUrls, index),
                message = safeValue(messages, index),
                dateText = safeValue(times, index)
            )
        }
    }

    private fun parseChatRoomMetaSnapshot(xml: String, chatRoomId: Int): ChatRoomMetaSnapshot {
        val title = extractTag("roomtitle", xml)
        // Non-numeric ids are dropped before matching, which can shift them out of step with the
        // names list.
        val selectedIds = extractPipeList("recipientids", xml)
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()
        val selectedNames = extractPipeList("recipients", xml)
        val availableIds = extractPipeList("availablerecipientids", xml)
            .mapNotNull { it.trim().toIntOrNull() }
        val availableNames = extractPipeList("availablerecipients", xml)
        val size = max(availableIds.size, availableNames.size)
        val availableOptions = (0 until size).mapNotNull { index ->
            if (index < availableIds.size && index < availableNames.size) {
                val id = availableIds[index]
                val name = availableNames[index]
                if (name.isBlank()) {
                    null
                } else {
                    ChatRoomRecipientOption(
                        id = id,
                        name = name,
                        isSelected = selectedIds.contains(id)
                    )
                }
            } else {
                null
            }
        }
        // Without an available-recipient list, fall back to the room's current recipients.
        val options = if (availableOptions.isNotEmpty()) {
            availableOptions
        } else {
            selectedIds.mapIndexed { index, id ->
                ChatRoomRecipientOption(
                    id = id,
                    name = selectedNames.getOrElse(index) { "" }.ifBlank { "User $id" },
                    isSelected = true
                )
            }
        }.sortedBy { it.name }

        return ChatRoomMetaSnapshot(
            chatRoomId = chatRoomId,
            title = title,
            options = options
        )
    }

    private suspend fun uploadDirectGuardianChatMedia(
        context: Context,
        profile: AuthProfile,
        chatRoomId: Int,
        successMessage: String,
        localFile: File,
        mediaKind: String,
        endpoint: String,
        threadKind: String = "",
        classGroupId: Int = 0,
        silent: Boolean = false,
        mobileMediaCount: Int = 1
    ): String = withContext(Dispatchers.IO) {
        if (!localFile.exists()) {
            throw IOException("The selected file could not be found.")
        }

        val endpoints = resolveNativePhpUrls(context, endpoint, AppConfig.chatImportApiUrl)
        // The boundary mixes the clock and a random value so it is unlikely to occur inside the
        // uploaded file bytes.
        val boundary = "elmebex-${java.lang.Long.toHexString(System.currentTimeMillis())}-${java.lang.Long.toHexString(java.lang.Double.doubleToLongBits(Math.random()))}"
        var lastMessage = "Upload failed."

        endpoints.forEachIndexed { index, targetUrl ->
            try {
                val connection = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 90000
                    doOutput = true
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    setRequestProperty("Cookie", buildCookieHeader(context))
                }

                // Each form field is written as a boundary line, a disposition header, a blank
                // line, then the value; the file part must come last before the closing boundary.
                DataOutputStream(connection.outputStream).use { output ->
                    listOf(
                        "auth" to profile.token,
                        "device" to deviceId(context),
                        "session" to profile.session,
                        "uid" to profile.userId.toString(),
                        "roomid" to chatRoomId.toString(),
                        "grpchatid" to classGroupId.takeIf { it > 0 }?.toString().orEmpty(),
                        "threadkind" to threadKind,
                        "mobilemedia" to "1",
                        "mobilemediacount" to mobileMediaCount.coerceAtLeast(1).toString(),
                        "nativeapp" to "1",
                        "showcomments" to "0",
                        "filter" to "0",
                        "msg" to successMessage,
                        "ajax" to mediaKind
                    ).forEach { (name, value) ->
                        output.writeBytes("--$boundary\r\n")
                        output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                        output.writeBytes("${value}\r\n")
                    }

                    output.writeBytes("--$boundary\r\n")
                    output.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${localFile.name}\"\r\n")
                    output.writeBytes("Content-Type: ${mediaKind.mimeTypeForExtension(localFile.extension)}\r\n\r\n")
                    localFile.inputStream().use { input -> input.copyTo(output) }
                    output.writeBytes("\r\n--$boundary--\r\n")
                    output.flush()
                }

                // Cookies are saved before the body is read so a refreshed session survives even
                // if parsing or the status check later fails.
                val updatedCookies = connection.extractSetCookieHeader()
                if (updatedCookies.isNotBlank()) {
                    saveSessionCookies(context, updatedCookies)
                }
                // A non-null error stream means the server answered with an error status; its body
                // is read instead of the input stream, which would throw.
                val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?: connection.inputStream.bufferedReader().use { it.readText() }

                // The media-manage response carries its own status code; when either tag is
                // present it decides the result and the per-item parsing below is skipped.
                if (mediaKind == "mediamanage") {
                    val nativeStatus = extractTag("mediastatus", body)
                    val nativeId = extractTag("recordid", body)
                    if (nativeStatus.isNotBlank() || nativeId.isNotBlank()) {
                        lastMessage = when (nativeStatus) {
                            "1" -> "File uploaded."
                            "2" -> "Upload failed. Only image/video allowed."
                            "3" -> "Upload failed. File is too big."
                            else -> "Upload failed."
                        }
                        return@withContext lastMessage
                    }
                }

                val itemStatuses = extractPipeList("itemstatuses", body)
                val itemIds = extractPipeList("itemids", body)
                val itemTargets = extractPipeList("itemtargets", body)
                val itemMessages = extractPipeList("itemmessages", body)
                val itemDates = extractPipeList("itemdates", body)
                val itemUrls = extractPipeList("itemurls", body)

                val multiCount = maxOf(
                    itemStatuses.size,
                    itemIds.size,
                    itemTargets.size,
                    itemMessages.size,
                    itemDates.size,
                    itemUrls.size
                )
                // Per-item lists are only present for multi-file sends. A mix such as two "sent"
                // and one "error" gives "Sent 2 file(s), 0 for approval, 1 failed."
                if (multiCount > 0) {
                    val statuses = (0 until multiCount).map { itemIndex -> safeValue(itemStatuses, itemIndex) }
                    val sentCount = statuses.count { it == "sent" }
                    val pendingCount = statuses.count { it == "pending" }
                    val errorCount = statuses.count { it == "error" }

                    lastMessage = when {
                        // Unreachable while multiCount is positive, but kept so the all-equal
                        // checks below never compare against an empty list.
                        statuses.isEmpty() -> "Upload failed."
                        pendingCount == statuses.size -> {
                            if (statuses.size > 1) "Sent $pendingCount files for approval." else "Sent for approval."
                        }
                        sentCount == statuses.size -> {
                            if (statuses.size > 1) "Sent $sentCount files." else "Sent."
                        }
                        errorCount == statuses.size -> "Upload failed."
                        else -> "Sent $sentCount file(s), $pendingCount for approval" +
                            if (errorCount > 0) ", $errorCount failed." else "."
                    }
                    return@withContext lastMessage
                }

                val message = extractTag("message", body).ifBlank { body.trim() }
                if (message.isNotBlank()) {
                    lastMessage = message
                }
                // A non-2xx reply without per-item data falls through to the next endpoint,
                // keeping its message as the last one seen.
                if (connection.responseCode in 200..299) {
                    return@withContext lastMessage
                }
            } catch (error: Exception) {
                lastMessage = error.message.orEmpty().ifBlank { "Upload failed." }
                // Only network-level failures move on to the next endpoint.
                val shouldRetry = error is UnknownHostException || error is SocketTimeoutException
                // A non-network error stops the loop here unless silent; with silent set, every
                // endpoint is tried and the last message is thrown below.
                if (!shouldRetry || index == endpoints.lastIndex) {
                    if (!silent) {
                        return@withContext lastMessage
                    }
                }
            }
        }

        throw IOException(lastMessage)
    }
    private fun parsePayrollStubSummaries(xml: String): List<PayrollStubSummary> {
        val ids = extractPipeList("stubids", xml)
        val months = extractPipeList("stubmonths", xml)
        val earnings = extractPipeList("stubearnings", xml)
        val payModes = extractPipeList("stubpaymodes", xml)
        val payStatuses = extractPipeList("stubpaystatuses", xml)
        val size = maxOf(ids.size, months.size, earnings.size, payModes.size, payStatuses.size)
        return (0 until size).mapNotNull { index ->
            val payId = safeValue(ids, index)
            // Stubs without an id are skipped; other missing fields become blank strings.
            if (payId.isBlank()) null else PayrollStubSummary(
                id = payId,
                month = safeValue(months, index),
                earnings = safeValue(earnings, index),
                payMode = safeValue(payModes, index),
                payStatus = safeValue(payStatuses, index)
            )
        }
    }
    private suspend fun submitTimesheetAction(
        context: Context,
        profile: AuthProfile,
        targetWeekAddon: Int,
        rows: List<StaffTimesheetRow>,
        message: String,
        appointAction: String,
        staffIdOverride: String = ""
    ): String {
        // Rows join with "@@@", the contract id with "::", and cell values with "~", so these
        // sequences must not appear in the values.
        val rowsText = rows.joinToString("@@@") { row ->
            row.contractId + "::" + row.values.joinToString("~")
        }
        // Only the teacher id and message are encoded; the rows text and action go into the
        // payload as given.
        val payload = authenticatedPayload(context) +
            "&session=" + profile.session +
            "&week=" + targetWeekAddon +
            "&teacherid=" + encodePayloadFieldValue(staffIdOverride) +
            "&rows=" + rowsText +
            "&msg=" + encodePayloadFieldValue(message) +
            "&type=" + appointAction
        return extractTag("message", postXml("timesheet", payload))
    }
}
