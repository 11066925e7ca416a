package com.elmebex.mobile

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspending request functions for survey answers, payroll stubs, timesheets, and leave dashboards,
// requests and actions, each building a payload, fetching the XML and parsing the result.
class ElmebexApi {
    suspend fun submitSurveyAnswers(context: Context, profile: AuthProfile, answers: List<Int>): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&type=SetSurvey&selected=")
            // Answers are sent as one comma-joined list, e.g. [2, 0, 3] becomes "2,0,3"; an empty
            // list sends "selected=" with nothing after it.
            append(answers.joinToString(","))
        }
        val url = makeEndpointUrl("survey", payload)
        val xml = fetchXml(url, noCache = true)
        return extractTag("message", xml)
    }

    suspend fun fetchPayrollStubs(context: Context, profile: AuthProfile, teacherId: String = ""): Triple<String, List<PayrollStubSummary>, String> {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&teacherid=")
            // The teacher id is encoded here, but an empty default still sends "&teacherid=" with
            // no value rather than dropping the field.
            append(encodePayloadFieldValue(teacherId))
            append("&type=GetPayrollList")
        }
        val url = makeEndpointUrl("payroll", payload)
        val xml = fetchXml(url, noCache = true)
        // The result holds, in order, the teacher tag, the parsed stub summaries and the message,
        // all taken from the same response.
        return Triple(
            extractTag("teacher", xml),
            parsePayrollStubSummaries(xml),
            extractTag("message", xml)
        )
    }

    suspend fun fetchTimesheet(context: Context, profile: AuthProfile, weekOffset: Int, teacherId: String = ""): StaffTimesheetSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&week=")
            append(weekOffset)
            append("&teacherid=")
            append(encodePayloadFieldValue(teacherId))
            append("&stamp=")
            // The millisecond stamp makes each timesheet request string unique, so two calls for
            // the same week never produce an identical URL.
            append(System.currentTimeMillis())
            append("&type=GetTimesheet")
        }
        val url = makeEndpointUrl("timesheet", payload)
        val xml = fetchXml(url, noCache = true)
        return parseTimesheetSnapshot(xml)
    }

    suspend fun fetchLeaveDashboard(context: Context, profile: AuthProfile): LeaveDashboardSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&type=GetLeaveDashboard")
        }
        val url = makeEndpointUrl("leave", payload)
        val xml = fetchXml(url, noCache = true)
        return parseLeaveDashboardSnapshot(xml)
    }

    suspend fun fetchLeaveRequest(context: Context, profile: AuthProfile, requestId: String): LeaveRequestDetail {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&item=")
            // The request id is appended raw, the same as in the approve and reject calls.
            append(requestId)
            append("&type=GetLeaveRequest")
        }
        val url = makeEndpointUrl("leave", payload)
        val xml = fetchXml(url, noCache = true)
        return parseLeaveRequestDetail(xml)
    }

    suspend fun createLeaveRequest(
        context: Context,
        profile: AuthProfile,
        leaveTypeId: String,
        fromDate: String,
        fromTime: String,
        toDate: String,
        toTime: String,
        reason: String,
        isEmergency: Boolean
    ): Pair<String, String> {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&leave_type_id=").append(leaveTypeId)
            append("&from_date=").append(fromDate)
            append("&from_time=").append(fromTime)
            append("&to_date=").append(toDate)
            append("&to_time=").append(toTime)
            // Only the free-text reason is encoded; the ids, dates and times are appended as
            // given, so they must not contain '&' or '=' or they would split into extra fields.
            append("&reason=").append(encodePayloadFieldValue(reason))
            // The flag goes out as 1 or 0, not as "true" or "false".
            append("&is_emergency=").append(if (isEmergency) 1 else 0)
            append("&type=CreateLeaveRequest")
        }
        val url = makeEndpointUrl("leave", payload)
        val xml = fetchXml(url, noCache = true)
        // The first value is the message and the second is the id of the new request, read from
        // the "requestcreatedid" tag.
        return Pair(
            extractTag("message", xml),
            extractTag("requestcreatedid", xml)
        )
    }

    suspend fun approveLeaveRequest(context: Context, profile: AuthProfile, requestId: String, comment: String): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(requestId)
            // The comment is encoded because it is free text that may hold separators.
            append("&comment=").append(encodePayloadFieldValue(comment))
            append("&type=ApproveLeaveRequest")
        }
        val url = makeEndpointUrl("leave", payload)
        val xml = fetchXml(url, noCache = true)
        return extractTag("message", xml)
    }

    suspend fun rejectLeaveRequest(context: Context, profile: AuthProfile, requestId: String, comment: String): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(requestId)
            append("&comment=").append(encodePayloadFieldValue(comment))
            append("&type=RejectLeaveRequest")
        }
        val url = makeEndpointUrl("leave", payload)
        val xml = fetchXml(url, noCache = true)
        return extractTag("message", xml)
    }

    /**
     * The upload runs on the IO dispatcher because it reads a local file; every other call here
     * leaves dispatching to fetchXml.
     */
    suspend fun uploadLeaveDoctorNote(context: Context, profile: AuthProfile, requestId: String, localFile: File): String =
        withContext(Dispatchers.IO) {
            uploadLeaveDoctorNoteBody(context, profile, requestId, localFile)
        }

}
