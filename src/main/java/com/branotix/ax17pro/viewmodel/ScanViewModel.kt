/*
 * Drives a Bluetooth scan screen by merging the repository's device list, connection state and
 * alerts into one ScanUiState flow, and by sending one-off events such as permission requests and
 * navigation through a buffered channel. Scan and connect first check readiness with
 * PermissionHelper. A missing permission leads to a request, whose outcome returns through
 * onPermissionsResult and is routed by the action that asked. A successful connect sets
 * pendingConnection, so a later Connected state emits NavigateToControl once. Every published
 * state passes through effectiveScanState, which lets permission or Bluetooth-off checks replace
 * the repository's state.
 */
package com.branotix.ax17pro.viewmodel

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.branotix.ax17pro.R
import com.branotix.ax17pro.bluetooth.BluetoothRepository
import com.branotix.ax17pro.model.AppAlert
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.model.BluetoothConnectionState
import com.branotix.ax17pro.utils.PermissionHelper
import com.branotix.ax17pro.utils.PermissionHelper.Readiness
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

class ScanViewModel(
    private val repository: BluetoothRepository,
    application: Application
) : AndroidViewModel(application) {
    private val permissionHelper = PermissionHelper(application)
    private val _uiState = MutableStateFlow(ScanUiState())
    val uiState: StateFlow<ScanUiState> = _uiState.asStateFlow()
    /**
     * trySend never suspends, so an event is dropped when the buffer is full. receiveAsFlow hands
     * each event to one collector only.
     */
    private val _events = Channel<ScanEvent>(Channel.BUFFERED)
    val events: Flow<ScanEvent> = _events.receiveAsFlow()
    /**
     * These flags are set on the first request and never reset. A later permanently denied result
     * for the same action shows an alert instead of asking again.
     */
    private var scanPermissionRequested = false
    private var connectPermissionRequested = false
    /**
     * Holds the repository's latest unsorted list. It is read by the immediate publish in init and
     * by the 3-second refresh loop.
     */
    private var latestDevices: List<BLEDevice> = emptyList()
    /**
     * Null or SCAN sends onPermissionsResult to the scan handler. Only CONNECT picks the connect
     * handler.
     */
    private var lastPermissionRequestSource: PermissionRequestSource? = null
    /**
     * Set when a ready connect starts. It is cleared on navigation to control, on a Failed,
     * Unauthorized or PoweredOff state, or when connect returns false while the state is neither
     * Reconnecting nor Timeout.
     */
    private var pendingConnection = false
    private enum class PermissionRequestSource { SCAN, CONNECT }
    // Device updates are only published immediately when the list becomes empty or first fills; otherwise the sorted list is refreshed every 3 seconds
    init { viewModelScope.launch { repository.devices.collect { devices -> latestDevices = devices; if (_uiState.value.devices.isEmpty() || devices.isEmpty()) publishSortedDevices() } }; viewModelScope.launch { while (isActive) { delay(3_000); publishSortedDevices() } }; viewModelScope.launch { repository.connectionState.collect { state -> val effective = effectiveScanState(state); _uiState.update { it.copy(connectionState = effective, isConnecting = effective is BluetoothConnectionState.Connecting || effective is BluetoothConnectionState.Reconnecting, isScanning = effective is BluetoothConnectionState.Scanning) }; if (pendingConnection && _uiState.value.connectionState is BluetoothConnectionState.Connected) { pendingConnection = false; _events.trySend(ScanEvent.NavigateToControl) }; if (_uiState.value.connectionState is BluetoothConnectionState.Failed || _uiState.value.connectionState is BluetoothConnectionState.Unauthorized || _uiState.value.connectionState is BluetoothConnectionState.PoweredOff) pendingConnection = false } }; viewModelScope.launch { repository.alerts.collect { alert -> _uiState.update { it.copy(alert = alert) } } } }
    private fun publishSortedDevices() {
        // The state is recomputed here, so each periodic publish also picks up permission or
        // Bluetooth changes that the repository state did not report.
        val state = effectiveScanState(repository.connectionState.value)
        // Sorts by strongest signal first, then by name ignoring case, then by identifier. For
        // example, rssi -50 comes before -70, and two devices at -60 named "b" and "A" come out as
        // "A", then "b".
        val devices = latestDevices.sortedWith(compareByDescending<BLEDevice> { it.rssi }.thenBy { it.name.lowercase() }.thenBy { it.identifier })
        _uiState.update { it.copy(devices = devices, connectionState = state, isConnecting = state is BluetoothConnectionState.Connecting || state is BluetoothConnectionState.Reconnecting, isScanning = state is BluetoothConnectionState.Scanning) }
    }
    fun startScan(activity: Activity?) {
        // Ready clears the request source and scans. Missing permissions mark the state
        // Unauthorized and either alert or request. Bluetooth off sets PoweredOff and alerts.
        // Location off only alerts and leaves the state unchanged.
        when (val readiness = permissionHelper.scanReadiness(activity)) { Readiness.Ready -> { lastPermissionRequestSource = null; repository.startScan() }; is Readiness.MissingPermissions -> { applyUnauthorizedState(); if (readiness.permanentlyDenied && scanPermissionRequested) showAlert(getApplication<Application>().getString(R.string.scan_permission_denied)) else { scanPermissionRequested = true; lastPermissionRequestSource = PermissionRequestSource.SCAN; _events.trySend(ScanEvent.RequestPermissions(readiness.permissions.toTypedArray())) } }; Readiness.BluetoothOff -> { applyConnectionState(BluetoothConnectionState.PoweredOff); showAlert(getApplication<Application>().getString(R.string.bluetooth_powered_off)) }; Readiness.LocationOff -> showAlert(getApplication<Application>().getString(R.string.location_powered_off)) }
    }
    /**
     * Stops any running scan before startScan runs its readiness checks again.
     */
    fun refresh(activity: Activity?) { repository.stopScan(); startScan(activity) }
    fun onPermissionsResult(activity: Activity?) { if (lastPermissionRequestSource == PermissionRequestSource.CONNECT) handleConnectPermissionResult(activity) else handleScanPermissionResult(activity) }
    /**
     * The scan is stopped before connecting. If connect returns false and the state is not
     * Reconnecting or Timeout, the pending flag is dropped and scanning resumes. Unlike startScan,
     * Bluetooth off here only alerts and does not set PoweredOff.
     */
    fun connect(activity: Activity?, device: BLEDevice) { when (val readiness = permissionHelper.connectReadiness(activity)) { Readiness.Ready -> { pendingConnection = true; viewModelScope.launch { repository.stopScan(); val connected = repository.connect(device); val state = repository.connectionState.value; if (!connected && state !is BluetoothConnectionState.Reconnecting && state !is BluetoothConnectionState.Timeout) { pendingConnection = false; startScan(activity) } } }; is Readiness.MissingPermissions -> { applyUnauthorizedState(); if (readiness.permanentlyDenied && connectPermissionRequested) showAlert(getApplication<Application>().getString(R.string.scan_permission_denied)) else { connectPermissionRequested = true; lastPermissionRequestSource = PermissionRequestSource.CONNECT; _events.trySend(ScanEvent.RequestPermissions(readiness.permissions.toTypedArray())) } }; Readiness.BluetoothOff -> showAlert(getApplication<Application>().getString(R.string.bluetooth_powered_off)); Readiness.LocationOff -> showAlert(getApplication<Application>().getString(R.string.location_powered_off)) } }
    fun stopScan() = repository.stopScan()
    fun dismissAlert() = _uiState.update { it.copy(alert = null) }
    private fun showAlert(message: String) { _uiState.update { it.copy(alert = AppAlert(message)) } }
    /**
     * Runs after the permission dialog. A permission that is still missing always alerts and never
     * asks again. Location off marks the state Unauthorized here, unlike startScan.
     */
    private fun handleScanPermissionResult(activity: Activity?) { lastPermissionRequestSource = null; when (val readiness = permissionHelper.scanReadiness(activity)) { Readiness.Ready -> { dismissAlert(); repository.startScan() }; is Readiness.MissingPermissions -> { applyUnauthorizedState(); showAlert(getApplication<Application>().getString(R.string.scan_permission_denied)) }; Readiness.BluetoothOff -> { applyConnectionState(BluetoothConnectionState.PoweredOff); showAlert(getApplication<Application>().getString(R.string.bluetooth_powered_off)) }; Readiness.LocationOff -> { applyUnauthorizedState(); showAlert(getApplication<Application>().getString(R.string.location_powered_off)) } } }
    /**
     * Ready only dismisses the alert. The connect is not retried here, so it must be called again.
     */
    private fun handleConnectPermissionResult(activity: Activity?) { lastPermissionRequestSource = null; when (val readiness = permissionHelper.connectReadiness(activity)) { Readiness.Ready -> dismissAlert(); is Readiness.MissingPermissions -> { applyUnauthorizedState(); showAlert(getApplication<Application>().getString(R.string.scan_permission_denied)) }; Readiness.BluetoothOff -> { applyConnectionState(BluetoothConnectionState.PoweredOff); showAlert(getApplication<Application>().getString(R.string.bluetooth_powered_off)) }; Readiness.LocationOff -> { applyUnauthorizedState(); showAlert(getApplication<Application>().getString(R.string.location_powered_off)) } } }
    // Missing permissions or Bluetooth being off override the repository's state
    private fun effectiveScanState(baseState: BluetoothConnectionState): BluetoothConnectionState = when (permissionHelper.scanReadiness(null)) { is Readiness.MissingPermissions -> BluetoothConnectionState.Unauthorized; Readiness.BluetoothOff -> BluetoothConnectionState.PoweredOff; Readiness.LocationOff, Readiness.Ready -> baseState }
    private fun applyUnauthorizedState() = applyConnectionState(BluetoothConnectionState.Unauthorized)
    /**
     * isConnecting is true for Connecting or Reconnecting, and isScanning only for Scanning. init
     * and publishSortedDevices derive these flags in the same way.
     */
    private fun applyConnectionState(state: BluetoothConnectionState) = _uiState.update { it.copy(connectionState = state, isConnecting = state is BluetoothConnectionState.Connecting || state is BluetoothConnectionState.Reconnecting, isScanning = state is BluetoothConnectionState.Scanning) }
    /**
     * create ignores modelClass and always builds a ScanViewModel, so the unchecked cast holds
     * only when that class is requested.
     */
    companion object { fun factory(repository: BluetoothRepository, application: Application): ViewModelProvider.Factory = object : ViewModelProvider.Factory { @Suppress("UNCHECKED_CAST") override fun <T : ViewModel> create(modelClass: Class<T>): T = ScanViewModel(repository, application) as T } }
}
