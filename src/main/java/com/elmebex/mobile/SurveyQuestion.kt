package com.elmebex.mobile

/**
 * id is built from the question's position ("survey-<n>"); answers go back to the server in the
 * same order.
 */
data class SurveyQuestion(
    val id: String,
    val text: String
)
