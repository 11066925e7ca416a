/*
 * Plain value holder that groups a title, an icon and an action string.
 */
package com.elmebex.mobile

data class BottomNavItem(
    val title: String,
    val icon: String,
    val action: String
)
