package com.elmebex.mobile

/**
 * Maps a list index to the caller's key for that item (a thread or a message bubble); an index
 * outside items throws.
 */
internal class OperatorChatItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
