package com.elmebex.mobile

import android.content.Context

object ElmebexApi {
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
        // Each request starts with the authenticated payload and the session, and the type field
        // picks the operation on the endpoint.
        return parseEnrollmentAccessSnapshot(fetchXml(makeEndpointUrl("enrollment", payload), true))
    }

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
            // The student is identified by authIndex, not by id.
            append(student.authIndex)
            append("&option=")
            append(optionIndex)
        }
        return extractTag("message", fetchXml(makeEndpointUrl("request", payload), true))
    }

    suspend fun queuePayment(
        context: Context,
        profile: AuthProfile,
        student: GuardianStudent,
        curriculumIndex: Int,
        amount: String,
    ): String {
        val payload = buildString {
            append(authenticatedPayload(context))
            append("&session=")
            append(profile.session)
            append("&item=")
            // The index goes out one-based: curriculumIndex 0 is sent as item=1.
            append(curriculumIndex + 1)
            append("&kid=")
            append(student.authIndex)
            append("&amt=")
            // Only the amount is encoded; the other fields are appended as they are, so they must
            // not hold '&' or '=' or they would split the payload.
            append(encodePayloadFieldValue(amount))
        }
        return extractTag("message", fetchXml(makeEndpointUrl("pay", payload), true))
    }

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
        val periods = extractPipeList("fees", xml)
        val due = extractPipeList("due", xml)
        val paid = extractPipeList("paid", xml)
        val balance = extractPipeList("balance", xml)
        // The columns can differ in length; the longest one sets the row count, and shorter
        // columns read as blank through safeValue past their end.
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
                // The id joins the row position and the student id, so it stays unique per student
                // only while the server keeps the row order.
                GuardianPendingFeeRow(
                    id = "fee-$index-${student.id}",
                    programName = programName,
                    periodLabel = periodLabel,
                    dueAmount = dueAmount,
                    paidAmount = paidAmount,
                    balanceAmount = balanceAmount,
                )
            }
        }.filterNotNull()
    }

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
        // Entries starting with "- " are dropped, so the returned positions do not always match
        // the server's own option numbering.
        return extractCsv("curr", xml).filter { !it.startsWith("- ") }
    }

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
            // Both indices are sent one-based here, so curriculumIndex 2 and optionIndex 0 become
            // item=3 and option=1, unlike requestChild, which sends optionIndex as given.
            append(optionIndex + 1)
            append("&type=Curt")
        }
        val xml = fetchXml(makeEndpointUrl("cur", payload), true)
        // Prices and quantities are parsed on their own and may differ in length; callers pair
        // them by position.
        return GuardianProgramDetails(
            prices = extractCsv("curt", xml),
            quantities = extractCsv("curq", xml),
        )
    }

}
