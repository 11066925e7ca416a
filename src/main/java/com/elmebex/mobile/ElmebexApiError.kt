/*
 * Two fixed errors thrown by the API layer: a failed response and an expired mobile session.
 */
package com.elmebex.mobile

sealed class ElmebexApiError(message: String) : Exception(message) {
    data object ResponseFailure : ElmebexApiError("ElmeBex API response failure.")
    data object MobileSessionInvalidated : ElmebexApiError("This mobile session is no longer active.")
}
