package com.elmebex.mobile

import android.content.Context
import android.net.Uri
import android.util.Base64

import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ElmebexApi {

    private data class SubmitWeekdayPayload(
        val dayOffset: Int,
        val attended: Boolean,
        val displayTimeIn: String,
        val displayTimeOut: String
    )

    private data class SplitPayload(
        val passA: String,
        val passB: String,
        val passC: String,
        val passD: String,
        val passE: String,
        val passF: String
    )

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
        val payload =
            authenticatedPayload(context) +
                "&session=${profile.session}" +
                "&advice=$adviceId" +
                "&teacherid=${encodePayloadFieldValue(teacherId)}" +
                "&type=GetPaystub"
        val url = makeEndpointUrl("payroll", payload)
        return parsePayrollStubDetail(fetchXml(url, noCache = true))
    }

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
        context: Context,
        profile: AuthProfile,
        monthOffset: Int,
        vendorId: String,
        invoiceNumber: String,
        amount: String,
        reason: String,
        dueDate: String,
        expenseDate: String,
        expenseDate2: String,
        requiresReimbursement: Boolean
    ): Pair<String, String> {
        val payload =
            authenticatedPayload(context) +
                "&session=${profile.session}" +
                "&month=$monthOffset" +
                "&vendor=$vendorId" +
                "&invoice=${encodePayloadFieldValue(invoiceNumber)}" +
                "&amount=$amount" +
                "&reason=${encodePayloadFieldValue(reason)}" +
                "&due_date=$dueDate" +
                "&expense_date=$expenseDate" +
                "&expense_date2=$expenseDate2" +
                "&requires_reimb=${if (requiresReimbursement) 1 else 0}" +
                "&type=SetExpense"
        val url = makeEndpointUrl("expense", payload)
        val response = fetchXml(url, noCache = true)
        // Either value is "" when its tag is missing from the response, so callers must treat an
        // empty expense id as "not created".
        return extractTag("message", response) to extractTag("expenseid", response)
    }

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
        context: Context,
        profile: AuthProfile,
        expenseId: String,
        localFile: File
    ): String = withContext(Dispatchers.IO) {
        // The upload blocks, so it runs on the IO dispatcher.
        uploadExpenseReceiptBlock(context, profile, expenseId, localFile)
    }

    suspend fun unlockDoor(
        context: Context,
        profile: AuthProfile,
        latitude: Double,
        longitude: Double
    ): String {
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

    fun makeAuthenticatedWebPageUrl(
        context: Context,
        path: String,
        profile: AuthProfile,
        queryParams: Map<String, String>
    ): String? {
        // The payload is split because the web pages take parts of it as separate query
        // parameters, not as the single device token the XML endpoints use. A null split makes
        // this whole method return null.
        val payload = splitEncodedPayload(authenticatedPayload(context) + "&session=${profile.session}")
            ?: return null
        // Query values are percent-encoded by Uri.Builder. The path is appended already encoded,
        // with one leading slash removed so that it does not double up.
        val builder = Uri.Builder()
            .scheme("https")
            .authority("www.daycare-portal.example")
            .appendEncodedPath(path.trimStart('/'))
        // The web pages expect the credentials spread over the "device" and "sess" parameters.
        builder.appendQueryParameter("device", payload.passC + "==")
        // The order here is E, F, D, not alphabetical. Changing it changes the value the page
        // receives.
        builder.appendQueryParameter("sess", payload.passE + payload.passF + payload.passD)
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
            .scheme("https")
            .authority("www.daycare-portal.example")
            .appendEncodedPath("api/getfile-1-0-99A.html")
            .appendQueryParameter("session", profile.session)
            .appendQueryParameter("doc", document.id)
            .appendQueryParameter("file", document.fileName)
            .appendQueryParameter("type", "documents")
            .appendQueryParameter("DOWNLOAD_FILE", "1")
            .build()
            .toString()
    }

    fun makeExpenseReceiptUrl(
        profile: AuthProfile,
        teacherId: String,
        expenseId: String,
        fileName: String
    ): String {
        return Uri.Builder()
            .scheme("https")
            .authority("www.daycare-portal.example")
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

    /**
     * This is shared by save, submit, approve, reject and reset. Reject and reset send no rows, so
     * only the header fields are posted.
     */
    private suspend fun submitTimesheetAction(
        context: Context,
        profile: AuthProfile,
        weekOffset: Int,
        rows: List<StaffTimesheetRow>,
        note: String,
        submitType: String,
        teacherId: String
    ): String {
        val basePayload = authenticatedPayload(context)
        val payload =
            basePayload +
                "&session=${profile.session}" +
                "&week=$weekOffset" +
                "&teacherid=$teacherId" +
                "&note=${encodePayloadFieldValue(note)}" +
                "&submittype=$submitType" +
                "&type=submiTimesheet"
        val url = makeEndpointUrl("timesheet", payload)
        // The same fields go in twice: once in the URL query and once as multipart parts. The
        // parts repeat the query keys, and the per-row arrays are sent only in the body.
        val payloadFields = ArrayList<String>()
        payloadFields += "session=${profile.session}"
        payloadFields += "week=$weekOffset"
        payloadFields += "teacherid=$teacherId"
        payloadFields += "note="+encodePayloadFieldValue(note)
        payloadFields += "submittype=$submitType"
        rows.forEach { row ->
            payloadFields += "shiftid[]=${row.shiftId}"
            payloadFields += "days[]=${row.label}"
            payloadFields += "attended[]=${if (row.attended) 1 else 0}"
            payloadFields += "timein[]=${row.timeInValue}"
            payloadFields += "timeout[]=${row.timeOutValue}"
        }

        // The boundary includes the current time in milliseconds. It is not checked against the
        // field values, so a value containing the boundary text would break the body.
        val boundary = "----ElmebexBoundary${System.currentTimeMillis()}"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            instanceFollowRedirects = false
            doOutput = true
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        try {
            DataOutputStream(connection.outputStream).use { out ->
                payloadFields.forEach { field ->
                    val separatorIndex = field.indexOf('=')
                    val key = if (separatorIndex >= 0) field.substring(0, separatorIndex) else field
                    val value = if (separatorIndex >= 0) field.substring(separatorIndex + 1) else ""
                    out.writeBytes("--$boundary\r\n")
                    out.writeBytes(
                        "Content-Disposition: form-data; name=\"${escapeHtml(key)}\"\r\n\r\n"
                    )
                    out.write(value.toByteArray(StandardCharsets.UTF_8))
                    out.writeBytes("\r\n")
                }
                out.writeBytes("--$boundary--\r\n")
                out.flush()
            }

            val status = connection.responseCode
            // Redirects are not followed on this POST, so a 302 is accepted as success alongside
            // 200. The body of a redirect may be empty, which is why reading it below falls back
            // to "".
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw RuntimeException("Elmebex request failed with status $status.")
            }
            // A failed body read gives "", which falls through to the submit-type message. An
            // unreadable response is therefore reported as success once the status check has
            // passed.
            val body = runCatching {
                connection.inputStream.bufferedReader().use { it.readText() }
            }.getOrDefault("")
            return when {
                // A body counts as rejected only when it has an "error" key whose text is not
                // exactly "error":0. A spaced form such as "error": 0 would be treated as
                // rejected.
                body.contains("\"error\"") && !body.contains("\"error\":0") ->
                    "Elmebex rejected the request."
                // Any mention of "saved" or "submitTimesheet" wins over the submit type. An
                // approve or reject whose body echoes those words is reported as "saved".
                body.contains("submitTimesheet", ignoreCase = true) ||
                    body.contains("saved", ignoreCase = true) ->
                    "Timesheet saved to Elmebex."
                submitType == "ApproveTimesheet" -> "Timesheet approved."
                submitType == "RejectTimesheet" -> "Timesheet rejected."
                submitType == "ResetTimesheet" -> "Timesheet reset."
                submitType == "SubmitTimesheet" -> "Timesheet submitted."
                else -> "Timesheet saved to Elmebex."
            }
        } finally {
            // Disconnecting in finally releases the connection on every path, including a thrown
            // status error.
            connection.disconnect()
        }
    }

    private fun parseExpenseSnapshot(xml: String): ExpenseSnapshot {
        val monthName = extractTag("monthname", xml)
        val monthClosed = extractTag("closed", xml) == "1"
        // A missing total shows as "0.00" rather than blank. Other missing tags become "".
        val total = extractTag("total", xml).ifEmpty { "0.00" }
        // When <expenses> is missing, the text is empty and the loop is skipped, giving an empty
        // item list rather than an error.
        val expensesXml = xml.substringAfter("<expenses>", "").substringBefore("</expenses>")
        val rows = mutableListOf<StaffExpense>()
        var cursor = 0
        while (cursor < expensesXml.length) {
            // Items are scanned left to right, and cursor moves past each </item>. An unclosed
            // last item ends the scan and is dropped silently.
            val itemStart = expensesXml.indexOf("<item>", cursor, ignoreCase = true)
            if (itemStart < 0) {
                break
            }
            val itemEnd = expensesXml.indexOf("</item>", itemStart, ignoreCase = true)
            if (itemEnd < 0) {
                break
            }
            val itemXml = expensesXml.substring(itemStart + "<item>".length, itemEnd)
            rows += StaffExpense(
                id = extractTag("expenseid", itemXml),
                previewLabel = extractTag("vendorname", itemXml),
                reason = extractTag("reason", itemXml),
                disbursementDate = extractTag("disburesementdate", itemXml),
                dueDate = extractTag("duedate", itemXml),
                amount = extractTag("amount", itemXml),
                status = extractTag("status", itemXml),
                invoiceNumber = extractTag("invoicenum", itemXml),
                docId = extractTag("doc_id", itemXml),
                docName = extractTag("doc_name", itemXml),
                vendorId = extractTag("vendorid", itemXml),
                reimburse = extractTag("reimburse", itemXml) == "1",
                teacherId = extractTag("tid", itemXml)
            )
            cursor = itemEnd + "</item>".length
        }
        return ExpenseSnapshot(monthName = monthName, monthClosed = monthClosed, total = total, items = rows)
    }
    private fun parsePayrollStubDetail(xml: String): PayrollStubDetail {
        val header = extractTag("header", xml)
        val footer = extractTag("footer", xml)
        // This only throws when both header and footer are blank. One part alone is accepted as a
        // valid advice.
        if (header.isBlank() && footer.isBlank()) {
            throw elmebexError(xml, "Elmebex could not load this payroll advice.")
        }
        return PayrollStubDetail(header = header, footer = footer)
    }

    /**
     * A fresh device token is built from the stored seed on every call. The device seed is created
     * on first use.
     */
    private fun authenticatedPayload(context: Context): String {
        val deviceSeed = PreferencesStore.getOrCreateDeviceSeed(context)
        val deviceToken = buildEncodedDevicePayload(deviceSeed)
        // The parameter name "accessibiliy" is sent exactly as written, so the server must match
        // this spelling.
        return "&device=$deviceToken&accessibiliy=0"
    }

    /**
     * Example: controller "expense" gives ENDPOINT_BASE +
     * "expense.inc.php?controller=expense&getlocaleid=1&nocache=1&" + payload. The payload itself
     * starts with '&', so the query contains "&&".
     */
    private fun makeEndpointUrl(controller: String, payload: String): String {
        return ENDPOINT_BASE +
            controller +
            ".inc.php?controller=" +
            controller +
            "&getlocaleid=1&nocache=1&" +
            payload
    }

    /**
     * Reverses the device-token encoding: Base64-decodes, undoes the half-length XOR, then splits
     * on '|'. Returns null unless exactly six fields come out, so callers must handle a payload in
     * a different shape.
     */
    private fun splitEncodedPayload(payload: String): SplitPayload? {
        val raw = Base64.decode(payload.trim(), Base64.DEFAULT)
        val tmp = String(raw, StandardCharsets.UTF_8)
        var decoded = ""
        // Each character is XORed with the one half the string length further on.
        tmp.forEachIndexed { index, character ->
            val code = tmp[(index + tmp.length / 2) % tmp.length].code
            decoded += (character.code xor code).toChar()
        }
        val fields = decoded.split('|')
        if (fields.size != 6) {
            return null
        }
        return SplitPayload(
            passA = fields[0],
            passB = fields[1],
            passC = fields[2],
            passD = fields[3],
            passE = fields[4],
            passF = fields[5]
        )
    }

    /**
     * Unlike the timesheet POST, this GET follows redirects and accepts only 200. Any other status
     * throws, and the body is read as UTF-8.
     */
    private suspend fun fetchXml(urlString: String, noCache: Boolean): String {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("User-Agent", USER_AGENT)
            if (noCache) {
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Pragma", "no-cache")
            }
        }
        try {
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                throw RuntimeException("Elmebex request failed with status $status.")
            }
            return connection.inputStream.bufferedReader(charset = Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Case-insensitive and non-nesting, it returns the text up to the first matching close tag
     * after the first open tag. Attributes on the tag, or self-closing tags, make it return "".
     */
    private fun extractTag(tag: String, xml: String): String {
        val startMarker = "<$tag>"
        val endMarker = "</$tag>"
        val startIndex = xml.indexOf(startMarker, ignoreCase = true)
        if (startIndex < 0) {
            return ""
        }
        val endIndex = xml.indexOf(endMarker, startIndex + startMarker.length, ignoreCase = true)
        if (endIndex < 0) {
            return ""
        }
        return xml.substring(startIndex + startMarker.length, endIndex)
    }

    private fun escapeHtml(value: String): String {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

}

fun AuthProfile.toStoredProfile(): StoredProfile {
    return StoredProfile(
        name = fullName,
        propertyName = propertyId,
        typeLabel = typeLabel,
        session = session
    )
}
