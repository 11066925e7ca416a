/*
 * Resolves pending media to a local file on the IO dispatcher. A file already at filePath is
 * reused; otherwise it is downloaded from the remote URL or the pending-approval endpoint.
 */
package com.elmebex.mobile

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPendingMediaFile(
    filePath: String,
    remoteUrl: String,
    profile: AuthProfile?,
    approvalId: Int?,
    context: Context,
    fileName: String,
    mediaKind: String
): File? = withContext(Dispatchers.IO) {
    val existing = File(filePath)
    if (existing.exists()) {
        return@withContext existing
    }
    // Without a remote URL, fall back to the pending-approval media endpoint.
    val url = remoteUrl.takeIf { it.isNotBlank() }
        ?: profile?.let {
            approvalId?.let { id -> ElmebexApi.makePendingChatMediaUrl(it, id) }
        }
    // The URL is null when remoteUrl is blank and either profile or approvalId is missing.
    if (url.isNullOrBlank()) {
        return@withContext null
    }

    // Download failures return null instead of throwing.
    runCatching { downloadGenericAttachment(context, url, fileName, mediaKind) }.getOrNull()
}
