/*
 * Value holder for one recipient's id and name, and whether it is selected.
 */
package com.elmebex.mobile

data class ChatRoomRecipientOption(
    val id: Int,
    val name: String,
    val isSelected: Boolean
)
