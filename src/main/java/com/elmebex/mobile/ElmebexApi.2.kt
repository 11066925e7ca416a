package com.elmebex.mobile

import android.content.Context

// Suspend calls that fetch staff edit data, save staff edits, record attendance, and start or
// verify enrollment access. Each call builds its request payload, sends it to an endpoint and
// parses the XML reply.
//
// Members used here but declared elsewhere in the class:
//   private fun parseStaffEditSnapshot(xml: String): StaffEditSnapshot
//   private fun parseEnrollmentAccessSnapshot(xml: String): EnrollmentAccessSnapshot
//   fun authenticatedPayload(context: Context): String
//   private fun makeEndpointUrl(filename: String, payload: String): String
//   private suspend fun fetchXml(urlString: String, noCache: Boolean): String
//   fun extractTag(tag: String, xml: String): String
//   private fun encodePayloadFieldValue(value: String): String
object ElmebexApi {

    suspend fun fetchStaffEdit(context: Context, profile: AuthProfile, teacherId: String): StaffEditSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            // The session is appended straight from the profile without encodePayloadFieldValue,
            // here and in every other call in this object.
            append(profile.session)
            append("&teacherid=")
            append(encodePayloadFieldValue(teacherId))
            append("&type=")
            append("GetStaffEdit")
        }
        return parseStaffEditSnapshot(fetchXml(makeEndpointUrl("staff", payload), noCache = true))
    }

    /**
     * Sends every editable staff field in a single request. The reply is parsed as a staff edit
     * snapshot, the same as the reply to fetchStaffEdit.
     */
    suspend fun saveStaffEdit(
        context: Context,
        profile: AuthProfile,
        teacherId: String,
        firstName: String,
        lastName: String,
        homePhone: String,
        cellPhone: String,
        streetAddress: String,
        city: String,
        province: String,
        postalCode: String,
        infantLogEnabled: Boolean,
        toddlerLogEnabled: Boolean,
        preschoolLogEnabled: Boolean,
        kinderLogEnabled: Boolean,
        editEvaluationEnabled: Boolean,
        editAppointmentsEnabled: Boolean,
        familyMessageEnabled: Boolean,
        mustTimeIn: String,
        mustTimeInNotify: Int,
        mustTimeOut: String,
        mustTimeOutNotify: Int,
        selectedGroupIds: List<String>
    ): StaffEditSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&teacherid=")
            append(encodePayloadFieldValue(teacherId))
            append("&fname=")
            append(encodePayloadFieldValue(firstName))
            append("&lname=")
            append(encodePayloadFieldValue(lastName))
            append("&hphone=")
            append(encodePayloadFieldValue(homePhone))
            append("&cphone=")
            append(encodePayloadFieldValue(cellPhone))
            append("&add1=")
            append(encodePayloadFieldValue(streetAddress))
            append("&city=")
            append(encodePayloadFieldValue(city))
            append("&province=")
            append(encodePayloadFieldValue(province))
            append("&pcode=")
            append(encodePayloadFieldValue(postalCode))
            append("&infant_log_ind=")
            // Each boolean flag is sent as 1 or 0, so infantLogEnabled = true is sent as
            // infant_log_ind=1.
            append(if (infantLogEnabled) 1 else 0)
            append("&toddler_log_ind=")
            append(if (toddlerLogEnabled) 1 else 0)
            append("&preschool_log_ind=")
            append(if (preschoolLogEnabled) 1 else 0)
            append("&kinder_log_ind=")
            append(if (kinderLogEnabled) 1 else 0)
            append("&edit_eval_ind=")
            append(if (editEvaluationEnabled) 1 else 0)
            append("&edit_appt_ind=")
            append(if (editAppointmentsEnabled) 1 else 0)
            append("&family_chat_text_ind=")
            append(if (familyMessageEnabled) 1 else 0)
            append("&must_timein=")
            append(encodePayloadFieldValue(mustTimeIn))
            append("&must_timein_notify=")
            // The notify values are Ints and are appended as their decimal text without encoding.
            // The time strings next to them do go through encodePayloadFieldValue.
            append(mustTimeInNotify)
            append("&must_timeout=")
            append(encodePayloadFieldValue(mustTimeOut))
            append("&must_timeout_notify=")
            append(mustTimeOutNotify)
            append("&groups=")
            // The group ids are joined with commas before being encoded, so the whole list travels
            // as one groups field. An empty list sends an empty value, and an id that itself holds
            // a comma would be split apart.
            append(encodePayloadFieldValue(selectedGroupIds.joinToString(",")))
            append("&type=")
            append("SaveStaffEdit")
        }
        // The save goes to the same "staff" endpoint as the fetch. Only the type value tells the
        // two requests apart.
        return parseStaffEditSnapshot(fetchXml(makeEndpointUrl("staff", payload), noCache = true))
    }

    /**
     * Sends the attendance change with type SetAttendance and returns only the text of the reply's
     * message tag.
     */
    suspend fun updateAttendance(
        context: Context,
        profile: AuthProfile,
        action: String,
        studentId: String,
        groupId: String,
        groupName: String,
        alpha: String
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&group=")
            append(encodePayloadFieldValue(groupName))
            append("&alpha=")
            append(encodePayloadFieldValue(alpha))
            append("&action=")
            // Action, student id and group id are appended without encodePayloadFieldValue, unlike
            // the group name and alpha, so their values reach the payload exactly as passed.
            append(action)
            append("&student=")
            // Every call here passes noCache = true to fetchXml, so each one asks the endpoint
            // again rather than reusing an earlier reply.
            append(studentId)
            append("&groupid=")
            append(groupId)
            append("&type=")
            append("SetAttendance")
        }
        return extractTag("message", fetchXml(makeEndpointUrl("attendance", payload), noCache = true))
    }

    /**
     * Builds the same fields as updateAttendance and sends them to the same "attendance" endpoint.
     * The only difference is the type value, SetClassAttendance.
     */
    suspend fun updateClassroomAttendance(
        context: Context,
        profile: AuthProfile,
        action: String,
        studentId: String,
        groupId: String,
        groupName: String,
        alpha: String
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&group=")
            append(encodePayloadFieldValue(groupName))
            append("&alpha=")
            append(encodePayloadFieldValue(alpha))
            append("&action=")
            append(action)
            append("&student=")
            append(studentId)
            append("&groupid=")
            append(groupId)
            append("&type=")
            append("SetClassAttendance")
        }
        return extractTag("message", fetchXml(makeEndpointUrl("attendance", payload), noCache = true))
    }

    /**
     * Sends the enrollment number with type StartEnrollmentAccess. The reply is parsed the same
     * way as the reply to verifyEnrollmentAccess.
     */
    suspend fun startEnrollmentAccess(
        context: Context,
        profile: AuthProfile,
        enrollmentNumber: String
    ): EnrollmentAccessSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&enrollment=")
            // The enrollment number is appended as passed, without encodePayloadFieldValue.
            append(enrollmentNumber)
            append("&type=")
            append("StartEnrollmentAccess")
        }
        return parseEnrollmentAccessSnapshot(fetchXml(makeEndpointUrl("enrollment", payload), noCache = true))
    }

    /**
     * Repeats the start request's fields with the code added and type set to
     * VerifyEnrollmentAccess.
     */
    suspend fun verifyEnrollmentAccess(
        context: Context,
        profile: AuthProfile,
        enrollmentNumber: String,
        code: String
    ): EnrollmentAccessSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&enrollment=")
            append(enrollmentNumber)
            append("&code=")
            // The code is appended as passed, without encodePayloadFieldValue, just as the
            // enrollment number is.
            append(code)
            append("&type=")
            append("VerifyEnrollmentAccess")
        }
        return parseEnrollmentAccessSnapshot(fetchXml(makeEndpointUrl("enrollment", payload), noCache = true))
    }

}
