package com.elmebex.mobile

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a picked document or gallery item into the app cache, where the upload code and
 * FileProvider can read it; null when the picker's provider cannot be read.
 */
internal suspend fun copyChatMediaFromUri(context: Context, uri: Uri): LocalChatMedia? = withContext(Dispatchers.IO) {
    // Any failure on the way, from the provider, the query or the copy, ends as null rather than
    // an exception.
    runCatching {
        val resolver = context.contentResolver
        val mimeType = resolver.getType(uri).orEmpty()
        // The provider's display name first, then the URI's last path segment; both can be
        // missing, leaving null.
        val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/')
        // The name's extension wins; without one the MIME type supplies it, and it may end up
        // empty.
        val extension = displayName?.substringAfterLast('.', "")?.ifBlank { null }
            ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty()
        val id = UUID.randomUUID().toString()
        // Only a missing or blank display name gets the generated "media_<id>.<ext>" name;
        // otherwise the picked name is kept as it is.
        val fileName = displayName?.ifBlank { null } ?: "media_$id.$extension"
        // Each copy gets its own folder so two picks with the same display name never overwrite.
        val target = File(File(context.cacheDir, "picked/$id").apply { mkdirs() }, fileName)
        // A provider that gives no stream also yields null; the folder made above stays behind,
        // empty.
        val input = resolver.openInputStream(uri) ?: return@runCatching null
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        // Only video and PDF are told apart. Everything else, audio and documents included, is
        // treated as an image.
        val mediaKind = when {
            mimeType.startsWith("video/") -> "video"
            mimeType == "application/pdf" || extension.equals("pdf", ignoreCase = true) -> "pdf"
            else -> "image"
        }
        LocalChatMedia(id = id, file = target, fileName = fileName, mediaKind = mediaKind)
    }.getOrNull()
}

/** Decodes an image scaled down to about 512 px on its longer side; null when it is no image. */
internal fun extractImageThumbnail(file: File): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    var sampleSize = 1
    // Halves until one more halving would drop the longer side under 512. For 4000 px: 2000 and
    // then 1000 pass, 500 does not, so the sample size is 4 and the decode is about 1000 px. When
    // the bounds cannot be read, the sample size stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 512) sampleSize *= 2
    return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
}

/** The first frame of a video; null when the file has no readable video track. */
internal fun extractVideoThumbnail(file: File): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        retriever.frameAtTime
    } finally {
        // Released in finally, so the native retriever is freed even when setDataSource throws.
        retriever.release()
    }
}

/**
 * Downloads an attachment into the app cache (under its kind) and returns the file; throws with
 * the server's status when the download fails, so callers show their own message.
 */
internal suspend fun downloadGenericAttachment(context: Context, url: String, fileName: String, kind: String): File =
    withContext(Dispatchers.IO) {
        // 20 s to connect, 90 s between reads, so large videos on slow networks are not cut off.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000
            readTimeout = 90000
        }
        try {
            // Reading responseCode sends the request. Non-2xx answers never reach the cache.
            if (connection.responseCode !in 200..299) {
                throw IOException("Download failed (${connection.responseCode}).")
            }
            // Only the last path segment of the name is kept so a server-sent name stays in the cache.
            val target = File(File(context.cacheDir, "downloads/$kind").apply { mkdirs() }, File(fileName).name)
            // A later download of the same name and kind overwrites the earlier file.
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            target
        } finally {
            // Disconnected on every path, the error throw included.
            connection.disconnect()
        }
    }

/** Hands a local file to a viewer app through the FileProvider declared in the manifest. */
internal fun openLocalFile(context: Context, file: File, kind: String, chooserTitle: String) {
    // The authority must match the provider in the manifest, and the file must lie under a path
    // that provider exposes; otherwise this throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "com.elmebex.mobile.fileprovider", file)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        ?: when (kind) {
            "pdf" -> "application/pdf"
            "image", "video" -> "$kind/*"
            else -> "*/*"
        }
    val view = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK, because the caller may pass an application context rather than an activity.
    context.startActivity(Intent.createChooser(view, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
