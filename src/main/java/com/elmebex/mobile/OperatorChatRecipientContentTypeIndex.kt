package com.elmebex.mobile

/**
 * Same index-to-content-type mapping, for a list of room recipients.
 */
internal class OperatorChatRecipientContentTypeIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<ChatRoomRecipientOption>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
