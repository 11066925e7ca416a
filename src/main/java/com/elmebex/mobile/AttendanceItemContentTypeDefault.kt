/*
 * Gives every attendance list item the same null content type.
 */
package com.elmebex.mobile

internal data object AttendanceItemContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
