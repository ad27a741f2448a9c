/*
 * Checks whether the app may scan for or connect to Bluetooth devices and reduces the answer to
 * one Readiness value. The required permission set depends on the Android version. The readiness
 * methods test, in order, granted permissions, the Bluetooth adapter and, for scans only, location
 * services, and they return the first condition that fails. An Activity, when one is given, lets a
 * MissingPermissions result also say whether the user can still be prompted.
 */
package com.branotix.ax17pro.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 蓝牙权限辅助工具。
 */
class PermissionHelper(private val context: Context) {

    /**
     * Outcome of a readiness check. MissingPermissions carries the permission names that are not
     * granted, and whether at least one of them can no longer be asked for through the system
     * dialog.
     */
    sealed class Readiness {
        data object Ready : Readiness()
        data object BluetoothOff : Readiness()
        data object LocationOff : Readiness()
        data class MissingPermissions(
            val permissions: List<String>,
            val permanentlyDenied: Boolean
        ) : Readiness()
    }

    fun requiredScanPermissions(): Array<String> {
        // From Android 12 (API 31), scanning needs both Bluetooth runtime permissions; earlier
        // versions need fine location instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun requiredConnectPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Before Android 12 no runtime permission is needed to connect, so the empty array
            // makes the connect checks pass at once.
            emptyArray()
        }
    }

    fun scanReadiness(activity: Activity?): Readiness {
        val missing = missingPermissions(requiredScanPermissions())
        if (missing.isNotEmpty()) {
            // With a null activity, permanentlyDenied is false, because the rationale check needs
            // an Activity.
            val permanentlyDenied = activity?.let { isPermanentlyDenied(it, missing) } == true
            return Readiness.MissingPermissions(missing, permanentlyDenied)
        }

        if (!DeviceCompatHelper.isBluetoothEnabled(context)) {
            return Readiness.BluetoothOff
        }

        if (DeviceCompatHelper.requiresLocationServiceForBleScan() &&
            !DeviceCompatHelper.isLocationEnabled(context)
        ) {
            return Readiness.LocationOff
        }

        return Readiness.Ready
    }

    fun connectReadiness(activity: Activity?): Readiness {
        val missing = missingPermissions(requiredConnectPermissions())
        if (missing.isNotEmpty()) {
            val permanentlyDenied = activity?.let { isPermanentlyDenied(it, missing) } == true
            return Readiness.MissingPermissions(missing, permanentlyDenied)
        }

        if (!DeviceCompatHelper.isBluetoothEnabled(context)) {
            return Readiness.BluetoothOff
        }

        return Readiness.Ready
    }

    fun hasScanPermissions(): Boolean {
        return missingPermissions(requiredScanPermissions()).isEmpty()
    }

    fun hasConnectPermissions(): Boolean {
        return missingPermissions(requiredConnectPermissions()).isEmpty()
    }

    /**
     * Keeps the order of the input array, so the reported list follows requiredScanPermissions or
     * requiredConnectPermissions.
     */
    private fun missingPermissions(permissions: Array<String>): List<String> {
        return permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
    }

    private fun isPermanentlyDenied(activity: Activity, permissions: List<String>): Boolean {
        if (permissions.isEmpty()) return false
        // A single permission that is not granted and gets no rationale is enough to mark the
        // whole set as permanently denied.
        return permissions.any { permission ->
            ContextCompat.checkSelfPermission(activity, permission) !=
                PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }
    }
}
