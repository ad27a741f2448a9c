/*
 * Holds the current Bluetooth connection state, starting at Idle. Only transitionTo changes it, so
 * each real change is logged with the old and new class names and any non-blank reason in
 * parentheses.
 */
package com.branotix.ax17pro.bluetooth

import com.branotix.ax17pro.model.BluetoothConnectionState
import com.branotix.ax17pro.utils.LoggerService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BluetoothStateMachine {
    private val _state = MutableStateFlow<BluetoothConnectionState>(BluetoothConnectionState.Idle)
    val state: StateFlow<BluetoothConnectionState> = _state.asStateFlow()

    fun transitionTo(state: BluetoothConnectionState, reason: String = "") {
        val currentState = _state.value
        // Moving to an equal state, such as Idle while already Idle, is ignored. Collectors then
        // see no update and nothing is logged.
        if (currentState::class == state::class && currentState == state) {
            return
        }
        _state.value = state
        LoggerService.info(
            "StateMachine",
            "Bluetooth state ${currentState.javaClass.simpleName} -> ${state.javaClass.simpleName}" +
                reason.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
        )
    }
}
