package com.elmebex.mobile

/**
 * A getter rather than a stored value, so it follows a changed ApiConfig.baseUrl.
 */
object AppConfig {
    // Direct chat media uploads (multipart, not the split payload) go to this page of the server.
    val chatImportApiUrl: String
        get() = "${ApiConfig.baseUrl}/chatimport-1-0-99A.html"
}
