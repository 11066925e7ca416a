package com.elmebex.mobile

import android.content.Context
import java.io.File

// Suspend calls that save chat room metadata, send group messages, upload and delete supervisor
// thread media, approve or reject pending chat media, and fetch survey questions.
object ElmebexApi {

    suspend fun saveChatRoomMeta(
        context: Context,
        profile: AuthProfile,
        roomId: Int,
        roomTitle: String,
        recipientIds: List<Int>
    ): ChatRoomMetaSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            // The session goes after the shared authenticated fields and before the
            // request-specific ones, as in every call here.
            append("&session=").append(profile.session)
            append("&item=").append(roomId)
            // Free text is encoded so characters like "&" or "=" cannot split the payload into
            // extra fields.
            append("&roomtitle=").append(encodePayloadFieldValue(roomTitle))
            // Recipients travel as one comma-joined value, encoded as a whole so the commas stay
            // inside the field; an empty list sends an empty value.
            append("&recipientids=").append(encodePayloadFieldValue(recipientIds.joinToString(",")))
            append("&type=SetChatRoomMeta")
        }
        val requestUrl = makeEndpointUrl("guardianchat", payload)
        // Every request passes noCache so a repeated identical query is not answered with a stale
        // result.
        return parseChatRoomMetaSnapshot(fetchXml(requestUrl, noCache = true), roomId)
    }

    suspend fun sendLiveGroupMessage(
        context: Context,
        profile: AuthProfile,
        groupId: Int,
        groupName: String,
        message: String
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(groupId)
            append("&groupname=").append(encodePayloadFieldValue(groupName))
            append("&msg=").append(encodePayloadFieldValue(message))
            append("&type=SetLiveGroupChat")
        }
        val requestUrl = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(requestUrl, noCache = true)
        return extractTag("message", xml)
    }

    suspend fun uploadSupervisorThreadMedia(
        context: Context,
        profile: AuthProfile,
        roomId: Int,
        message: String,
        localFile: File,
        mediaKind: String,
        threadKind: String = "",
        classGroupId: Int = 0,
        suppressPush: Boolean = false,
        batchCount: Int = 1
    ): GuardianChatSnapshot {
        // The shared direct-media upload is reused, with "SetSupervisorChatMedia" selecting the
        // supervisor thread variant.
        val xml = uploadDirectGuardianChatMedia(
            context,
            profile,
            roomId,
            message,
            localFile,
            mediaKind,
            "SetSupervisorChatMedia",
            threadKind,
            classGroupId,
            suppressPush,
            batchCount
        )
        // The snapshot is parsed for the same roomId that was uploaded to, so the caller gets the
        // refreshed thread.
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun deleteSupervisorThreadMessage(
        context: Context,
        profile: AuthProfile,
        chatId: Int,
        roomId: Int
    ): GuardianChatSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(chatId)
            append("&type=DeleteSupervisorChat")
        }
        val requestUrl = makeEndpointUrl("guardianchat", payload)
        // The delete is keyed by chatId alone; roomId is used only to parse the returned snapshot.
        return parseChatSnapshot(fetchXml(requestUrl, noCache = true), roomId)
    }

    suspend fun approvePendingChatMedia(
        context: Context,
        profile: AuthProfile,
        approvalId: Int
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            // "item" carries whichever id the request type acts on: room, group, chat or approval.
            append("&item=").append(approvalId)
            append("&type=ApprovePendingChatMedia")
        }
        val requestUrl = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(requestUrl, noCache = true)
        return extractTag("message", xml)
    }

    suspend fun rejectPendingChatMedia(
        context: Context,
        profile: AuthProfile,
        approvalId: Int
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(approvalId)
            append("&type=RejectPendingChatMedia")
        }
        val requestUrl = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(requestUrl, noCache = true)
        return extractTag("message", xml)
    }

    suspend fun fetchSurveyQuestions(context: Context, profile: AuthProfile): List<SurveyQuestion> {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&type=GetSurvey")
        }
        val requestUrl = makeEndpointUrl("survey", payload)
        val xml = fetchXml(requestUrl, noCache = true)
        // The "message" tag holds all questions in one pipe-separated list; blank entries are
        // removed before numbering.
        val questions = extractPipeList("message", xml)
            .filter { it.isNotBlank() }
        // Ids come from each question's position after blank entries are dropped, so they are
        // stable only while the server's order and blanks stay the same.
        return questions.mapIndexed { index, question ->
            SurveyQuestion("survey-$index", question)
        }
    }

}
