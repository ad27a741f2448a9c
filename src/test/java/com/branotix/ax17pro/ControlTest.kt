/*
 * Drives the control screen after a BLE connection made before each test, checking what reaches
 * the controller and what the screen shows. Mode and antenna buttons change only on a successful
 * send, and one antenna type disables two buttons. Taps send one command each, while a held Move
 * Up repeats. Reports from the controller update the selection, and back leads to the scan screen
 * and then closes the app. The last test exercises CommandQueue on its own.
 */
package com.branotix.ax17pro

import android.bluetooth.BluetoothGatt
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.branotix.ax17pro.bluetooth.CommandQueue
import com.branotix.ax17pro.stubs.AntennaController
import com.branotix.ax17pro.stubs.Phone
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val phone = Phone(rule)
    private lateinit var controller: AntennaController

    @Before
    fun connect() {
        controller = phone.controller(classic = false)
        phone.launch()
        phone.tap("AX-17PRO")
        assertTrue(phone.awaitConnected())
    }

    /** The commands the controller received after the initial reads, heartbeats left out. */
    private fun sent() = controller.received.drop(2).filter { it != "XW+RC" }

    /**
     * Turns a failed assertion into false, so it can be polled inside phone.await.
     */
    private fun selected(text: String) = runCatching { rule.onNodeWithText(text).assertIsSelected() }.isSuccess

    @Test
    fun tuneModeChangesOnlyWhenTheSendSucceeds() {
        phone.tap("General")
        assertTrue(phone.await(1_000) { controller.mode == 1 && selected("General") })
        phone.tap("One-key")
        assertTrue(phone.await(1_000) { controller.mode == 0 && selected("One-key") })
        assertEquals(listOf("XW+M1", "XW+M0"), sent())

        // The newest GATT for the controller's address is the one the app is using, and from here
        // on its writes report failure.
        val gatt = shadowOf(phone.adapter.getRemoteDevice(controller.address)).bluetoothGatts.last()
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        phone.tap("General")
        assertTrue(phone.await(1_000) { phone.shown("Send failed") })
        // After the failed send the old selection stays and the controller's mode is unchanged, so
        // the screen does not switch ahead of the controller.
        assertTrue(selected("One-key"))
        assertEquals(0, controller.mode)
    }

    @Test
    fun sd330DisablesVerticalAndHorizontal() {
        phone.tap("SD-330")
        assertTrue(phone.await(1_000) { controller.antenna == 1 && selected("SD-330") })
        rule.onNodeWithText("Vertical").assertIsNotEnabled()
        rule.onNodeWithText("Horizontal").assertIsNotEnabled()
        // Taps on the disabled buttons, each followed by 400 ms, must send nothing: the final list
        // holds only the two antenna commands.
        phone.tap("Vertical")
        phone.passTime(400)
        phone.tap("Horizontal")
        phone.passTime(400)

        phone.tap("ATAS-120A")
        assertTrue(phone.await(1_000) { controller.antenna == 0 && selected("ATAS-120A") })
        rule.onNodeWithText("Vertical").assertIsEnabled()
        assertEquals(listOf("XW+C1", "XW+C0"), sent())
    }

    @Test
    fun eachTapSendsItsCommandOnceAndHoldingMoveUpRepeats() {
        for (button in listOf("Move Up", "Move Down", "Vertical", "Horizontal", "Tune", "UV ANT")) {
            phone.tap(button)
            // 350 ms between taps keeps each one outside the 300 ms window noted below.
            phone.passTime(350)
        }
        // a second tap within 300 ms counts once
        phone.tap("Tune")
        phone.tap("Tune")
        assertTrue(phone.await(1_000) { phone.shown("Last command: XW+TE") })
        // Each button maps to one command in tap order, and the double Tune tap added only the
        // last entry.
        assertEquals(listOf("XW+S+", "XW+S-", "XW+UP", "XW+DN", "XW+TE", "XW+UV", "XW+TE"), sent())

        phone.hold("Move Up", 1_200)
        // The seven commands above are skipped; what the 1.2 s hold added must be at least three
        // Move Up commands and nothing else.
        val repeats = sent().drop(7)
        assertTrue(repeats.toString(), repeats.size >= 3 && repeats.all { it == "XW+S+" })
        phone.passTime(800)
        // 800 ms after release nothing more was sent, so the repeating stops when the hold ends.
        assertEquals(repeats, sent().drop(7))
    }

    @Test
    fun reportsFromTheControllerChangeTheScreen() {
        controller.report("mode", 1)
        controller.report("antenna", 1)
        assertTrue(phone.await(1_000) { selected("General") && selected("SD-330") })
        rule.onNodeWithText("Vertical").assertIsNotEnabled()

        // the panel sets general again after this screen set one-key
        phone.tap("One-key")
        assertTrue(phone.await(1_000) { selected("One-key") })
        controller.report("mode", 1)
        assertTrue(phone.await(1_000) { selected("General") })
    }

    @Test
    fun backDisconnectsAndScansAgainThenBackClosesTheApp() {
        phone.back()
        assertTrue(phone.await(1_000) { phone.shown("Scan Devices") })
        assertEquals(AntennaController.Link.NONE, controller.link)
        // Both Classic discovery and a BLE scan are running again.
        assertTrue(phone.adapter.isDiscovering)
        assertTrue(shadowOf(phone.adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty())

        phone.back()
        assertTrue(phone.activity!!.isFinishing)
    }

    @Test
    fun clearingTheQueueWhileAReplyIsAwaitedLeavesItServingLaterCommands() {
        val queue = CommandQueue(CoroutineScope(Dispatchers.Default))
        val written = CompletableDeferred<Unit>()
        // The writer only signals that it ran and reports success, so the query is written and
        // then waits for a reply that never comes.
        queue.start { written.complete(Unit); true }
        fun command(text: String, reply: Boolean) = CommandQueue.BluetoothCommand(text, text.toByteArray(), reply, text, false)
        val query = queue.enqueue(command("XW+RM", reply = true))
        runBlocking {
            withTimeout(1_000) { written.await() }
            // Clearing while the query waits must finish it with failure rather than leave it
            // pending, and the next command must still be written and succeed.
            queue.clear()
            val next = queue.enqueue(command("XW+TE", reply = false))
            assertEquals(false, withTimeoutOrNull(1_000) { query.await() }?.success)
            assertEquals(true, withTimeoutOrNull(1_000) { next.await() }?.success)
        }
    }
}
