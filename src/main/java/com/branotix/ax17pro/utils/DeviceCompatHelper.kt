/*
 * Classifies the device by substrings of its build manufacturer and display strings, then maps
 * that class to BLE scan and connect wait times and to whether location must be on for scanning.
 * It also probes Bluetooth and location state and picks a fallback-ordered device identifier.
 */
package com.branotix.ax17pro.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import java.util.Locale

object DeviceCompatHelper {
    /**
     * Lowercased with Locale.US so matching does not depend on the device's locale. The value is
     * re-read from Build on each access.
     */
    private val manufacturer: String
        get() = Build.MANUFACTURER.orEmpty().lowercase(Locale.US)

    private val display: String
        get() = Build.DISPLAY.orEmpty().lowercase(Locale.US)

    fun isSamsung(): Boolean = manufacturer.contains("samsung")

    fun isHuaweiFamily(): Boolean =
        manufacturer.contains("huawei") || manufacturer.contains("honor") ||
                display.contains("harmony") || display.contains("emui")

    /**
     * Samsung is tested first, so a device matching both families gets 700 ms.
     */
    fun scanSettleDelayMillis(): Long = when {
        isSamsung() -> 700L
        isHuaweiFamily() -> 500L
        else -> 250L
    }

    /**
     * The order is reversed here, so a device matching both families gets 350 ms.
     */
    fun connectSettleDelayMillis(): Long = when {
        isHuaweiFamily() -> 350L
        isSamsung() -> 250L
        else -> 120L
    }

    /**
     * True on API 30 and below for every device. On newer versions it is true only for the Huawei
     * family.
     */
    fun requiresLocationServiceForBleScan(): Boolean =
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || isHuaweiFamily()

    /**
     * Falls back to getDefaultAdapter when the manager or its adapter is null. Any exception
     * yields null.
     */
    fun bluetoothAdapter(context: Context): BluetoothAdapter? = runCatching {
        context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: BluetoothAdapter.getDefaultAdapter()
    }.getOrNull()

    fun isBluetoothEnabled(context: Context): Boolean =
        runCatching { bluetoothAdapter(context)?.isEnabled == true }.getOrDefault(false)

    /**
     * No LocationManager means false. Either the GPS or the network provider being enabled is
     * enough.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(LocationManager::class.java) ?: return false
        return runCatching {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }.getOrDefault(false)
    }

    /** Prefers the address, then the fallback, then the name. */
    fun stableIdentifier(name: String?, address: String?, fallback: String?): String {
        val cleanName = name.orEmpty().trim()
        val cleanAddress = address.orEmpty().trim()
        val cleanFallback = fallback.orEmpty().trim()
        // Inputs are trimmed first, so whitespace counts as missing. For example, address " " with
        // fallback "id-1" returns "id-1", and all-blank inputs return "unknown-device".
        return when {
            cleanAddress.isNotEmpty() -> cleanAddress
            cleanFallback.isNotEmpty() -> cleanFallback
            cleanName.isNotEmpty() -> cleanName
            else -> "unknown-device"
        }
    }
}
