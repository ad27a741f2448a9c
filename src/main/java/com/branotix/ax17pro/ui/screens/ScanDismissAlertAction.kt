/*
 * Wraps the scan view model's alert dismissal as a no-argument callback.
 */
package com.branotix.ax17pro.ui.screens

import com.branotix.ax17pro.viewmodel.ScanViewModel

internal class ScanDismissAlertAction(
    private val viewModel: ScanViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissAlert()
    }
}
