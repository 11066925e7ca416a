/*
 * Pairs a chat room's numeric id with its display title.
 */
package com.elmebex.mobile

data class GuardianChatRoom(
    val id: Int,
    val title: String,
)
