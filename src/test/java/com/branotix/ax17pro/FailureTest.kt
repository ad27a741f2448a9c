/*
 * Breaks the BLE link in several ways and checks how the app recovers. A refused first connect
 * reports failure and resumes scanning without reconnecting. A timed-out connect, a dropped link
 * or unanswered heartbeats lead to reconnect attempts shown as n of 3. Failing every attempt
 * returns to the scan screen, and back during the last attempt suppresses the failure message.
 */
package com.branotix.ax17pro

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.branotix.ax17pro.stubs.AntennaController
import com.branotix.ax17pro.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FailureTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val phone = Phone(rule)
    private val controller = phone.controller(classic = false)

    private fun connect() {
        phone.launch()
        phone.tap("AX-17PRO")
        assertTrue(phone.awaitConnected())
    }

    /**
     * A reconnect counts only if the first attempt shows, the link comes back, the mode read is
     * sent a second time and a later Tune command reaches the controller.
     */
    private fun reconnects() {
        assertTrue(phone.await(3_000) { phone.shown("Reconnecting 1/3") })
        assertTrue(phone.awaitConnected(3_000))
        // the initial reads ran again
        assertEquals(2, controller.received.count { it == "XW+RM" })
        phone.tap("Tune")
        assertTrue(phone.await(1_000) { controller.received.last() == "XW+TE" })
    }

    @Test
    fun aRefusedConnectionShowsFailedAndScansAgain() {
        controller.refuse(true)
        phone.launch()
        phone.tap("AX-17PRO")
        assertTrue(phone.await(2_000) { phone.shown("Bluetooth connection failed") })
        assertTrue(shadowOf(phone.adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty())
        // a failed attempt is no lost link: nothing reconnects
        phone.passTime(2_500)
        // 2.5 s later no reconnect has started and the scan is still running.
        assertFalse(phone.shown("Reconnecting 1/3"))
        assertTrue(shadowOf(phone.adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty())
    }

    @Test
    fun anUnansweredConnectionTimesOutThenReconnects() {
        controller.silent(true)
        phone.launch()
        phone.tap("AX-17PRO")
        // the connecting overlay stays while the controller does not answer
        phone.passTime(2_000)
        assertTrue(phone.shown("Connecting…"))
        assertTrue(phone.await(9_000) { phone.shown("Connection timed out") })
        // Unlike a refusal, a timeout is followed by reconnect attempts.
        assertTrue(phone.await(3_000) { phone.shown("Reconnecting 1/3") })
    }

    @Test
    fun aDroppedLinkReconnects() {
        connect()
        controller.drop()
        reconnects()
    }

    @Test
    fun threeMissedHeartbeatsCountAsALostLink() {
        connect()
        controller.silent(true)
        assertTrue(phone.await(30_000) { phone.shown("Bluetooth disconnected") })
        // At least four status queries: the initial read plus at least three heartbeats left
        // unanswered while silent.
        assertTrue(controller.received.count { it == "XW+RC" } >= 4)
        controller.silent(false)
        reconnects()
    }

    @Test
    fun whenEveryAttemptFailsTheAppReturnsToTheScanScreen() {
        connect()
        controller.refuse(true)
        controller.drop()
        assertTrue(phone.await(20_000) { phone.shown("Bluetooth reconnect failed") })
        // The failure message appears while the control screen is still shown, and the scan screen
        // follows within 3 s.
        assertTrue(phone.shown("Control"))
        assertTrue(phone.await(3_000) { phone.shown("Scan Devices") })
    }

    @Test
    fun backDuringTheLastReconnectAttemptReportsNoFailure() {
        connect()
        controller.refuse(true)
        controller.drop()
        assertTrue(phone.await(8_000) { phone.shown("Reconnecting 2/3") })
        // the second attempt is refused, the third goes unanswered
        phone.passTime(1_000)
        // Silent and no longer refusing, the controller leaves the third attempt waiting, so back
        // lands in the middle of it.
        controller.silent(true)
        controller.refuse(false)
        assertTrue(phone.await(10_000) { phone.shown("Reconnecting 3/3") })
        phone.passTime(500)
        phone.back()
        assertTrue(phone.await(1_000) { phone.shown("Scan Devices") })
        phone.passTime(1_000)
        // A second after leaving, the abandoned attempt has reported no failure.
        assertFalse(phone.shown("Bluetooth reconnect failed"))
    }
}
