package com.elmebex.mobile

import android.content.Context

object ElmebexApi {

    suspend fun submitRegistration(
        context: Context,
        profile: AuthProfile,
        student: GuardianStudent,
        curriculumIndex: Int,
        optionIndex: Int,
        classSelections: List<Boolean>,
        feeSelections: List<Boolean>,
    ): String {
        // Each selection becomes a "1" or "0" joined by colons, so [true, false, true] gives
        // "1:0:1" and an empty list gives an empty curt value.
        val curt = classSelections.joinToString(":") { if (it) "1" else "0" }
        val curq = feeSelections.joinToString(":") { if (it) "1" else "0" }
        // item and option are sent one-based, so curriculumIndex 0 and optionIndex 2 go out as
        // item=1&option=3.
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&item=${curriculumIndex + 1}&option=${optionIndex + 1}&kid=${student.authIndex}" +
            "&curt=$curt&curq=$curq&type=Register"
        val xml = fetchXml(makeEndpointUrl("cur", payload), noCache = true)
        return extractTag("message", xml)
    }

    suspend fun fetchAttendanceHistory(
        context: Context,
        profile: AuthProfile,
        student: GuardianStudent,
    ): List<GuardianAttendanceEntry> {
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&item=1&kid=${student.authIndex + 1}&type=AttendanceHistory"
        val xml = fetchXml(makeEndpointUrl("students", payload), noCache = true)
        val studentName = extractTag("student", xml)
        val dates = extractPipeList("dates", xml)
        val ins = extractPipeList("ins", xml)
        val outs = extractPipeList("outs", xml)
        val statuses = extractPipeList("statuses", xml)
        val groups = extractPipeList("groups", xml)
        // Columns may differ in length, so the longest one sets the row count and safeValue fills
        // the shorter columns in for missing indexes.
        val count = listOf(dates.size, ins.size, outs.size, statuses.size, groups.size).maxOrNull() ?: 0

        return buildList {
            repeat(count) { index ->
                val date = safeValue(dates, index)
                val status = safeValue(statuses, index)
                val inTime = safeValue(ins, index)
                val outTime = safeValue(outs, index)
                val sessionName = safeValue(groups, index)
                // Rows where every column is empty are skipped
                if (date.isBlank() && status.isBlank() && inTime.isBlank() && outTime.isBlank() && sessionName.isBlank()) {
                    return@repeat
                }
                add(
                    GuardianAttendanceEntry(
                        studentName = studentName.ifBlank { student.name },
                        date = date,
                        inTime = inTime,
                        outTime = outTime,
                        status = status,
                        sessionName = sessionName,
                    ),
                )
            }
        }
    }

    suspend fun fetchDailyLogs(
        context: Context,
        profile: AuthProfile,
        limit: Int = 5,
    ): List<GuardianLogEntry> {
        val entries = mutableListOf<GuardianLogEntry>()
        // Each request fetches one log by its one-based item number, so at most limit requests are
        // made; a limit below 1 makes none and returns an empty list.
        for (item in 1..limit) {
            val payload = authenticatedPayload(context) +
                "&session=${profile.session}&item=$item&type=Log"
            val xml = fetchXml(makeEndpointUrl("message", payload), noCache = true)
            // The end marker stops paging early, so later items are never requested.
            if (xml.contains("<nomoremessages>1</nomoremessages>")) {
                break
            }

            val type = extractTag("type", xml)
            // A response without a type is skipped but does not end the loop, so later items are
            // still fetched.
            if (type.isBlank()) continue

            entries += GuardianLogEntry(
                type = type,
                studentName = extractTag("student", xml),
                dateLabel = extractTag("date", xml),
                snack = extractTag("snack", xml),
                food = extractTag("food", xml),
                activities = extractTag("activities", xml),
                nap = extractTag("nap", xml),
                wetDiaper = extractTag("wetdiaper", xml),
                pooDiaper = extractTag("poodiaper", xml),
                potty = extractTag("pottytraining", xml),
                healthCheck = extractTag("healthcheck", xml),
                accidents = extractTag("accidents", xml),
                incidents = extractTag("incidents", xml),
                comments = extractTag("comments", xml),
            )
        }
        return entries
    }

    suspend fun fetchSupervisorThreads(
        context: Context,
        profile: AuthProfile,
    ): List<SupervisorChatThread> {
        return fetchSupervisorInbox(
            context = context,
            profile = profile,
        ).threads
    }

    suspend fun fetchSupervisorInbox(
        context: Context,
        profile: AuthProfile,
        selectedGroupId: Int = 0,
    ): SupervisorChatInboxSnapshot {
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&item=${selectedGroupId.coerceAtLeast(0)}&type=GetSupervisorChats"
        val xml = fetchXml(makeEndpointUrl("guardianchat", payload), noCache = true)
        return parseSupervisorInboxSnapshot(xml)
    }

    suspend fun fetchStaffCampusChatRoomId(
        context: Context,
        profile: AuthProfile,
        teacherId: String,
    ): Pair<Int, String> {
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&teacherid=${encodePayloadFieldValue(teacherId)}&type=GetStaffCampusChat"
        val xml = fetchXml(makeEndpointUrl("guardianchat", payload), noCache = true)
        // A missing or non-numeric room id becomes 0, and the server message is returned alongside
        // it.
        val roomId = extractTag("staffchatroomid", xml).toIntOrNull() ?: 0
        return roomId to extractTag("message", xml)
    }
}
