/*
 * Holds one chat message with its author, sender and read flags, plus optional, nullable media
 * attachment details.
 */
package com.elmebex.mobile

data class GuardianChatMessage(
    val id: String,
    val text: String,
    val time: String,
    val author: String?,
    val sentByCurrentUser: Boolean,
    val read: Boolean,
    val mediaKind: String?,
    val mediaDocumentId: String?,
    val mediaFileName: String?,
    val mediaRemoteUrl: String?,
)
