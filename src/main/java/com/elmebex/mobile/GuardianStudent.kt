/*
 * A student record with string id, name, group and curriculum, plus an integer authIndex.
 */
package com.elmebex.mobile

data class GuardianStudent(
    val id: String,
    val authIndex: Int,
    val name: String,
    val group: String,
    val curriculum: String,
)
