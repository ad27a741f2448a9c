package com.branotix.ax17pro.viewmodel

import com.branotix.ax17pro.model.AntennaType
import com.branotix.ax17pro.model.AppAlert
import com.branotix.ax17pro.model.BluetoothConnectionState
import com.branotix.ax17pro.model.DeviceMode

/** 控制页 UI 状态。 */
data class ControlUiState(
    val connectionState: BluetoothConnectionState = BluetoothConnectionState.Idle,
    val tuneMode: DeviceMode = DeviceMode.ONE_KEY,
    val antennaType: AntennaType = AntennaType.ATAS_120A,
    val lastCommand: String? = null,
    val isInitializing: Boolean = false,
    val alert: AppAlert? = null
) {
    /** 是否允许操作控制命令。 */
    val controlsEnabled: Boolean
        get() = connectionState is BluetoothConnectionState.Connected && !isInitializing

    /** 未连接时整页降低透明度。 */
    val pageDimmed: Boolean
        get() = connectionState !is BluetoothConnectionState.Connected
}
