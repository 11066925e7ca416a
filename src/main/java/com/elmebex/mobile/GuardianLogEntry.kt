/*
 * Holds one guardian log record, and every field, even the date, is a plain String, so nothing
 * here parses or validates values.
 */
package com.elmebex.mobile

data class GuardianLogEntry(
    val type: String,
    val student: String,
    val date: String,
    val snack: String,
    val food: String,
    val activities: String,
    val nap: String,
    val wetDiaper: String,
    val pooDiaper: String,
    val pottyTraining: String,
    val healthCheck: String,
    val accidents: String,
    val incidents: String,
    val comments: String,
)
