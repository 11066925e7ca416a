package com.elmebex.mobile

import android.content.Context
import android.net.Uri

object ElmebexApi {
    /**
     * Volatile because parseAuthProfile may write this flag on one thread while request code reads
     * it on another.
     */
    @Volatile
    private var usePostForApiRequests: Boolean = true

    fun makeLeaveAttachmentUrl(filePath: String): String? {
        val trimmed = filePath.trim()
        if (trimmed.isBlank()) return null

        val parsed = Uri.parse(trimmed)
        // Any value with a scheme is returned exactly as parsed. Only scheme-less paths are rooted
        // on the fixed https host.
        if (!parsed.scheme.isNullOrBlank()) {
            return parsed.toString()
        }

        // A leading slash is added so that "docs/a.pdf" and "/docs/a.pdf" both become
        // "/docs/a.pdf" under the host.
        val normalizedPath = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return Uri.Builder()
            .scheme("https")
            .authority("www.school-app.example")
            .encodedPath(normalizedPath)
            .build()
            .toString()
    }

    fun makePendingChatMediaUrl(profile: AuthProfile, approvalId: Int): String? {
        // Ids of zero or below give no URL rather than a request for pending id 0.
        if (approvalId <= 0) return null
        return Uri.Builder()
            .scheme("https")
            .authority("www.school-app.example")
            .appendEncodedPath("api/getfile-1-0-99A.html")
            .appendQueryParameter("session", profile.session)
            .appendQueryParameter("type", "chatpending")
            .appendQueryParameter("pendingid", approvalId.toString())
            .appendQueryParameter("DOWNLOAD_FILE", "1")
            .build()
            .toString()
    }

    fun makeGuardianChatAttachmentUrl(
        context: Context,
        profile: AuthProfile,
        message: GuardianChatMessage
    ): String? {
        // The remote URL is preferred when both sources are present, because it is added to the
        // list first.
        return makeGuardianChatAttachmentUrls(context, profile, message).firstOrNull()
    }

    fun makeGuardianChatAttachmentUrls(
        context: Context,
        profile: AuthProfile,
        message: GuardianChatMessage
    ): List<String> {
        val urls = mutableListOf<String>()

        // Values are trimmed before the blank check, so whitespace-only fields add nothing.
        val remoteUrl = message.mediaRemoteUrl?.trim().orEmpty()
        if (remoteUrl.isNotBlank()) {
            urls += remoteUrl
        }

        val documentId = message.mediaDocumentId?.trim().orEmpty()
        if (documentId.isNotBlank()) {
            val docUrl = makeAuthenticatedWebPageUrl(
                context = context,
                path = "api/getfile-1-0-99A.html",
                profile = profile,
                queryParams = buildMap {
                    put("type", "chat")
                    put("doc", documentId)
                    // The file name is sent only when it is non-blank. It is not trimmed, unlike
                    // the document id.
                    message.mediaFileName
                        ?.takeIf { it.isNotBlank() }
                        ?.let { put("file", it) }
                }
            )
            if (docUrl != null) {
                urls += docUrl
            }
        }

        // If the remote URL and the document URL come out the same, it is listed once. The list is
        // empty when the message has neither source.
        return urls.distinct()
    }

    fun makeStaffEmploymentDocumentUrl(
        context: Context,
        profile: AuthProfile,
        teacherId: String,
        fileName: String
    ): String? {
        // Both values are required. The request is not built when either one is blank.
        if (teacherId.isBlank() || fileName.isBlank()) return null
        return makeAuthenticatedWebPageUrl(
            context = context,
            path = "api/getfile-1-0-99A.html",
            profile = profile,
            queryParams = mapOf(
                "type" to "employment",
                "teacher" to teacherId,
                "file" to fileName,
                "DOWNLOAD_FILE" to "1"
            )
        )
    }

    private fun parseAuthProfile(xml: String): AuthProfile {
        val menuNames = extractCsv("menulist", xml)
        val menuLabels = extractCsv("menutext", xml)
        val menuTopics = extractCsv("topiclist", xml)
        val menuIcons = extractCsv("menuicons", xml)
        val menuActions = extractCsv("actionlist", xml)
        val topics = parseTopicSections(
            topicListRaw = extractTag("topiclist", xml),
            topicTextRaw = extractTag("topictext", xml),
            topicIconsRaw = extractTag("topicicons", xml)
        )

        // The longest of the parallel lists sets the count, so a shorter list yields "" for its
        // missing entries instead of cutting the menu short. Entries with a blank name are
        // dropped.
        val menuSize = listOf(
            menuNames.size,
            menuLabels.size,
            menuTopics.size,
            menuIcons.size,
            menuActions.size
        ).maxOrNull() ?: 0

        val menu = buildList {
            repeat(menuSize) { index ->
                val name = safeValue(menuNames, index)
                if (name.isBlank()) return@repeat
                add(
                    HomeMenuItem(
                        name = name,
                        label = safeValue(menuLabels, index),
                        icon = safeValue(menuIcons, index),
                        action = safeValue(menuActions, index)
                    )
                )
            }
        }

        val bottomNavNames = extractCsv("bottomnavlist", xml)
        val bottomNavIcons = extractCsv("bottomnavicons", xml)
        val bottomNavActions = extractCsv("bottomnavactions", xml)
        val bottomNavSize = listOf(bottomNavNames.size, bottomNavIcons.size, bottomNavActions.size).maxOrNull() ?: 0
        val bottomNavItems = buildList {
            repeat(bottomNavSize) { index ->
                val name = safeValue(bottomNavNames, index)
                if (name.isBlank()) return@repeat
                add(
                    BottomNavItem(
                        name = name,
                        icon = safeValue(bottomNavIcons, index),
                        action = safeValue(bottomNavActions, index)
                    )
                )
            }
        }

        val apiMode = extractTag("apimode", xml).ifBlank { "PRODUCTION" }
        val usePostApi = extractTag("usepostapi", xml)
        // This flag is written as a side effect of parsing, so the most recently parsed profile
        // decides how later requests are sent. An explicit usepostapi tag wins. Only "0" turns
        // POST off, so any other non-blank value turns it on. Without the tag, POST is used unless
        // apimode is "TEST", in any letter case.
        usePostForApiRequests = if (usePostApi.isBlank()) {
            !apiMode.equals("TEST", true)
        } else {
            usePostApi != "0"
        }

        return AuthProfile(
            access = extractTag("access", xml),
            message = extractTag("message", xml),
            uid = extractTag("uid", xml),
            username = extractTag("user", xml),
            fullName = extractTag("fullname", xml),
            lastName = extractTag("lastname", xml),
            logoUrl = extractTag("logo", xml),
            schoolName = extractTag("school", xml),
            session = extractTag("session", xml),
            mobileSession = extractTag("mobilesession", xml),
            kidsOnSite = extractTag("kidsonsite", xml),
            staffOnSite = extractTag("staffonsite", xml),
            kids = extractCsv("kids", xml),
            kidIds = extractCsv("kidsid", xml),
            kidGroups = extractCsv("groups", xml),
            kidCurricula = extractCsv("curs", xml),
            ach = extractTag("ach", xml) == "1",
            verificationRequired = extractTag("verificationrequired", xml) == "1",
            verificationEmail = extractTag("verificationemail", xml),
            startPage = extractTag("startpage", xml),
            pill1Title = extractTag("pill1title", xml),
            pill1Value = extractTag("pill1value", xml),
            attendancePopupTimeoutMinutes = extractTag("attendancepopuptimeout", xml).toIntOrNull()?.takeIf { it > 0 } ?: 20,
            apiMode = apiMode,
            showPushTokens = extractTag("showpushtokens", xml) == "1",
            campuses = extractCsv("campuses", xml),
            menu = menu,
            topics = topics,
            bottomNav = bottomNavItems
        )
    }

    private fun parseTopicSections(
        topicListRaw: String,
        topicTextRaw: String,
        topicIconsRaw: String
    ): List<MenuTopicSection> {
        val topicList = parseGroupedList(topicListRaw)
        val topicText = parseGroupedList(topicTextRaw)
        val topicIcons = parseGroupedList(topicIconsRaw)

        // Sections are matched by position, not by parent name, and only topiclist decides which
        // sections exist. Missing text or icon sections fall back to empty children.
        return topicList.mapIndexed { index, section ->
            val textSection = topicText.getOrElse(index) { GroupedListSection(section.parent, emptyList()) }
            val iconSection = topicIcons.getOrElse(index) { GroupedListSection(section.parent, emptyList()) }
            val itemCount = listOf(section.children.size, textSection.children.size, iconSection.children.size).maxOrNull() ?: 0
            MenuTopicSection(
                parent = section.parent,
                items = buildList {
                    repeat(itemCount) { itemIndex ->
                        val name = section.children.getOrNull(itemIndex).orEmpty()
                        if (name.isBlank()) return@repeat
                        add(
                            MenuTopicItem(
                                name = name,
                                label = textSection.children.getOrNull(itemIndex).orEmpty(),
                                icon = iconSection.children.getOrNull(itemIndex).orEmpty()
                            )
                        )
                    }
                }
            )
        }
    }

    private fun parseGroupedList(value: String): List<GroupedListSection> {
        val source = value.trim()
        if (source.isBlank()) return emptyList()
        return splitTopLevel(source)
            .mapNotNull { token ->
                val trimmed = token.trim()
                if (trimmed.isBlank()) return@mapNotNull null
                // The first '(' and the last ')' are used, so nested parentheses stay inside the
                // children text. A token with no valid pair becomes a section with no children,
                // named by the whole token.
                val open = trimmed.indexOf('(')
                val close = trimmed.lastIndexOf(')')
                if (open < 0 || close <= open) {
                    return@mapNotNull GroupedListSection(trimmed, emptyList())
                }
                val parent = trimmed.substring(0, open).trim()
                val children = trimmed.substring(open + 1, close)
                    .let(::splitTopLevel)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                GroupedListSection(parent, children)
            }
    }

    // Splits on commas that are not inside parentheses.
    private fun splitTopLevel(value: String): List<String> {
        // A blank input gives no parts at all. A blank part between commas is still kept for
        // callers to filter.
        if (value.isBlank()) return emptyList()
        val parts = mutableListOf<String>()
        val buffer = StringBuilder()
        var depth = 0
        value.forEach { ch ->
            when (ch) {
                '(' -> {
                    depth += 1
                    buffer.append(ch)
                }
                ')' -> {
                    // Clamping at zero means a stray ')' cannot push depth negative, so a later
                    // top-level comma still splits instead of being swallowed.
                    depth = (depth - 1).coerceAtLeast(0)
                    buffer.append(ch)
                }
                ',' -> {
                    if (depth == 0) {
                        parts += buffer.toString()
                        buffer.clear()
                    } else {
                        buffer.append(ch)
                    }
                }
                else -> buffer.append(ch)
            }
        }
        // A trailing comma leaves an empty buffer and adds no empty part, while empty parts
        // between commas are kept. For example "a,,b," gives ["a", "", "b"].
        if (buffer.isNotEmpty()) {
            parts += buffer.toString()
        }
        return parts
    }

    private fun parseAttendanceSnapshot(xml: String): StaffAttendanceSnapshot {
        val groupNames = extractPipeList("groupnames", xml)
        val groupTotals = extractPipeList("grouptotals", xml)
        val groups = buildList {
            // Group totals that are missing or non-numeric count as 0. Names with no matching
            // total still produce a group.
            repeat(maxOf(groupNames.size, groupTotals.size)) { index ->
                val name = safeValue(groupNames, index)
                if (name.isBlank()) return@repeat
                add(
                    StaffAttendanceGroupSummary(
                        rawName = name,
                        displayName = name,
                        total = safeValue(groupTotals, index).toIntOrNull() ?: 0
                    )
                )
            }
        }

        val studentIds = extractPipeList("studentids", xml)
        val studentNames = extractPipeList("studentnames", xml)
        val dayTypes = extractPipeList("daytypes", xml)
        val startTimes = extractPipeList("starttimes", xml)
        val endTimes = extractPipeList("endtimes", xml)
        val curriculumTypes = extractPipeList("curriculumtypes", xml)
        val curriculumNames = extractPipeList("curriculumnames", xml)
        val groupIds = extractPipeList("groupids", xml)
        val attendanceIns = extractPipeList("attendanceins", xml)
        val homeworkIns = extractPipeList("homeworkins", xml)
        val homeworkOuts = extractPipeList("homeworkouts", xml)
        val attendanceOuts = extractPipeList("attendanceouts", xml)
        val canCheckIns = extractPipeList("cancheckins", xml)
        val canHomeworkIns = extractPipeList("canhomeworkins", xml)
        val canHomeworkOuts = extractPipeList("canhomeworkouts", xml)
        val canCheckOuts = extractPipeList("cancheckouts", xml)
        // Blank letters are removed here, but the other pipe lists keep their blanks so positions
        // stay aligned across lists.
        val alphaList = extractPipeList("alphalist", xml).filter { it.isNotBlank() }
        val selectedAlpha = extractTag("selectedalpha", xml)

        val entries = buildList {
            val size = listOf(
                studentIds.size,
                studentNames.size,
                dayTypes.size,
                startTimes.size,
                endTimes.size,
                curriculumTypes.size,
                curriculumNames.size,
                groupIds.size,
                attendanceIns.size,
                homeworkIns.size,
                homeworkOuts.size,
                attendanceOuts.size,
                canCheckIns.size,
                canHomeworkIns.size,
                canHomeworkOuts.size,
                canCheckOuts.size
            ).maxOrNull() ?: 0

            repeat(size) { index ->
                val studentId = safeValue(studentIds, index)
                // Rows without a student id are skipped, but the index keeps counting, so keys
                // still match the position in the source lists.
                if (studentId.isBlank()) return@repeat
                val groupId = safeValue(groupIds, index)
                add(
                    StaffAttendanceStudentEntry(
                        key = "$studentId-$groupId-$index",
                        studentId = studentId,
                        studentName = safeValue(studentNames, index),
                        dayType = safeValue(dayTypes, index),
                        startTime = safeValue(startTimes, index),
                        endTime = safeValue(endTimes, index),
                        curriculumType = safeValue(curriculumTypes, index),
                        curriculumName = safeValue(curriculumNames, index),
                        groupId = groupId,
                        attendanceIn = safeValue(attendanceIns, index),
                        homeworkIn = safeValue(homeworkIns, index),
                        homeworkOut = safeValue(homeworkOuts, index),
                        attendanceOut = safeValue(attendanceOuts, index),
                        canCheckIn = safeValue(canCheckIns, index) == "1",
                        canHomeworkIn = safeValue(canHomeworkIns, index) == "1",
                        canHomeworkOut = safeValue(canHomeworkOuts, index) == "1",
                        canCheckOut = safeValue(canCheckOuts, index) == "1"
                    )
                )
            }
        }

        return StaffAttendanceSnapshot(
            studentsOnSite = extractTag("studentsonsite", xml).toIntOrNull() ?: 0,
            staffOnSite = extractTag("staffonsite", xml).toIntOrNull() ?: 0,
            currentTime = extractTag("currenttime", xml),
            requiresSignIn = extractTag("requiressignin", xml) == "1",
            isSignedIn = extractTag("issignedin", xml) != "0",
            selectedGroup = extractTag("selectedgroup", xml),
            selectedAlpha = selectedAlpha,
            alphaList = alphaList,
            groups = groups,
            students = entries,
            message = extractTag("message", xml)
        )
    }
}
