package com.elmebex.mobile

/**
 * Same index-to-key mapping as OperatorChatItemKey, for a list of room recipients.
 */
internal class OperatorChatRecipientKeyIndex(
    private val key: (Any) -> Any,
    private val items: List<ChatRoomRecipientOption>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
