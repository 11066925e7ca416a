package com.elmebex.mobile

// Default content type for list items: none.
object OperatorChatMessageContentTypeDefault : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every input, null included, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
