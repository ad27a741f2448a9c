/*
 * Runs one background loop on the given scope. The loop calls the supplied heartbeat send at a
 * fixed interval and counts consecutive misses. When the misses reach the configured limit, it
 * calls the connection-lost callback and ends. start always stops any earlier loop first, so at
 * most one loop runs per manager. stop cancels the loop and may be called when nothing is running.
 */
package com.branotix.ax17pro.bluetooth

import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.utils.LoggerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HeartbeatManager(
    private val scope: CoroutineScope,
) {
    private var job: Job? = null

    fun start(
        sendHeartbeat: suspend () -> Boolean,
        onConnectionLost: suspend () -> Unit,
    ) {
        stop()
        job = scope.launch {
            var consecutiveFailures = 0
            while (isActive) {
                // The wait comes before the send, so the first heartbeat goes out one interval
                // after start.
                delay(AppConstants.HEARTBEAT_INTERVAL_MS)
                // A thrown exception counts as a miss, the same as a false result. Cancelling this
                // job through stop() ends the loop instead.
                val success = runCatching { sendHeartbeat() }.getOrElse { ensureActive(); false }
                if (success) {
                    // Any acknowledgement resets the count. For example, miss, miss, ack leaves it
                    // at 0, so only unbroken misses reach the limit.
                    consecutiveFailures = 0
                    LoggerService.debug("Heartbeat", "Heartbeat acknowledged")
                } else {
                    consecutiveFailures += 1
                    LoggerService.warning("Heartbeat", "Heartbeat missed count=$consecutiveFailures")
                }
                if (consecutiveFailures >= AppConstants.HEARTBEAT_MISSED_LIMIT) {
                    LoggerService.error("Heartbeat", "Heartbeat timeout")
                    onConnectionLost()
                    break
                }
            }
        }
        LoggerService.info("Heartbeat", "Heartbeat started")
    }

    fun stop() {
        job?.cancel()
        job = null
        LoggerService.info("Heartbeat", "Heartbeat stopped")
    }
}
