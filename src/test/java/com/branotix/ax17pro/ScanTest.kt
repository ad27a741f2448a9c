/*
 * Checks the scan list, reading each row as the texts of a node showing "Tap to connect". The
 * controller, seen over both BLE and Classic, must make one row, and rows are ordered strongest
 * signal first. A pull down rescans, and stopping the activity ends both kinds of scan.
 */
package com.branotix.ax17pro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import com.branotix.ax17pro.stubs.Phone
import com.branotix.ax17pro.stubs.advertiseBle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val phone = Phone(rule)

    /**
     * Each entry holds a row's texts in order: the name, the tap hint, then the signal in dBm.
     */
    private fun rows(): List<List<String>> = rule.onAllNodes(hasText("Tap to connect")).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun listsTheControllerOnceAndFirstByItsSignal() {
        advertiseBle(phone.adapter, "C0:FF:EE:00:00:02", "Thermometer", -80)
        phone.controller()
        phone.launch()

        // the BLE and the Classic sighting of one address make one row, named by the later one
        val expected = listOf(
            listOf("AX-17 PRO", "Tap to connect", "-52 dBm"),
            listOf("Thermometer", "Tap to connect", "-80 dBm")
        )
        // The controller at -52 dBm comes before the other device at -80 dBm.
        assertTrue(rows().toString(), phone.await(8_000) { rows() == expected })
    }

    @Test
    fun pullRescansAndLeavingTheScreenStopsTheScan() {
        phone.controller(classic = false)
        phone.launch()
        assertTrue(phone.await(2_000) { rows().size == 1 })

        // a device that comes into range is found by the rescan a pull starts
        advertiseBle(phone.adapter, "C0:FF:EE:00:00:03", "Scale", -70)
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        // The new device, at -70 dBm, is listed after the controller.
        assertTrue(phone.await(2_000) { rows().map { it[0] } == listOf("AX-17PRO", "Scale") })

        // Once the activity is only created, no BLE scan callback is left and Classic discovery is
        // off.
        phone.scenario!!.moveToState(Lifecycle.State.CREATED)
        assertEquals(emptySet<Any>(), shadowOf(phone.adapter.bluetoothLeScanner).scanCallbacks)
        assertFalse(phone.adapter.isDiscovering)
    }
}
