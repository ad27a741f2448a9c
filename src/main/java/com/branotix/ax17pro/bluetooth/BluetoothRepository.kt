/*
 * Gives the UI one entry point to Bluetooth by forwarding every flow and call to a single
 * BluetoothManager built from the context. The flows are republished as read-only StateFlow and
 * SharedFlow types. Callers can watch devices, connection state, alerts, parsed packets, mode,
 * antenna type, last command and initialization, but they cannot write to them.
 */
package com.branotix.ax17pro.bluetooth

import android.content.Context
import com.branotix.ax17pro.model.AntennaType
import com.branotix.ax17pro.model.AppAlert
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.model.BluetoothConnectionState
import com.branotix.ax17pro.model.DeviceMode
import com.branotix.ax17pro.model.ParsedPacket
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class BluetoothRepository(context: Context) {
    private val manager = BluetoothManager(context)

    val devices: StateFlow<List<BLEDevice>> = manager.devices
    val connectionState: StateFlow<BluetoothConnectionState> = manager.state
    val alerts: SharedFlow<AppAlert> = manager.alerts
    val packets: SharedFlow<ParsedPacket> = manager.packets
    val deviceMode: StateFlow<DeviceMode?> = manager.deviceMode
    val antennaType: StateFlow<AntennaType?> = manager.antennaType
    val lastCommand: StateFlow<String?> = manager.lastCommand
    val isInitializing: StateFlow<Boolean> = manager.isInitializing

    fun startScan() = manager.startScan()

    fun stopScan() = manager.stopScan()

    suspend fun connect(device: BLEDevice): Boolean = manager.connect(device)

    /**
     * By default a command is sent without waiting. A caller that needs a reply passes
     * waitForResponse, and may also pass the response string it expects.
     */
    suspend fun sendCommand(
        command: String,
        waitForResponse: Boolean = false,
        expectedResponse: String? = null,
    ): Boolean = manager.sendCommand(command, waitForResponse, expectedResponse)

    fun disconnect() = manager.disconnect()

    fun release() = manager.release()
}
