/*
 * Closes an enrollment signing WebView once it navigates to the enrollment files page. Both URL
 * override hooks send the target URL to one check, and the `hasCompleted` flag makes sure
 * `onClose` is posted at most once per client.
 */
package com.elmebex.mobile

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class EnrollmentSignerWebViewClient(
    private val webView: WebView,
    private val onClose: () -> Unit,
) : WebViewClient() {
    /**
     * Stays true for the life of this client, so later navigations to the page are ignored.
     */
    private var hasCompleted = false

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String?,
    ): Boolean {
        maybeComplete(url)
        // Returning false lets the WebView load every URL itself, including the files page.
        return false
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest?,
    ): Boolean {
        maybeComplete(request?.url?.toString())
        return false
    }

    // Closes the signer once it navigates to the enrollment files page; fires only once.
    private fun maybeComplete(targetUrl: String?) {
        // A null or unparseable URL gives an empty path, which never matches.
        val path = runCatching { Uri.parse(targetUrl).path.orEmpty() }.getOrDefault("")
        if (hasCompleted) return
        if (path.endsWith("/enrollmentFiles.html") || path == "/enrollmentFiles.html") {
            hasCompleted = true
            // Posting runs `onClose` on the view's queue after this navigation callback returns.
            webView.post(onClose)
        }
    }
}
