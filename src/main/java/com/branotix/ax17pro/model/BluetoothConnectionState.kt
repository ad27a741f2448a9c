/*
 * Models each connection state as a subtype of a sealed class, so a when over it can cover every
 * case; only Reconnecting and Failed carry data.
 */
package com.branotix.ax17pro.model

sealed class BluetoothConnectionState {
    data object Idle : BluetoothConnectionState()
    data object Scanning : BluetoothConnectionState()
    data object Connecting : BluetoothConnectionState()
    data object Connected : BluetoothConnectionState()
    /**
     * Each value keeps its attempt number, so states for different attempts compare unequal.
     */
    data class Reconnecting(val attempt: Int) : BluetoothConnectionState()
    data object Disconnected : BluetoothConnectionState()
    data class Failed(val errorMessage: String) : BluetoothConnectionState()
    data object Unauthorized : BluetoothConnectionState()
    data object PoweredOff : BluetoothConnectionState()
    data object Timeout : BluetoothConnectionState()
}
