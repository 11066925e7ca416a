/*
 * Sends session credentials as a multipart form POST to a versioned XML endpoint and returns the
 * response text. It uses the same single-step coroutine shape, where invoke calls create and then
 * invokeSuspend. The payload is split by ElmebexApi.splitEncodedPayload, and its parts are
 * recombined into "device" and "sess" form fields. Response handling matches the GET/POST fetch:
 * error bodies are read, blank bodies fail, and a sessionexpired tag of "1" throws
 * MobileSessionInvalidated.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.elmebex.mobile

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class PostXmlCoroutine(val payload: String, val filename: String, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), (CoroutineScope, Continuation<String>) -> Any? {
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        // A payload that can't be split aborts before any connection is opened.
        val split: ElmebexApi.SplitPayload = ElmebexApi.splitEncodedPayload(payload)
            ?: throw ElmebexApiError.ResponseFailure
        val version = "1.0.99A".replace(".", "-")
        // The version "1.0.99A" becomes "1-0-99A", so a filename of "chat" yields baseUrl +
        // "/chat-1-0-99A.xml".
        val url = URL(ApiConfig.baseUrl + "/" + filename + "-" + version + ".xml")
        // The random UUID makes it unlikely that the boundary occurs inside a field value.
        val boundary = "Boundary-" + UUID.randomUUID()
        // Session credentials are reassembled from the split payload parts
        val fields = listOf<Pair<String, String>>(
            Pair("device", split.passC + "=="),
            Pair("sess", split.passE + split.passF + split.passD),
        )
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doInput = true
            doOutput = true
            useCaches = false
            connectTimeout = 20_000
            // Reading may take up to 30 s, which is longer than the 20 s connect limit.
            readTimeout = 30_000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("Accept", "application/xml,text/xml,*/*")
        }
        try {
            DataOutputStream(connection.outputStream).use { out ->
                for ((name, value) in fields) {
                    // Each part is written as a delimiter line, a disposition header, a blank
                    // line, the UTF-8 value and then CRLF.
                    out.writeBytes("--$boundary\r\n")
                    out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    out.write(value.toByteArray(Charsets.UTF_8))
                    out.writeBytes("\r\n")
                }
                // The trailing "--" marks the last part, and leaving use closes the stream before
                // the response is read.
                out.writeBytes("--$boundary--\r\n")
                out.flush()
            }
            val responseCode = connection.responseCode
            val input = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                // A non-2xx status with no error body is reported as a response failure.
                connection.errorStream ?: throw ElmebexApiError.ResponseFailure
            }
            val text = BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
            if (text.isBlank()) {
                throw ElmebexApiError.ResponseFailure
            }
            if (ElmebexApi.extractTag("sessionexpired", text) == "1") {
                throw ElmebexApiError.MobileSessionInvalidated
            }
            return text
        } finally {
            // The connection is released whether the request succeeds or throws.
            connection.disconnect()
        }
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return PostXmlCoroutine(payload, filename, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<String>): Any? {
        // The scope argument is ignored, and only p2 becomes the completion.
        return (create(p1, p2) as PostXmlCoroutine).invokeSuspend(Result.success(Unit))
    }
}
