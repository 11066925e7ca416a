/*
 * Describes one document by title, file name and type, with a download permission flag.
 */
package com.elmebex.mobile

data class GuardianDocument(
    val id: String,
    val title: String,
    val fileName: String,
    val fileType: String,
    val downloadPermitted: Boolean,
)
