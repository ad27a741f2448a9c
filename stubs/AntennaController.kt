/*
 * Stand-in for the antenna controller, a Bluetooth device that is not rebuilt here. It plays the
 * device on Robolectric's Bluetooth shadows: it is in range as a BLE peripheral (advertised name
 * "AX-17PRO", one service with one NOTIFY|WRITE characteristic and its 0x2902 descriptor) and as a
 * Classic device (name "AX-17 PRO", served through the shadow RFCOMM socket), both at one address.
 * It keeps its own state (tune mode, antenna type, the commands it received, in order), answers
 * the XW+RM and XW+RC queries from that state with 8-byte frames ("XW+RM" + "OK" + '0'/'1'),
 * changes the state on XW+M0/M1 and XW+C0/C1 and records the action commands. It can also send a
 * report on its own, drop the link, go silent and refuse connections. Its radio runs on its own
 * thread in real time, as a device does.
 */
package com.branotix.ax17pro.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import com.branotix.ax17pro.constants.AppConstants
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Puts a BLE peripheral in range: every later BLE scan reports it with this name and signal. */
fun advertiseBle(adapter: BluetoothAdapter, address: String, name: String, rssi: Int): BluetoothDevice {
    val device = adapter.getRemoteDevice(address)
    val nameBytes = name.toByteArray(Charsets.US_ASCII)
    // AD structures: flags (0x01), then the complete local name (0x09)
    val advertisement = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
    val result = ScanResult(
        device, 0x1B, 1, 0, 0xFF, 127, rssi, 0, ScanRecord.parseFromBytes(advertisement), System.nanoTime()
    )
    shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    return device
}

class AntennaController(
    private val context: Context,
    val address: String = "A4:C1:38:17:00:01",
    val bleName: String = "AX-17PRO",
    val classicName: String = "AX-17 PRO",
    val rssi: Int = -52,
    private val ble: Boolean = true,
    private val classic: Boolean = true
) {
    enum class Link { NONE, BLE, CLASSIC }

    /** 0 = one-key, 1 = general. */
    @Volatile var mode = 0
        private set
    /** 0 = ATAS-120A, 1 = SD-330. */
    @Volatile var antenna = 0
        private set
    /** Every command that arrived, in order. */
    val received: MutableList<String> = CopyOnWriteArrayList()
    /** A silent controller hears commands but neither answers nor acts, and leaves new links unanswered. */
    @Volatile var silent = false
        private set
    @Volatile var refusing = false
        private set
    @Volatile var link = Link.NONE
        private set

    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "controller radio").apply { isDaemon = true } }
    private val incoming = StringBuilder()
    private lateinit var device: BluetoothDevice
    private var gatt: BluetoothGatt? = null
    private var gattCallback: BluetoothGattCallback? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    private var socket: BluetoothSocket? = null
    private var lastInquiryAnswer = 0L

    /** Powers the controller on: it advertises, answers inquiries and accepts links. */
    fun start(): AntennaController {
        device = if (ble) advertiseBle(adapter, address, bleName, rssi) else adapter.getRemoteDevice(address)
        shadowOf(device).setName(if (classic) classicName else bleName)
        // a BLE link takes a moment to come up
        if (ble) shadowOf(device).setGattConnectionInterceptor { newGatt ->
            radio.schedule({ acceptGatt(newGatt) }, 300, TimeUnit.MILLISECONDS)
        }
        if (classic) {
            radio.execute { listenClassic() }
            radio.scheduleWithFixedDelay({ classicTick() }, 10, 10, TimeUnit.MILLISECONDS)
        }
        return this
    }

    /** Its panel changed the mode or the antenna type: the new value is set and reported at once. */
    fun report(what: String, value: Int) = onRadio {
        if (what == "mode") mode = value else antenna = value
        send(frame(if (what == "mode") "XW+RM" else "XW+RC", value))
    }

    /** The link drops from the controller's side (out of range, powered off). */
    fun drop() = onRadio {
        when (link) {
            Link.BLE -> gatt?.let { shadowOf(it).notifyDisconnection(address) }
            Link.CLASSIC -> {
                runCatching { shadowOf(socket).inputStreamFeeder.close() }
                listenClassic()
            }
            Link.NONE -> Unit
        }
        linkDown()
    }

    fun silent(on: Boolean) = onRadio {
        silent = on
        if (classic && link != Link.CLASSIC) listenClassic()
    }

    /** While refusing, a BLE link fails with GATT error 133 and the SPP socket will not connect. */
    fun refuse(on: Boolean) = onRadio {
        refusing = on
        if (classic && link != Link.CLASSIC) listenClassic()
    }

    fun describe(): String = onRadio {
        "controller ${if (ble) bleName else classicName} $address: mode=${if (mode == 0) "one-key" else "general"}, " +
            "antenna=${if (antenna == 0) "ATAS-120A" else "SD-330"}, link=$link" +
            (if (silent) ", silent" else "") + (if (refusing) ", refusing" else "") +
            "\n  received (${received.size}): ${received.joinToString(" ")}"
    }

    fun stop() {
        radio.shutdownNow()
    }

    private fun <T> onRadio(block: () -> T): T = radio.submit(block).get()

    // --- BLE -------------------------------------------------------------------------------------

    private fun acceptGatt(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val appCallback = shadow.gattCallback
        if (silent) return
        if (refusing) {
            appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            return
        }
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val data = BluetoothGattCharacteristic(
            DATA_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        data.addDescriptor(BluetoothGattDescriptor(AppConstants.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(data)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(data)
        // Sees each write the app makes and each change of the link, then hands them on.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) radio.execute { if (gatt === g) linkDown() }
                appCallback.onConnectionStateChange(g, status, newState)
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                appCallback.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val bytes = c.value.copyOf()
                appCallback.onCharacteristicWrite(g, c, status)
                radio.execute { if (gatt === g) hear(bytes) }
            }
        })
        linkDown()
        gatt = newGatt
        gattCallback = appCallback
        characteristic = data
        link = Link.BLE
        shadow.notifyConnection(address)
    }

    // --- Classic ---------------------------------------------------------------------------------

    /** A fresh SPP socket to serve: Robolectric hands one shared socket to every RFCOMM connect. */
    private fun listenClassic() {
        ShadowBluetoothDevice.reset()
        val next = device.createRfcommSocketToServiceRecord(AppConstants.CLASSIC_SPP_UUID)
        if (refusing) {
            shadowOf(next).setConnectException(IOException("Connection refused"))
            next.close()
        } else if (silent) {
            shadowOf(next).blockConnect()
        }
        socket = next
    }

    private fun classicTick() {
        val current = socket ?: return
        if (link != Link.CLASSIC && current.isConnected && !silent) {
            linkDown()
            link = Link.CLASSIC
        } else if (link == Link.CLASSIC && !current.isConnected) {
            // the app closed its end
            linkDown()
            listenClassic()
            return
        }
        if (link == Link.CLASSIC) {
            val sink = shadowOf(current).outputStreamSink
            val count = sink.available()
            if (count > 0) {
                val bytes = ByteArray(count)
                val read = sink.read(bytes)
                if (read > 0) hear(bytes.copyOf(read))
            }
        }
        // A discovering phone hears this controller's inquiry response about once a second.
        val now = System.nanoTime()
        if (adapter.isDiscovering && now - lastInquiryAnswer > 1_000_000_000L) {
            lastInquiryAnswer = now
            context.sendBroadcast(
                Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort())
            )
        }
    }

    // --- the controller itself -------------------------------------------------------------------

    private fun hear(bytes: ByteArray) {
        incoming.append(String(bytes, Charsets.US_ASCII))
        while (incoming.length >= 5) {
            val command = incoming.substring(0, 5)
            incoming.delete(0, 5)
            received += command
            if (!silent) execute(command)
        }
    }

    private fun execute(command: String) {
        val value = command.last() - '0'
        when {
            command == "XW+RM" -> send(frame(command, mode))
            command == "XW+RC" -> send(frame(command, antenna))
            command.startsWith("XW+M") && value in 0..1 -> mode = value
            command.startsWith("XW+C") && value in 0..1 -> antenna = value
            // XW+S+, XW+S-, XW+UP, XW+DN, XW+TE, XW+UV: the antenna moves; nothing is answered
        }
    }

    private fun frame(query: String, value: Int) = (query + "OK" + ('0' + value)).toByteArray(Charsets.US_ASCII)

    private fun send(bytes: ByteArray) {
        when (link) {
            Link.BLE -> gattCallback?.onCharacteristicChanged(gatt!!, characteristic!!, bytes)
            Link.CLASSIC -> runCatching { shadowOf(socket).inputStreamFeeder.apply { write(bytes); flush() } }
            Link.NONE -> Unit
        }
    }

    private fun linkDown() {
        link = Link.NONE
        gatt = null
        gattCallback = null
        characteristic = null
        incoming.clear()
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val DATA_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
    }
}
