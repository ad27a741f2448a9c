/*
 * Packs the view model, activity and device into a no-argument function, so a click can start a
 * connection to that device.
 */
package com.branotix.ax17pro.ui.screens

import android.app.Activity

import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.viewmodel.ScanViewModel

internal class ConnectDeviceAction(
    private val viewModel: ScanViewModel,
    private val activity: Activity,
    private val device: BLEDevice
) : () -> Unit {
    override fun invoke() {
        viewModel.connect(activity, device)
    }
}
