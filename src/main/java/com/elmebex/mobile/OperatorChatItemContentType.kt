package com.elmebex.mobile

/**
 * Maps a list index to the item's content type (a thread or a message bubble); a null result
 * means the default type and is passed straight through.
 */
internal class OperatorChatItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
