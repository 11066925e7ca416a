/*
 * Adapts the view model's sign-in into a callback that takes no arguments.
 */
package com.elmebex.mobile

fun loginSignInHandler(viewModel: SessionViewModel): () -> Unit = { viewModel.signIn() }
