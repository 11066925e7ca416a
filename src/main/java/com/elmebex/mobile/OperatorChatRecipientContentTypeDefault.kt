package com.elmebex.mobile

/**
 * Returns null for every item, so all items share one content type.
 */
internal object OperatorChatRecipientContentTypeDefault : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null // Default content type: same for every item
}
