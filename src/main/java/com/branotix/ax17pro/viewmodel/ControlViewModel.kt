/*
 * Keeps a single ControlUiState for the tuner control screen and sends mode, antenna and jog
 * commands through BluetoothRepository. The init block copies each repository flow into that
 * state. Device packets can overwrite a selection made on this screen. User actions read the
 * current state to check controlsEnabled, call sendCommand, and on success store the new
 * selection; a failed send shows an alert instead. lastClickMillis, repeatJob and navigateJob stop
 * taps, repeats and returns to scan from being doubled. A terminal connection state, like the back
 * button, disconnects and emits NavigateToScan.
 */
package com.branotix.ax17pro.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.branotix.ax17pro.R
import com.branotix.ax17pro.bluetooth.BluetoothRepository
import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.AntennaType
import com.branotix.ax17pro.model.AppAlert
import com.branotix.ax17pro.model.BluetoothConnectionState
import com.branotix.ax17pro.model.DeviceMode
import com.branotix.ax17pro.model.ParsedPacket
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ControlViewModel(
    private val repository: BluetoothRepository,
    private val application: Application
) : ViewModel() {
    private val _uiState = MutableStateFlow(ControlUiState())
    val uiState: StateFlow<ControlUiState> = _uiState.asStateFlow()

    /**
     * There is no replay, so an event emitted while nothing collects is lost; the extra buffer
     * lets the non-suspending tryEmit in onBackPressed succeed while a collector is still busy
     * with up to four earlier events.
     */
    private val _events = MutableSharedFlow<ControlEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<ControlEvent> = _events.asSharedFlow()

    /**
     * Starts at 0, so the first tap always passes the debounce check in sendControlCommand.
     */
    private var lastClickMillis = 0L
    private var repeatJob: Job? = null
    private var navigateJob: Job? = null

    init {
        viewModelScope.launch {
            repository.connectionState.collect { state ->
                _uiState.update { it.copy(connectionState = state) }
                // Called for every state, including repeats of the same terminal state; the
                // navigateJob check below keeps that to one pending return.
                scheduleReturnIfTerminal(state)
            }
        }
        viewModelScope.launch {
            // A null mode is skipped, so the last known mode stays shown.
            repository.deviceMode.collect { mode ->
                if (mode != null) _uiState.update { it.copy(tuneMode = mode) }
            }
        }
        viewModelScope.launch {
            repository.antennaType.collect { type ->
                if (type != null) _uiState.update { it.copy(antennaType = type) }
            }
        }
        // Every report counts, also one equal to the last value read: a state flow would drop it
        // while the selection set from this screen differs from the device's.
        viewModelScope.launch {
            repository.packets.collect { packet ->
                when (packet) {
                    is ParsedPacket.Mode -> _uiState.update { it.copy(tuneMode = packet.mode) }
                    is ParsedPacket.Antenna -> _uiState.update { it.copy(antennaType = packet.antennaType) }
                    else -> Unit
                }
            }
        }
        viewModelScope.launch {
            repository.lastCommand.collect { cmd ->
                _uiState.update { it.copy(lastCommand = cmd) }
            }
        }
        viewModelScope.launch {
            repository.isInitializing.collect { initializing ->
                _uiState.update { it.copy(isInitializing = initializing) }
            }
        }
        viewModelScope.launch {
            repository.alerts.collect { alert ->
                _uiState.update { it.copy(alert = alert) }
            }
        }
    }

    /**
     * The UI shows the new mode only after sendCommand reports success; a later Mode packet from
     * the device can still replace it.
     */
    fun selectTuneMode(mode: DeviceMode) {
        if (!_uiState.value.controlsEnabled) return
        viewModelScope.launch {
            val command = when (mode) {
                DeviceMode.ONE_KEY -> AppConstants.COMMAND_MODE_ONE_KEY
                DeviceMode.GENERAL -> AppConstants.COMMAND_MODE_GENERAL
            }
            val sent = repository.sendCommand(command)
            if (sent) {
                _uiState.update { it.copy(tuneMode = mode) }
            } else {
                showAlert(application.getString(R.string.send_failed))
            }
        }
    }

    fun selectAntennaType(type: AntennaType) {
        if (!_uiState.value.controlsEnabled) return
        viewModelScope.launch {
            val command = when (type) {
                AntennaType.ATAS_120A -> AppConstants.COMMAND_ANTENNA_ATAS
                AntennaType.SD_330 -> AppConstants.COMMAND_ANTENNA_SD
            }
            val sent = repository.sendCommand(command)
            if (sent) {
                _uiState.update { it.copy(antennaType = type) }
            } else {
                showAlert(application.getString(R.string.send_failed))
            }
        }
    }

    fun sendControlCommand(command: ControlCommand) {
        // Ignore taps that come less than 300 ms apart
        val now = System.currentTimeMillis()
        // Only accepted taps move lastClickMillis: with a 300 ms window, taps at 1000 and 1200
        // send once, and a third tap at 1350 still counts from 1000 and is sent.
        if (now - lastClickMillis < AppConstants.CLICK_DEBOUNCE_MS) return
        lastClickMillis = now
        viewModelScope.launch {
            sendControlCommandInternal(command)
        }
    }

    /**
     * Sends once at once, then once every LONG_PRESS_REPEAT_MS until stopRepeating cancels the job
     * at a delay. This path skips the tap debounce. Each pass checks controlsEnabled again, so
     * while controls are off the loop keeps running but sends nothing.
     */
    fun startRepeating(command: ControlCommand) {
        if (repeatJob?.isActive == true) return
        repeatJob = viewModelScope.launch {
            sendControlCommandInternal(command)
            delay(AppConstants.LONG_PRESS_REPEAT_MS)
            while (true) {
                sendControlCommandInternal(command)
                delay(AppConstants.LONG_PRESS_REPEAT_MS)
            }
        }
    }

    fun stopRepeating() {
        repeatJob?.cancel()
        repeatJob = null
    }

    /**
     * Repetition stops before the disconnect, so no jog command is queued on a link that is
     * closing.
     */
    fun onBackPressed() {
        stopRepeating()
        repository.disconnect()
        _events.tryEmit(ControlEvent.NavigateToScan)
    }

    fun dismissAlert() {
        _uiState.update { it.copy(alert = null) }
    }

    private suspend fun sendControlCommandInternal(command: ControlCommand) {
        // Reads one snapshot, so the antenna check and the controlsEnabled check see the same
        // state.
        val state = _uiState.value
        if (!state.controlsEnabled) return
        // With an SD_330 antenna, HORIZONTAL and VERTICAL are dropped without any alert.
        if (state.antennaType == AntennaType.SD_330 &&
            (command == ControlCommand.HORIZONTAL || command == ControlCommand.VERTICAL)
        ) {
            return
        }
        val sent = repository.sendCommand(command.wireCommand)
        if (!sent) {
            showAlert(application.getString(R.string.send_failed))
        }
    }

    private fun scheduleReturnIfTerminal(state: BluetoothConnectionState) {
        val shouldReturn = when (state) {
            is BluetoothConnectionState.Failed,
            is BluetoothConnectionState.Timeout,
            is BluetoothConnectionState.PoweredOff,
            is BluetoothConnectionState.Unauthorized -> true
            else -> false
        }
        if (!shouldReturn) return
        // If a return is already pending, a repeated Failed or Timeout state does not start a
        // second one.
        if (navigateJob?.isActive == true) return
        navigateJob = viewModelScope.launch {
            // The state stays shown for two seconds before the disconnect and the navigation
            // event.
            delay(2000)
            repository.disconnect()
            _events.emit(ControlEvent.NavigateToScan)
        }
    }

    private fun showAlert(message: String) {
        _uiState.update { it.copy(alert = AppAlert(message)) }
    }

    /**
     * Stops any long-press loop before the scope is cleared.
     */
    override fun onCleared() {
        stopRepeating()
        super.onCleared()
    }

    companion object {
        /**
         * Ignores modelClass and always builds a ControlViewModel, so the unchecked cast only
         * holds when the caller asks for this class.
         */
        fun factory(repository: BluetoothRepository, application: Application): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return ControlViewModel(repository, application) as T
                }
            }
        }
    }
}
