package com.elmebex.mobile

/**
 * Maps a list index to the caller's key for that thread; an index outside items throws.
 */
internal class OperatorChatItemKey(
    private val key: (Any) -> Any,
    private val items: List<SupervisorChatThread>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
