/*
 * Picks a video or image thumbnail extractor by the message's media kind, and returns null if
 * extraction throws.
 */
package com.elmebex.mobile

import android.graphics.Bitmap
import java.io.File

internal fun loadChatAttachmentThumbnail(
    message: GuardianChatMessage,
    file: File
): Bitmap? {
    return runCatching {
        if (message.mediaKind.equals("video", ignoreCase = true)) {
            extractVideoThumbnail(file)
        } else {
            extractImageThumbnail(file)
        }
    }.getOrNull()
}
