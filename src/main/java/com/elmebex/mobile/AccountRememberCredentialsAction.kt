/*
 * Passes each Boolean it receives to the view model's remember-credentials update.
 */
package com.elmebex.mobile

internal class AccountRememberCredentialsAction(
    private val viewModel: SessionViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateRememberCredentials(value)
    }
}
