/*
 * Builds a preview bitmap on the IO dispatcher, using the video extractor for any casing of
 * "video" and the image extractor otherwise, with null on failure.
 */
package com.elmebex.mobile

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun extractPendingPreview(mediaKind: String, file: File): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        if (mediaKind.equals("video", ignoreCase = true)) {
            extractVideoThumbnail(file)
        } else {
            extractImageThumbnail(file)
        }
    }.getOrNull()
}
