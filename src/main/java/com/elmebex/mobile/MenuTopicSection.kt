/*
 * Groups menu topic items under one parent title, in list order.
 */
package com.elmebex.mobile

data class MenuTopicSection(
    val parentTitle: String,
    val items: List<MenuTopicItem>
)
