package com.elmebex.mobile

import android.net.Uri

/**
 * The one server setting. Every request, upload, download and web-page URL is built from baseUrl;
 * a test or a local run points it at another server before the first request.
 */
object ApiConfig {
    /**
     * Volatile, so a value set by a test on one thread is seen by request threads without a lock.
     */
    @Volatile
    var baseUrl: String = ElmebexApi.BASE_URL

    // File downloads and web pages sit under the server root (their paths start with "api/"), so
    // they take only the scheme and host, port included, of baseUrl.
    val scheme: String
        get() = Uri.parse(baseUrl).scheme.orEmpty()
    val authority: String
        get() = Uri.parse(baseUrl).encodedAuthority.orEmpty()
}
