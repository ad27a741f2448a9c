/*
 * Wraps the control view model's alert dismissal as a no-argument callback.
 */
package com.branotix.ax17pro.ui.screens

import com.branotix.ax17pro.viewmodel.ControlViewModel

internal class ControlDismissAlertAction(
    private val viewModel: ControlViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissAlert()
    }
}
