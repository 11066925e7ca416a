package com.elmebex.mobile

/**
 * Maps a list position to the key computed from that item.
 */
class OperatorChatItemKey(
    private val key: (ChatDisplayMessage) -> Any,
    private val items: List<ChatDisplayMessage>
) : (Int) -> Any {
    /**
     * index must be valid for items, or the lookup throws.
     */
    override fun invoke(
        index: Int
    ): Any = key(
        items[index]
    )
}
