/*
 * Adapts the view model's password update into a callback for text changes.
 */
package com.elmebex.mobile

fun loginPasswordChangeHandler(viewModel: SessionViewModel): (String) -> Unit =
    { password -> viewModel.updatePassword(password) }
