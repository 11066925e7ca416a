/*
 * A plain record of one leave attachment and its upload time, all held as strings.
 */
package com.elmebex.mobile

data class LeaveAttachment(
    val id: String,
    val typeName: String,
    val fileName: String,
    val filePath: String,
    val uploadedAt: String
)
