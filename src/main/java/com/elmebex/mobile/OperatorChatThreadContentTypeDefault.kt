package com.elmebex.mobile

// Default content type for thread items: none.
object OperatorChatThreadContentTypeDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, so all thread items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
