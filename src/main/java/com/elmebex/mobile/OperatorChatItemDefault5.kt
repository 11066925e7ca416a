package com.elmebex.mobile

// Default content type for list items: none.
object OperatorChatItemDefault5 : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every input, null included, yields null.
     */
    override fun invoke(it: Any?): Any? = null
}
