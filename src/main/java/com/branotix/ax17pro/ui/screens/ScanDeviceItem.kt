/*
 * Draws one device list entry as a row that starts a connection when clicked and is disabled while
 * the scan state reports a connection under way.
 */
package com.branotix.ax17pro.ui.screens

import android.app.Activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.viewmodel.ScanUiState
import com.branotix.ax17pro.viewmodel.ScanViewModel

class ScanDeviceItem(
    private val itemsList: List<BLEDevice>,
    private val viewModel: ScanViewModel,
    private val activity: Activity,
    private val stateDelegate: State<ScanUiState>
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        val device = itemsList[index]
        // The click action is remembered per view model, activity and device, so recomposition
        // keeps the same instance until one of these changes.
        DeviceRow(
            device = device,
            enabled = !stateDelegate.value.isConnecting,
            onClick = remember(viewModel, activity, device) { ConnectDeviceAction(viewModel, activity, device) }
        )
    }
}
