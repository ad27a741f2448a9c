/*
 * Describes one device by identifier, name, optional address, signal strength and transport kind.
 */
package com.branotix.ax17pro.model

data class BLEDevice(
    val identifier: String,
    val name: String,
    val address: String?,
    val rssi: Int,
    val transport: Transport
) {
    enum class Transport {
        BLE,
        CLASSIC
    }
}
