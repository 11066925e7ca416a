/*
 * Immutable value pairing one file's name, type and path with a mailbox and recipient.
 */
package com.elmebex.mobile

data class EnrollmentPendingFile(
    val id: String,
    val fileName: String,
    val fileType: String,
    val filePath: String,
    val mailboxId: String,
    val recipientName: String
)
