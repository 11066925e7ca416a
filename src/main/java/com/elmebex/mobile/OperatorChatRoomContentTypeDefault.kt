package com.elmebex.mobile

// Default content type for room items: none.
object OperatorChatRoomContentTypeDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, so all room items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
