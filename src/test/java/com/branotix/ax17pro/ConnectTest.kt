/*
 * Checks connecting end to end on Robolectric. A controller in range over BLE only or over Classic
 * only is picked from the scan list, and the app must link over that transport, read the mode and
 * antenna type, and select them on screen. A third test drives the BLE client alone against a GATT
 * that disconnects before acknowledging the subscription, and expects connect to return false
 * rather than hang.
 */
package com.branotix.ax17pro

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.branotix.ax17pro.bluetooth.BleBluetoothClient
import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.stubs.AntennaController
import com.branotix.ax17pro.stubs.Phone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val phone = Phone(rule)

    private fun connectsAndShowsTheControllersState(controller: AntennaController, row: String, link: AntennaController.Link) {
        // With no link yet, the report only sets the controller's state, since its send drops the
        // frame, so the screen can learn these values only from the reads made after connecting.
        controller.report("mode", 1)
        controller.report("antenna", 1)
        phone.launch()
        assertTrue(phone.await(4_000) { phone.shown(row) })
        phone.tap(row)

        assertTrue(phone.awaitConnected())
        assertEquals(link, controller.link)
        // Exactly the mode query and then the antenna query reached the controller, in that order,
        // and nothing else yet.
        assertEquals(listOf("XW+RM", "XW+RC"), controller.received)
        // Both values were reported as 1, so the general mode and the second antenna type must be
        // the selected ones.
        rule.onNodeWithText("General").assertIsSelected()
        rule.onNodeWithText("SD-330").assertIsSelected()
    }

    /**
     * Without the Classic side only the BLE name is listed, so the row tapped and the link used
     * must both be BLE.
     */
    @Test
    fun connectsOverBleGatt() =
        connectsAndShowsTheControllersState(phone.controller(classic = false), "AX-17PRO", AntennaController.Link.BLE)

    @Test
    fun connectsOverClassicSpp() =
        connectsAndShowsTheControllersState(phone.controller(ble = false), "AX-17 PRO", AntennaController.Link.CLASSIC)

    @Test
    fun aBleConnectEndsWhenDisconnectedBeforeNotificationsAreAcknowledged() {
        val address = "A4:C1:38:17:00:01"
        val client = BleBluetoothClient(phone.app, CoroutineScope(Dispatchers.Default))
        // No controller is started here; this interceptor alone plays the peripheral, offering a
        // service, characteristic and descriptor with the UUIDs AntennaController uses.
        shadowOf(phone.adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            val data = BluetoothGattCharacteristic(
                AntennaController.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            data.addDescriptor(BluetoothGattDescriptor(AppConstants.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            val service = BluetoothGattService(AntennaController.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(data)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(data)
            // Kept before the callback is replaced, so chosen events can still be passed on to the
            // app.
            val appCallback = shadow.gattCallback
            // The subscription is never acknowledged: the app disconnects meanwhile, and a closed
            // handle hears of the link no more.
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) appCallback.onConnectionStateChange(g, status, newState)
                }

                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)

                // The subscription's descriptor write is answered by the client's own disconnect,
                // never by onDescriptorWrite.
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = client.disconnect()
            })
            Thread { Thread.sleep(100); shadow.notifyConnection(address) }.start()
        }
        val device = BLEDevice(address, "AX-17PRO", address, -52, BLEDevice.Transport.BLE)
        // A null from the 3 s timeout or a true both fail: connect must notice the disconnect
        // without any disconnected callback and return false.
        assertEquals(false, runBlocking { withTimeoutOrNull(3_000) { client.connect(device, {}, {}) } })
    }
}
