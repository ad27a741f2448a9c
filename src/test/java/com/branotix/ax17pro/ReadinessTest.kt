/*
 * Checks what the app does before scanning when permissions, Bluetooth or location are missing:
 * which alert it shows, which settings page its Open settings button launches, and whether the
 * scan starts.
 */
package com.branotix.ax17pro

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.branotix.ax17pro.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ReadinessTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val phone = Phone(rule)

    /**
     * True while any dialog node is in the tree.
     */
    private fun alertShown() = rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()

    /** The settings page the alert's "Open settings" opens; the alert is gone after it. */
    private fun openSettings(alert: String): String? {
        assertTrue(alertShown() && phone.shown(alert))
        // Its result is dropped; only the call after the tap is checked, and that call must return
        // exactly one intent.
        phone.openedIntents()
        phone.tap("Open settings")
        assertFalse(alertShown())
        return phone.openedIntents().single().action
    }

    @Test
    fun missingPermissionsAreAskedForAndADenialOpensTheAppDetails() {
        phone.permissions(false)
        phone.controller()
        phone.launch()
        val asked = shadowOf(phone.activity).lastRequestedPermission.requestedPermissions.toList()
        // Exactly the scan and connect permissions are requested, in this order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked)

        phone.answerPermissions(false)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, openSettings("Bluetooth permission denied"))
    }

    @Test
    fun grantedPermissionsStartTheScan() {
        phone.permissions(false)
        phone.controller()
        phone.launch()
        phone.answerPermissions(true)
        assertTrue(phone.await(2_000) { phone.shown("AX-17PRO") })
    }

    @Test
    fun bluetoothOffIsShownAndOpensTheBluetoothSettings() {
        phone.bluetooth(false)
        phone.launch()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, openSettings("Bluetooth is turned off"))
        // The alert is gone, but the off notice stays on screen because Bluetooth is still off.
        assertTrue(phone.shown("Bluetooth is turned off"))
    }

    @Test
    fun locationOffStopsTheScanWhereBleScansNeedItAndCancelDismisses() {
        ShadowBuild.setManufacturer("HUAWEI")
        phone.location(false)
        phone.controller()
        phone.launch()
        assertTrue(alertShown() && phone.shown("Location services are turned off"))
        phone.tap("Cancel")
        assertFalse(alertShown())
        phone.passTime(1_500)
        // After cancelling, 1.5 s pass without the controller being listed, so no scan ran.
        assertFalse(phone.shown("AX-17PRO"))
    }
}
