package com.elmebex.mobile

/**
 * Maps a list position to the content type computed from that item.
 */
class OperatorChatItemContentType(
    private val contentType: (ChatDisplayMessage) -> Any?,
    private val items: List<ChatDisplayMessage>
) : (Int) -> Any? {
    /**
     * index must be valid for items. A null result is passed straight through.
     */
    override fun invoke(
        index: Int
    ): Any? = contentType(
        items[index]
    )
}
