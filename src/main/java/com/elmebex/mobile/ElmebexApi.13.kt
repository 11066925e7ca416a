package com.elmebex.mobile

import android.content.Context
import android.util.Base64
import android.text.Html
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ElmebexApi {
    private const val APP_VERSION_PARAM = "1.0"
    private const val CODE_VERSION = "1.0.99A"
    private const val BASE_URL = "https://www.childcare-portal.example/api"
    private const val PREFS_NAME = "elmebex_android"
    private const val PREF_SESSION_TOKEN = "elmebex.mobileSessionToken"
    private const val PREF_DEVICE_TOKEN = "elmebex.generatedToken"

    private suspend fun fetchXml(urlString: String, noCache: Boolean = false): String = withContext(Dispatchers.IO) {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            // Skip cached responses when a fresh copy is required
            connection.useCaches = !noCache
            // The whole body is read as UTF-8. A non-2xx status makes inputStream throw, and the
            // connection is still disconnected in finally.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseLeaveRequestDetail(xml: String): LeaveRequestDetail {
        val attachmentTypes = extractPipeList("attachmenttypes", xml)
        val attachmentNames = extractPipeList("attachmentnames", xml)
        val attachmentPaths = extractPipeList("attachmentpaths", xml)
        val attachmentDates = extractPipeList("attachmentdates", xml)
        // Pipe lists can differ in length, so the longest one sets the count and shorter lists
        // read as blank through safeValue.
        val attachmentCount = listOf(
            attachmentTypes.size,
            attachmentNames.size,
            attachmentPaths.size,
            attachmentDates.size
        ).maxOrNull() ?: 0
        val attachments = (0 until attachmentCount).mapNotNull { index ->
            val name = attachmentNames.safeValue(index)
            val path = attachmentPaths.safeValue(index)
            // An index with neither name nor path is dropped, so attachment ids can skip numbers,
            // for example leave-attachment-0 and leave-attachment-2.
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
            // Notes alone don't keep an entry. A row with only a note and no action, date or
            // author is dropped.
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

    fun storeMobileSessionToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_SESSION_TOKEN, token.trim())
            .apply()
    }

    fun clearMobileSessionToken(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_SESSION_TOKEN)
            .apply()
    }

    /**
     * The msession parameter is left out entirely when no session token is stored, which makes the
     * payload identical to unauthenticatedPayload. The FCM parameter is added only when a push
     * token exists.
     */
    private fun authenticatedPayload(context: Context): String {
        val device = deviceId(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Tokens are trimmed when stored and trimmed again when read, so a token made only of
        // whitespace counts as absent.
        val token = prefs.getString(PREF_SESSION_TOKEN, "").orEmpty().trim()
        val fcmToken = PushNotificationHelper.storedToken(context).trim()
        val fcmParam = if (fcmToken.isBlank()) "" else "&fcm=$fcmToken"

        return if (token.isBlank()) {
            "device=$device&app=${APP_VERSION_PARAM}$fcmParam&mobiletype=2"
        } else {
            "device=$device&msession=$token&app=${APP_VERSION_PARAM}$fcmParam&mobiletype=2"
        }
    }

    private fun unauthenticatedPayload(context: Context): String {
        val device = deviceId(context)
        val fcmToken = PushNotificationHelper.storedToken(context).trim()
        val fcmParam = if (fcmToken.isBlank()) "" else "&fcm=$fcmToken"
        return "device=$device&app=${APP_VERSION_PARAM}$fcmParam&mobiletype=2"
    }

    /**
     * The id is generated once and kept in preferences, so it stays the same for every request
     * until app data is cleared. It consists of two UUIDs without dashes, which is 64 lowercase
     * hex characters.
     */
    private fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(PREF_DEVICE_TOKEN, null)
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val generated = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT) +
            UUID.randomUUID().toString().replace("-", "").lowercase(Locale.ROOT)
        prefs.edit().putString(PREF_DEVICE_TOKEN, generated).apply()
        return generated
    }

    private fun makeEndpointUrl(filename: String, payload: String): String {
        val split = splitEncodedPayload(payload)
            ?: throw IllegalArgumentException("Encoded payload too short.")
        // Dots become dashes in the file name, so "1.0.99A" gives "-1-0-99A.xml".
        val code = CODE_VERSION.replace(".", "-")
        // Pieces are placed in the order C, then E, F, D, not the order they were cut, and "==" is
        // appended after passC. The server must reassemble them in the matching way.
        return "$BASE_URL/$filename-$code.xml?device=${split.passC}==&sess=${split.passE}${split.passF}${split.passD}"
    }

    /**
     * Base64-encodes the payload and cuts it into four pieces; returns null unless the encoded
     * text is longer than 52 characters. Example: for a 60-character encoding, passD gets the last
     * 9 characters, passE the first, passF the 51st, and passC characters 2 to 50.
     */
    private fun splitEncodedPayload(payload: String): SplitPayload? {
        val encoded = Base64.encodeToString(payload.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        if (encoded.length <= 52) return null

        val passD = encoded.drop(51)
        val tail = encoded.take(51)
        val passE = tail.take(1)
        val passContainer = tail.drop(1)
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
     * Only the first match counts. Tag names are inserted into the regex unescaped and matched
     * case-insensitively. A missing tag gives "".
     */
    private fun extractTag(tag: String, xml: String): String {
        val matcher = Pattern.compile(
            "<$tag>(.*?)</$tag>",
            Pattern.CASE_INSENSITIVE or Pattern.DOTALL
        ).matcher(xml)
        if (!matcher.find()) return ""
        return (matcher.group(1) ?: "").normalize()
    }

    private fun extractCsv(tag: String, xml: String): List<String> {
        return extractTag(tag, xml)
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * Empty items are kept here, unlike extractCsv, so positions stay aligned across parallel
     * lists. A missing tag yields a single empty item.
     */
    private fun extractPipeList(tag: String, xml: String): List<String> {
        return extractTag(tag, xml)
            .split("|")
            .map { it.trim() }
    }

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
        // Replaces & and ; with marker strings so a value cannot split the payload into extra
        // fields.
        return replace("&", "__KTAMP__").replace(";", "__KTSC__")
    }

    private fun String.emptyToNull(): String? {
        return ifBlank { null }
    }

    private fun List<String>.safeValue(index: Int): String {
        return getOrNull(index).orEmpty()
    }

    private fun mimeTypeForFile(file: File): String {
        // Matching on the extension ignores case. Unknown or missing extensions fall back to
        // application/octet-stream.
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

    private data class SplitPayload(
        val passC: String,
        val passD: String,
        val passE: String,
        val passF: String,
    )

    private data class GroupedListSection(
        val parent: String,
        val children: List<String>,
    )
}
