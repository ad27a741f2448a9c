/*
 * Runs a background retry loop that waits out each delay in the reconnect schedule in turn and
 * then calls the supplied reconnect function, stopping at the first success. Only one loop is kept
 * at a time: start cancels any earlier job before launching, and stop cancels the current one. If
 * the schedule runs out without a success, onFailed is called once.
 */
package com.branotix.ax17pro.bluetooth

import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.BLEDevice
import com.branotix.ax17pro.utils.LoggerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ReconnectController(
    private val scope: CoroutineScope
) {
    private var job: Job? = null

    fun start(
        device: BLEDevice,
        onAttempt: (Int) -> Unit,
        reconnect: suspend (BLEDevice, Int) -> Boolean,
        onFailed: () -> Unit
    ) {
        stop()
        job = scope.launch {
            for (index in AppConstants.RECONNECT_DELAYS_MS.indices) {
                delay(AppConstants.RECONNECT_DELAYS_MS[index])
                if (!isActive) return@launch
                // Attempts are numbered from 1, so with delays of 2, 4 and 8 seconds the attempts
                // begin about 2 s, 6 s and 14 s after start, plus the time each reconnect call
                // takes.
                val attempt = index + 1
                LoggerService.warning("Reconnect", "Reconnect attempt=$attempt device=${device.identifier}")
                onAttempt(attempt)
                // A thrown exception counts as a failed attempt, so the loop moves on to the next
                // delay. Cancelling this job through stop() ends the loop instead.
                val success = runCatching { reconnect(device, attempt) }.getOrElse { ensureActive(); false }
                if (success) {
                    LoggerService.info("Reconnect", "Reconnect succeeded attempt=$attempt")
                    return@launch
                }
            }
            // The logged count comes from MAX_RECONNECT_ATTEMPTS, while the loop length comes from
            // the size of the delay array.
            LoggerService.error("Reconnect", "Reconnect failed after ${AppConstants.MAX_RECONNECT_ATTEMPTS} attempts")
            onFailed()
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
