/*
 * Identifies a live group chat by numeric group and room ids, with a present count.
 */
package com.elmebex.mobile

data class LiveGroupChatTarget(
    val id: String,
    val groupId: Int,
    val roomId: Int,
    val groupName: String,
    val presentCount: Int
)
