/*
 * Adapts a per-item content-type function to index lookup; indices outside items throw.
 */
package com.elmebex.mobile

internal class AttendanceItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
