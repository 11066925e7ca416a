/*
 * A no-argument callback that makes the session view model refresh.
 */
package com.elmebex.mobile

internal class AccountRefreshSessionAction(
    private val viewModel: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshSession()
    }
}
