package com.elmebex.mobile

object ElmebexApi {
    private fun parseStaffDirectorySnapshot(xml: String): StaffDirectorySnapshot {
        val staffIds = extractPipeList("staffids", xml)
        val staffNames = extractPipeList("staffnames", xml)
        val staffRoles = extractPipeList("staffroles", xml)
        val staffEmails = extractPipeList("staffemails", xml)
        // Rows are counted by the longest list, so a list that is shorter than the others still
        // lets the longer ones produce rows.
        val count = listOf(staffIds.size, staffNames.size, staffRoles.size, staffEmails.size).maxOrNull() ?: 0
        val staff = (0 until count).mapNotNull { index ->
            val rawId = safeValue(staffIds, index)
            val name = safeValue(staffNames, index)
            val role = safeValue(staffRoles, index)
            val email = safeValue(staffEmails, index)
            // The role is ignored here, so a row that has only a role is dropped.
            if (rawId.isBlank() && name.isBlank() && email.isBlank()) {
                null
            } else {
                StaffDirectoryEntry(
                    rawId.ifBlank { "staff-$index" },
                    rawId,
                    name.ifBlank { "Unknown Staff" },
                    role,
                    email
                )
            }
        }
        return StaffDirectorySnapshot(staff, extractTag("message", xml))
    }

    private fun parseStaffEditSnapshot(xml: String): StaffEditSnapshot {
        val groupIds = extractPipeList("groupids", xml)
        val groupNames = extractPipeList("groupnames", xml)
        // Selected ids arrive as one comma-separated tag, not as a pipe list. Blanks are dropped,
        // so ", 4," gives {"4"}.
        val selectedGroupIds = extractTag("selectedgroupids", xml)
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
        val groups = (0 until maxOf(groupIds.size, groupNames.size)).mapNotNull { index ->
            val id = safeValue(groupIds, index)
            val name = safeValue(groupNames, index)
            if (id.isBlank() && name.isBlank()) {
                null
            } else {
                // Selection is checked against the raw id, so a group given a "group-N"
                // placeholder is never marked selected.
                StaffEditGroupOption(id.ifBlank { "group-$index" }, name, selectedGroupIds.contains(id))
            }
        }

        val docIds = extractPipeList("docids", xml)
        val docTypes = extractPipeList("doctypes", xml)
        val docNames = extractPipeList("docnames", xml)
        val docFiles = extractPipeList("docfiles", xml)
        val docExpiries = extractPipeList("docexpiries", xml)
        // As with staff, the longest document list sets the row count.
        val docCount = listOf(docIds.size, docTypes.size, docNames.size, docFiles.size, docExpiries.size).maxOrNull() ?: 0
        val documents = (0 until docCount).mapNotNull { index ->
            val id = safeValue(docIds, index)
            val type = safeValue(docTypes, index)
            val name = safeValue(docNames, index)
            val file = safeValue(docFiles, index)
            val expiry = safeValue(docExpiries, index)
            // A row needs at least one of id, name or file. Type and expiry alone do not keep it.
            if (id.isBlank() && name.isBlank() && file.isBlank()) {
                null
            } else {
                // A document without a name is shown by its file name.
                StaffEmploymentDocument(id.ifBlank { "doc-$index" }, type, name.ifBlank { file }, file, expiry)
            }
        }

        return StaffEditSnapshot(
            extractTag("teacherid", xml),
            extractTag("fname", xml),
            extractTag("lname", xml),
            extractTag("email", xml),
            extractTag("hphone", xml),
            extractTag("cphone", xml),
            extractTag("add1", xml),
            extractTag("city", xml),
            extractTag("province", xml),
            extractTag("pcode", xml),
            extractTag("iden", xml),
            extractTag("sinmasked", xml),
            extractTag("infantlog", xml) == "1",
            extractTag("toddlerlog", xml) == "1",
            extractTag("preschoollog", xml) == "1",
            extractTag("kinderlog", xml) == "1",
            extractTag("editeval", xml) == "1",
            extractTag("editappt", xml) == "1",
            extractTag("familymessageenabled", xml) == "1",
            extractTag("musttimein", xml),
            extractTag("musttimeinnotify", xml).toIntOrNull() ?: 0,
            extractTag("musttimeout", xml),
            extractTag("musttimeoutnotify", xml).toIntOrNull() ?: 0,
            groups,
            documents,
            extractTag("message", xml)
        )
    }

    private fun parseEnrollmentAccessSnapshot(xml: String): EnrollmentAccessSnapshot {
        val fileIds = extractPipeList("fileids", xml)
        val fileNames = extractPipeList("filenames", xml)
        val fileTypes = extractPipeList("filetypes", xml)
        val filePaths = extractPipeList("filepaths", xml)
        val fileMailboxIds = extractPipeList("filemailboxids", xml)
        val recipientNames = extractPipeList("recipientnames", xml)
        val count = listOf(
            fileIds.size,
            fileNames.size,
            fileTypes.size,
            filePaths.size,
            fileMailboxIds.size,
            recipientNames.size
        ).maxOrNull() ?: 0
        val files = (0 until count).mapNotNull { index ->
            val id = safeValue(fileIds, index)
            val name = safeValue(fileNames, index)
            // Both an id and a name are required. Every other column is optional.
            if (id.isNotBlank() && name.isNotBlank()) {
                EnrollmentPendingFile(
                    id,
                    name,
                    safeValue(fileTypes, index),
                    safeValue(filePaths, index),
                    safeValue(fileMailboxIds, index),
                    safeValue(recipientNames, index)
                )
            } else {
                null
            }
        }
        return EnrollmentAccessSnapshot(
            extractTag("enrollment", xml),
            extractTag("studentname", xml),
            extractTag("parentname", xml),
            extractTag("parentemail", xml),
            extractPipeList("maskedemails", xml).filter { it.isNotBlank() },
            extractTag("stampinitials", xml),
            extractTag("verified", xml) == "1",
            files,
            extractTag("message", xml)
        )
    }

    private fun parseGuardianDocuments(xml: String): List<GuardianDocument> {
        val docNames = extractPipeList("docs", xml)
        val docIds = extractPipeList("ids", xml)
        val permits = extractPipeList("permit", xml)
        val files = extractPipeList("file", xml)
        val types = extractPipeList("type", xml)
        val count = listOf(docNames.size, docIds.size, permits.size, files.size, types.size).maxOrNull() ?: 0
        return (0 until count).mapNotNull { index ->
            val id = safeValue(docIds, index)
            val name = safeValue(docNames, index)
            val file = safeValue(files, index)
            // A guardian document needs an id, a name and a file. Permission is true only for the
            // exact value "1".
            if (id.isNotBlank() && name.isNotBlank() && file.isNotBlank()) {
                GuardianDocument(id, name, file, safeValue(types, index), safeValue(permits, index) == "1")
            } else {
                null
            }
        }
    }

    private fun parseChatSnapshot(xml: String, requestedRoomId: Int?): GuardianChatSnapshot {
        // Titles and ids are filtered separately before they are paired by position. A blank title
        // or a non-numeric id removes one entry from one list only, which moves the pairing of
        // every later entry.
        val roomTitles = extractPipeList("content", xml).filter { it.isNotBlank() }
        val roomIds = extractPipeList("id", xml).mapNotNull { it.trim().toIntOrNull() }
        // Only positions present in both lists become rooms, so the longer list's tail is dropped.
        val rooms = (0 until maxOf(roomTitles.size, roomIds.size)).mapNotNull { index ->
            if (index < roomTitles.size && index < roomIds.size) {
                GuardianChatRoom(roomIds[index], roomTitles[index])
            } else {
                null
            }
        }

        val arrayMessages = parseArrayChatMessages(xml)
        val structuredMessages = parseStructuredChatMessages(xml)
        // Array-form messages take priority, then structured ones. The pipe fallback is used only
        // when both are empty.
        val messages = when {
            arrayMessages.isNotEmpty() -> arrayMessages
            structuredMessages.isNotEmpty() -> structuredMessages
            // Fallback format: entries separated by "|||", fields by "|".
            else -> extractTag("message", xml).split("|||").mapNotNull { entry ->
                val parts = entry.split("|")
                // A fallback entry needs at least four fields and a non-blank text. Any extra
                // fields are ignored.
                if (parts.size >= 4 && parts[0].isNotBlank()) {
                    GuardianChatMessage(
                        "fallback-${parts[1]}-${parts[0].hashCode()}",
                        parts[0],
                        parts[1],
                        null,
                        parts[2] == "1",
                        parts[3] == "1",
                        null,
                        null,
                        null,
                        null
                    )
                } else {
                    null
                }
            }
        }

        val hasMore = extractTag("hasmore", xml) == "1"
        // Without a server offset, the next page starts after the messages parsed here. For
        // example, 20 messages give offset 20.
        val nextOffset = extractTag("nextoffset", xml).toIntOrNull() ?: messages.size
        // A requested room is kept even if it is not in the parsed room list. Otherwise the first
        // room is used, or null if there are no rooms.
        val selectedRoomId = requestedRoomId ?: rooms.firstOrNull()?.id
        val roomTitle = extractTag("roomtitle", xml).trim()
        val recipients = extractPipeList("recipients", xml)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val participantCount = extractTag("participantcount", xml).toIntOrNull() ?: 0
        val participantOnlineCount = extractTag("participantonlinecount", xml).toIntOrNull() ?: 0
        // The server's room title wins. The room list supplies the title only when that tag is
        // blank, and an empty string results when nothing matches.
        val title = if (roomTitle.isBlank()) {
            rooms.firstOrNull { it.id == selectedRoomId }?.title.orEmpty()
        } else {
            roomTitle
        }
        val familyMessageEnabled = extractTag("familymessageenabled", xml) == "1"
        val pendingUploads = parsePendingTeacherUploads(xml, selectedRoomId)
        // This reads the same tag that the fallback message parser splits on.
        val message = extractTag("message", xml).trim()
        return GuardianChatSnapshot(
            rooms,
            selectedRoomId,
            title,
            recipients,
            participantCount,
            participantOnlineCount,
            familyMessageEnabled,
            messages,
            pendingUploads,
            hasMore,
            nextOffset,
            message
        )
    }

    private fun parsePendingTeacherUploads(xml: String, selectedRoomId: Int?): List<PendingTeacherUpload> {
        val ids = extractPipeList("pendingthreadids", xml)
        val files = extractPipeList("pendingthreadfiles", xml)
        val kinds = extractPipeList("pendingthreadkinds", xml)
        val paths = extractPipeList("pendingthreadpaths", xml)
        val texts = extractPipeList("pendingthreadtexts", xml)
        val statuses = extractPipeList("pendingthreadstatuses", xml)
        val dates = extractPipeList("pendingthreaddates", xml)
        val count = listOf(
            ids.size,
            files.size,
            kinds.size,
            paths.size,
            texts.size,
            statuses.size,
            dates.size
        ).maxOrNull() ?: 0
        // Pending uploads are tied to a room, so none are returned when no room could be chosen.
        if (count <= 0 || selectedRoomId == null) {
            return emptyList()
        }
        return (0 until count).mapNotNull { index ->
            val messageId = safeValue(ids, index).toIntOrNull()
            val fileName = safeValue(files, index)
            val path = safeValue(paths, index)
            val text = safeValue(texts, index)
            // Kind, status and date alone do not keep a row. It needs a file name, a path or text.
            if (fileName.isBlank() && path.isBlank() && text.isBlank()) {
                null
            } else {
                PendingTeacherUpload(
                    selectedRoomId,
                    messageId,
                    fileName,
                    safeValue(kinds, index),
                    safeValue(dates, index),
                    path,
                    text,
                    safeValue(statuses, index)
                )
            }
        }
    }
}
