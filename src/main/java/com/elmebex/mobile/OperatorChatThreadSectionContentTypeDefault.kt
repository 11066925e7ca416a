package com.elmebex.mobile

// Default content type for thread section items: none.
object OperatorChatThreadSectionContentTypeDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, so all thread section items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
