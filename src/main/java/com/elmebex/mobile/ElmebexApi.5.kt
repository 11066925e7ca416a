package com.elmebex.mobile

import android.content.Context
import java.io.File

object ElmebexApi {

    suspend fun fetchSupervisorSupportChat(context: Context, profile: AuthProfile, roomId: Int?, offset: Int, limit: Int): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        // Negative offsets are raised to 0 and limits below 1 to 1, so a paging bug upstream still
        // sends a valid window; a null roomId is sent as 0.
        val payload = "$basePayload&session=${profile.session}&item=0&roomid=${roomId ?: 0}&offset=${maxOf(offset, 0)}&limit=${maxOf(limit, 1)}&type=GetGuardianChat"
        val url = makeEndpointUrl("guardianchat", payload)
        // noCache is set on every call in this object so each read or write returns the server's
        // current chat state.
        val xml = fetchXml(url = url, noCache = true)
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun sendSupervisorSupportMessage(context: Context, profile: AuthProfile, roomId: Int?, message: String): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        // Here item carries the room id too, unlike the fetch, which always sends item=0; a null
        // roomId becomes 0 in both fields.
        val payload = "$basePayload&session=${profile.session}&item=${roomId ?: 0}&roomid=${roomId ?: 0}" +
            "&msg=${encodePayloadFieldValue(message)}&type=SetGuardianChat"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun uploadSupervisorSupportMedia(context: Context, profile: AuthProfile, roomId: Int?, message: String, localFile: File, mediaKind: String, suppressPush: Boolean = false, batchCount: Int = 1): GuardianChatSnapshot {
        // A null roomId is passed on as 0, but the caller's original roomId, possibly null, is
        // what the parsed snapshot receives.
        val xml = uploadDirectGuardianChatMedia(context, profile, roomId ?: 0, message, localFile, mediaKind, "SetGuardianChatMedia", suppressPush = suppressPush, batchCount = batchCount)
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun deleteSupervisorSupportMessage(context: Context, profile: AuthProfile, chatId: Int, roomId: Int?): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        // For deletion item holds the chat message id, not the room, so chatId and roomId must not
        // be swapped.
        val payload = "$basePayload&session=${profile.session}&item=$chatId&roomid=${roomId ?: 0}&type=DeleteGuardianChat"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun fetchSupervisorThread(context: Context, profile: AuthProfile, roomId: Int, selectedGroupId: Int = 0, offset: Int = 0, limit: Int = 10): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        val payload = "$basePayload&session=${profile.session}&item=$roomId" +
            "&classgroupid=${maxOf(selectedGroupId, 0)}&offset=${maxOf(offset, 0)}&limit=${maxOf(limit, 1)}&type=GetSupervisorChat"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun sendSupervisorThreadMessage(context: Context, profile: AuthProfile, roomId: Int, message: String, threadKind: String = "", classGroupId: Int = 0): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        // The message and threadKind are free text and go through encodePayloadFieldValue so they
        // cannot break the field list; the numeric fields are built in directly.
        val payload = "$basePayload&session=${profile.session}&item=$roomId&msg=${encodePayloadFieldValue(message)}" +
            "&threadkind=${encodePayloadFieldValue(threadKind)}&classgroupid=${maxOf(classGroupId, 0)}&type=SetSupervisorChat"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun fetchChatRoomMeta(context: Context, profile: AuthProfile, roomId: Int): ChatRoomMetaSnapshot {
        val basePayload = authenticatedPayload(context)
        val payload = "$basePayload&session=${profile.session}&item=$roomId&type=GetChatRoomMeta"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        return parseChatRoomMetaSnapshot(xml, roomId)
    }
}
