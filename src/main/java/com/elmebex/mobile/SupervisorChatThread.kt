package com.elmebex.mobile

/**
 * One inbox thread; chatRoomId is the room its messages are fetched, sent and deleted in, and
 * threadKind ("saved" when the server sends none) goes back with every send.
 */
data class SupervisorChatThread(
    val chatRoomId: Int,
    val name: String,
    val unreadCount: Int,
    val threadKind: String,
    val threadDetail: String
)
