/*
 * Value holder for a room id, a room title and its recipient options.
 */
package com.elmebex.mobile

data class ChatRoomMetaSnapshot(
    val roomId: Int,
    val roomTitle: String,
    val recipients: List<ChatRoomRecipientOption>
)
