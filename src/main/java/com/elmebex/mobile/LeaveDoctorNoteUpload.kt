/*
 * Uploads one local file to the server as a multipart POST and returns the server's message text.
 * The doctor-note and expense-receipt functions differ only in page name, item and type values and
 * file field name, and both hand off to one private sender. That sender adds the session fields,
 * streams the fields and then the file, and reads the reply. A missing or blank reply, or a
 * session-expired flag in the reply, becomes an ElmebexApiError.
 */
package com.elmebex.mobile

import android.content.Context
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Returns the message text for the given leave request; ElmebexApiError and I/O exceptions pass
 * straight to the caller.
 */
internal suspend fun postLeaveDoctorNote(
    context: Context,
    profile: AuthProfile,
    requestId: String,
    localFile: File
): String = postMultipartFile(
    context = context,
    profile = profile,
    page = "leaveupload",
    fields = listOf("item" to requestId, "type" to "UploadLeaveAttachment"),
    fileField = "doctornote",
    localFile = localFile
)

// Blocking; ElmebexApi.uploadExpenseReceipt runs it on the IO dispatcher.
internal fun uploadExpenseReceiptBlock(
    context: Context,
    profile: AuthProfile,
    expenseId: String,
    localFile: File
): String = postMultipartFile(
    context = context,
    profile = profile,
    page = "expenseupload",
    fields = listOf("item" to expenseId, "type" to "UploadExpenseReceipt"),
    fileField = "receipt",
    localFile = localFile
)

/**
 * Sends the session fields, the caller's fields and one file as one multipart POST to
 * <baseUrl>/<page>-1-0-99A.html and returns the server's "message" tag text, throwing
 * ElmebexApiError when the body is absent or blank or the session has expired.
 */
private fun postMultipartFile(
    context: Context,
    profile: AuthProfile,
    page: String,
    fields: List<Pair<String, String>>,
    fileField: String,
    localFile: File
): String {
    val endpoint = URL("${ApiConfig.baseUrl}/$page-1-0-99A.html")
    // A random UUID makes it very unlikely that the boundary also occurs inside a field value or
    // the file bytes.
    val boundary = "Boundary-${UUID.randomUUID()}"
    val connection = endpoint.openConnection() as HttpURLConnection

    // A stored mobile session token takes precedence over the profile's one
    val mobileSessionToken = context.getSharedPreferences("elmebex_android", Context.MODE_PRIVATE)
        .getString("elmebex.mobileSessionToken", "")
        .orEmpty()
        .trim()
        .ifBlank { profile.mobileSessionToken }
    // The five session parts always come before the caller's fields, so every upload carries the
    // same identity fields.
    val parts = listOf(
        "uid" to profile.userId,
        "session" to profile.session,
        "device" to ElmebexApi.deviceId(context),
        "msession" to mobileSessionToken,
        "app" to "1.0"
    ) + fields

    connection.apply {
        requestMethod = "POST"
        doInput = true
        doOutput = true
        useCaches = false
        // The connection gets 20 seconds to open and 30 seconds for each read; a timeout surfaces
        // as an I/O exception, not an ElmebexApiError.
        connectTimeout = 20000
        readTimeout = 30000
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        setRequestProperty("Accept", "application/xml,text/xml,*/*")
    }

    try {
        // Closing this stream ends the request body, and the response is read only after this
        // block has finished.
        DataOutputStream(connection.outputStream).use { output ->
            for ((name, value) in parts) {
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                // Values go out as UTF-8 bytes because writeBytes keeps only the low byte of each
                // char and would garble non-ASCII text.
                output.write(value.toByteArray(Charsets.UTF_8))
                output.writeBytes("\r\n")
            }

            output.writeBytes("--$boundary\r\n")
            // The file name is written as UTF-8 too, like the values above.
            output.write(
                "Content-Disposition: form-data; name=\"$fileField\"; filename=\"${localFile.name}\"\r\n"
                    .toByteArray(Charsets.UTF_8)
            )
            output.writeBytes("Content-Type: ${ElmebexApi.mimeTypeForFile(localFile)}\r\n\r\n")
            // The file is copied through a buffer, so its size does not decide how much memory is
            // used.
            FileInputStream(localFile).use { input -> input.copyTo(output) }
            output.writeBytes("\r\n")
            // The closing boundary ends with two extra dashes, which tells the server that the
            // last part has ended.
            output.writeBytes("--$boundary--\r\n")
            output.flush()
        }

        // Non-2xx replies are still read, since an error body may carry the sessionexpired or
        // message tag.
        val responseStream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: throw ElmebexApiError.ResponseFailure
        }
        val body = responseStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        if (body.isBlank()) throw ElmebexApiError.ResponseFailure
        // This check runs before the message is returned, so even a 200 reply with sessionexpired
        // set to 1 throws.
        if (ElmebexApi.extractTag("sessionexpired", body) == "1") {
            throw ElmebexApiError.MobileSessionInvalidated
        }

        return ElmebexApi.extractTag("message", body)
    } finally {
        // Runs after a success and after every throw, so the connection is released in both cases.
        connection.disconnect()
    }
}
