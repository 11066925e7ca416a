/*
 * Maps an index to the non-null key of the thread item at that position.
 */
package com.elmebex.mobile

class OperatorChatThreadKeyIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
