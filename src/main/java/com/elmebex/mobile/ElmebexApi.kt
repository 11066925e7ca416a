/*
 * Builds the app's requests to its XML server API and parses the replies into snapshot objects.
 * Most public suspend calls follow one path: join the device payload from authenticatedPayload or
 * unauthenticatedPayload with their own fields, turn that text into an endpoint URL through
 * makeEndpointUrl and splitEncodedPayload, fetch it on the IO dispatcher, and read the reply with
 * the extractTag family. Replies are flat tags, and many hold '|'-separated parallel columns. The
 * parsers zip these columns by index, pad short columns with blanks and skip rows that lack their
 * key fields. Lasting state lives in one SharedPreferences file (the generated device id, the
 * mobile session token and upload cookies), plus the volatile usePostForApiRequests flag, which
 * parseAuthProfile rewrites on each auth reply. The last helpers build signed web page and
 * download links and send multipart media uploads.
 */
package com.elmebex.mobile

import android.content.Context
import android.net.Uri
import android.text.Html
import android.util.Base64
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLDecoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Apart from usePostForApiRequests, nothing here outlives a call in memory. The device id, session
 * token and upload cookies are read from SharedPreferences on each call, so most methods take a
 * Context but need no setup order.
 */
object ElmebexApi {
    /**
     * Sent as the app field by both payload builders.
     */
    private const val APP_VERSION_PARAM = "1.0"
    /**
     * makeEndpointUrl turns this into the dashed form 1-0-99A, so the endpoint name auth becomes
     * the file auth-1-0-99A.xml. The getfile page paths below write the same dashed form as a
     * literal and do not follow changes here.
     */
    private const val CODE_VERSION = "1.0.99A"
    const val BASE_URL = "https://www.childcare-portal.example/api"
    private const val PREFS_NAME = "elmebex_android"
    /**
     * Written by storeMobileSessionToken and removed by clearMobileSessionToken.
     * authenticatedPayload adds it as msession only when it is non-blank.
     */
    private const val PREF_SESSION_TOKEN = "elmebex.mobileSessionToken"
    /**
     * Holds the 64-character id that deviceId generates on first use and returns from then on.
     */
    private const val PREF_DEVICE_TOKEN = "elmebex.generatedToken"
    /**
     * Cookie string that saveSessionCookies merges from upload replies and that buildCookieHeader
     * sends back with the next multipart upload.
     */
    private const val PREF_SESSION_COOKIES = "elmebex.sessionCookies"

    // Default mobile API traffic to POST payloads.
    @Volatile
    var usePostForApiRequests: Boolean = true

    /**
     * FetchXmlCoroutine holds the request (noCache `_ts`, POST or GET by usePostForApiRequests,
     * sessionexpired); it is started as the block of withContext so the blocking I/O runs on IO.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun fetchXml(url: String, noCache: Boolean = false): String =
        withContext(Dispatchers.IO, FetchXmlCoroutine(noCache, url, null) as suspend CoroutineScope.() -> String)

    /**
     * Sends the login with the unauthenticated payload, since no session exists yet. The reply
     * goes through parseAuthProfile, which also resets usePostForApiRequests for all later
     * requests.
     */
    suspend fun authenticate(
        context: Context,
        email: String,
        password: String
    ): AuthProfile {
        // email and password go through encodePayloadFieldValue, like the group, alpha and staff
        // search fields, so a value containing & cannot change the field list.
        val payload = unauthenticatedPayload(context) +
            "&user=${encodePayloadFieldValue(email)}&pass=${encodePayloadFieldValue(password)}&last=login"
        val url = makeEndpointUrl("auth", payload)
        val xml = fetchXml(url)
        return parseAuthProfile(xml)
    }

    /**
     * Second step of a login that needs a code. The verification session and the code are appended
     * as given, without encodePayloadFieldValue, and the reply is parsed into a full AuthProfile,
     * as in the first step.
     */
    suspend fun verifyAuthenticationCode(
        application: Context,
        verificationSession: String,
        code: String
    ): AuthProfile {
        val payload = unauthenticatedPayload(application) +
            "&session=$verificationSession&last=verify&code=$code"
        val url = makeEndpointUrl("auth", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAuthProfile(xml)
    }

    /**
     * Apart from the missing code field, this payload differs from verifyAuthenticationCode only
     * in last=resend. The reply is still parsed as an AuthProfile.
     */
    suspend fun resendAuthenticationCode(
        application: Context,
        verificationSession: String
    ): AuthProfile {
        val payload = unauthenticatedPayload(application) +
            "&session=$verificationSession&last=resend"
        val url = makeEndpointUrl("auth", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAuthProfile(xml)
    }

    /**
     * Renews an existing login. Unlike the other auth calls it uses authenticatedPayload, so a
     * stored mobile session token is sent as msession together with the session argument.
     */
    suspend fun refreshAuthentication(
        application: Context,
        session: String
    ): AuthProfile {
        val payload = authenticatedPayload(application) +
            "&session=$session&last=refresh"
        val url = makeEndpointUrl("auth", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAuthProfile(xml)
    }

    /**
     * Returns only the reply's message text; this call produces no new AuthProfile.
     */
    suspend fun changeProfile(
        context: Context,
        profile: AuthProfile,
        targetIndex: Int
    ): String {
        // Converts the caller's zero-based targetIndex to the one-based item number sent in the
        // payload, so index 0 is sent as item=1.
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&item=${targetIndex + 1}&type=Profile"
        val url = makeEndpointUrl("profile", payload)
        val xml = fetchXml(url, noCache = true)
        return extractTag("message", xml)
    }

    /**
     * Loads the staff attendance view for one group and letter filter. fetchClassroomAttendance
     * sends the same fields with type GetClassAttendance, and both replies go through
     * parseAttendanceSnapshot.
     */
    internal suspend fun fetchAttendance(
        context: Context,
        profile: AuthProfile,
        groupName: String,
        alpha: String
    ): StaffAttendanceSnapshot {
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&group=${encodePayloadFieldValue(groupName)}" +
            "&alpha=${encodePayloadFieldValue(alpha)}&type=GetAttendance"
        val url = makeEndpointUrl("attendance", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAttendanceSnapshot(xml)
    }

    /**
     * Differs from fetchAttendance only in type=GetClassAttendance.
     */
    internal suspend fun fetchClassroomAttendance(
        context: Context,
        profile: AuthProfile,
        groupName: String,
        alpha: String
    ): StaffAttendanceSnapshot {
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&group=${encodePayloadFieldValue(groupName)}" +
            "&alpha=${encodePayloadFieldValue(alpha)}&type=GetClassAttendance"
        val url = makeEndpointUrl("attendance", payload)
        val xml = fetchXml(url, noCache = true)
        return parseAttendanceSnapshot(xml)
    }

    /**
     * Each of the three search terms is encoded separately and is sent even when empty, so an
     * empty string reaches the server as an empty teacher, teacherl or teachere field.
     */
    internal suspend fun searchStaff(
        context: Context,
        profile: AuthProfile,
        firstName: String,
        lastName: String,
        email: String
    ): StaffDirectorySnapshot {
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&teacher=${encodePayloadFieldValue(firstName)}" +
            "&teacherl=${encodePayloadFieldValue(lastName)}&teachere=${encodePayloadFieldValue(email)}" +
            "&type=SearchStaff"
        // Same staff endpoint as fetchStaffEdit and saveStaffEdit; the type field tells the
        // requests apart.
        val url = makeEndpointUrl("staff", payload)
        val xml = fetchXml(url, noCache = true)
        return parseStaffDirectorySnapshot(xml)
    }

    // Suspend calls that fetch staff edit data, save staff edits, record attendance, and start or
    // verify enrollment access. Each call builds its request payload, sends it to an endpoint and
    // parses the XML reply.
    suspend fun fetchStaffEdit(context: Context, profile: AuthProfile, teacherId: String): StaffEditSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&teacherid=")
            append(encodePayloadFieldValue(teacherId))
            append("&type=")
            append("GetStaffEdit")
        }
        // The GetStaffEdit reply and the SaveStaffEdit reply share one shape, so both go through
        // parseStaffEditSnapshot.
        return parseStaffEditSnapshot(fetchXml(makeEndpointUrl("staff", payload), noCache = true))
    }

    /**
     * Sends every field of the staff edit form in one request and returns the reply parsed as a
     * StaffEditSnapshot, the same shape that fetchStaffEdit returns.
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
            // Each permission flag is sent as 1 or 0. parseStaffEditSnapshot reads the matching
            // reply tags back as true only for "1".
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
            // The notify counts are Ints and go in without encoding, because their text holds only
            // digits and possibly a minus sign.
            append(mustTimeInNotify)
            append("&must_timeout=")
            append(encodePayloadFieldValue(mustTimeOut))
            append("&must_timeout_notify=")
            append(mustTimeOutNotify)
            append("&groups=")
            // The ids are joined with commas before encoding, and encodePayloadFieldValue leaves
            // commas alone. So ["3", "7"] is sent as groups=3,7, and an empty list sends groups=
            // with no value.
            append(encodePayloadFieldValue(selectedGroupIds.joinToString(",")))
            append("&type=")
            append("SaveStaffEdit")
        }
        return parseStaffEditSnapshot(fetchXml(makeEndpointUrl("staff", payload), noCache = true))
    }

    /**
     * Sends one attendance action for a student and returns only the reply's message text.
     * updateClassroomAttendance is the same request with type SetClassAttendance.
     */
    suspend fun updateAttendance(
        context: Context,
        profile: AuthProfile,
        action: String,
        studentId: String,
        groupId: String,
        groupKey: String,
        alphaKey: String
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&group=")
            append(encodePayloadFieldValue(groupKey))
            append("&alpha=")
            append(encodePayloadFieldValue(alphaKey))
            append("&action=")
            // Action, student id and group id are appended without encodePayloadFieldValue, unlike
            // the group and alpha keys, so their values reach the payload exactly as passed.
            append(action)
            append("&student=")
            append(studentId)
            append("&groupid=")
            append(groupId)
            append("&type=")
            append("SetAttendance")
        }
        // Only the message tag of the reply is read; no snapshot is parsed here.
        return extractTag("message", fetchXml(makeEndpointUrl("attendance", payload), noCache = true))
    }

    /**
     * Same field order as updateAttendance; only the type value differs.
     */
    suspend fun updateClassroomAttendance(
        context: Context,
        profile: AuthProfile,
        action: String,
        studentId: String,
        groupId: String,
        groupKey: String,
        alphaKey: String
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&group=")
            append(encodePayloadFieldValue(groupKey))
            append("&alpha=")
            append(encodePayloadFieldValue(alphaKey))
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
     * Starts access to an enrollment record. The enrollment number is appended raw. The reply goes
     * through parseEnrollmentAccessSnapshot, like the verify and file-list replies.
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
            append(enrollmentNumber)
            append("&type=")
            append("StartEnrollmentAccess")
        }
        return parseEnrollmentAccessSnapshot(fetchXml(makeEndpointUrl("enrollment", payload), noCache = true))
    }

    /**
     * The enrollment number and the code are both appended raw. In the returned snapshot, verified
     * is true only when the reply's verified tag is "1".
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
            append(code)
            append("&type=")
            append("VerifyEnrollmentAccess")
        }
        return parseEnrollmentAccessSnapshot(fetchXml(makeEndpointUrl("enrollment", payload), noCache = true))
    }

    /**
     * Lists the files for an enrollment. parseEnrollmentAccessSnapshot keeps a file only when it
     * has both an id and a name.
     */
    suspend fun fetchEnrollmentAccessFiles(
        context: Context,
        profile: AuthProfile,
        enrollmentNumber: String,
    ): EnrollmentAccessSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&enrollment=")
            append(enrollmentNumber)
            append("&type=GetEnrollmentFiles")
        }
        // The bare true is the noCache argument.
        return parseEnrollmentAccessSnapshot(fetchXml(makeEndpointUrl("enrollment", payload), true))
    }

    /**
     * Fetches the guardian's document list from the doc endpoint. parseGuardianDocuments drops
     * entries that lack an id, a name or a file name.
     */
    suspend fun fetchGuardianDocuments(
        context: Context,
        profile: AuthProfile,
    ): List<GuardianDocument> {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&type=GetDocs")
        }
        return parseGuardianDocuments(fetchXml(makeEndpointUrl("doc", payload), true))
    }

    /**
     * Here item is student.authIndex and option is optionIndex, both sent unchanged. The
     * curriculum calls below add one to their indexes instead.
     */
    suspend fun requestChild(
        context: Context,
        profile: AuthProfile,
        student: GuardianStudent,
        optionIndex: Int,
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&type=Request&item=")
            append(student.authIndex)
            append("&option=")
            append(optionIndex)
        }
        // Returns the reply's message text only.
        return extractTag("message", fetchXml(makeEndpointUrl("request", payload), true))
    }

    /**
     * A null profile still sends the request, with an empty session value. item is the curriculum
     * index plus one, kid is the student's authIndex unchanged, and the amount text is encoded. No
     * type field is appended.
     */
    suspend fun queuePayment(
        appContext: Context,
        profile: AuthProfile?,
        student: GuardianStudent,
        curriculumIndex: Int,
        amountPaidText: String,
    ): String {
        val payload = buildString {
            append(authenticatedPayload(appContext))
            append("&session=")
            append(profile?.session.orEmpty())
            append("&item=")
            append(curriculumIndex + 1)
            append("&kid=")
            append(student.authIndex)
            append("&amt=")
            append(encodePayloadFieldValue(amountPaidText))
        }
        // Only the message tag of the pay reply is returned.
        return extractTag("message", fetchXml(makeEndpointUrl("pay", payload), true))
    }

    /**
     * Asks the pay endpoint for one student's open fees and zips five pipe columns into rows.
     */
    suspend fun fetchPendingFees(
        context: Context,
        profile: AuthProfile,
        student: GuardianStudent,
    ): List<GuardianPendingFeeRow> {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&kid=")
            append(student.authIndex)
            append("&type=PendingFees")
        }
        val xml = fetchXml(makeEndpointUrl("pay", payload), true)
        val programs = extractPipeList("programs", xml)
        // The period labels come from the fees tag and fill each row's fee field.
        val periods = extractPipeList("fees", xml)
        val due = extractPipeList("due", xml)
        val paid = extractPipeList("paid", xml)
        val balance = extractPipeList("balance", xml)
        // The row count is the longest column. With programs "Care|Camp" and fees "Jan", rowCount
        // is 2 and row 1 gets an empty fee, because safeValue returns "" past the end of a list.
        val rowCount = listOf(
            programs.size,
            periods.size,
            due.size,
            paid.size,
            balance.size,
        ).maxOrNull() ?: 0

        // Rows whose columns are all blank are dropped.
        return List(rowCount) { index ->
            val programName = safeValue(programs, index)
            val periodLabel = safeValue(periods, index)
            val dueAmount = safeValue(due, index)
            val paidAmount = safeValue(paid, index)
            val balanceAmount = safeValue(balance, index)
            if (
                programName.isBlank() &&
                periodLabel.isBlank() &&
                dueAmount.isBlank() &&
                paidAmount.isBlank() &&
                balanceAmount.isBlank()
            ) {
                null
            } else {
                // The id joins the row index and the student id, for example fee-0-12, so it is
                // unique within one student's reply. A dropped blank row leaves a gap in the index
                // sequence.
                GuardianPendingFeeRow(
                    id = "fee-$index-${student.id}",
                    program = programName,
                    fee = periodLabel,
                    totalDue = dueAmount,
                    totalPaid = paidAmount,
                    balanceDue = balanceAmount,
                )
            }
        }.filterNotNull()
    }

    /**
     * Returns the option names for a curriculum. Entries starting with "- " are removed, so "A, -
     * B, C" in curr yields [A, C].
     */
    suspend fun fetchProgramOptions(
        context: Context,
        profile: AuthProfile,
        curriculumIndex: Int,
    ): List<String> {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&item=")
            append(curriculumIndex + 1)
            append("&type=Curr")
        }
        val xml = fetchXml(makeEndpointUrl("cur", payload), true)
        return extractCsv("curr", xml).filter { !it.startsWith("- ") }
    }

    /**
     * Both indexes go up by one, so curriculumIndex 0 and optionIndex 2 are sent as item=1 and
     * option=3. The curt and curq lists are returned unchanged, in reply order.
     */
    suspend fun fetchProgramDetails(
        context: Context,
        profile: AuthProfile,
        curriculumIndex: Int,
        optionIndex: Int,
    ): GuardianProgramDetails {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&item=")
            append(curriculumIndex + 1)
            append("&option=")
            append(optionIndex + 1)
            append("&type=Curt")
        }
        val xml = fetchXml(makeEndpointUrl("cur", payload), true)
        return GuardianProgramDetails(
            options = extractCsv("curt", xml),
            fees = extractCsv("curq", xml),
        )
    }
    suspend fun submitRegistration(
        context: Context,
        profile: AuthProfile,
        student: GuardianStudent,
        curriculumIndex: Int,
        optionIndex: Int,
        classSelections: List<Boolean>,
        feeSelections: List<Boolean>,
    ): String {
        // Each selection becomes 1 or 0, joined with colons. [true, false, true] is sent as
        // curt=1:0:1, and an empty list sends an empty value.
        val curt = classSelections.joinToString(":") { if (it) "1" else "0" }
        val curq = feeSelections.joinToString(":") { if (it) "1" else "0" }
        // item and option add one to their indexes, as in fetchProgramDetails, while kid is
        // student.authIndex unchanged.
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&item=${curriculumIndex + 1}&option=${optionIndex + 1}&kid=${student.authIndex}" +
            "&curt=$curt&curq=$curq&type=Register"
        val xml = fetchXml(makeEndpointUrl("cur", payload), noCache = true)
        return extractTag("message", xml)
    }

    /**
     * Builds one attendance row per index across the five pipe columns. The student's name comes
     * from the reply's student tag, or from student.name when that tag is blank.
     */
    suspend fun fetchAttendanceHistory(
        context: Context,
        profile: AuthProfile,
        student: GuardianStudent,
    ): List<GuardianAttendanceEntry> {
        // Here kid is student.authIndex plus one, unlike fetchPendingFees and submitRegistration,
        // which send authIndex unchanged. item is fixed at 1.
        val payload = authenticatedPayload(context) +
            "&session=${profile.session}&item=1&kid=${student.authIndex + 1}&type=AttendanceHistory"
        val xml = fetchXml(makeEndpointUrl("students", payload), noCache = true)
        val studentName = extractTag("student", xml)
        val dates = extractPipeList("dates", xml)
        val ins = extractPipeList("ins", xml)
        val outs = extractPipeList("outs", xml)
        val statuses = extractPipeList("statuses", xml)
        val groups = extractPipeList("groups", xml)
        // A missing column still adds one empty entry. A reply with no history therefore gives
        // count 1, and that single all-blank row is skipped below.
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
                        student = studentName.ifBlank { student.name },
                        date = date,
                        entryTime = inTime,
                        exitTime = outTime,
                        status = status,
                        group = sessionName,
                    ),
                )
            }
        }
    }

    /**
     * Pulls daily log entries one request at a time, asking for item 1, 2 and so on up to limit.
     * The default limit of 5 means at most five round trips, and a limit below 1 sends no request.
     */
    suspend fun fetchDailyLogs(
        context: Context,
        profile: AuthProfile,
        limit: Int = 5,
    ): List<GuardianLogEntry> {
        val entries = mutableListOf<GuardianLogEntry>()
        for (item in 1..limit) {
            val payload = authenticatedPayload(context) +
                "&session=${profile.session}&item=$item&type=Log"
            // Each item is a separate request to the message endpoint; entries are gathered in
            // item order.
            val xml = fetchXml(makeEndpointUrl("message", payload), noCache = true)
            // The end marker is matched as exact text on the raw reply, unlike extractTag. It only
            // matches when it arrives in lowercase, holding 1, with no spaces.
            if (xml.contains("<nomoremessages>1</nomoremessages>")) {
                break
            }

            val type = extractTag("type", xml)
            // A reply without a type is skipped but does not stop the loop, so later items are
            // still requested.
            if (type.isBlank()) continue

            entries += GuardianLogEntry(
                type = type,
                student = extractTag("student", xml),
                date = extractTag("date", xml),
                snack = extractTag("snack", xml),
                food = extractTag("food", xml),
                activities = extractTag("activities", xml),
                nap = extractTag("nap", xml),
                wetDiaper = extractTag("wetdiaper", xml),
                pooDiaper = extractTag("poodiaper", xml),
                pottyTraining = extractTag("pottytraining", xml),
                healthCheck = extractTag("healthcheck", xml),
                accidents = extractTag("accidents", xml),
                incidents = extractTag("incidents", xml),
                comments = extractTag("comments", xml),
            )
        }
        return entries
    }

    /**
     * Loads the inbox for group 0 and keeps only its threads; live groups and pending approvals
     * are discarded.
     */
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
        // Negative group ids are raised to 0, the same value the default selects.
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
        // A missing or non-numeric room id comes back as 0, paired with the reply's message text.
        val roomId = extractTag("staffchatroomid", xml).toIntOrNull() ?: 0
        return roomId to extractTag("message", xml)
    }

    suspend fun fetchSupervisorSupportChat(context: Context, profile: AuthProfile, roomId: Int?, offset: Int, limit: Int): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        // Offset is raised to at least 0 and limit to at least 1, so offset -5 with limit 0 is
        // sent as offset=0&limit=1. A null roomId is sent as 0, and item is fixed at 0.
        val payload = "$basePayload&session=${profile.session}&item=0&roomid=${roomId ?: 0}&offset=${maxOf(offset, 0)}&limit=${maxOf(limit, 1)}&type=GetGuardianChat"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        // The requested roomId, null included, is passed on so parseChatSnapshot can fall back to
        // the first listed room.
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun sendSupervisorSupportMessage(context: Context, profile: AuthProfile, roomId: Int?, message: String): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        // The room id goes into both item and roomid, as 0 when null. The message is encoded so
        // that an & or ; in the text cannot add fields.
        val payload = "$basePayload&session=${profile.session}&item=${roomId ?: 0}&roomid=${roomId ?: 0}" +
            "&msg=${encodePayloadFieldValue(message)}&type=SetGuardianChat"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun uploadSupervisorSupportMedia(context: Context, profile: AuthProfile, roomId: Int?, message: String, localFile: File, mediaKind: String, suppressPush: Boolean = false, batchCount: Int = 1): GuardianChatSnapshot {
        // Media goes through the multipart upload instead of makeEndpointUrl. suppressPush is
        // passed as silent, which changes how a failed attempt ends, and batchCount is passed as
        // mobileMediaCount.
        val xml = uploadDirectGuardianChatMedia(context, profile, roomId ?: 0, message, localFile, mediaKind, "SetGuardianChatMedia", silent = suppressPush, mobileMediaCount = batchCount)
        // Parsed with the original roomId, null included, so the snapshot can select the first
        // listed room.
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun deleteSupervisorSupportMessage(context: Context, profile: AuthProfile, chatId: Int, roomId: Int?): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        // item carries the chat id to delete and roomid the room, sent as 0 when null. The reply
        // is parsed as a full chat snapshot.
        val payload = "$basePayload&session=${profile.session}&item=$chatId&roomid=${roomId ?: 0}&type=DeleteGuardianChat"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        return parseChatSnapshot(xml, roomId)
    }

    /**
     * Loads one page of a supervisor thread. The group id and offset are raised to at least 0 and
     * limit to at least 1 before sending. roomId is also passed to the parser as the requested
     * room.
     */
    suspend fun fetchSupervisorThread(context: Context, profile: AuthProfile, roomId: Int, selectedGroupId: Int = 0, offset: Int = 0, limit: Int = CHAT_PAGE_SIZE): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        val payload = "$basePayload&session=${profile.session}&item=$roomId" +
            "&classgroupid=${maxOf(selectedGroupId, 0)}&offset=${maxOf(offset, 0)}&limit=${maxOf(limit, 1)}&type=GetSupervisorChat"
        val url = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(url = url, noCache = true)
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun sendSupervisorThreadMessage(context: Context, profile: AuthProfile, roomId: Int, message: String, threadKind: String = "", classGroupId: Int = 0): GuardianChatSnapshot {
        val basePayload = authenticatedPayload(context)
        // threadKind is encoded like the message text. An empty threadKind still sends threadkind=
        // with no value.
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
        // The room id passed to the parser is the one that was requested, not one read from the
        // reply, so the snapshot carries the id that was asked for.
        return parseChatRoomMetaSnapshot(xml, roomId)
    }

    // Suspend calls that save chat room metadata, send group messages, upload and delete supervisor
    // thread media, approve or reject pending chat media, and fetch survey questions.
    suspend fun saveChatRoomMeta(
        context: Context,
        profile: AuthProfile,
        roomId: Int,
        roomTitle: String,
        recipientIds: List<Int>
    ): ChatRoomMetaSnapshot {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(roomId)
            append("&roomtitle=").append(encodePayloadFieldValue(roomTitle))
            // The ids are joined with commas, so [4, 9] is sent as recipientids=4,9. The reply is
            // parsed with the same room id.
            append("&recipientids=").append(encodePayloadFieldValue(recipientIds.joinToString(",")))
            append("&type=SetChatRoomMeta")
        }
        val requestUrl = makeEndpointUrl("guardianchat", payload)
        return parseChatRoomMetaSnapshot(fetchXml(requestUrl, noCache = true), roomId)
    }

    /**
     * Posts one message to a live group and returns only the reply's message text, not a chat
     * snapshot.
     */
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
        // Uses the same multipart upload as the support chat, with endpoint
        // SetSupervisorChatMedia. It also passes the thread kind and class group id, which the
        // support call leaves at their defaults.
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
        return parseChatSnapshot(xml, roomId)
    }

    suspend fun deleteSupervisorThreadMessage(
        context: Context,
        profile: AuthProfile,
        chatId: Int,
        roomId: Int
    ): GuardianChatSnapshot {
        // Only the chat id is sent; roomId is used locally to parse the reply and is not part of
        // the payload.
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(chatId)
            append("&type=DeleteSupervisorChat")
        }
        val requestUrl = makeEndpointUrl("guardianchat", payload)
        return parseChatSnapshot(fetchXml(requestUrl, noCache = true), roomId)
    }

    /**
     * The approval id goes into item, and only the reply's message text is returned.
     */
    suspend fun approvePendingChatMedia(
        context: Context,
        profile: AuthProfile,
        approvalId: Int
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(approvalId)
            append("&type=ApprovePendingChatMedia")
        }
        val requestUrl = makeEndpointUrl("guardianchat", payload)
        val xml = fetchXml(requestUrl, noCache = true)
        return extractTag("message", xml)
    }

    /**
     * Same request as approvePendingChatMedia, with type RejectPendingChatMedia.
     */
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
        // Questions arrive as one pipe list in the message tag. Blank entries are dropped before
        // numbering, so "A||B" gives the ids survey-0 and survey-1.
        val questions = extractPipeList("message", xml)
            .filter { it.isNotBlank() }
        return questions.mapIndexed { index, question ->
            SurveyQuestion("survey-$index", question)
        }
    }

    // Suspending request functions for survey answers, payroll stubs, timesheets, and leave dashboards,
    // requests and actions, each building a payload, fetching the XML and parsing the result.
    suspend fun submitSurveyAnswers(context: Context, profile: AuthProfile, answers: List<Int>): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            // type comes before selected here, so the joined answers end the payload. [2, 0, 1]
            // becomes selected=2,0,1, and an empty list leaves selected= empty.
            append("&type=SetSurvey&selected=")
            append(answers.joinToString(","))
        }
        val url = makeEndpointUrl("survey", payload)
        val xml = fetchXml(url, noCache = true)
        return extractTag("message", xml)
    }

    /**
     * Returns the teacher name, the stub list and the message, in that order. An empty teacherId
     * still sends teacherid= with no value.
     */
    suspend fun fetchPayrollStubs(context: Context, profile: AuthProfile, teacherId: String = ""): Triple<String, List<PayrollStubSummary>, String> {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&teacherid=")
            append(encodePayloadFieldValue(teacherId))
            append("&type=GetPayrollList")
        }
        val url = makeEndpointUrl("payroll", payload)
        val xml = fetchXml(url, noCache = true)
        // The Triple order is teacher name, stubs, message.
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
            // The current time in milliseconds is sent as stamp, so requests for the same week
            // made at different milliseconds have different payloads.
            append(System.currentTimeMillis())
            append("&type=GetTimesheet")
        }
        val url = makeEndpointUrl("timesheet", payload)
        val xml = fetchXml(url, noCache = true)
        return parseTimesheetSnapshot(xml)
    }

    /**
     * Returns the leave types plus the user's own and pending requests in one snapshot.
     */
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

    /**
     * The request id is appended raw as item.
     */
    suspend fun fetchLeaveRequest(context: Context, profile: AuthProfile, requestId: String): LeaveRequestDetail {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&item=")
            append(requestId)
            append("&type=GetLeaveRequest")
        }
        val url = makeEndpointUrl("leave", payload)
        val xml = fetchXml(url, noCache = true)
        return parseLeaveRequestDetail(xml)
    }

    /**
     * Dates and times are appended as given; only the reason is encoded. The pair holds the
     * message first and the new request id second. The id is empty when the reply has no
     * requestcreatedid tag.
     */
    suspend fun createLeaveRequest(
        appContext: Context,
        profile: AuthProfile,
        leaveTypeId: String,
        fromDate: String,
        fromTime: String,
        toDate: String,
        toTime: String,
        reason: String,
        emergency: Boolean
    ): Pair<String, String> {
        val payload = buildString {
            append(authenticatedPayload(appContext))
            append("&session=").append(profile.session)
            append("&leave_type_id=").append(leaveTypeId)
            append("&from_date=").append(fromDate)
            append("&from_time=").append(fromTime)
            append("&to_date=").append(toDate)
            append("&to_time=").append(toTime)
            append("&reason=").append(encodePayloadFieldValue(reason))
            append("&is_emergency=").append(if (emergency) 1 else 0)
            append("&type=CreateLeaveRequest")
        }
        val url = makeEndpointUrl("leave", payload)
        val xml = fetchXml(url, noCache = true)
        return Pair(
            extractTag("message", xml),
            extractTag("requestcreatedid", xml)
        )
    }

    /**
     * Approve and reject differ only in type. Both encode the comment and return the reply's
     * message.
     */
    suspend fun approveLeaveRequest(context: Context, profile: AuthProfile, requestId: String, comment: String): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=").append(profile.session)
            append("&item=").append(requestId)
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
     * postLeaveDoctorNote is called on the IO dispatcher, so its work does not run on the caller's
     * dispatcher.
     */
    suspend fun uploadLeaveDoctorNote(appContext: Context, profile: AuthProfile, requestId: String, file: File): String =
        withContext(Dispatchers.IO) {
            postLeaveDoctorNote(appContext, profile, requestId, file)
        }

    /**
     * Save, submit, approve, reject and reset all go through submitTimesheetAction and differ only
     * in the action name and the rows they pass. Reject and reset send an empty row list.
     */
    suspend fun saveTimesheet(
        context: Context,
        profile: AuthProfile,
        weekOffset: Int,
        rows: List<StaffTimesheetRow>,
        note: String,
        teacherId: String = ""
    ): String = submitTimesheetAction(context, profile, weekOffset, rows, note, "SaveTimesheet", teacherId)

    suspend fun submitTimesheet(
        context: Context,
        profile: AuthProfile,
        weekOffset: Int,
        rows: List<StaffTimesheetRow>,
        note: String,
        teacherId: String = ""
    ): String = submitTimesheetAction(context, profile, weekOffset, rows, note, "SubmitTimesheet", teacherId)

    /**
     * Approve takes the teacher id as a required argument and sends the edited rows along with the
     * approval.
     */
    suspend fun approveTimesheet(
        context: Context,
        profile: AuthProfile,
        weekOffset: Int,
        teacherId: String,
        rows: List<StaffTimesheetRow>,
        note: String
    ): String = submitTimesheetAction(context, profile, weekOffset, rows, note, "ApproveTimesheet", teacherId)

    suspend fun rejectTimesheet(
        context: Context,
        profile: AuthProfile,
        weekOffset: Int,
        teacherId: String,
        note: String
    ): String = submitTimesheetAction(context, profile, weekOffset, emptyList(), note, "RejectTimesheet", teacherId)

    suspend fun resetTimesheet(
        context: Context,
        profile: AuthProfile,
        weekOffset: Int,
        teacherId: String,
        note: String
    ): String = submitTimesheetAction(context, profile, weekOffset, emptyList(), note, "ResetTimesheet", teacherId)

    suspend fun fetchPayrollStubDetail(
        context: Context,
        profile: AuthProfile,
        adviceId: String,
        teacherId: String = ""
    ): PayrollStubDetail {
        // adviceId is appended raw while teacherId is encoded; an empty teacherId is still sent.
        val payload =
            authenticatedPayload(context) +
                "&session=${profile.session}" +
                "&advice=$adviceId" +
                "&teacherid=${encodePayloadFieldValue(teacherId)}" +
                "&type=GetPaystub"
        val url = makeEndpointUrl("payroll", payload)
        return parsePayrollStubDetail(fetchXml(url, noCache = true))
    }

    /**
     * The month offset is sent as a plain number. parseExpenseSnapshot turns the reply into
     * vendors and history.
     */
    suspend fun fetchExpenses(
        context: Context,
        profile: AuthProfile,
        monthOffset: Int,
        teacherId: String = ""
    ): ExpenseSnapshot {
        val payload =
            authenticatedPayload(context) +
                "&session=${profile.session}" +
                "&month=$monthOffset" +
                "&teacherid=${encodePayloadFieldValue(teacherId)}" +
                "&type=GetExpenses"
        val url = makeEndpointUrl("expense", payload)
        return parseExpenseSnapshot(fetchXml(url, noCache = true))
    }

    suspend fun saveExpense(
        appContext: Context,
        profile: AuthProfile,
        monthOffset: Int,
        vendorId: String,
        invoiceNumber: String,
        amount: String,
        reason: String,
        dueDate: String,
        expenseDate: String,
        secondExpenseDate: String,
        requiresReimbursement: Boolean
    ): Pair<String, String> {
        // The vendor, the amount and the three dates are appended raw. Only the invoice number and
        // the reason go through encodePayloadFieldValue.
        val payload =
            authenticatedPayload(appContext) +
                "&session=${profile.session}" +
                "&month=$monthOffset" +
                "&vendor=$vendorId" +
                "&invoice=${encodePayloadFieldValue(invoiceNumber)}" +
                "&amount=$amount" +
                "&reason=${encodePayloadFieldValue(reason)}" +
                "&due_date=$dueDate" +
                "&expense_date=$expenseDate" +
                "&expense_date2=$secondExpenseDate" +
                "&requires_reimb=${if (requiresReimbursement) 1 else 0}" +
                "&type=SetExpense"
        val url = makeEndpointUrl("expense", payload)
        val response = fetchXml(url, noCache = true)
        // Returns the message and the new expense id. The id is empty when the reply has no
        // expenseid tag.
        return extractTag("message", response) to extractTag("expenseid", response)
    }

    /**
     * Both approval calls share updateExpenseApproval and differ only in the type they send.
     */
    suspend fun approveExpense(
        context: Context,
        profile: AuthProfile,
        monthOffset: Int,
        teacherId: String,
        expenseId: String
    ): String = updateExpenseApproval(context, profile, monthOffset, teacherId, expenseId, "ApproveExpense")

    suspend fun cancelExpense(
        context: Context,
        profile: AuthProfile,
        monthOffset: Int,
        teacherId: String,
        expenseId: String
    ): String = updateExpenseApproval(context, profile, monthOffset, teacherId, expenseId, "CancelExpense")

    private suspend fun updateExpenseApproval(
        context: Context,
        profile: AuthProfile,
        monthOffset: Int,
        teacherId: String,
        expenseId: String,
        type: String
    ): String {
        // Unlike saveExpense, the expense id is encoded here and sent as item.
        val payload =
            authenticatedPayload(context) +
                "&session=${profile.session}" +
                "&month=$monthOffset" +
                "&teacherid=${encodePayloadFieldValue(teacherId)}" +
                "&item=${encodePayloadFieldValue(expenseId)}" +
                "&type=$type"
        val url = makeEndpointUrl("expense", payload)
        return extractTag("message", fetchXml(url, noCache = true))
    }

    suspend fun uploadExpenseReceipt(
        appContext: Context,
        profile: AuthProfile,
        expenseId: String,
        file: File
    ): String = withContext(Dispatchers.IO) {
        // uploadExpenseReceiptBlock is called on the IO dispatcher.
        uploadExpenseReceiptBlock(appContext, profile, expenseId, file)
    }

    suspend fun unlockDoor(
        context: Context,
        profile: AuthProfile,
        latitude: Double,
        longitude: Double
    ): String {
        // The coordinates go in through Double.toString, which uses a dot for decimals in any
        // locale, so 43.65 is sent as lat=43.65. Very small magnitudes come out in exponent form,
        // for example 0.0001 as 1.0E-4.
        val payload =
            authenticatedPayload(context) +
                "&lat=$latitude" +
                "&long=$longitude" +
                "&session=${profile.session}" +
                "&item=0" +
                "&type=Unlock"
        val url = makeEndpointUrl("unlock", payload)
        return extractTag("message", fetchXml(url, noCache = true))
    }

    /**
     * Builds a browser link that carries the same split device payload as the XML endpoints.
     * Returns null when the encoded payload is 52 characters or shorter, which splitEncodedPayload
     * refuses to split.
     */
    fun makeAuthenticatedWebPageUrl(
        context: Context,
        path: String,
        profile: AuthProfile,
        queryParams: Map<String, String>
    ): String? {
        // The session is added to the device payload before splitting, so it travels inside device
        // and sess rather than as its own parameter.
        val split = splitEncodedPayload(authenticatedPayload(context) + "&session=${profile.session}")
            ?: return null
        val builder = Uri.Builder()
            .scheme(ApiConfig.scheme)
            .encodedAuthority(ApiConfig.authority)
            .appendEncodedPath(path.trimStart('/'))
        // The web pages expect the credentials spread over the "device" and "sess" parameters.
        builder.appendQueryParameter("device", split.passC + "==")
        // appendQueryParameter percent-encodes values, so the two '=' and any '+' or '/' from
        // Base64 reach the page encoded. makeEndpointUrl, by contrast, pastes the pieces into the
        // URL as they are.
        builder.appendQueryParameter("sess", split.passE + split.passF + split.passD)
        // Extra parameters follow device and sess in the map's iteration order. A key that repeats
        // device or sess adds a second parameter rather than replacing the first.
        for ((key, value) in queryParams) {
            builder.appendQueryParameter(key, value)
        }
        return builder.build().toString()
    }

    fun makeGuardianDocumentUrl(
        context: Context,
        profile: AuthProfile,
        document: GuardianDocument
    ): String {
        // Document links add type, doc, file and DOWNLOAD_FILE=1 after the device and sess pieces,
        // in the mapOf order shown.
        return makeAuthenticatedWebPageUrl(
            context,
            "api/getfile-1-0-99A.html",
            profile,
            mapOf(
                "type" to "documents",
                "doc" to document.id,
                "file" to document.fileName,
                "DOWNLOAD_FILE" to "1"
            )
        ) ?: Uri.Builder()
            // Falls back to a session-only link when the device payload cannot be split.
            .scheme(ApiConfig.scheme)
            .encodedAuthority(ApiConfig.authority)
            .appendEncodedPath("api/getfile-1-0-99A.html")
            .appendQueryParameter("session", profile.session)
            .appendQueryParameter("doc", document.id)
            .appendQueryParameter("file", document.fileName)
            .appendQueryParameter("type", "documents")
            .appendQueryParameter("DOWNLOAD_FILE", "1")
            .build()
            .toString()
    }

    /**
     * Receipt links carry only the session, not the device payload. extra is the expense id with a
     * leading underscore, so id 15 is sent as extra=_15.
     */
    fun makeExpenseReceiptUrl(
        profile: AuthProfile,
        teacherId: String,
        expenseId: String,
        fileName: String
    ): String {
        return Uri.Builder()
            .scheme(ApiConfig.scheme)
            .encodedAuthority(ApiConfig.authority)
            .appendEncodedPath("api/getfile-1-0-99A.html")
            .appendQueryParameter("session", profile.session)
            .appendQueryParameter("teacher", teacherId)
            .appendQueryParameter("extra", "_$expenseId")
            .appendQueryParameter("type", "expenses")
            .appendQueryParameter("file", fileName)
            .appendQueryParameter("DOWNLOAD_FILE", "1")
            .build()
            .toString()
    }

    fun makeLeaveAttachmentUrl(filePath: String): String? {
        val trimmed = filePath.trim()
        // Blank or whitespace-only input yields null rather than a link to the server root.
        if (trimmed.isBlank()) return null

        val parsed = Uri.parse(trimmed)
        // Any value with a scheme is returned exactly as parsed. Only scheme-less paths are rooted
        // on the server's host.
        if (!parsed.scheme.isNullOrBlank()) {
            return parsed.toString()
        }

        // A leading slash is added when it is missing, so uploads/a.pdf becomes /uploads/a.pdf.
        // encodedPath keeps the text as given, so characters such as spaces are not
        // percent-encoded here.
        val normalizedPath = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return Uri.Builder()
            .scheme(ApiConfig.scheme)
            .encodedAuthority(ApiConfig.authority)
            .encodedPath(normalizedPath)
            .build()
            .toString()
    }

    fun makePendingChatMediaUrl(profile: AuthProfile, approvalId: Int): String? {
        // Ids of zero or below yield null.
        if (approvalId <= 0) return null
        return Uri.Builder()
            .scheme(ApiConfig.scheme)
            .encodedAuthority(ApiConfig.authority)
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
        // Picks the first candidate, which is the remote URL when the message has one.
        return makeGuardianChatAttachmentUrls(context, profile, message).firstOrNull()
    }

    fun makeGuardianChatAttachmentUrls(
        context: Context,
        profile: AuthProfile,
        message: GuardianChatMessage
    ): List<String> {
        // Collects up to two links: the message's own remote URL first, then a signed getfile link
        // when the message carries a document id.
        val urls = mutableListOf<String>()

        // Surrounding spaces are trimmed, and a null or blank remote URL is left out.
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
                    // file is added only for a non-blank name, so a document without a file name
                    // is requested by its doc id alone.
                    message.mediaFileName
                        ?.takeIf { it.isNotBlank() }
                        ?.let { put("file", it) }
                }
            )
            // A null here means the device payload could not be split; any remote URL found above
            // is still returned.
            if (docUrl != null) {
                urls += docUrl
            }
        }

        // distinct drops the second entry only when the two strings are identical.
        return urls.distinct()
    }

    fun makeStaffEmploymentDocumentUrl(
        context: Context,
        profile: AuthProfile,
        teacherId: String,
        fileName: String
    ): String? {
        // A blank teacher id or file name yields null before any payload is built.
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

    /**
     * Reads the auth reply into an AuthProfile. As a side effect, it resets usePostForApiRequests
     * from the apimode and usepostapi tags.
     */
    private fun parseAuthProfile(xml: String): AuthProfile {
        // menulist, menutext, menuicons and actionlist are parallel comma lists matched by index.
        val menuNames = extractCsv("menulist", xml)
        val menuLabels = extractCsv("menutext", xml)
        val menuTopics = extractCsv("topiclist", xml)
        val menuIcons = extractCsv("menuicons", xml)
        val menuActions = extractCsv("actionlist", xml)
        // The topic tags are read raw here, because their commas nest inside parentheses and
        // extractCsv would cut through them.
        val topics = parseTopicSections(
            topicListRaw = extractTag("topiclist", xml),
            topicTextRaw = extractTag("topictext", xml),
            topicIconsRaw = extractTag("topicicons", xml)
        )

        // menuSize is the longest of the five lists. topiclist is also split on every comma here,
        // including commas inside parentheses, so it can raise the count. Indexes past the end of
        // the names list read a blank name and are skipped.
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
                // A blank name skips the entry, but the index still advances, so labels, icons and
                // actions stay aligned with their names.
                if (name.isBlank()) return@repeat
                add(
                    HomeMenuItem(
                        title = name,
                        text = safeValue(menuLabels, index),
                        icon = safeValue(menuIcons, index),
                        action = safeValue(menuActions, index)
                    )
                )
            }
        }

        val bottomNavNames = extractCsv("bottomnavlist", xml)
        val bottomNavIcons = extractCsv("bottomnavicons", xml)
        val bottomNavActions = extractCsv("bottomnavactions", xml)
        // Bottom navigation uses the same zip-by-index pattern, with three columns.
        val bottomNavSize = listOf(bottomNavNames.size, bottomNavIcons.size, bottomNavActions.size).maxOrNull() ?: 0
        val bottomNavItems = buildList {
            repeat(bottomNavSize) { index ->
                val name = safeValue(bottomNavNames, index)
                if (name.isBlank()) return@repeat
                add(
                    BottomNavItem(
                        title = name,
                        icon = safeValue(bottomNavIcons, index),
                        action = safeValue(bottomNavActions, index)
                    )
                )
            }
        }

        // A missing apimode counts as PRODUCTION.
        val apiMode = extractTag("apimode", xml).ifBlank { "PRODUCTION" }
        val usePostApi = extractTag("usepostapi", xml)
        // usepostapi wins when present: "0" turns POST off and any other value turns it on.
        // Without it, POST is on unless apimode is TEST in any letter case. So apimode test with
        // no usepostapi gives false, while usepostapi 1 gives true even in TEST.
        usePostForApiRequests = if (usePostApi.isBlank()) {
            !apiMode.equals("TEST", true)
        } else {
            usePostApi != "0"
        }

        // achEnabled, verificationRequired and showPushTokens are true only for the exact text
        // "1". attendancePopupTimeoutSeconds falls back to 20 when its tag is missing,
        // non-numeric, zero or negative.
        return AuthProfile(
            access = extractTag("access", xml),
            message = extractTag("message", xml),
            userId = extractTag("uid", xml),
            email = extractTag("user", xml),
            fullName = extractTag("fullname", xml),
            lastName = extractTag("lastname", xml),
            logo = extractTag("logo", xml),
            school = extractTag("school", xml),
            session = extractTag("session", xml),
            mobileSessionToken = extractTag("mobilesession", xml),
            kidsOnSite = extractTag("kidsonsite", xml),
            staffOnSite = extractTag("staffonsite", xml),
            kids = extractCsv("kids", xml),
            kidIds = extractCsv("kidsid", xml),
            groups = extractCsv("groups", xml),
            curriculums = extractCsv("curs", xml),
            achEnabled = extractTag("ach", xml) == "1",
            verificationRequired = extractTag("verificationrequired", xml) == "1",
            verificationEmail = extractTag("verificationemail", xml),
            startPage = extractTag("startpage", xml),
            topPillTitle = extractTag("pill1title", xml),
            topPillValue = extractTag("pill1value", xml),
            attendancePopupTimeoutSeconds = extractTag("attendancepopuptimeout", xml).toIntOrNull()?.takeIf { it > 0 } ?: 20,
            apiMode = apiMode,
            showPushTokens = extractTag("showpushtokens", xml) == "1",
            campuses = extractCsv("campuses", xml),
            menuItems = menu,
            topicSections = topics,
            bottomNavItems = bottomNavItems
        )
    }

    /**
     * Builds menu topic sections from three grouped lists that line up by position. topiclist
     * gives the parents and item names; topictext and topicicons give the matching texts and
     * icons.
     */
    private fun parseTopicSections(
        topicListRaw: String,
        topicTextRaw: String,
        topicIconsRaw: String
    ): List<MenuTopicSection> {
        val topicList = parseGroupedList(topicListRaw)
        val topicText = parseGroupedList(topicTextRaw)
        val topicIcons = parseGroupedList(topicIconsRaw)

        return topicList.mapIndexed { index, section ->
            val textSection = topicText.getOrElse(index) { GroupedListSection(section.parent, emptyList()) }
            val iconSection = topicIcons.getOrElse(index) { GroupedListSection(section.parent, emptyList()) }
            // Items are counted across all three lists, but only those with a non-blank name are
            // added.
            val itemCount = listOf(section.children.size, textSection.children.size, iconSection.children.size).maxOrNull() ?: 0
            MenuTopicSection(
                parentTitle = section.parent,
                items = buildList {
                    repeat(itemCount) { itemIndex ->
                        val name = section.children.getOrNull(itemIndex).orEmpty()
                        if (name.isBlank()) return@repeat
                        add(
                            MenuTopicItem(
                                title = name,
                                text = textSection.children.getOrNull(itemIndex).orEmpty(),
                                icon = iconSection.children.getOrNull(itemIndex).orEmpty()
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Turns text like "Home(A,B),Settings" into the sections [Home: A, B] and [Settings: none].
     * The parent is the text before the first '(', and the children are everything up to the last
     * ')'.
     */
    private fun parseGroupedList(value: String): List<GroupedListSection> {
        val source = value.trim()
        // Blank input gives no sections at all.
        if (source.isBlank()) return emptyList()
        return splitTopLevel(source)
            .mapNotNull { token ->
                val trimmed = token.trim()
                if (trimmed.isBlank()) return@mapNotNull null
                val open = trimmed.indexOf('(')
                val close = trimmed.lastIndexOf(')')
                // A token without a '(' followed later by a ')' becomes a parent with no children,
                // so "Settings" and "Bad(" both give childless sections.
                if (open < 0 || close <= open) {
                    return@mapNotNull GroupedListSection(trimmed, emptyList())
                }
                val parent = trimmed.substring(0, open).trim()
                // Children are split again at top level, so "P(A,(B,C),D)" gives the children A,
                // (B,C) and D.
                val children = trimmed.substring(open + 1, close)
                    .let(::splitTopLevel)
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                GroupedListSection(parent, children)
            }
    }

    // Splits on commas that are not inside parentheses.
    private fun splitTopLevel(value: String): List<String> {
        // Trace for "a(b,c),d": the comma after b is at depth 1 and stays in the buffer. The comma
        // after ')' is at depth 0 and ends the first part, which gives ["a(b,c)", "d"].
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
                    // A stray ')' cannot push depth below zero, so later commas still split.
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
        // A trailing comma leaves an empty buffer and adds no final part. A leading comma adds an
        // empty first part, which callers trim and drop.
        if (buffer.isNotEmpty()) {
            parts += buffer.toString()
        }
        return parts
    }

    /**
     * Parses the attendance reply: group summaries from two pipe columns, student rows from
     * sixteen parallel columns, and the top-level counts and flags.
     */
    private fun parseAttendanceSnapshot(xml: String): StaffAttendanceSnapshot {
        val groupNames = extractPipeList("groupnames", xml)
        val groupTotals = extractPipeList("grouptotals", xml)
        val groups = buildList {
            // Groups need a name; a missing or non-numeric total becomes 0.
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

        // Sixteen student columns follow, and each row reads all of them at the same index.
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
        // Blank letters are removed from the alpha list, so an absent tag gives an empty list
        // rather than a list with one empty letter.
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

            // Rows without a student id are skipped. The other columns are read at the same index,
            // so a gap in the ids does not shift later rows.
            repeat(size) { index ->
                val studentId = safeValue(studentIds, index)
                if (studentId.isBlank()) return@repeat
                // The row id joins student, group and index, for example 42-7-3. The same student
                // in two groups, or listed twice, still gets distinct ids.
                val groupId = safeValue(groupIds, index)
                add(
                    StaffAttendanceStudentEntry(
                        id = "$studentId-$groupId-$index",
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

        // isSignedIn defaults to true, since only an explicit "0" makes it false. requiresSignIn
        // is true only for "1".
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

    /**
     * Keeps a staff row when any of its id, name or email is present; a role alone is not enough.
     */
    private fun parseStaffDirectorySnapshot(xml: String): StaffDirectorySnapshot {
        val staffIds = extractPipeList("staffids", xml)
        val staffNames = extractPipeList("staffnames", xml)
        val staffRoles = extractPipeList("staffroles", xml)
        val staffEmails = extractPipeList("staffemails", xml)
        val count = listOf(staffIds.size, staffNames.size, staffRoles.size, staffEmails.size).maxOrNull() ?: 0
        val staff = (0 until count).mapNotNull { index ->
            val rawId = safeValue(staffIds, index)
            val name = safeValue(staffNames, index)
            val role = safeValue(staffRoles, index)
            val email = safeValue(staffEmails, index)
            if (rawId.isBlank() && name.isBlank() && email.isBlank()) {
                null
            } else {
                // A blank id becomes staff-<index> for the list key, while the raw id, possibly
                // empty, is kept separately. A blank name is shown as Unknown Staff.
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
        // selectedgroupids is comma-separated, not pipe-separated like the group columns.
        val selectedGroupIds = extractTag("selectedgroupids", xml)
            .split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
        // A group row needs an id or a name.
        val groups = (0 until maxOf(groupIds.size, groupNames.size)).mapNotNull { index ->
            val id = safeValue(groupIds, index)
            val name = safeValue(groupNames, index)
            if (id.isBlank() && name.isBlank()) {
                null
            } else {
                // Selection is checked against the raw id. A group whose blank id was replaced by
                // group-<index> therefore stays unselected.
                StaffEditGroupOption(id.ifBlank { "group-$index" }, name, selectedGroupIds.contains(id))
            }
        }

        val docIds = extractPipeList("docids", xml)
        val docTypes = extractPipeList("doctypes", xml)
        val docNames = extractPipeList("docnames", xml)
        val docFiles = extractPipeList("docfiles", xml)
        val docExpiries = extractPipeList("docexpiries", xml)
        val docCount = listOf(docIds.size, docTypes.size, docNames.size, docFiles.size, docExpiries.size).maxOrNull() ?: 0
        // A document needs an id, a name or a file.
        val documents = (0 until docCount).mapNotNull { index ->
            val id = safeValue(docIds, index)
            val type = safeValue(docTypes, index)
            val name = safeValue(docNames, index)
            val file = safeValue(docFiles, index)
            val expiry = safeValue(docExpiries, index)
            if (id.isBlank() && name.isBlank() && file.isBlank()) {
                null
            } else {
                // A document without a name is shown by its file name.
                StaffEmploymentDocument(id.ifBlank { "doc-$index" }, type, name.ifBlank { file }, file, expiry)
            }
        }

        // The arguments are positional, so their order must match the StaffEditSnapshot
        // constructor. Flags are true only for "1", and the notify counts fall back to 0.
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

    /**
     * File rows need both an id and a name, and blank masked emails are dropped.
     */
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
        // Positional arguments, in the order of the EnrollmentAccessSnapshot constructor.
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

    /**
     * The document columns come from the generic docs, ids, permit, file and type tags. A document
     * is kept only when it has an id, a name and a file name, and permit is true only for "1".
     */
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
            if (id.isNotBlank() && name.isNotBlank() && file.isNotBlank()) {
                GuardianDocument(id, name, file, safeValue(types, index), safeValue(permits, index) == "1")
            } else {
                null
            }
        }
    }

    /**
     * Builds a chat snapshot from whichever message format the reply uses, together with the room
     * list, paging and room details.
     */
    private fun parseChatSnapshot(xml: String, requestedRoomId: Int?): GuardianChatSnapshot {
        // Blank titles and non-numeric ids are removed before pairing. Rooms are then paired by
        // position in the filtered lists, and only indexes present in both lists produce a room.
        // The id tag must be exactly <id>; a longer name such as <chatid> does not match it.
        val roomTitles = extractPipeList("content", xml).filter { it.isNotBlank() }
        val roomIds = extractPipeList("id", xml).mapNotNull { it.trim().toIntOrNull() }
        val rooms = (0 until maxOf(roomTitles.size, roomIds.size)).mapNotNull { index ->
            if (index < roomTitles.size && index < roomIds.size) {
                GuardianChatRoom(roomIds[index], roomTitles[index])
            } else {
                null
            }
        }

        // Both structured formats are parsed on every call, and the when below picks one.
        val arrayMessages = parseArrayChatMessages(xml)
        val structuredMessages = parseStructuredChatMessages(xml)
        // Array columns take precedence over <chat> blocks, which take precedence over the pipe
        // fallback. When the reply has no array columns, they yield one all-blank row that
        // parseArrayChatMessages drops, which lets the next format be tried.
        val messages = when {
            arrayMessages.isNotEmpty() -> arrayMessages
            structuredMessages.isNotEmpty() -> structuredMessages
            // Fallback format: entries separated by "|||", fields by "|".
            else -> extractTag("message", xml).split("|||").mapNotNull { entry ->
                val parts = entry.split("|")
                // An entry needs text, time, sent and read fields, so "Hi|10:05|1|0" gives the
                // text Hi, the time 10:05, sent by the current user and unread. A plain message
                // with no '|' splits into a single part and never becomes a chat message.
                if (parts.size >= 4 && parts[0].isNotBlank()) {
                    // The id is built from the time and the text's hashCode, so two entries with
                    // the same text and time get the same id.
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

        // hasMore is true only for "1".
        val hasMore = extractTag("hasmore", xml) == "1"
        // Without nextoffset, the next page starts after the messages just read, so 20 messages
        // give offset 20.
        val nextOffset = extractTag("nextoffset", xml).toIntOrNull() ?: messages.size
        // A null requested room falls back to the first listed room, or stays null when no rooms
        // are listed.
        val selectedRoomId = requestedRoomId ?: rooms.firstOrNull()?.id
        val roomTitle = extractTag("roomtitle", xml).trim()
        val recipients = extractPipeList("recipients", xml)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // Counts default to 0 when missing or non-numeric.
        val participantCount = extractTag("participantcount", xml).toIntOrNull() ?: 0
        val participantOnlineCount = extractTag("participantonlinecount", xml).toIntOrNull() ?: 0
        // roomtitle wins. Otherwise the title of the selected room in the list is used, or an
        // empty title when that room is not listed.
        val title = if (roomTitle.isBlank()) {
            rooms.firstOrNull { it.id == selectedRoomId }?.title.orEmpty()
        } else {
            roomTitle
        }
        val familyMessageEnabled = extractTag("familymessageenabled", xml) == "1"
        // Pending uploads are tied to the selected room and are empty when no room is selected.
        val pendingUploads = parsePendingTeacherUploads(xml, selectedRoomId)
        // The message tag also holds the fallback chat body, so in that format the snapshot's
        // message holds the raw chat text as well.
        val message = extractTag("message", xml).trim()
        // Positional arguments, in the order of the GuardianChatSnapshot constructor.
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

    /**
     * Collects uploads still waiting in the selected room from seven parallel columns. Each upload
     * gets the room id passed in, not one read from the reply.
     */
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
        // Without a selected room, no pending uploads are returned.
        if (count <= 0 || selectedRoomId == null) {
            return emptyList()
        }
        return (0 until count).mapNotNull { index ->
            val messageId = safeValue(ids, index).toIntOrNull()
            val fileName = safeValue(files, index)
            val path = safeValue(paths, index)
            val text = safeValue(texts, index)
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

    /**
     * Reads messages from parallel pipe columns.
     */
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
        // The row count leaves chatids out, so ids past the longest other column are never read. A
        // missing id becomes chat-<index>.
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

        return (0 until size).mapNotNull { index ->
            val text = safeValue(texts, index)
            val time = safeValue(times, index)
            val mediaDoc = safeValue(mediaDocs, index)
            val mediaFile = safeValue(mediaFiles, index)
            val mediaKind = safeValue(mediaKinds, index)
            val mediaUrl = safeValue(mediaUrls, index)
            // A row with only author, sent or read values is dropped; text, time or any media
            // field keeps it.
            if (text.isBlank() && time.isBlank() && mediaDoc.isBlank() && mediaFile.isBlank() && mediaKind.isBlank() && mediaUrl.isBlank()) {
                null
            } else {
                GuardianChatMessage(
                    id = safeValue(chatIds, index).ifBlank { "chat-$index" },
                    text = text,
                    time = time,
                    author = emptyToNull(safeValue(authors, index)),
                    sentByCurrentUser = safeValue(sentList, index) == "1",
                    read = safeValue(readList, index) == "1",
                    mediaKind = emptyToNull(mediaKind),
                    mediaDocumentId = emptyToNull(mediaDoc),
                    mediaFileName = emptyToNull(mediaFile),
                    mediaRemoteUrl = emptyToNull(mediaUrl)
                )
            }
        }
    }

    /**
     * Reads each <chat>...</chat> block in order, case-insensitively and across line breaks.
     * Fields are extracted within that block only, so tags from one message cannot leak into
     * another.
     */
    private fun parseStructuredChatMessages(xml: String): List<GuardianChatMessage> {
        val blockRegex = Pattern.compile("<chat>(.*?)</chat>", Pattern.DOTALL or Pattern.CASE_INSENSITIVE)
        val matcher = blockRegex.matcher(xml)
        val items = mutableListOf<GuardianChatMessage>()
        while (matcher.find()) {
            // A block without a chatid gets chat-<n>, where n is its position among the blocks.
            val block = matcher.group(1) ?: ""
            items.add(
                GuardianChatMessage(
                    id = extractTag("chatid", block).ifBlank { "chat-${items.size}" },
                    text = extractTag("text", block),
                    time = extractTag("time", block),
                    author = emptyToNull(extractTag("author", block)),
                    sentByCurrentUser = extractTag("sent", block) == "1",
                    read = extractTag("read", block) == "1",
                    mediaKind = emptyToNull(extractTag("mediakind", block)),
                    mediaDocumentId = emptyToNull(extractTag("mediadoc", block)),
                    mediaFileName = emptyToNull(extractTag("mediafile", block)),
                    mediaRemoteUrl = emptyToNull(extractTag("mediaurl", block))
                )
            )
        }
        return items
    }

    /**
     * Returns only the thread part of an inbox parse.
     */
    private fun parseSupervisorThreads(xml: String): List<SupervisorChatThread> {
        return parseSupervisorInboxSnapshot(xml).threads
    }
    /**
     * Parses the three inbox parts independently from the same reply.
     */
    private fun parseSupervisorInboxSnapshot(xml: String): SupervisorChatInboxSnapshot {
        return SupervisorChatInboxSnapshot(
            threads = parseSupervisorThreadEntries(xml),
            liveGroups = parseLiveGroupChatTargets(xml),
            pendingApprovals = parsePendingChatMediaApprovals(xml)
        )
    }
    /**
     * Threads arrive as "name|room|unread|kind|detail" entries joined by "|||". "Room A|12|3"
     * gives room 12 with 3 unread, kind saved and an empty detail.
     */
    private fun parseSupervisorThreadEntries(xml: String): List<SupervisorChatThread> {
        return extractTag("threads", xml)
            .split("|||")
            .mapNotNull { item ->
                val parts = item.split("|")
                if (parts.size >= 3) {
                    // A non-numeric room id or a blank name drops the entry; a non-numeric unread
                    // count becomes 0.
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
    /**
     * Live groups need a name and a non-zero numeric room id. The id string joins the room and the
     * name, for example live-group-31-Toddlers.
     */
    private fun parseLiveGroupChatTargets(xml: String): List<LiveGroupChatTarget> {
        val names = extractPipeList("livegroupnames", xml)
        val groupIds = extractPipeList("livegroupids", xml)
        val groupRoomIds = extractPipeList("livegrouproomids", xml)
        val counts = extractPipeList("livegroupcounts", xml)
        val size = maxOf(names.size, groupIds.size, groupRoomIds.size, counts.size)
        if (size <= 0) return emptyList()

        return (0 until size).mapNotNull { index ->
            val name = safeValue(names, index).trim()
            if (name.isBlank()) return@mapNotNull null
            val chatRoomId = safeValue(groupRoomIds, index).toIntOrNull() ?: 0
            if (chatRoomId == 0) return@mapNotNull null
            LiveGroupChatTarget(
                id = "live-group-$chatRoomId-$name",
                groupId = safeValue(groupIds, index).toIntOrNull() ?: 0,
                roomId = chatRoomId,
                groupName = name,
                presentCount = safeValue(counts, index).toIntOrNull() ?: 0
            )
        }
    }
    /**
     * Approvals are keyed by a numeric media id, and entries without one are dropped.
     */
    private fun parsePendingChatMediaApprovals(xml: String): List<PendingChatMediaApproval> {
        val ids = extractPipeList("pendingmediaids", xml)
        val senders = extractPipeList("pendingmediasenders", xml)
        val accesses = extractPipeList("pendingmediaaccesses", xml)
        val targets = extractPipeList("pendingmediatargets", xml)
        val targetDetails = extractPipeList("pendingmediatargetdetails", xml)
        val targetKinds = extractPipeList("pendingmediatargetkinds", xml)
        val mediaFiles = extractPipeList("pendingmediafiles", xml)
        val mediaKinds = extractPipeList("pendingmediakinds", xml)
        val mediaPaths = extractPipeList("pendingmediapaths", xml)
        val mediaUrls = extractPipeList("pendingmediaurls", xml)
        val messages = extractPipeList("pendingmediamessages", xml)
        val times = extractPipeList("pendingmediadates", xml)
        // The row count uses seven of the twelve columns. The access, target detail, target kind,
        // media kind and path columns are read by index but do not extend the count.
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
                id = mediaId,
                senderName = safeValue(senders, index),
                senderAccess = safeValue(accesses, index),
                targetTitle = safeValue(targets, index),
                targetDetail = safeValue(targetDetails, index),
                targetKind = safeValue(targetKinds, index),
                fileName = safeValue(mediaFiles, index),
                mediaKind = safeValue(mediaKinds, index),
                localPath = safeValue(mediaPaths, index),
                remoteUrl = safeValue(mediaUrls, index),
                messageText = safeValue(messages, index),
                requestedAt = safeValue(times, index)
            )
        }
    }

    /**
     * Builds the recipient picker for a room from the selected ids and the list of available
     * recipients.
     */
    private fun parseChatRoomMetaSnapshot(xml: String, chatRoomId: Int): ChatRoomMetaSnapshot {
        val title = extractTag("roomtitle", xml)
        // The selected ids become a set, so duplicates collapse and non-numeric entries disappear.
        val selectedIds = extractPipeList("recipientids", xml)
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()
        val selectedNames = extractPipeList("recipients", xml)
        // Non-numeric available ids are dropped first, and the remaining ids are then paired with
        // names by position.
        val availableIds = extractPipeList("availablerecipientids", xml)
            .mapNotNull { it.trim().toIntOrNull() }
        val availableNames = extractPipeList("availablerecipients", xml)
        val size = max(availableIds.size, availableNames.size)
        // An option needs a name and an index present in both lists. It is selected when its id is
        // in the selected set.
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
            // In the fallback, names come from the recipients list by position. A missing or blank
            // name becomes User <id>, for example User 5.
            selectedIds.mapIndexed { index, id ->
                ChatRoomRecipientOption(
                    id = id,
                    name = selectedNames.getOrElse(index) { "" }.ifBlank { "User $id" },
                    isSelected = true
                )
            }
        }.sortedBy { it.name }

        // The options arrive sorted by name using plain string comparison, so uppercase names come
        // before lowercase ones.
        return ChatRoomMetaSnapshot(
            roomId = chatRoomId,
            roomTitle = title,
            recipients = options
        )
    }

    /**
     * Sends one media file with its caption as multipart form data and returns a status text built
     * from the reply. The whole method runs on the IO dispatcher.
     */
    private suspend fun uploadDirectGuardianChatMedia(
        context: Context,
        profile: AuthProfile,
        chatRoomId: Int,
        caption: String,
        localFile: File,
        mediaKind: String,
        endpoint: String,
        threadKind: String = "",
        classGroupId: Int = 0,
        silent: Boolean = false,
        mobileMediaCount: Int = 1
    ): String = withContext(Dispatchers.IO) {
        // A missing local file fails before any connection is opened.
        if (!localFile.exists()) {
            throw IOException("The selected file could not be found.")
        }

        // resolveNativePhpUrls returns a single URL, so the loop below runs once and that entry is
        // also the last index.
        val endpoints = resolveNativePhpUrls(context, endpoint, AppConfig.chatImportApiUrl)
        // The boundary mixes the current time with a random value, both in hex.
        val boundary = "elmebex-${java.lang.Long.toHexString(System.currentTimeMillis())}-${java.lang.Long.toHexString(java.lang.Double.doubleToLongBits(Math.random()))}"
        // Kept across attempts; it becomes the thrown message if no attempt returns.
        var lastMessage = "Upload failed."

        endpoints.forEachIndexed { index, targetUrl ->
            try {
                val connection = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // Connect waits up to 20 seconds and each read up to 90 seconds; both values
                    // are in milliseconds.
                    connectTimeout = 20000
                    readTimeout = 90000
                    doOutput = true
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    // Sends the cookies stored from earlier upload replies; an empty stored value
                    // sends an empty Cookie header.
                    setRequestProperty("Cookie", buildCookieHeader(context))
                }

                // The fields are written in list order before the file part. grpchatid is empty
                // unless classGroupId is positive, and mobilemediacount is at least 1.
                DataOutputStream(connection.outputStream).use { output ->
                    listOf(
                        "auth" to profile.mobileSessionToken,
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
                        "msg" to caption,
                        "ajax" to mediaKind
                    ).forEach { (name, value) ->
                        output.writeBytes("--$boundary\r\n")
                        output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                        // UTF-8, as writeBytes would keep only the low byte of each char.
                        output.write("${value}\r\n".toByteArray(Charsets.UTF_8))
                    }

                    // The file part uses the same boundary. Its file name is written as UTF-8
                    // bytes, and its media type comes from mimeTypeForExtension with mediaKind as
                    // the receiver.
                    output.writeBytes("--$boundary\r\n")
                    output.write("Content-Disposition: form-data; name=\"file\"; filename=\"${localFile.name}\"\r\n".toByteArray(Charsets.UTF_8))
                    // Examples: the extension mov gives video/quicktime; no extension with kind
                    // video gives video/mp4; an unknown extension with kind document gives
                    // application/octet-stream.
                    output.writeBytes("Content-Type: ${mediaKind.mimeTypeForExtension(localFile.extension)}\r\n\r\n")
                    // The file bytes are copied straight into the stream after the part headers.
                    localFile.inputStream().use { input -> input.copyTo(output) }
                    // The closing delimiter adds two dashes after the boundary, as multipart form
                    // data requires.
                    output.writeBytes("\r\n--$boundary--\r\n")
                    output.flush()
                }

                // Takes the name=value part of each Set-Cookie header. The status line's entry has
                // a null key and does not match.
                val updatedCookies = connection.extractSetCookieHeader()
                if (updatedCookies.isNotBlank()) {
                    // Merged with the stored cookies, with new values replacing old ones of the
                    // same name.
                    saveSessionCookies(context, updatedCookies)
                }
                // The error stream is used when the connection has one; otherwise the normal body
                // is read. Error pages are therefore parsed the same way as successful replies.
                val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    ?: connection.inputStream.bufferedReader().use { it.readText() }

                // mediamanage replies carry a numeric mediastatus: 1 means success, and 2 and 3
                // name the rejection. Any other value, or a recordid alone, reads as a plain
                // failure.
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

                // Batch replies list one status per item.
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
                // A batch reply takes precedence over the message tag.
                if (multiCount > 0) {
                    val statuses = (0 until multiCount).map { itemIndex -> safeValue(itemStatuses, itemIndex) }
                    val sentCount = statuses.count { it == "sent" }
                    val pendingCount = statuses.count { it == "pending" }
                    val errorCount = statuses.count { it == "error" }

                    // Summary examples: [pending, pending] gives "Sent 2 files for approval.",
                    // [sent] gives "Sent.", and [sent, pending, error] gives "Sent 1 file(s), 1
                    // for approval, 1 failed."
                    lastMessage = when {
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

                // Otherwise the result is the message tag, or the whole trimmed body when that tag
                // is missing.
                val message = extractTag("message", body).ifBlank { body.trim() }
                if (message.isNotBlank()) {
                    lastMessage = message
                }
                // A non-2xx reply moves on to the next endpoint. When none is left, the loop ends
                // and the last message is thrown.
                if (connection.responseCode in 200..299) {
                    return@withContext lastMessage
                }
            } catch (error: Exception) {
                // The exception's text, or "Upload failed." when it has none, replaces the last
                // message.
                lastMessage = error.message.orEmpty().ifBlank { "Upload failed." }
                // Only network-level failures move on to the next endpoint.
                val shouldRetry = error is UnknownHostException || error is SocketTimeoutException
                // Outside silent mode, a non-network error, or a failure on the last endpoint,
                // returns the error text as the normal result. In silent mode the loop carries on
                // instead, and the method ends by throwing IOException.
                if (!shouldRetry || index == endpoints.lastIndex) {
                    if (!silent) {
                        return@withContext lastMessage
                    }
                }
            }
        }

        throw IOException(lastMessage)
    }
    // The media type of an upload comes from its extension where mimeTypeForFile knows it, else
    // from the picked kind (image or video).
    private fun String.mimeTypeForExtension(extension: String): String =
        mimeTypeForFile(File("upload.$extension")).takeUnless { it == "application/octet-stream" }
            ?: when (lowercase(Locale.ROOT)) {
                "image" -> "image/jpeg"
                "video" -> "video/mp4"
                else -> "application/octet-stream"
            }

    // Direct chat media goes to the chat import page, which takes the upload kind as its type.
    private fun resolveNativePhpUrls(context: Context, endpoint: String, baseUrl: String): List<String> =
        listOf("$baseUrl?type=$endpoint")

    // Cookies set by an upload reply go back with the next upload, as in a browser session.
    private fun buildCookieHeader(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_SESSION_COOKIES, "")
            .orEmpty()

    // The name=value part of every Set-Cookie header, joined as one Cookie header value.
    private fun HttpURLConnection.extractSetCookieHeader(): String =
        headerFields.entries
            .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { it.value }
            .joinToString("; ") { it.substringBefore(';').trim() }

    // A new cookie replaces the stored one of the same name; the others are kept.
    private fun saveSessionCookies(context: Context, cookies: String) {
        // Stored cookies come first and new ones second. associateBy keeps the last value for each
        // name at the position where that name first appeared, so stored "a=1; b=2" with new "b=3;
        // c=4" gives "a=1; b=3; c=4". Parts without '=' are dropped.
        val merged = (buildCookieHeader(context).split(";") + cookies.split(";"))
            .map { it.trim() }
            .filter { it.contains('=') }
            .associateBy { it.substringBefore('=') }
            .values
            .joinToString("; ")
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next buildCookieHeader call sees the merged value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_SESSION_COOKIES, merged)
            .apply()
    }

    /**
     * A stub needs an id; the other columns are read at the same index.
     */
    private fun parsePayrollStubSummaries(xml: String): List<PayrollStubSummary> {
        val ids = extractPipeList("stubids", xml)
        val months = extractPipeList("stubmonths", xml)
        val earnings = extractPipeList("stubearnings", xml)
        val payModes = extractPipeList("stubpaymodes", xml)
        val payStatuses = extractPipeList("stubpaystatuses", xml)
        val size = maxOf(ids.size, months.size, earnings.size, payModes.size, payStatuses.size)
        return (0 until size).mapNotNull { index ->
            val payId = safeValue(ids, index)
            if (payId.isBlank()) null else PayrollStubSummary(
                id = payId,
                monthLabel = safeValue(months, index),
                earnings = safeValue(earnings, index),
                payMode = safeValue(payModes, index),
                payStatus = safeValue(payStatuses, index)
            )
        }
    }
    /**
     * Shared by the five timesheet actions. It serializes the rows, builds the payload, posts it
     * through postXml and returns only the reply's message.
     */
    private suspend fun submitTimesheetAction(
        context: Context,
        profile: AuthProfile,
        weekOffset: Int,
        rows: List<StaffTimesheetRow>,
        message: String,
        timesheetAction: String,
        staffIdOverride: String = ""
    ): String {
        // Each row is contractId::values joined by ~, and rows are joined by @@@. Contract C1 with
        // [8, 7.5] and C2 with [0] give C1::8~7.5@@@C2::0, and an empty list sends an empty rows=
        // field.
        val rowsText = rows.joinToString("@@@") { row ->
            row.contractId + "::" + row.values.joinToString("~")
        }
        // Only the teacher id and the message are encoded; the row text is appended exactly as
        // built above.
        val payload = authenticatedPayload(context) +
            "&session=" + profile.session +
            "&week=" + weekOffset +
            "&teacherid=" + encodePayloadFieldValue(staffIdOverride) +
            "&rows=" + rowsText +
            "&msg=" + encodePayloadFieldValue(message) +
            "&type=" + timesheetAction
        // Uses postXml rather than makeEndpointUrl and fetchXml.
        return extractTag("message", postXml("timesheet", payload))
    }

    // PostXmlCoroutine sends the split payload as multipart device/sess fields, run like fetchXml.
    @Suppress("UNCHECKED_CAST")
    private suspend fun postXml(filename: String, payload: String): String =
        withContext(Dispatchers.IO, PostXmlCoroutine(payload, filename, null) as suspend CoroutineScope.() -> String)

    /**
     * Parses a timesheet week: the day headers, the rows with their per-day values, the totals and
     * three audit lists.
     */
    private fun parseTimesheetSnapshot(xml: String): StaffTimesheetSnapshot {
        val dates = extractPipeList("dates", xml)
        val labels = extractPipeList("labels", xml)
        val days = buildList {
            for (index in 0 until maxOf(dates.size, labels.size)) {
                val date = dates.safeValue(index)
                val label = labels.safeValue(index)
                // A day needs a date or a label. A missing date becomes day-<index>, and a missing
                // label copies the date.
                if (date.isBlank() && label.isBlank()) continue
                add(
                    StaffTimesheetDay(
                        date = date.ifBlank { "day-$index" },
                        label = label.ifBlank { date },
                    )
                )
            }
        }

        val contractIds = extractPipeList("contractids", xml)
        val roles = extractPipeList("roles", xml)
        val units = extractPipeList("units", xml)
        val payRates = extractPipeList("payrates", xml)
        val rateTypes = extractPipeList("ratetypes", xml)
        val suggested = extractPipeList("suggested", xml)
        // Row values arrive in one tag, split on @@@ and then on ~, so "8~7.5@@@0~0" gives rows
        // [8, 7.5] and [0, 0]. extractDelimitedList drops empty segments, and the value lists are
        // matched to rows by position after that drop.
        val valueLists = extractDelimitedList("values", "@@@", xml)
        val rowTotals = extractPipeList("rowtotals", xml)

        val rows = buildList {
            val rowCount = listOf(contractIds.size, roles.size, units.size, payRates.size, rateTypes.size, suggested.size, valueLists.size, rowTotals.size).maxOrNull() ?: 0
            for (index in 0 until rowCount) {
                val contractId = contractIds.safeValue(index)
                val role = roles.safeValue(index)
                // A row needs a contract id or a role; a missing contract id gives the id
                // row-<index>.
                if (contractId.isBlank() && role.isBlank()) continue
                add(
                    StaffTimesheetRow(
                        id = contractId.ifBlank { "row-$index" },
                        contractId = contractId,
                        roleName = role,
                        unit = units.safeValue(index),
                        payRate = payRates.safeValue(index),
                        rateType = rateTypes.safeValue(index),
                        suggestedHours = suggested.safeValue(index),
                        values = valueLists.getOrNull(index)?.split("~") ?: emptyList(),
                        total = rowTotals.safeValue(index),
                    )
                )
            }
        }

        // status defaults to 0, and the editable and can-flags are true only for "1". The totals
        // and logged columns stay as raw pipe lists.
        return StaffTimesheetSnapshot(
            teacherName = extractTag("teacher", xml),
            weekNumber = extractTag("week", xml),
            weekLabel = extractTag("weeklabel", xml),
            weekStartDate = extractTag("weekstart", xml),
            status = extractTag("status", xml).toIntOrNull() ?: 0,
            statusText = extractTag("statustext", xml),
            isEditable = extractTag("editable", xml) == "1",
            canApprove = extractTag("canapprove", xml) == "1",
            canReject = extractTag("canreject", xml) == "1",
            canReset = extractTag("canreset", xml) == "1",
            days = days,
            rows = rows,
            enteredTotals = extractPipeList("totals", xml),
            loggedTotals = extractPipeList("logged", xml),
            notes = parseTimesheetNotes(xml),
            statusAudit = parseTimesheetStatusAudit(xml),
            hoursAudit = parseTimesheetHoursAudit(xml),
            message = extractTag("message", xml),
        )
    }

    /**
     * Notes are "timestamp|author|note" entries joined by "|||". The note keeps any later '|', so
     * "t|x|a|b" gives the note a|b. Entries with fewer than three parts are dropped.
     */
    private fun parseTimesheetNotes(xml: String): List<StaffTimesheetNote> =
        extractDelimitedList("notes", "|||", xml).mapIndexedNotNull { index, item ->
            val parts = item.split("|")
            if (parts.size < 3) return@mapIndexedNotNull null
            StaffTimesheetNote(
                id = "note-$index",
                timestamp = parts[0],
                author = parts[1],
                note = parts.drop(2).joinToString("|"),
            )
        }

    private fun parseTimesheetStatusAudit(xml: String): List<StaffTimesheetStatusAuditEntry> =
        extractDelimitedList("statusaudit", "|||", xml).mapIndexedNotNull { index, item ->
            val parts = item.split("|")
            // A status audit entry needs six fields: date applied, log date, recorded by, from and to
            // status, then the reason, which is everything from the sixth field on, rejoined with
            // "|". The entry has no place for the log date, and the server sends no access.
            if (parts.size < 6) return@mapIndexedNotNull null
            // Trace: "t|d|staff|1|2|late|again" gives timestamp t, author staff, status 1 to 2 and
            // note late|again. Non-numeric statuses become 0.
            StaffTimesheetStatusAuditEntry(
                id = "status-$index",
                timestamp = parts[0],
                author = parts[2],
                access = "",
                oldStatus = parts[3].toIntOrNull() ?: 0,
                newStatus = parts[4].toIntOrNull() ?: 0,
                note = parts.drop(5).joinToString("|"),
            )
        }

    private fun parseTimesheetHoursAudit(xml: String): List<StaffTimesheetHoursAuditEntry> =
        extractDelimitedList("hoursaudit", "|||", xml).mapIndexedNotNull { index, item ->
            val parts = item.split("|")
            // An hours audit entry needs ten fields: role, log date, spent between, previous and new
            // hours, timestamp, teacher, created by, is-today and blocked; extra fields are
            // ignored. The entry keeps who changed the hours, when, and the role, date and hours;
            // the server sends no access, contract id or statuses for it.
            if (parts.size < 10) return@mapIndexedNotNull null
            // Index map: role is field 0, log date 1, previous hours 3, new hours 4, timestamp 5
            // and author 7. Fields 2, 6, 8 and 9 count toward the length check but are not read.
            StaffTimesheetHoursAuditEntry(
                id = "hours-$index",
                author = parts[7],
                timestamp = parts[5],
                access = "",
                roleName = parts[0],
                contractId = "",
                timeDate = parts[1],
                oldHours = parts[3],
                newHours = parts[4],
                oldStatus = 0,
                newStatus = 0,
            )
        }

    /**
     * Reads one pay stub. Every field stays text except isVoided, which is true only for "1".
     */
    private fun parsePayrollStubDetail(xml: String): PayrollStubDetail = PayrollStubDetail(
        adviceId = extractTag("advice", xml),
        teacherName = extractTag("teacher", xml),
        employerName = extractTag("employername", xml),
        employerStreet = extractTag("employerstreet", xml),
        employerCity = extractTag("employercity", xml),
        employerProvince = extractTag("employerprovince", xml),
        payBeginDate = extractTag("paybegin", xml),
        payEndDate = extractTag("payend", xml),
        scheduleDate = extractTag("scheduledate", xml),
        frequency = extractTag("frequency", xml),
        employeeStreet = extractTag("employeestreet", xml),
        employeeCity = extractTag("employeecity", xml),
        employeeProvince = extractTag("employeeprovince", xml),
        employeePostal = extractTag("employeepostal", xml),
        employeeId = extractTag("employeeid", xml),
        sin = extractTag("sin", xml),
        payType = extractTag("paytype", xml),
        isVoided = extractTag("voided", xml) == "1",
        payDetails = extractDelimitedList("paydetails", "|||", xml).mapIndexedNotNull { index, item ->
            val parts = item.split("|")
            // A pay line needs rate, earnings, hours and description. Shorter entries are dropped
            // and any extra fields are ignored.
            if (parts.size < 4) return@mapIndexedNotNull null
            // Example: "15.00|120.00|8|Regular" gives rate 15.00, earnings 120.00, hours 8 and
            // description Regular. The ids run line-0, line-1 in entry order and count dropped
            // entries too.
            PayrollLineItem(
                id = "line-$index",
                rate = parts[0],
                earnings = parts[1],
                hours = parts[2],
                description = parts[3],
            )
        },
        subsidy = extractTag("subsidy", xml),
        conveyance = extractTag("conveyance", xml),
        income = extractTag("income", xml),
        totalIncome = extractTag("totalincome", xml),
        ytdFederal = extractTag("ytdfederal", xml),
        ytdProvincial = extractTag("ytdprovincial", xml),
        ytdCpp = extractTag("ytdcpp", xml),
        ytdEi = extractTag("ytdei", xml),
        currentFederal = extractTag("currentfederal", xml),
        currentProvincial = extractTag("currentprovincial", xml),
        currentCpp = extractTag("currentcpp", xml),
        currentEi = extractTag("currentei", xml),
        totalDeductions = extractTag("totaldeductions", xml),
        netPay = extractTag("netpay", xml),
        totalPay = extractTag("totalpay", xml),
        footnote = extractTag("footnote", xml),
    )

    /**
     * Parses the vendor list and the month's expense history.
     */
    private fun parseExpenseSnapshot(xml: String): ExpenseSnapshot {
        val vendorIds = extractPipeList("vendorids", xml)
        val vendorNames = extractPipeList("vendornames", xml)
        val vendors = buildList {
            for (index in 0 until maxOf(vendorIds.size, vendorNames.size)) {
                val id = vendorIds.safeValue(index)
                val name = vendorNames.safeValue(index)
                if (id.isBlank() && name.isBlank()) continue
                // A blank id becomes vendor-<index> and a blank name becomes Vendor <index+1>, so
                // a first vendor without a name shows as Vendor 1.
                add(ExpenseVendor(id = id.ifBlank { "vendor-$index" }, name = name.ifBlank { "Vendor ${index + 1}" }))
            }
        }

        val expenseIds = extractPipeList("expenseids", xml)
        val expenseDates = extractPipeList("expensedates", xml)
        val expenseVendors = extractPipeList("expensevendors", xml)
        val expenseInvoices = extractPipeList("expenseinvoices", xml)
        val expenseAmounts = extractPipeList("expenseamounts", xml)
        val expenseReimb = extractPipeList("expensereimb", xml)
        val expenseStatuses = extractPipeList("expensestatuses", xml)
        val expenseReceipts = extractPipeList("expensereceipts", xml)
        val expenseCanApprove = extractPipeList("expensecanapprove", xml)
        val expenseCanCancel = extractPipeList("expensecancancel", xml)

        val expenses = buildList {
            val count = listOf(
                expenseIds.size,
                expenseDates.size,
                expenseVendors.size,
                expenseInvoices.size,
                expenseAmounts.size,
                expenseReimb.size,
                expenseStatuses.size,
                expenseReceipts.size,
                expenseCanApprove.size,
                expenseCanCancel.size,
            ).maxOrNull() ?: 0

            for (index in 0 until count) {
                val expenseId = expenseIds.safeValue(index)
                // An entry needs an expense id.
                if (expenseId.isBlank()) continue
                // Receipt names are split on ~, trimmed, and blanks removed, so "a.pdf~ b.jpg~"
                // gives [a.pdf, b.jpg]. The flags are true only for "1".
                add(
                    ExpenseHistoryEntry(
                        id = expenseId,
                        expenseDate = expenseDates.safeValue(index),
                        vendorName = expenseVendors.safeValue(index),
                        invoiceNumber = expenseInvoices.safeValue(index),
                        amount = expenseAmounts.safeValue(index),
                        requiresReimbursement = expenseReimb.safeValue(index) == "1",
                        status = expenseStatuses.safeValue(index),
                        receiptFiles = expenseReceipts.safeValue(index).split("~").map(String::trim).filter(String::isNotBlank),
                        canApprove = expenseCanApprove.safeValue(index) == "1",
                        canCancel = expenseCanCancel.safeValue(index) == "1",
                    )
                )
            }
        }

        return ExpenseSnapshot(
            teacherId = extractTag("teacherid", xml),
            teacherName = extractTag("teacher", xml),
            monthLabel = extractTag("monthlabel", xml),
            canManageExpense = extractTag("canmanageexpense", xml) == "1",
            vendors = vendors,
            history = expenses,
            message = extractTag("message", xml),
        )
    }

    /**
     * Builds the leave dashboard: the leave types plus two request lists, read with the same tag
     * pattern under the my and pending prefixes.
     */
    private fun parseLeaveDashboardSnapshot(xml: String): LeaveDashboardSnapshot {
        // Reads the parallel "<prefix>..." lists of one request section into summaries.
        fun parseRequests(xml: String, prefix: String): List<LeaveRequestSummary> {
            // With the prefix my, the tags are myids, myemployees and so on; pending reads
            // pendingids, pendingemployees and the rest.
            val ids = extractPipeList("${prefix}ids", xml)
            val employees = extractPipeList("${prefix}employees", xml)
            val employeeAccesses = extractPipeList("${prefix}employeeaccesses", xml)
            val types = extractPipeList("${prefix}types", xml)
            val froms = extractPipeList("${prefix}froms", xml)
            val tos = extractPipeList("${prefix}tos", xml)
            val emergency = extractPipeList("${prefix}emergency", xml)
            val statuses = extractPipeList("${prefix}statuses", xml)
            val submitted = extractPipeList("${prefix}submitted", xml)
            val doctorsNote = extractPipeList("${prefix}doctorsnote", xml)

            return buildList {
                val count = listOf(
                    ids.size,
                    employees.size,
                    employeeAccesses.size,
                    types.size,
                    froms.size,
                    tos.size,
                    emergency.size,
                    statuses.size,
                    submitted.size,
                    doctorsNote.size,
                ).maxOrNull() ?: 0

                for (index in 0 until count) {
                    val requestId = ids.safeValue(index)
                    val type = types.safeValue(index)
                    val from = froms.safeValue(index)
                    val to = tos.safeValue(index)
                    val status = statuses.safeValue(index)
                    // Employee name, access, emergency, submitted and doctor's note fields do not
                    // keep a row on their own; the id, type, from, to or status must be present.
                    if (requestId.isBlank() && type.isBlank() && from.isBlank() && to.isBlank() && status.isBlank()) continue

                    // A blank id becomes <prefix>-<index>, for example pending-2.
                    add(
                        LeaveRequestSummary(
                            id = requestId.ifBlank { "$prefix-$index" },
                            employeeName = employees.safeValue(index),
                            employeeAccess = employeeAccesses.safeValue(index),
                            leaveTypeName = type,
                            fromDateTime = from,
                            toDateTime = to,
                            isEmergency = emergency.safeValue(index) == "1",
                            status = status,
                            submittedOn = submitted.safeValue(index),
                            doctorsNoteUploaded = doctorsNote.safeValue(index) == "1",
                        )
                    )
                }
            }
        }

        val typeIds = extractPipeList("typeids", xml)
        val typeNames = extractPipeList("typenames", xml)
        val types = buildList {
            for (index in 0 until maxOf(typeIds.size, typeNames.size)) {
                val id = typeIds.safeValue(index)
                val name = typeNames.safeValue(index)
                // A type needs an id or a name; a blank id becomes leave-type-<index>.
                if (id.isBlank() && name.isBlank()) continue
                add(LeaveTypeOption(id = id.ifBlank { "leave-type-$index" }, name = name))
            }
        }

        return LeaveDashboardSnapshot(
            canApprove = extractTag("canapprove", xml) == "1",
            leaveTypes = types,
            myRequests = parseRequests(xml, prefix = "my"),
            pendingRequests = parseRequests(xml, prefix = "pending"),
            message = extractTag("message", xml),
        )
    }

    /**
     * Parses a single leave request with its attachments and action log.
     */
    private fun parseLeaveRequestDetail(xml: String): LeaveRequestDetail {
        val attachmentTypes = extractPipeList("attachmenttypes", xml)
        val attachmentNames = extractPipeList("attachmentnames", xml)
        val attachmentPaths = extractPipeList("attachmentpaths", xml)
        val attachmentDates = extractPipeList("attachmentdates", xml)
        val attachmentCount = listOf(
            attachmentTypes.size,
            attachmentNames.size,
            attachmentPaths.size,
            attachmentDates.size
        ).maxOrNull() ?: 0
        val attachments = (0 until attachmentCount).mapNotNull { index ->
            val name = attachmentNames.safeValue(index)
            val path = attachmentPaths.safeValue(index)
            // An attachment needs a name or a path.
            if (name.isBlank() && path.isBlank()) {
                null
            } else {
                LeaveAttachment(
                    "leave-attachment-$index",
                    attachmentTypes.safeValue(index),
                    name,
                    path,
                    attachmentDates.safeValue(index)
                )
            }
        }

        val logActions = extractPipeList("logactions", xml)
        val logNotes = extractPipeList("lognotes", xml)
        val logDates = extractPipeList("logdates", xml)
        val logAuthors = extractPipeList("logauthors", xml)
        val logCount = listOf(
            logActions.size,
            logNotes.size,
            logDates.size,
            logAuthors.size
        ).maxOrNull() ?: 0
        val logEntries = (0 until logCount).mapNotNull { index ->
            val action = logActions.safeValue(index)
            val date = logDates.safeValue(index)
            val author = logAuthors.safeValue(index)
            // A log entry needs an action, a date or an author; a note alone is not kept.
            if (action.isBlank() && date.isBlank() && author.isBlank()) {
                null
            } else {
                LeaveLogEntry(
                    "leave-log-$index",
                    action,
                    logNotes.safeValue(index),
                    date,
                    author
                )
            }
        }

        // Positional arguments, in the order of the LeaveRequestDetail constructor. The four flags
        // are true only for "1".
        return LeaveRequestDetail(
            extractTag("requestid", xml),
            extractTag("employee", xml),
            extractTag("employeeaccess", xml),
            extractTag("statustext", xml),
            extractTag("leavetype", xml),
            extractTag("fromdatetime", xml),
            extractTag("todatetime", xml),
            extractTag("submittedon", xml),
            extractTag("reason", xml),
            extractTag("employeecomment", xml),
            extractTag("approvercomment", xml),
            extractTag("approvedby", xml),
            extractTag("approvedon", xml),
            extractTag("rejectedby", xml),
            extractTag("rejectedon", xml),
            extractTag("cancelledon", xml),
            extractTag("totalhours", xml),
            extractTag("isemergency", xml) == "1",
            extractTag("doctorsnoterequired", xml) == "1",
            extractTag("doctorsnoteuploaded", xml) == "1",
            extractTag("canmanagerequest", xml) == "1",
            attachments,
            logEntries,
            extractTag("message", xml)
        )
    }

    /**
     * The token is trimmed before it is stored, and authenticatedPayload trims it again when
     * reading.
     */
    fun storeMobileSessionToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_SESSION_TOKEN, token.trim())
            .apply()
    }

    /**
     * After removal, authenticatedPayload stops adding msession.
     */
    fun clearMobileSessionToken(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_SESSION_TOKEN)
            .apply()
    }

    /**
     * Example with no stored token and no push token: device=<id>&app=1.0&mobiletype=2. A stored
     * token adds msession=<token> right after device, and a push token adds fcm=<token> just
     * before mobiletype.
     */
    private fun authenticatedPayload(context: Context): String {
        val device = deviceId(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(PREF_SESSION_TOKEN, "").orEmpty().trim()
        // The trimmed value from PushNotificationHelper.storedToken is appended without encoding;
        // a blank value means no fcm field.
        val fcmToken = PushNotificationHelper.storedToken(context).trim()
        val fcmParam = if (fcmToken.isBlank()) "" else "&fcm=$fcmToken"

        return if (token.isBlank()) {
            "device=$device&app=${APP_VERSION_PARAM}$fcmParam&mobiletype=2"
        } else {
            "device=$device&msession=$token&app=${APP_VERSION_PARAM}$fcmParam&mobiletype=2"
        }
    }

    /**
     * Same as authenticatedPayload without msession, for calls made before any login.
     */
    private fun unauthenticatedPayload(context: Context): String {
        val device = deviceId(context)
        val fcmToken = PushNotificationHelper.storedToken(context).trim()
        val fcmParam = if (fcmToken.isBlank()) "" else "&fcm=$fcmToken"
        return "device=$device&app=${APP_VERSION_PARAM}$fcmParam&mobiletype=2"
    }

    /**
     * Returns the stored id, or creates one from two random UUIDs with their hyphens removed (32
     * hex characters each, 64 in total) and stores it for later calls.
     */
    internal fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A blank stored value counts as missing and is replaced.
        val existing = prefs.getString(PREF_DEVICE_TOKEN, null)
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val generated = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT) +
            UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)
        prefs.edit().putString(PREF_DEVICE_TOKEN, generated).apply()
        return generated
    }

    /**
     * Wraps the payload into the endpoint URL, or throws IllegalArgumentException when the payload
     * is too short to split.
     */
    private fun makeEndpointUrl(filename: String, payload: String): String {
        val split = splitEncodedPayload(payload)
            ?: throw IllegalArgumentException("Encoded payload too short.")
        val code = CODE_VERSION.replace(".", "-")
        // Example: the filename staff gives
        // <baseUrl>/staff-1-0-99A.xml?device=<passC>==&sess=<passE><passF><passD>, with the pieces
        // pasted in without URL encoding.
        return "${ApiConfig.baseUrl}/$filename-$code.xml?device=${split.passC}==&sess=${split.passE}${split.passF}${split.passD}"
    }

    /**
     * Cuts the Base64 of the payload into four pieces: passE is character 0, passC characters 1 to
     * 49, passF character 50, and passD everything from 51 on. A 60-character encoding gives
     * pieces of 1, 49, 1 and 9 characters.
     */
    internal fun splitEncodedPayload(payload: String): SplitPayload? {
        val encoded = Base64.encodeToString(payload.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // An encoding of 52 characters or fewer yields null, so every successful split has a
        // non-empty passD. A payload with a generated id already exceeds this: device=, 64 id
        // characters and &app=1.0&mobiletype=2 make 92 bytes, which is 124 Base64 characters.
        if (encoded.length <= 52) return null

        val passD = encoded.drop(51)
        val tail = encoded.take(51)
        val passE = tail.take(1)
        val passContainer = tail.drop(1)
        // passContainer is characters 1 to 50. Dropping its last character leaves 49 for passC,
        // and that last character is passF.
        val passC = passContainer.dropLast(1)
        val passF = passContainer.takeLast(1)
        return SplitPayload(
            passC = passC,
            passD = passD,
            passE = passE,
            passF = passF
        )
    }

    /**
     * Returns only the first match, with the shortest body, matched case-insensitively and across
     * line breaks, then normalized. A missing tag gives an empty string. The tag name goes into
     * the regex unescaped, which works for the plain letter names used here.
     */
    internal fun extractTag(tag: String, xml: String): String {
        val matcher = Pattern.compile(
            "<$tag>(.*?)</$tag>",
            Pattern.CASE_INSENSITIVE or Pattern.DOTALL
        ).matcher(xml)
        if (!matcher.find()) return ""
        return (matcher.group(1) ?: "").normalize()
    }

    /**
     * A comma list with each item trimmed and empty items removed, so a missing tag gives an empty
     * list.
     */
    private fun extractCsv(tag: String, xml: String): List<String> {
        return extractTag(tag, xml)
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Unlike extractCsv, empty items are kept so that parallel columns stay aligned. "a||c" gives
     * [a, , c], and a missing tag gives a list with one empty string, not an empty list.
     */
    private fun extractPipeList(tag: String, xml: String): List<String> {
        return extractTag(tag, xml)
            .split("|")
            .map { it.trim() }
    }

    /**
     * Splits on a multi-character separator such as ||| or @@@ and drops empty entries, so a
     * missing tag gives an empty list.
     */
    private fun extractDelimitedList(tag: String, separator: String, xml: String): List<String> {
        return extractTag(tag, xml)
            .split(separator)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * HTML is decoded first, then leftover &amp;, &lt; and &gt; are decoded again. The result is
     * then URL-decoded, which also turns '+' into a space. If URL decoding fails, the
     * entity-decoded text is kept.
     */
    private fun String.normalize(): String {
        // Example: a+b%26c decodes to "a b&c", and &amp;amp; comes out as & after both entity
        // passes. A lone % without two hex digits after it makes URLDecoder throw, so that text is
        // returned only entity-decoded.
        val html = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        val basicEntities = html
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .trim()
        val decoded = runCatching {
            URLDecoder.decode(basicEntities, Charsets.UTF_8.name())
        }.getOrDefault(basicEntities)
        return decoded.trim()
    }

    private fun String.encodePayloadFieldValue(): String {
        // Swaps & and ; for word markers so that field text cannot split the payload: "A&B;C"
        // becomes A__KTAMP__B__KTSC__C. The markers contain neither character, so the order of the
        // two replaces does not matter.
        return replace("&", "__KTAMP__").replace(";", "__KTSC__")
    }

    // Plain-call forms of these extensions; their JVM names keep them apart.
    @JvmName("encodePayloadFieldValueOf")
    private fun encodePayloadFieldValue(value: String): String = value.encodePayloadFieldValue()

    /**
     * Blank text, not only empty text, becomes null, so "  " also becomes null.
     */
    private fun String.emptyToNull(): String? {
        return ifBlank { null }
    }

    @JvmName("emptyToNullOf")
    private fun emptyToNull(value: String): String? = value.emptyToNull()

    private fun List<String>.safeValue(index: Int): String {
        // Out-of-range indexes, negative ones included, give an empty string instead of throwing.
        return getOrNull(index).orEmpty()
    }

    @JvmName("safeValueOf")
    private fun safeValue(list: List<String>, index: Int): String = list.safeValue(index)

    /**
     * Maps a file's extension, in any letter case, to a media type. Unknown or missing extensions
     * give application/octet-stream, which mimeTypeForExtension treats as no answer.
     */
    internal fun mimeTypeForFile(file: File): String {
        return when (file.extension.lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "heic", "heif" -> "image/heic"
            "pdf" -> "application/pdf"
            "m4v" -> "video/x-m4v"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            else -> "application/octet-stream"
        }
    }

    /**
     * The four Base64 pieces from splitEncodedPayload. makeEndpointUrl and
     * makeAuthenticatedWebPageUrl put passC into device, and passE, passF and passD, in that
     * order, into sess.
     */
    internal data class SplitPayload(
        val passC: String,
        val passD: String,
        val passE: String,
        val passF: String,
    )

    /**
     * One parent with its children, taken from a grouped list entry such as Parent(A,B).
     */
    private data class GroupedListSection(
        val parent: String,
        val children: List<String>,
    )
}
