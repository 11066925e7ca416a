package com.elmebex.mobile

/**
 * Returns null for every item, so all items share one content type.
 */
internal object OperatorChatItemNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null // Default content type: same for every item
}
