/*
 * Fetches an XML document over HTTP as a single-step coroutine body. invoke builds a fresh
 * instance through create and runs invokeSuspend once with a success result. The URL can get a
 * cache-busting timestamp. ElmebexApi.usePostForApiRequests then decides whether the URL is sent
 * as a GET or as a POST that carries the query as a form body. invokeSuspend returns the response
 * text, or throws ResponseFailure or MobileSessionInvalidated.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.elmebex.mobile

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class FetchXmlCoroutine(val noCache: Boolean, val urlString: String, completion: Continuation<Any?>?) :
    SuspendLambda(2, completion), (CoroutineScope, Continuation<String>) -> Any? {
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Nothing here advances label, so the body runs in one pass, and a nonzero label is
        // rejected.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Rethrows a failed incoming result before any network work starts.
        result.getOrThrow()
        var target = urlString
        if (noCache) {
            // Cache-busting timestamp parameter
            val separator = if (urlString.contains("?")) "&" else "?"
            target = urlString + separator + "_ts=" + System.currentTimeMillis()
        }
        val url = URL(target)
        val usePost = ElmebexApi.usePostForApiRequests
        // In POST mode the query string is stripped from the URL and sent as the form body
        val requestUrl = if (usePost) {
            URL(url.protocol + "://" + url.host + (if (url.port >= 0) ":" + url.port else "") + url.path)
        } else {
            url
        }
        val connection = requestUrl.openConnection() as HttpURLConnection
        connection.requestMethod = if (usePost) "POST" else "GET"
        connection.connectTimeout = 20_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/xml,text/xml,*/*")
        connection.useCaches = false
        if (usePost) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        }
        try {
            if (usePost) {
                connection.outputStream.use { stream ->
                    stream.write((url.query ?: "").toByteArray(Charsets.UTF_8))
                }
            }
            val responseCode = connection.responseCode
            // Non-2xx responses are still read through errorStream so that server error bodies
            // pass the same checks; a missing errorStream counts as a failure.
            val input = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: throw ElmebexApiError.ResponseFailure
            }
            val text = BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
            if (text.isBlank()) {
                throw ElmebexApiError.ResponseFailure
            }
            // Only a tag value of exactly "1" is treated as an expired session.
            if (ElmebexApi.extractTag("sessionexpired", text) == "1") {
                throw ElmebexApiError.MobileSessionInvalidated
            }
            return text
        } finally {
            // Runs on success and on every thrown error, so the connection is always released.
            connection.disconnect()
        }
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return FetchXmlCoroutine(noCache, urlString, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<String>): Any? {
        // create binds p2 as the completion; p1 is not used.
        return (create(p1, p2) as FetchXmlCoroutine).invokeSuspend(Result.success(Unit))
    }
}
