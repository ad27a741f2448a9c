/*
 * Runs Bluetooth scanning, connecting, command exchange and reconnection for devices reached over
 * either BLE or classic Bluetooth, and publishes the results as flows. Scan results from both
 * clients merge into one device list keyed by identifier, and names starting "AX-17 " or "AX-17P"
 * force classic or BLE transport. connect routes the device, runs connectTransport under a
 * watchdog timeout, then completeConnectedInitialization starts the heartbeat and command queue
 * and reads mode and antenna. Incoming bytes go through the packet assembler and parser, wake
 * waiting commands in the queue and update the mode and antenna flows. A link lost after Connected
 * is cleaned up and reconnected unless disconnect set manualDisconnect.
 */
package com.branotix.ax17pro.bluetooth

import android.content.Context

import com.branotix.ax17pro.R
import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.AntennaType
import com.branotix.ax17pro.model.AppAlert
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.model.BluetoothConnectionState
import com.branotix.ax17pro.model.DeviceMode
import com.branotix.ax17pro.model.ParsedPacket
import com.branotix.ax17pro.utils.DeviceCompatHelper
import com.branotix.ax17pro.utils.LoggerService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class BluetoothManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scan collectors and
     * other children; release cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val stateMachine = BluetoothStateMachine()
    private val bleClient = BleBluetoothClient(appContext, scope)
    private val classicClient = ClassicBluetoothClient(appContext, scope)
    private val packetAssembler = PacketAssembler()
    private val packetParser = PacketParser()
    private val commandQueue = CommandQueue(scope)
    private val heartbeatManager = HeartbeatManager(scope)
    private val reconnectController = ReconnectController(scope)
    /**
     * connectionMutex makes concurrent connect calls run one at a time; lossMutex is only ever
     * tried, so overlapping loss reports are dropped rather than queued.
     */
    private val connectionMutex = Mutex()
    private val lossMutex = Mutex()

    /**
     * Insertion order keeps the published device list in discovery order; every access is inside
     * synchronized(deviceMap).
     */
    private val deviceMap = LinkedHashMap<String, BLEDevice>()
    private val _devices = MutableStateFlow<List<BLEDevice>>(emptyList())
    val devices: StateFlow<List<BLEDevice>> = _devices.asStateFlow()
    val state: StateFlow<BluetoothConnectionState> = stateMachine.state

    /**
     * tryEmit never suspends, and its result is ignored, so alerts beyond the 16 buffered for a
     * slow collector are discarded.
     */
    private val _alerts = MutableSharedFlow<AppAlert>(extraBufferCapacity = 16)
    val alerts: SharedFlow<AppAlert> = _alerts.asSharedFlow()

    private val _packets = MutableSharedFlow<ParsedPacket>(extraBufferCapacity = 32)
    val packets: SharedFlow<ParsedPacket> = _packets.asSharedFlow()

    private val _deviceMode = MutableStateFlow<DeviceMode?>(null)
    val deviceMode: StateFlow<DeviceMode?> = _deviceMode.asStateFlow()

    private val _antennaType = MutableStateFlow<AntennaType?>(null)
    val antennaType: StateFlow<AntennaType?> = _antennaType.asStateFlow()
    private val _lastCommand = MutableStateFlow<String?>(null)
    val lastCommand: StateFlow<String?> = _lastCommand.asStateFlow()
    private val _isInitializing = MutableStateFlow(false)
    val isInitializing: StateFlow<Boolean> = _isInitializing.asStateFlow()

    /**
     * Chooses which client writeActiveTransport uses; while it is null every write returns false.
     */
    private var activeTransport: BLEDevice.Transport? = null
    private var currentDevice: BLEDevice? = null
    /**
     * Set by disconnect so transport callbacks and startReconnect do nothing afterwards; connect
     * clears it.
     */
    private var manualDisconnect = false
    private var timeoutJob: Job? = null

    /**
     * These collectors run for the scope's lifetime and feed both clients' results into
     * upsertDevice.
     */
    init {
        scope.launch { bleClient.scanResults.collect { upsertDevice(it) } }
        scope.launch { classicClient.scanResults.collect { upsertDevice(it) } }
    }

    fun startScan() {
        if (!DeviceCompatHelper.isBluetoothEnabled(appContext)) {
            stateMachine.transitionTo(BluetoothConnectionState.PoweredOff, "Bluetooth disabled")
            _alerts.tryEmit(AppAlert(appContext.getString(R.string.bluetooth_powered_off)))
            return
        }

        // Any running scan is stopped and the list emptied, so each scan starts from no devices.
        stopScan()
        synchronized(deviceMap) {
            deviceMap.clear()
            _devices.value = emptyList()
        }
        stateMachine.transitionTo(BluetoothConnectionState.Scanning, "Scan requested")

        val bleAttempt = bleClient.startScan()
        val classicAttempt = classicClient.startDiscovery()
        // The scan counts as failed only when both starters report false; if either starts, the
        // state stays Scanning.
        if (!bleAttempt && !classicAttempt) {
            stateMachine.transitionTo(
                BluetoothConnectionState.Failed(appContext.getString(R.string.bluetooth_scan_failed))
            )
            _alerts.tryEmit(AppAlert(appContext.getString(R.string.bluetooth_scan_failed)))
        }
    }

    fun stopScan() {
        bleClient.stopScan()
        classicClient.stopDiscovery()
        // Only a Scanning state falls back to Idle, so calling this from connect leaves connection
        // states alone.
        if (state.value is BluetoothConnectionState.Scanning) {
            stateMachine.transitionTo(BluetoothConnectionState.Idle, "Scan stopped")
        }
    }

    /**
     * The device is routed by name first, so one reported as BLE but named "AX-17 X" connects over
     * classic. On failure currentDevice is kept: a watchdog timeout goes into the reconnect loop,
     * any other failure ends in Failed with an alert, and both return false.
     */
    suspend fun connect(device: BLEDevice): Boolean = connectionMutex.withLock {
        manualDisconnect = false
        reconnectController.stop()
        stopScan()
        val targetDevice = routeDeviceByName(device)
        currentDevice = targetDevice
        activeTransport = targetDevice.transport
        stateMachine.transitionTo(
            BluetoothConnectionState.Connecting,
            "device=${targetDevice.identifier}, transport=${targetDevice.transport}"
        )

        val result = connectTransport(targetDevice)
        if (!result) {
            cleanupConnectionResources(clearDevice = false)
            if (state.value is BluetoothConnectionState.Timeout) {
                currentDevice?.let { startReconnect(it) }
            } else {
                stateMachine.transitionTo(
                    BluetoothConnectionState.Failed(appContext.getString(R.string.bluetooth_connection_failed))
                )
                _alerts.tryEmit(AppAlert(appContext.getString(R.string.bluetooth_connection_failed)))
            }
            return@withLock false
        }

        completeConnectedInitialization()
        true
    }

    suspend fun sendCommand(
        command: String,
        waitForResponse: Boolean = false,
        expectedResponse: String? = null
    ): Boolean {
        // Initialization reads skip this check by calling sendCommandInternal directly.
        if (state.value !is BluetoothConnectionState.Connected) {
            _alerts.tryEmit(AppAlert(appContext.getString(R.string.bluetooth_not_connected)))
            return false
        }
        return sendCommandInternal(command, waitForResponse, expectedResponse, isHeartbeat = false)
    }

    fun disconnect() {
        // Set before the transports close so the disconnect callbacks they may raise are ignored
        // in handleTransportDisconnected.
        manualDisconnect = true
        reconnectController.stop()
        timeoutJob?.cancel()
        cleanupConnectionResources(clearDevice = true)
        stateMachine.transitionTo(BluetoothConnectionState.Disconnected, "Manual disconnect")
    }

    fun release() {
        disconnect()
        // After this the scan collectors and watchdog are gone and the scope cannot launch
        // anything new.
        scope.cancel()
    }

    /**
     * Two limits apply: the watchdog from startConnectionTimeout covers the settle delay and the
     * connect, while withTimeoutOrNull caps the client connect at 10.5 s. "== true" turns a
     * timed-out null into false. A client that connects after the watchdog already moved to
     * Timeout still yields false, because the watchdog has torn the resources down.
     */
    private suspend fun connectTransport(device: BLEDevice): Boolean {
        activeTransport = device.transport
        startConnectionTimeout()
        delay(DeviceCompatHelper.connectSettleDelayMillis())
        val result = withTimeoutOrNull(10_500L) {
            when (device.transport) {
                BLEDevice.Transport.BLE -> bleClient.connect(
                    device,
                    ::handleIncoming,
                    ::handleTransportDisconnected
                )

                BLEDevice.Transport.CLASSIC -> classicClient.connect(
                    device,
                    ::handleIncoming,
                    ::handleTransportDisconnected
                )
            }
        } == true
        timeoutJob?.cancel()
        timeoutJob = null
        return result && state.value !is BluetoothConnectionState.Timeout
    }

    /**
     * Runs in parallel with the connect; if it is not cancelled first it sets Timeout, raises an
     * alert and closes both transports.
     */
    private fun startConnectionTimeout() {
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            delay(AppConstants.CONNECTION_TIMEOUT_MS)
            LoggerService.error("BluetoothManager", "Bluetooth connection timeout")
            stateMachine.transitionTo(BluetoothConnectionState.Timeout, "Connection timeout")
            _alerts.tryEmit(AppAlert(appContext.getString(R.string.connection_timeout)))
            cleanupConnectionResources(clearDevice = false)
        }
    }

    private suspend fun completeConnectedInitialization() {
        timeoutJob?.cancel()
        timeoutJob = null
        // Connected is set before anything else so the heartbeat and callers of sendCommand pass
        // the state check.
        stateMachine.transitionTo(BluetoothConnectionState.Connected, "Transport ready")
        _isInitializing.value = true
        heartbeatManager.start(
            {
                sendCommandInternal(
                    raw = AppConstants.COMMAND_HEARTBEAT,
                    expectResponse = true,
                    expectedCommand = AppConstants.COMMAND_HEARTBEAT,
                    isHeartbeat = true
                )
            },
            {
                // A failed heartbeat is handled like a dropped link, including the reconnect.
                handleConnectionLoss("Heartbeat timeout")
            }
        )
        // Must start before the initial reads, since sendCommandInternal waits on this queue for
        // their results.
        commandQueue.start { data -> writeActiveTransport(data) }

        // Initial reads are best-effort: a failure is only logged and the session stays connected.
        val modeOk = sendCommandInternal(AppConstants.COMMAND_READ_MODE, true, AppConstants.COMMAND_READ_MODE, false)
        if (!modeOk) {
            LoggerService.warning("BluetoothManager", "Initial mode read did not complete")
        }
        // As with the mode read, the expected response equals the command text.
        val antennaOk = sendCommandInternal("XW+RC", true, "XW+RC", false)
        if (!antennaOk) {
            LoggerService.warning("BluetoothManager", "Initial antenna read did not complete")
        }
        _isInitializing.value = false
    }

    /**
     * Commands are GBK-encoded; a null encoding raises an alert and returns false without
     * queueing. The call suspends until the queue completes the command. Heartbeats never update
     * lastCommand. A response packet was already applied in handleIncoming, and applying it again
     * here only sets the same values.
     */
    private suspend fun sendCommandInternal(
        raw: String,
        expectResponse: Boolean,
        expectedCommand: String?,
        isHeartbeat: Boolean
    ): Boolean {
        val bytes = GBKEncoder.encode(raw)
        if (bytes == null) {
            LoggerService.error("BluetoothManager", "GBK encoding failed command=$raw")
            _alerts.tryEmit(AppAlert(appContext.getString(R.string.gbk_encoding_failed)))
            return false
        }

        val result = commandQueue.enqueue(
            CommandQueue.BluetoothCommand(
                raw,
                bytes,
                expectResponse,
                expectedCommand,
                isHeartbeat
            )
        ).await()
        if (result.success && !isHeartbeat) {
            _lastCommand.value = raw
        }
        result.response?.let { handleParsedPacket(it) }
        return result.success
    }

    private suspend fun writeActiveTransport(data: ByteArray): Boolean {
        return when (activeTransport) {
            BLEDevice.Transport.BLE -> bleClient.write(data)
            BLEDevice.Transport.CLASSIC -> classicClient.write(data)
            null -> false
        }
    }

    /**
     * The assembler buffers partial data and returns zero or more complete packets per chunk. Each
     * parsed packet first notifies the queue so a waiting command can complete, then updates mode
     * or antenna, then goes to packets. An unparseable packet is skipped while later packets in
     * the same chunk are still handled.
     */
    private fun handleIncoming(data: ByteArray) {
        LoggerService.debug("BluetoothManager", "Raw incoming bytes=${data.toHex()}")
        packetAssembler.append(data).forEach { packet ->
            val parsed = packetParser.parse(packet)
            if (parsed == null) {
                LoggerService.warning("BluetoothManager", "Illegal packet discarded bytes=${packet.toHex()}")
                return@forEach
            }
            LoggerService.info("BluetoothManager", "Parsed packet command=${parsed.command}")
            commandQueue.notifyPacket(parsed)
            handleParsedPacket(parsed)
            _packets.tryEmit(parsed)
        }
    }

    /**
     * Only mode and antenna packets change stored state; other packet types reach callers only
     * through packets.
     */
    private fun handleParsedPacket(packet: ParsedPacket) {
        when (packet) {
            is ParsedPacket.Mode -> {
                _deviceMode.value = packet.mode
                LoggerService.info("BluetoothManager", "Device mode updated mode=${packet.mode}")
            }

            is ParsedPacket.Antenna -> {
                _antennaType.value = packet.antennaType
                LoggerService.info("BluetoothManager", "Antenna type updated type=${packet.antennaType}")
            }

            else -> Unit
        }
    }

    private fun handleTransportDisconnected(reason: String) {
        // A link that never came up is a failed connect or reconnect attempt, which reports itself.
        if (manualDisconnect || state.value !is BluetoothConnectionState.Connected) return
        // Launched because handleConnectionLoss suspends and this callback is a plain function
        // invoked by the clients.
        scope.launch { handleConnectionLoss(reason) }
    }

    private suspend fun handleConnectionLoss(reason: String) {
        // If a heartbeat timeout and a transport callback report loss together, only the first one
        // cleans up and starts a reconnect.
        if (!lossMutex.tryLock()) return
        try {
            LoggerService.warning("BluetoothManager", "Connection lost reason=$reason")
            stateMachine.transitionTo(BluetoothConnectionState.Disconnected, reason)
            cleanupConnectionResources(clearDevice = false)
            // With no remembered device there is nothing to reconnect to, so the state becomes
            // Failed with the loss reason.
            currentDevice?.let { startReconnect(it) }
                ?: stateMachine.transitionTo(BluetoothConnectionState.Failed(reason))
        } finally {
            lossMutex.unlock()
        }
    }

    /**
     * The controller drives three callbacks: each attempt is shown as Reconnecting(attempt); an
     * attempt clears old resources, reconnects and on success runs the full initialization; giving
     * up clears the device and ends in Failed with an alert.
     */
    private fun startReconnect(device: BLEDevice) {
        if (manualDisconnect) return
        reconnectController.start(
            device,
            { attempt ->
                stateMachine.transitionTo(BluetoothConnectionState.Reconnecting(attempt), "Reconnect")
            },
            { target, _ ->
                cleanupConnectionResources(clearDevice = false)
                activeTransport = target.transport
                val success = connectTransport(target)
                if (success) completeConnectedInitialization()
                success
            },
            {
                cleanupConnectionResources(clearDevice = true)
                stateMachine.transitionTo(
                    BluetoothConnectionState.Failed(appContext.getString(R.string.bluetooth_reconnect_failed))
                )
                _alerts.tryEmit(AppAlert(appContext.getString(R.string.bluetooth_reconnect_failed)))
            }
        )
    }

    /**
     * Both clients are closed whatever the active transport was. With clearDevice false the
     * device, mode, antenna and last command stay, so a reconnect has a target.
     */
    private fun cleanupConnectionResources(clearDevice: Boolean) {
        timeoutJob?.cancel()
        timeoutJob = null
        heartbeatManager.stop()
        commandQueue.stop("Disconnected")
        packetAssembler.clear()
        bleClient.disconnect()
        classicClient.disconnect()
        activeTransport = null
        _isInitializing.value = false
        if (clearDevice) {
            currentDevice = null
            _deviceMode.value = null
            _antennaType.value = null
            _lastCommand.value = null
        }
    }

    private fun upsertDevice(device: BLEDevice) {
        // Devices with blank names never enter the list.
        if (device.name.isBlank()) return
        // The BLE and classic collectors and startScan reach the map from different threads.
        synchronized(deviceMap) {
            val existing = deviceMap[device.identifier]
            val merged = mergeDuplicateDevice(existing, device)
            // When merging changes nothing, the flow keeps its current list rather than publishing
            // an equal copy.
            if (existing == merged) return
            deviceMap[device.identifier] = merged
            _devices.value = deviceMap.values.toList()
        }
    }

    /**
     * A name rule wins first, taken from the incoming name or else the existing one. Without it,
     * BLE beats classic: incoming BLE replaces a classic entry, and incoming classic only updates
     * a BLE entry's rssi and name. Example: existing BLE "AX-17P1" plus incoming classic "Tracker"
     * at rssi -60 gives desired BLE from the existing name, so the result is existing at rssi -60,
     * renamed "Tracker".
     */
    private fun mergeDuplicateDevice(existing: BLEDevice?, incoming: BLEDevice): BLEDevice {
        val incomingRouted = routeDeviceByName(incoming)
        if (existing == null) return incomingRouted

        val existingRouted = routeDeviceByName(existing)
        val desiredTransport = transportForName(incomingRouted.name) ?: transportForName(existingRouted.name)
        if (desiredTransport != null) {
            val transportMerged = when {
                incomingRouted.transport == desiredTransport -> incomingRouted
                existingRouted.transport == desiredTransport -> existingRouted.copy(rssi = incomingRouted.rssi)
                else -> incomingRouted.copy(transport = desiredTransport)
            }
            return transportMerged.copy(
                name = incomingRouted.name.ifBlank { existingRouted.name }
            )
        }

        if (existingRouted.transport == BLEDevice.Transport.CLASSIC &&
            incomingRouted.transport == BLEDevice.Transport.BLE
        ) {
            return incomingRouted
        }

        if (existingRouted.transport == BLEDevice.Transport.BLE &&
            incomingRouted.transport == BLEDevice.Transport.CLASSIC
        ) {
            return existingRouted.copy(
                rssi = incomingRouted.rssi,
                name = incomingRouted.name.ifBlank { existingRouted.name }
            )
        }

        return incomingRouted
    }

    /**
     * Names are trimmed and matched case-insensitively: "ax-17 pro" routes to classic, "AX-17PRO"
     * to BLE, and other names keep their reported transport.
     */
    private fun routeDeviceByName(device: BLEDevice): BLEDevice {
        val targetTransport = transportForName(device.name) ?: return device
        if (device.transport != targetTransport) {
            LoggerService.info(
                "BluetoothManager",
                "Route by name name=${device.name}, id=${device.identifier}, ${device.transport} -> $targetTransport"
            )
        }
        return device.copy(transport = targetTransport)
    }

    private fun transportForName(name: String): BLEDevice.Transport? = when {
        name.trim().startsWith("AX-17 ", ignoreCase = true) -> BLEDevice.Transport.CLASSIC
        name.trim().startsWith("AX-17P", ignoreCase = true) -> BLEDevice.Transport.BLE
        else -> null
    }

    /**
     * Bytes become two uppercase hex digits separated by spaces, so 0x0A and 0xFF print as "0A
     * FF".
     */
    private fun ByteArray.toHex(): String = joinToString(" ") { "%02X".format(it) }
}
