package com.branotix.ax17pro

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.branotix.ax17pro.stubs.AntennaController
import com.branotix.ax17pro.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val phone = Phone(rule)

    private fun connectsAndShowsTheControllersState(controller: AntennaController, row: String, link: AntennaController.Link) {
        controller.report("mode", 1)
        controller.report("antenna", 1)
        phone.launch()
        assertTrue(phone.await(4_000) { phone.shown(row) })
        phone.tap(row)

        assertTrue(phone.awaitConnected())
        assertEquals(link, controller.link)
        assertEquals(listOf("XW+RM", "XW+RC"), controller.received)
        rule.onNodeWithText("General").assertIsSelected()
        rule.onNodeWithText("SD-330").assertIsSelected()
    }

    @Test
    fun connectsOverBleGatt() =
        connectsAndShowsTheControllersState(phone.controller(classic = false), "AX-17PRO", AntennaController.Link.BLE)

    @Test
    fun connectsOverClassicSpp() =
        connectsAndShowsTheControllersState(phone.controller(ble = false), "AX-17 PRO", AntennaController.Link.CLASSIC)
}
