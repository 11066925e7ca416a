/*
 * Holds program options and fees as two separate string lists, not checked against each other.
 */
package com.elmebex.mobile

data class GuardianProgramDetails(
    val options: List<String>,
    val fees: List<String>,
)
