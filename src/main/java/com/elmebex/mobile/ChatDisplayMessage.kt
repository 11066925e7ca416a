/*
 * Immutable holder that pairs a primary chat message with grouped attachment messages and a
 * reaction count.
 */
package com.elmebex.mobile

internal data class ChatDisplayMessage(
    val id: String,
    val primaryMessage: GuardianChatMessage,
    val groupedAttachments: List<GuardianChatMessage>,
    val reactionCount: Int,
)
