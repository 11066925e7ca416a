package com.elmebex.mobile

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ElmebexApi {
    /**
     * Runs on Dispatchers.IO because the connection calls block. Returns the raw response text and
     * throws IllegalStateException on any status outside 200..299.
     */
    private suspend fun postXml(filename: String, body: String?): String = withContext(Dispatchers.IO) {
        // filename is inserted into the query string unencoded, so callers must pass a value that
        // is already URL-safe.
        val endpoint = "${ApiConfig.baseUrl}?filename=$filename"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/xml; charset=UTF-8")
            setRequestProperty("Accept", "application/xml, text/xml, text/plain, */*")
        }

        // The body is written and the stream closed before responseCode is read, because reading
        // the status is what sends the request. A null body is sent as an empty POST.
        connection.outputStream.use { output ->
            output.write((body ?: "").toByteArray(StandardCharsets.UTF_8))
        }

        val status = connection.responseCode
        // A non-2xx status is read from errorStream, which may be null, so the body falls back to
        // an empty string rather than failing.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val responseBody = stream?.bufferedReader(StandardCharsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        if (status !in 200..299) {
            // Markup is stripped from the error body so the exception message carries only the
            // server's text, e.g. "<error>Bad week</error>" becomes "Bad week".
            val detail = responseBody.replace(Regex("<[^>]+>"), " ").trim()
            throw IllegalStateException("API HTTP $status for $filename${if (detail.isNotBlank()) ": $detail" else ""}")
        }
        responseBody
    }
    /**
     * Days, rows, totals and logged are index-aligned pipe lists, so the server must keep them in
     * the same order.
     */
    private fun parseTimesheetSnapshot(xml: String): StaffTimesheetSnapshot {
        val dates = extractPipeList("dates", xml)
        val labels = extractPipeList("labels", xml)
        val days = buildList {
            for (index in 0 until maxOf(dates.size, labels.size)) {
                val date = dates.safeValue(index)
                val label = labels.safeValue(index)
                // A day is kept when it has a date or a label. A missing label shows the date, and
                // a missing date becomes "day-<index>".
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
        val valueLists = extractDelimitedList("values", "@@@", xml)
        val rowTotals = extractPipeList("rowtotals", xml)

        val rows = buildList {
            // Row count is the longest of the parallel lists, so one short or truncated list never
            // drops rows; missing cells read through safeValue instead of throwing.
            val rowCount = listOf(contractIds.size, roles.size, units.size, payRates.size, rateTypes.size, suggested.size, valueLists.size, rowTotals.size).maxOrNull() ?: 0
            for (index in 0 until rowCount) {
                val contractId = contractIds.safeValue(index)
                val role = roles.safeValue(index)
                // A row is kept when it has either a contract id or a role. Blank cells in the
                // other lists are allowed and stay blank.
                if (contractId.isBlank() && role.isBlank()) continue
                add(
                    StaffTimesheetRow(
                        rowId = contractId.ifBlank { "row-$index" },
                        contractId = contractId,
                        role = role,
                        unit = units.safeValue(index),
                        payrate = payRates.safeValue(index),
                        ratetype = rateTypes.safeValue(index),
                        suggested = suggested.safeValue(index),
                        values = valueLists.getOrNull(index)?.split("~") ?: emptyList(),
                        rowTotal = rowTotals.safeValue(index),
                    )
                )
            }
        }

        return StaffTimesheetSnapshot(
            teacher = extractTag("teacher", xml),
            week = extractTag("week", xml),
            weekLabel = extractTag("weeklabel", xml),
            weekStart = extractTag("weekstart", xml),
            status = extractTag("status", xml).toIntOrNull() ?: 0,
            statusText = extractTag("statustext", xml),
            editable = extractTag("editable", xml) == "1",
            canApprove = extractTag("canapprove", xml) == "1",
            canReject = extractTag("canreject", xml) == "1",
            canReset = extractTag("canreset", xml) == "1",
            days = days,
            rows = rows,
            totals = extractPipeList("totals", xml),
            logged = extractPipeList("logged", xml),
            notes = parseTimesheetNotes(xml),
            statusAudit = parseTimesheetStatusAudit(xml),
            hoursAudit = parseTimesheetHoursAudit(xml),
            message = extractTag("message", xml),
        )
    }

    private fun parseTimesheetNotes(xml: String): List<StaffTimesheetNote> =
        extractDelimitedList("notes", "|||", xml).mapIndexedNotNull { index, item ->
            val parts = item.split("|")
            // Entries with fewer than three fields are skipped. Skipped entries still use up an
            // index, so ids such as "note-2" may leave gaps.
            if (parts.size < 3) return@mapIndexedNotNull null
            StaffTimesheetNote(
                id = "note-$index",
                dateReported = parts[0],
                title = parts[1],
                description = parts.drop(2).joinToString("|"),
            )
        }

    private fun parseTimesheetStatusAudit(xml: String): List<StaffTimesheetStatusAuditEntry> =
        extractDelimitedList("statusaudit", "|||", xml).mapIndexedNotNull { index, item ->
            val parts = item.split("|")
            // A status audit entry needs six fields. The reason is everything from the sixth field
            // on, rejoined with "|".
            if (parts.size < 6) return@mapIndexedNotNull null
            StaffTimesheetStatusAuditEntry(
                id = "status-$index",
                dateApplied = parts[0],
                logDate = parts[1],
                recordedBy = parts[2],
                fromStatus = parts[3].toIntOrNull() ?: 0,
                toStatus = parts[4].toIntOrNull() ?: 0,
                reason = parts.drop(5).joinToString("|"),
            )
        }

    private fun parseTimesheetHoursAudit(xml: String): List<StaffTimesheetHoursAuditEntry> =
        extractDelimitedList("hoursaudit", "|||", xml).mapIndexedNotNull { index, item ->
            val parts = item.split("|")
            // An hours audit entry needs ten fields, and any extra fields are ignored. isToday and
            // blocked fall back to 0 when they are not numeric.
            if (parts.size < 10) return@mapIndexedNotNull null
            StaffTimesheetHoursAuditEntry(
                id = "hours-$index",
                role = parts[0],
                logDate = parts[1],
                spentBetween = parts[2],
                previousHours = parts[3],
                newHours = parts[4],
                timestamp = parts[5],
                teacher = parts[6],
                createdBy = parts[7],
                isToday = parts[8].toIntOrNull() ?: 0,
                blocked = parts[9].toIntOrNull() ?: 0,
            )
        }

    private fun parsePayrollStubDetail(xml: String): PayrollStubDetail = PayrollStubDetail(
        advice = extractTag("advice", xml),
        teacher = extractTag("teacher", xml),
        employerName = extractTag("employername", xml),
        employerStreet = extractTag("employerstreet", xml),
        employerCity = extractTag("employercity", xml),
        employerProvince = extractTag("employerprovince", xml),
        payBegin = extractTag("paybegin", xml),
        payEnd = extractTag("payend", xml),
        scheduleDate = extractTag("scheduledate", xml),
        frequency = extractTag("frequency", xml),
        employeeStreet = extractTag("employeestreet", xml),
        employeeCity = extractTag("employeecity", xml),
        employeeProvince = extractTag("employeeprovince", xml),
        employeePostal = extractTag("employeepostal", xml),
        employeeId = extractTag("employeeid", xml),
        sin = extractTag("sin", xml),
        payType = extractTag("paytype", xml),
        voided = extractTag("voided", xml) == "1",
        lineItems = extractDelimitedList("paydetails", "|||", xml).mapIndexedNotNull { index, item ->
            val parts = item.split("|")
            // A pay line needs basePay, amount, recurrences and description. Shorter entries are
            // dropped and any extra fields are ignored.
            if (parts.size < 4) return@mapIndexedNotNull null
            PayrollLineItem(
                id = "line-$index",
                basePay = parts[0],
                amount = parts[1],
                recurrences = parts[2],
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

    private fun parseExpenseSnapshot(xml: String): ExpenseSnapshot {
        val vendorIds = extractPipeList("vendorids", xml)
        val vendorNames = extractPipeList("vendornames", xml)
        val vendors = buildList {
            for (index in 0 until maxOf(vendorIds.size, vendorNames.size)) {
                val id = vendorIds.safeValue(index)
                val name = vendorNames.safeValue(index)
                if (id.isBlank() && name.isBlank()) continue
                // Missing vendor names become 1-based labels, e.g. "Vendor 1" at index 0. Missing
                // ids become "vendor-<index>".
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
                // Only entries with an expense id are kept, because actions such as approve and
                // cancel need a real id. Other lists at that index are skipped with the entry.
                if (expenseId.isBlank()) continue
                add(
                    ExpenseHistoryEntry(
                        expenseId = expenseId,
                        expenseDate = expenseDates.safeValue(index),
                        vendor = expenseVendors.safeValue(index),
                        invoiceNumber = expenseInvoices.safeValue(index),
                        amount = expenseAmounts.safeValue(index),
                        reimbursable = expenseReimb.safeValue(index) == "1",
                        status = expenseStatuses.safeValue(index),
                        receipts = expenseReceipts.safeValue(index).split("~").map(String::trim).filter(String::isNotBlank),
                        canApprove = expenseCanApprove.safeValue(index) == "1",
                        canCancel = expenseCanCancel.safeValue(index) == "1",
                    )
                )
            }
        }

        return ExpenseSnapshot(
            teacherId = extractTag("teacherid", xml),
            teacher = extractTag("teacher", xml),
            monthLabel = extractTag("monthlabel", xml),
            canManageExpense = extractTag("canmanageexpense", xml) == "1",
            vendors = vendors,
            expenses = expenses,
            message = extractTag("message", xml),
        )
    }

    private fun parseLeaveDashboardSnapshot(xml: String): LeaveDashboardSnapshot {
        // Reads the parallel "<prefix>..." lists of one request section into summaries.
        fun parseRequests(xml: String, prefix: String): List<LeaveRequestSummary> {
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
                    // A request is skipped only when every identifying field is blank. Name,
                    // access, submitted and doctor's-note cells alone do not keep a row.
                    if (requestId.isBlank() && type.isBlank() && from.isBlank() && to.isBlank() && status.isBlank()) continue

                    add(
                        LeaveRequestSummary(
                            employeeLeaveId = requestId.ifBlank { "$prefix-$index" },
                            employeeName = employees.safeValue(index),
                            employeeAccess = employeeAccesses.safeValue(index),
                            leaveType = type,
                            dateFrom = from,
                            dateTo = to,
                            emergency = emergency.safeValue(index) == "1",
                            status = status,
                            submitted = submitted.safeValue(index),
                            hasDoctorsNote = doctorsNote.safeValue(index) == "1",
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
                if (id.isBlank() && name.isBlank()) continue
                // A type with an id but no name keeps a blank name. A missing id becomes
                // "leave-type-<index>".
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

}
