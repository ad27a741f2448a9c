/*
 * Discovers Classic Bluetooth devices through system broadcasts and runs one RFCOMM serial
 * connection with a background reader. startDiscovery registers a receiver that turns each found
 * device with a non-empty name into a BLEDevice on scanResults, and stopDiscovery cancels the scan
 * and unregisters that receiver. connect first releases everything through disconnect, then tries
 * three socket kinds in order, keeps the first that connects and starts a reader job that passes
 * each received chunk to onData until the stream fails or ends. write serializes sends through a
 * mutex, and disconnect clears the shared socket, reader job and callback together.
 */
package com.branotix.ax17pro.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.utils.DeviceCompatHelper
import com.branotix.ax17pro.utils.LoggerService
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Serial Bluetooth transport for Classic Bluetooth devices over a single RFCOMM SPP data socket.
 */
class ClassicBluetoothClient(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * With no replay, tryEmit only buffers for active collectors; up to 128 undelivered results
     * per slow collector fit, and beyond that tryEmit returns false and the result is dropped.
     */
    private val _scanResults = MutableSharedFlow<BLEDevice>(extraBufferCapacity = 128)
    val scanResults: SharedFlow<BLEDevice> = _scanResults.asSharedFlow()
    /**
     * Set by connect and cleared by disconnect; the reader invokes it only while its own socket is
     * still the current one.
     */
    private var disconnectedCallback: ((String) -> Unit)? = null

    private var receiver: BroadcastReceiver? = null
    private var socket: BluetoothSocket? = null
    private var readerJob: Job? = null
    private val writeMutex = Mutex()

    fun startDiscovery(): Boolean {
        val adapter = DeviceCompatHelper.bluetoothAdapter(context) ?: return false
        // The receiver is created and registered once; repeated calls reuse it until stopDiscovery
        // unregisters it and nulls the field.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action != BluetoothDevice.ACTION_FOUND) return
                    val device = intent.bluetoothDeviceExtra() ?: return
                    // A missing RSSI extra yields Short.MIN_VALUE, which emitClassicDevice
                    // replaces with -100.
                    val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE).toInt()
                    device.emitClassicDevice(rssi)
                }
            }.also { registeredReceiver ->
                context.registerReceiver(registeredReceiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
            }
        }
        // A running inquiry is cancelled so the scan restarts; the result is the adapter's own
        // boolean, or false when either call throws, while the receiver stays registered either
        // way.
        return runCatching {
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            adapter.startDiscovery()
        }.onSuccess {
            LoggerService.info("ClassicClient", "Classic discovery started")
        }.onFailure {
            LoggerService.error("ClassicClient", "Classic discovery failed", it)
        }.getOrDefault(false)
    }

    fun stopDiscovery() {
        runCatching { DeviceCompatHelper.bluetoothAdapter(context)?.cancelDiscovery() }
        // Unregistering can throw if the receiver is no longer registered, so failures are ignored
        // and the field is cleared regardless.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        LoggerService.info("ClassicClient", "Classic discovery stopped")
    }

    @SuppressLint("MissingPermission")
    suspend fun connect(
        device: BLEDevice,
        onData: (ByteArray) -> Unit,
        onDisconnected: (String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        // Releasing first means any earlier socket, reader and discovery are gone, and the
        // callback cleared there is set again only after the address checks pass.
        disconnect()
        val address = device.address ?: return@withContext false
        val adapter = DeviceCompatHelper.bluetoothAdapter(context) ?: return@withContext false
        // getRemoteDevice throws on a malformed address, which is turned into a false result here.
        val remote = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return@withContext false
        disconnectedCallback = onDisconnected
        // Discovery is a heavy adapter operation that slows connection setup, so it is cancelled
        // before any socket attempt.
        adapter.cancelDiscovery()
        // Try the secure SPP socket first, then fall back to the insecure variant and finally
        // to a raw, service-less RFCOMM channel-1 socket (no SDP lookup involved).
        val connected = connectSocket(remote, "secure-spp") {
            remote.createRfcommSocketToServiceRecord(AppConstants.CLASSIC_SPP_UUID)
        } ?: connectSocket(remote, "insecure-spp") {
            remote.createInsecureRfcommSocketToServiceRecord(AppConstants.CLASSIC_SPP_UUID)
        } ?: connectSocket(remote, "rfcomm-channel-1") {
            // Throwing on a null reflective result makes connectSocket log it as a creation
            // failure and move on with null.
            createRfcommChannelSocket(remote, 1) ?: throw IOException("RFCOMM channel socket unavailable")
        }
        if (connected == null) return@withContext false
        socket = connected
        startReader(connected, onData)
        LoggerService.info("ClassicClient", "Classic socket connected device=${device.identifier}")
        true
    }

    /**
     * The lock is taken before switching threads so concurrent writes never interleave bytes on
     * the stream; false means no socket or a failed write.
     */
    suspend fun write(data: ByteArray): Boolean = writeMutex.withLock {
        withContext(Dispatchers.IO) {
            val currentSocket = socket ?: return@withContext false
            runCatching {
                currentSocket.outputStream.write(data)
                currentSocket.outputStream.flush()
                true
            }.onFailure {
                LoggerService.error("ClassicClient", "Classic write failed", it)
            }.getOrDefault(false)
        }
    }

    /**
     * Every step tolerates already-null state, so repeated calls only repeat the log line.
     */
    fun disconnect() {
        stopDiscovery()
        readerJob?.cancel()
        readerJob = null
        // Closing the socket is what unblocks the reader's pending read, since cancelling the job
        // alone does not interrupt a blocking stream read.
        runCatching { socket?.close() }
        socket = null
        disconnectedCallback = null
        LoggerService.info("ClassicClient", "Classic resources released")
    }

    @SuppressLint("MissingPermission")
    private fun BluetoothDevice.emitClassicDevice(rssi: Int) {
        val deviceName = runCatching { name?.trim() }.getOrNull()
        // Devices with no name or only whitespace are skipped; name access is wrapped because it
        // can throw without Bluetooth permission.
        if (deviceName.isNullOrEmpty()) return
        val deviceAddress = runCatching { address }.getOrNull()
        // For example an RSSI of -60 is kept, while -32768 from a missing extra becomes -100; the
        // debug log below still prints the unmapped value.
        val result = BLEDevice(
            identifier = DeviceCompatHelper.stableIdentifier(deviceName, deviceAddress, null),
            name = deviceName,
            address = deviceAddress,
            rssi = rssi.takeUnless { it == Short.MIN_VALUE.toInt() } ?: -100,
            transport = BLEDevice.Transport.CLASSIC
        )
        _scanResults.tryEmit(result)
        LoggerService.debug("ClassicClient", "Scan result classic name=$deviceName id=${result.identifier} rssi=$rssi")
    }

    private fun startReader(socket: BluetoothSocket, onData: (ByteArray) -> Unit) {
        readerJob?.cancel()
        // The job runs in the injected scope, so it outlives the connect call and stops only on
        // cancellation, a read error or end of stream.
        readerJob = scope.launch(Dispatchers.IO) {
            // Each read delivers at most 256 bytes, so a 300-byte burst may reach onData as chunks
            // of 256 and 44.
            val buffer = ByteArray(256)
            while (isActive) {
                val count = try {
                    socket.inputStream.read(buffer)
                } catch (exception: IOException) {
                    LoggerService.warning("ClassicClient", "Classic read failed", exception)
                    // A closed old socket's reader does not report the newer connection as lost.
                    if (this@ClassicBluetoothClient.socket === socket) {
                        disconnectedCallback?.invoke("Classic read failed")
                    }
                    break
                }
                // read returns -1 at end of stream, which is reported as a closed socket rather
                // than a failure.
                if (count <= 0) {
                    if (this@ClassicBluetoothClient.socket === socket) {
                        disconnectedCallback?.invoke("Classic socket closed")
                    }
                    break
                }
                // The buffer is reused by the next read, so each callback gets its own array of
                // exactly count bytes.
                val data = buffer.copyOf(count)
                LoggerService.debug("ClassicClient", "Received classic raw=${data.toHex()}")
                // onData runs on the reader's IO thread, not on the caller of connect.
                onData(data)
            }
        }
    }

    private fun Intent.bluetoothDeviceExtra(): BluetoothDevice? {
        // The typed overload exists from API 33; older releases use the untyped, deprecated one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    /** Try to create a socket with [socketFactory] and connect it, returning null on any failure. */
    @SuppressLint("MissingPermission")
    private fun connectSocket(
        remote: BluetoothDevice,
        label: String,
        socketFactory: () -> BluetoothSocket
    ): BluetoothSocket? {
        val candidate = runCatching { socketFactory() }
            .onFailure { LoggerService.warning("ClassicClient", "Unable to create $label socket", it) }
            .getOrNull() ?: return null
        return runCatching {
            candidate.connect()
            candidate
        }.onSuccess {
            LoggerService.info("ClassicClient", "Classic $label socket connected")
        }.onFailure {
            // A candidate that fails to connect is closed before the next attempt starts.
            runCatching { candidate.close() }
            LoggerService.warning("ClassicClient", "Classic $label connect failed", it)
        }.getOrNull()
    }

    /**
     * Create a raw RFCOMM socket for [channel] using the hidden
     * `BluetoothDevice.createRfcommSocket(Int)` API (no SDP lookup). Returns null if the
     * reflective call is unavailable.
     */
    @SuppressLint("MissingPermission")
    private fun createRfcommChannelSocket(
        remote: BluetoothDevice,
        channel: Int
    ): BluetoothSocket? = runCatching {
        // The lookup needs the primitive int class to match the method's int parameter; a
        // non-socket result becomes null, and any reflection exception becomes null through
        // getOrNull.
        val method = remote.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
        method.invoke(remote, channel) as? BluetoothSocket
    }.getOrNull()

    /**
     * Bytes 0x0A and 0xFF format as "0A FF"; Formatter maps negative Byte values into the 0 to 255
     * range before printing.
     */
    private fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it) }
}
