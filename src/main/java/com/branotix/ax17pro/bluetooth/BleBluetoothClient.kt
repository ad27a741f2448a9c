/*
 * Scans for named BLE devices and publishes them on a shared flow, then connects over GATT,
 * chooses one characteristic for notifications and one for writes, and enables notifications
 * before reporting success. GATT callbacks run on a different thread from the suspending callers,
 * so each one-shot answer (a write acknowledgment or a descriptor write) travels through a
 * CompletableDeferred held in an AtomicReference, which the callback completes and clears. Writes
 * are valid only after connect has returned true. disconnect resets all connection state and is
 * also the first step of every new connect.
 */
package com.branotix.ax17pro.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build

import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.utils.DeviceCompatHelper
import com.branotix.ax17pro.utils.LoggerService

import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class BleBluetoothClient(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * The extra buffer lets tryEmit from the scan callback succeed without suspending; with no
     * collectors the result is simply dropped, and when collectors are slow and the 128 slots are
     * full tryEmit fails and the result is lost.
     */
    private val _scanResults = MutableSharedFlow<BLEDevice>(extraBufferCapacity = 128)
    val scanResults: SharedFlow<BLEDevice> = _scanResults.asSharedFlow()

    /**
     * Set as soon as connectGatt returns and set again once notifications are ready; cleared by
     * disconnect, or by closeGatt when the same instance closes.
     */
    private var gatt: BluetoothGatt? = null
    private var scanCallback: ScanCallback? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Chosen by selectCharacteristics: WRITE_TYPE_DEFAULT means write with response and is kept
     * whenever the write characteristic supports it.
     */
    private var writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    /**
     * Only one write may be in flight, because pendingWrite holds a single deferred that any
     * onCharacteristicWrite completes.
     */
    private val writeMutex = Mutex()
    /**
     * getAndSet(null) on completion means each deferred is completed at most once and no later
     * callback sees it.
     */
    private val pendingWrite = AtomicReference<CompletableDeferred<Boolean>?>(null)
    private val pendingDescriptor = AtomicReference<CompletableDeferred<Boolean>?>(null)
    private var dataCallback: ((ByteArray) -> Unit)? = null
    private var disconnectedCallback: ((String) -> Unit)? = null

    /**
     * Returns false when there is no adapter or scanner or when starting throws, and returns true
     * without starting again when a scan is already running.
     */
    fun startScan(): Boolean {
        val adapter = DeviceCompatHelper.bluetoothAdapter(context) ?: return false
        val scanner = adapter.bluetoothLeScanner ?: return false
        if (scanCallback != null) return true
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                emitScanResult(result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach(::emitScanResult)
            }

            override fun onScanFailed(errorCode: Int) {
                LoggerService.error("BleClient", "BLE scan failed code=$errorCode")
            }
        }
        return runCatching {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build()
            // A null filter list reports every advertiser; emitScanResult drops the nameless ones.
            scanner.startScan(null, settings, callback)
            // Stored only after startScan succeeded, so a failed start leaves the client not
            // scanning and a later call can try again.
            scanCallback = callback
            LoggerService.info("BleClient", "BLE scan started")
            true
        }.getOrElse {
            LoggerService.error("BleClient", "Unable to start BLE scan", it)
            false
        }
    }

    fun stopScan() {
        // Clearing the field before stopping makes a second call a no-op, and the state is cleared
        // even if stopping throws.
        val callback = scanCallback ?: return
        scanCallback = null
        runCatching {
            DeviceCompatHelper.bluetoothAdapter(context)?.bluetoothLeScanner?.stopScan(callback)
        }.onFailure {
            LoggerService.warning("BleClient", "Unable to stop BLE scan", it)
        }
        LoggerService.info("BleClient", "BLE scan stopped")
    }

    /**
     * Resumes true only after the link is up, services are discovered, a write characteristic is
     * chosen and notifications are enabled; any failure on that path resumes false.
     */
    suspend fun connect(
        device: BLEDevice,
        onData: (ByteArray) -> Unit,
        onDisconnected: (String) -> Unit
    ): Boolean {
        // disconnect also clears both callbacks, so it has to run before they are stored below.
        disconnect()
        val address = device.address ?: return false
        val adapter = DeviceCompatHelper.bluetoothAdapter(context) ?: return false
        val remote = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return false
        dataCallback = onData
        disconnectedCallback = onDisconnected
        return suspendCancellableCoroutine { continuation ->
            fun connectGatt(transport: Int): BluetoothGatt? = runCatching {
                remote.connectGatt(
                    context,
                    false,
                    object : BluetoothGattCallback() {
                        @SuppressLint("MissingPermission")
                        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                                LoggerService.info("BleClient", "GATT connected, discovering services")
                                // The outcome of discovery arrives later in onServicesDiscovered,
                                // which finishes the connect.
                                runCatching { gatt.discoverServices() }.onFailure {
                                    LoggerService.error("BleClient", "Service discovery failed to start", it)
                                    if (continuation.isActive) continuation.resume(false)
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                                val reason = "GATT disconnected status=$status newState=$newState"
                                LoggerService.warning("BleClient", reason)
                                // The isActive check prevents a second resume, which would throw;
                                // after connect has finished, a drop reaches the caller only
                                // through disconnectedCallback.
                                if (continuation.isActive) continuation.resume(false)
                                closeGatt(gatt)
                                disconnectedCallback?.invoke(reason)
                            }
                        }

                        @SuppressLint("MissingPermission")
                        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                            // Fails when discovery reports an error or when no writable
                            // characteristic exists; a missing notify characteristic alone is
                            // accepted.
                            if (status != BluetoothGatt.GATT_SUCCESS || !selectCharacteristics(gatt)) {
                                LoggerService.error("BleClient", "Required GATT characteristics unavailable status=$status")
                                if (continuation.isActive) continuation.resume(false)
                                return
                            }
                            // enableNotifications suspends until onDescriptorWrite, which arrives
                            // through this same callback object, so it runs in scope instead of
                            // blocking the callback thread.
                            scope.launch {
                                val enabled = enableNotifications(gatt)
                                if (enabled) this@BleBluetoothClient.gatt = gatt
                                if (enabled) LoggerService.info("BleClient", "GATT notifications ready")
                                if (continuation.isActive) continuation.resume(enabled)
                            }
                        }

                        @Deprecated("Deprecated in Android 13")
                        override fun onCharacteristicChanged(
                            gatt: BluetoothGatt,
                            characteristic: BluetoothGattCharacteristic
                        ) {
                            // Pre-Android 13 overload: the value is read from the characteristic,
                            // whereas the newer overload below receives it directly.
                            characteristic.value?.let(::handleIncoming)
                        }

                        override fun onCharacteristicChanged(
                            gatt: BluetoothGatt,
                            characteristic: BluetoothGattCharacteristic,
                            value: ByteArray
                        ) {
                            handleIncoming(value)
                        }

                        override fun onCharacteristicWrite(
                            gatt: BluetoothGatt,
                            characteristic: BluetoothGattCharacteristic,
                            status: Int
                        ) {
                            // Reports whether the write acknowledged by the remote device
                            // succeeded to the caller waiting in write.
                            pendingWrite.getAndSet(null)?.complete(status == BluetoothGatt.GATT_SUCCESS)
                        }

                        override fun onDescriptorWrite(
                            gatt: BluetoothGatt,
                            descriptor: BluetoothGattDescriptor,
                            status: Int
                        ) {
                            pendingDescriptor.getAndSet(null)?.complete(status == BluetoothGatt.GATT_SUCCESS)
                        }
                    },
                    transport
                )
            }.onFailure {
                LoggerService.error("BleClient", "connectGatt failed", it)
            }.getOrNull()
            // TRANSPORT_LE makes the connection use LE even when the remote device also supports
            // classic Bluetooth.
            val connected = connectGatt(BluetoothDevice.TRANSPORT_LE)
            if (connected == null) {
                if (continuation.isActive) continuation.resume(false)
                return@suspendCancellableCoroutine
            }
            // Stored right away so a disconnect during setup, including one triggered by
            // cancellation, can still close this connection.
            gatt = connected
            continuation.invokeOnCancellation { disconnect() }
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun write(data: ByteArray): Boolean = writeMutex.withLock {
        val currentGatt = gatt ?: return false
        val characteristic = writeCharacteristic ?: return false
        val desiredType = writeType
        val waitsForCallback = desiredType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        // Registered before the write starts so an acknowledgment that arrives quickly still finds
        // it.
        val deferred = if (waitsForCallback) CompletableDeferred<Boolean>().also { pendingWrite.set(it) } else null
        characteristic.writeType = desiredType
        val started = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the call returns a status code; older versions return a Boolean
                // after the value is set on the characteristic.
                currentGatt.writeCharacteristic(characteristic, data, desiredType) == BluetoothGatt.GATT_SUCCESS
            } else {
                characteristic.value = data
                currentGatt.writeCharacteristic(characteristic)
            }
        }.onFailure {
            LoggerService.error("BleClient", "BLE write failed to start", it)
        }.getOrDefault(false)
        if (!started) {
            // Clears the registered deferred so a callback from some later write cannot complete
            // it.
            pendingWrite.getAndSet(null)
            return false
        }
        // A timeout yields null and counts as failure; for example, no acknowledgment within 3000
        // ms makes write return false.
        return if (deferred == null) true else withTimeoutOrNull(3000L) { deferred.await() } == true
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        stopScan()
        // Completing with false makes a caller blocked in await() fail at once instead of waiting
        // for its timeout.
        pendingWrite.getAndSet(null)?.complete(false)
        pendingDescriptor.getAndSet(null)?.complete(false)
        // The handle is read and the field cleared before closing, so nothing else uses it while
        // it is released.
        val connected = gatt
        gatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        dataCallback = null
        // Cleared before disconnecting, so a state change reported for this teardown does not
        // reach the previous caller's callback.
        disconnectedCallback = null
        runCatching {
            connected?.disconnect()
            connected?.close()
        }.onFailure {
            LoggerService.warning("BleClient", "BLE disconnect cleanup failed", it)
        }
        LoggerService.info("BleClient", "BLE resources released")
    }

    @SuppressLint("MissingPermission")
    private fun emitScanResult(result: ScanResult) {
        val bluetoothDevice = result.device ?: return
        val scanName = result.scanRecord?.deviceName?.trim()?.takeIf { it.isNotEmpty() }
        val name = scanName
            ?: runCatching { bluetoothDevice.name?.trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: return
        val address = runCatching { bluetoothDevice.address }.getOrNull()
        // The id comes from the chosen name, the address and the raw advertised name.
        val id = DeviceCompatHelper.stableIdentifier(name, address, result.scanRecord?.deviceName)
        val device = BLEDevice(
            identifier = id,
            name = name,
            address = address,
            rssi = result.rssi,
            transport = BLEDevice.Transport.BLE
        )
        _scanResults.tryEmit(device)
        LoggerService.debug("BleClient", "Scan result BLE name=$name id=$id rssi=${result.rssi}")
    }

    /**
     * Preference order: a characteristic that supports both notify and write; otherwise the first
     * notifier, with a write characteristic taken from that notifier's service, with-response
     * first, before searching all services. Example: service A has notify-only N and write W,
     * service B has write-no-response X; the result is notify N and write W with
     * WRITE_TYPE_DEFAULT.
     */
    private fun selectCharacteristics(gatt: BluetoothGatt): Boolean {
        logGattTable(gatt)
        val characteristics = gatt.services.flatMap { it.characteristics }
        // A characteristic that both notifies and accepts writes is used for both directions.
        val notifyAndWrite = characteristics.firstOrNull {
            supportsNotify(it) && supportsWrite(it)
        }
        val preferredNotify = notifyAndWrite ?: characteristics.firstOrNull(::supportsNotify)
        notifyCharacteristic = preferredNotify
        // Found through the service that contains the chosen notifier, so that writes go to the
        // same service when it has a writable characteristic.
        val notifyService = preferredNotify?.let { selected ->
            gatt.services.firstOrNull { it.characteristics.contains(selected) }
        }
        val preferredWrite = notifyAndWrite ?: notifyService?.characteristics
            ?.firstOrNull(::supportsWriteWithResponse)
            ?: notifyService?.characteristics?.firstOrNull(::supportsWriteWithoutResponse)
            ?: characteristics.firstOrNull(::supportsWriteWithResponse)
            ?: characteristics.firstOrNull(::supportsWriteWithoutResponse)
        writeCharacteristic = preferredWrite
        if (preferredWrite == null) return false
        // When a characteristic supports both write kinds, writing with response wins.
        writeType = if (supportsWriteWithResponse(preferredWrite)) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        LoggerService.info(
            "BleClient",
            "Selected GATT notify=${notifyCharacteristic?.uuid ?: "none"}, " +
                "write=${preferredWrite.uuid}, writeType=${writeTypeName(writeType)}"
        )
        return true
    }

    /**
     * Indicate also counts, because enableNotifications turns on indications for such
     * characteristics.
     */
    private fun supportsNotify(characteristic: BluetoothGattCharacteristic): Boolean {
        val properties = characteristic.properties
        return properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
            properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
    }

    private fun supportsWrite(characteristic: BluetoothGattCharacteristic): Boolean {
        return supportsWriteWithResponse(characteristic) || supportsWriteWithoutResponse(characteristic)
    }

    private fun supportsWriteWithResponse(characteristic: BluetoothGattCharacteristic): Boolean {
        return characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
    }

    private fun supportsWriteWithoutResponse(characteristic: BluetoothGattCharacteristic): Boolean {
        return characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
    }

    private fun logGattTable(gatt: BluetoothGatt) {
        gatt.services.forEach { service ->
            LoggerService.info("BleClient", "GATT service=${service.uuid}")
            service.characteristics.forEach { characteristic ->
                LoggerService.info(
                    "BleClient",
                    "GATT characteristic=${characteristic.uuid}, properties=${characteristic.properties.propertiesName()}"
                )
            }
        }
    }

    /**
     * Joins the set property flags with "|", for example READ plus NOTIFY gives "read|notify", and
     * returns "none" when none of the five flags is set.
     */
    private fun Int.propertiesName(): String {
        val value = this
        return buildList {
            if (value and BluetoothGattCharacteristic.PROPERTY_READ != 0) add("read")
            if (value and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) add("write")
            if (value and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) add("write-no-response")
            if (value and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) add("notify")
            if (value and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) add("indicate")
        }.ifEmpty { listOf("none") }.joinToString("|")
    }

    private fun writeTypeName(type: Int): String {
        // Types that are not listed are logged as their number.
        return when (type) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT -> "default"
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE -> "no-response"
            BluetoothGattCharacteristic.WRITE_TYPE_SIGNED -> "signed"
            else -> type.toString()
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun enableNotifications(gatt: BluetoothGatt): Boolean {
        val characteristic = notifyCharacteristic ?: return true
        val localEnabled = runCatching { gatt.setCharacteristicNotification(characteristic, true) }
            .getOrDefault(false)
        if (!localEnabled) return false
        val descriptor = characteristic.getDescriptor(AppConstants.CLIENT_CONFIG_UUID) ?: return true
        val value = when {
            // Indication is chosen whenever the characteristic supports it, even if it also
            // supports notify.
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 ->
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        // Registered before the write starts so a quick onDescriptorWrite still finds it.
        val deferred = CompletableDeferred<Boolean>().also { pendingDescriptor.set(it) }
        val started = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                descriptor.value = value
                gatt.writeDescriptor(descriptor)
            }
        }.getOrDefault(false)
        if (!started) {
            // Clears the unused deferred so a later descriptor callback cannot complete it.
            pendingDescriptor.getAndSet(null)
            return false
        }
        return withTimeoutOrNull(2000L) { deferred.await() } == true
    }

    private fun handleIncoming(value: ByteArray) {
        LoggerService.debug("BleClient", "Received BLE raw=${value.toHex()}")
        // Passes a copy, so the receiver can keep or change the array without affecting the one
        // given to this method.
        dataCallback?.invoke(value.copyOf())
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt(gatt: BluetoothGatt) {
        // The identity check keeps a late callback from an old connection from clearing the handle
        // of a newer one.
        runCatching { gatt.close() }
        if (this.gatt === gatt) this.gatt = null
    }

    /**
     * Two uppercase hex digits per byte, separated by spaces; masking with 0xff avoids sign
     * extension, so bytes 0x0A and 0xFF give "0A FF".
     */
    private fun ByteArray.toHex(): String =
        joinToString(" ") { byte -> "%02X".format(byte.toInt() and 0xff) }
}
