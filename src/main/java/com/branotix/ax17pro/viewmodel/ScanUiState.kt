/*
 * Holds the scan screen's state as one immutable value: discovered devices, connection status,
 * scanning and connecting flags, and an optional alert.
 */
package com.branotix.ax17pro.viewmodel

import com.branotix.ax17pro.model.AppAlert
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.model.BluetoothConnectionState

/**
 * The defaults describe an idle screen with no devices and no alert; every field is a val, so an
 * update needs a new instance, such as one made by copy().
 */
data class ScanUiState(
    val devices: List<BLEDevice> = emptyList(),
    val connectionState: BluetoothConnectionState = BluetoothConnectionState.Idle,
    val isConnecting: Boolean = false,
    val isScanning: Boolean = false,
    val alert: AppAlert? = null,
)
