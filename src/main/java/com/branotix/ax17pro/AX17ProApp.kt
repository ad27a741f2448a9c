/*
 * Builds one Bluetooth repository when the process starts, after logging is set up, so every
 * screen shares the same connection.
 */
package com.branotix.ax17pro

import android.app.Application
import com.branotix.ax17pro.bluetooth.BluetoothRepository
import com.branotix.ax17pro.utils.LoggerService

class AX17ProApp : Application() {
    lateinit var bluetoothRepository: BluetoothRepository
        private set

    override fun onCreate() {
        super.onCreate()
        LoggerService.initialize(false)
        bluetoothRepository = BluetoothRepository(this)
    }
}
