package com.elmebex.mobile

import java.io.File

/**
 * Private to this file, so only code in this file can build or read it.
 */
private data class LocalChatMedia(
    val id: String,
    val file: File,
    val fileName: String,
    val mediaKind: String
)
