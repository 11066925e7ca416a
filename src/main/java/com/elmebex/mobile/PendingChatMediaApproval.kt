/*
 * One chat item awaiting approval, with sender, target, file and message fields.
 */
package com.elmebex.mobile

data class PendingChatMediaApproval(
    val id: Int,
    val senderName: String,
    val senderAccess: String,
    val targetTitle: String,
    val targetDetail: String,
    val targetKind: String,
    val fileName: String,
    val mediaKind: String,
    val localPath: String,
    val remoteUrl: String,
    val messageText: String,
    val requestedAt: String,
) {
    /**
     * Text-only if the kind is "text" in any case, or there is no path but there is a message.
     */
    fun isTextOnly(): Boolean = mediaKind.equals("text", ignoreCase = true) || (localPath.isBlank() && messageText.isNotBlank())
}
