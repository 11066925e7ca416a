/*
 * One menu topic entry: a title, body text and an icon string.
 */
package com.elmebex.mobile

data class MenuTopicItem(
    val title: String,
    val text: String,
    val icon: String
)
