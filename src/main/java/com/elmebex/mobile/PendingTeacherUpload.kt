/*
 * Tracks one upload sent for approval, with its thread, optional approval id and status.
 */
package com.elmebex.mobile

data class PendingTeacherUpload(
    val threadId: Int,
    val approvalId: Int?,
    val fileName: String,
    val mediaKind: String,
    val submittedAt: String,
    val localPath: String,
    val messageText: String,
    val approvalStatus: String,
) {
    fun isTextOnly(): Boolean = mediaKind.equals("text", ignoreCase = true) || (localPath.isBlank() && messageText.isNotBlank())

    /**
     * The status match ignores case, so "REJECTED" also counts.
     */
    fun isRejected(): Boolean = approvalStatus.equals("Rejected", ignoreCase = true)
}
