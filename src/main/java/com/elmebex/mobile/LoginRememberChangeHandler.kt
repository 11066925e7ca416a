/*
 * Adapts the view model's remember-credentials update into a callback taking a Boolean.
 */
package com.elmebex.mobile

fun loginRememberChangeHandler(viewModel: SessionViewModel): (Boolean) -> Unit =
    { remember -> viewModel.updateRememberCredentials(remember) }
