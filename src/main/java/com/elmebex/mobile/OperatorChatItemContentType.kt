package com.elmebex.mobile

/**
 * Maps a list index to the thread's content type; a null result means the default type.
 */
internal class OperatorChatItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<SupervisorChatThread>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
