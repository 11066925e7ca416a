/*
 * One home menu entry, where the icon and action are plain strings, not typed references.
 */
package com.elmebex.mobile

data class HomeMenuItem(
    val title: String,
    val text: String,
    val icon: String,
    val action: String,
)
