/*
 * Adapts the view model's email update into a callback for text changes.
 */
package com.elmebex.mobile

fun loginEmailChangeHandler(viewModel: SessionViewModel): (String) -> Unit = { viewModel.updateEmail(it) }
