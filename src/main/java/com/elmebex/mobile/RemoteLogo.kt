/*
 * Downloads and decodes a logo on the IO dispatcher and closes the stream afterwards; a bad URL or
 * a network failure yields null.
 */
package com.elmebex.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchLogoBitmap(resolvedLogoUrl: String): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        URL(resolvedLogoUrl).openStream().use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
