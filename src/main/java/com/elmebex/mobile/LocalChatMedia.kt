package com.elmebex.mobile

import java.io.File

/**
 * A picked file copied into the app cache, ready to upload (chat media, leave notes, receipts).
 */
internal data class LocalChatMedia(
    val id: String,
    val file: File,
    val fileName: String,
    val mediaKind: String
)
