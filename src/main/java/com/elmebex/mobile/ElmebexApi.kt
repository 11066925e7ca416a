package com.elmebex.mobile

import android.content.Context

object ElmebexApi {
    private const val BASE_URL = "https://www.childcare-portal.example/api"
    private const val DeviceIdPrefsKey = "elmebex.generatedToken"
    private const val MobileSessionPrefsKey = "elmebex.mobileSessionToken"

    private const val API_VERSION = "1.0.99A"

    // Default mobile API traffic to POST payloads.
    @Volatile
    var usePostForApiRequests: Boolean = true


    suspend fun authenticate(
        context: Context,
        email: String,
        password: String
    ): AuthProfile {
        // email and password are interpolated without encodePayloadFieldValue, unlike the group,
        // alpha and staff search fields, so a value containing & or = changes the field list.
        val payload = unauthenticatedPayload(context) +
            "&user=$email&pass=$password&last=login"
        val url = makeEndpointUrl("auth", payload)
        val xml = fetchXml(url)
        return parseAuthProfile(xml)
    }

    suspend fun verifyAuthenticationCode(
        context: Context,
        session: String,
        code: String
    ): AuthProfile {
        val payload = unauthenticatedPayload(context) +
            "&session=$session&last=verify&code=$code"
        val url = makeEndpointUrl("auth", payload)
        // Auth calls after login pass noCache = true, so every verify, resend and refresh reaches
        // the server; only the initial login fetch omits it.
        val xml = fetchXml(url, noCache = true)
        return parseAuthProfile(xml)
    }

    suspend fun resendAuthenticationCode(
        context: Context,
        session: String
    ): AuthProfile {
        val payload = unauthenticatedPayload(context) +
            "&session=$session&last=resend"
        val url = makeEndpointUrl("auth", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAuthProfile(xml)
    }

    suspend fun refreshAuthentication(
        context: Context,
        session: String
    ): AuthProfile {
        // Refresh builds on authenticatedPayload, while login, verify and resend use
        // unauthenticatedPayload, so it needs a session already established.
        val payload = authenticatedPayload(context) +
            "&session=$session&last=refresh"
        val url = makeEndpointUrl("auth", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAuthProfile(xml)
    }

    suspend fun changeProfile(
        context: Context,
        profile: AuthProfile,
        selectionIndex: Int
    ): String {
        // Converts the caller's zero-based selectionIndex to the one-based item number sent in the
        // payload, so index 0 is sent as item=1.
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&item=${selectionIndex + 1}&type=Profile"
        val url = makeEndpointUrl("profile", payload)
        val xml = fetchXml(url, noCache = true)
        // Returns only the message tag text, not a parsed profile.
        return extractTag("message", xml)
    }

    suspend fun fetchAttendance(
        context: Context,
        profile: AuthProfile,
        groupName: String,
        alpha: String
    ): StaffAttendanceSnapshot {
        // Field values are encoded before joining so names containing & or = stay within their own
        // field.
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&group=${encodePayloadFieldValue(groupName)}" +
            "&alpha=${encodePayloadFieldValue(alpha)}&type=GetAttendance"
        val url = makeEndpointUrl("attendance", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAttendanceSnapshot(xml)
    }

    suspend fun fetchClassroomAttendance(
        context: Context,
        profile: AuthProfile,
        groupName: String,
        alpha: String
    ): StaffAttendanceSnapshot {
        // Same fields as fetchAttendance; only type=GetClassAttendance differs, and both return a
        // StaffAttendanceSnapshot.
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&group=${encodePayloadFieldValue(groupName)}" +
            "&alpha=${encodePayloadFieldValue(alpha)}&type=GetClassAttendance"
        val url = makeEndpointUrl("attendance", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAttendanceSnapshot(xml)
    }

    suspend fun searchStaff(
        context: Context,
        profile: AuthProfile,
        firstName: String,
        lastName: String,
        email: String
    ): StaffDirectorySnapshot {
        // Blank name or email fields are still sent, each as its own encoded, possibly empty
        // value.
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&teacher=${encodePayloadFieldValue(firstName)}" +
            "&teacherl=${encodePayloadFieldValue(lastName)}&teachere=${encodePayloadFieldValue(email)}" +
            "&type=SearchStaff"
        val url = makeEndpointUrl("staff", payload)
        val xml = fetchXml(url, noCache = true)
        return parseStaffDirectorySnapshot(xml)
    }

}
