/*
 * Serializes Bluetooth writes through one worker coroutine, which takes commands from an unbounded
 * channel one at a time, writes each payload with a suspend writer callback and, when asked, waits
 * for a matching reply packet. Each caller gets a deferred result from enqueue; when more than one
 * completion is attempted, only the first counts. Incoming packets arrive through notifyPacket and
 * are matched against a single pending-reply slot that the worker fills before writing. start must
 * run before anything is processed. clear fails the active command and every queued one, and stop
 * also cancels the worker and drops the writer.
 */
package com.branotix.ax17pro.bluetooth

import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.ParsedPacket
import com.branotix.ax17pro.utils.LoggerService
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

class CommandQueue(
    private val scope: CoroutineScope
) {
    /**
     * A null expectedResponseCommand accepts any packet as the reply, and timeoutMillis is applied
     * separately to the write and to the reply wait.
     */
    data class BluetoothCommand(
        val plainText: String,
        val payload: ByteArray,
        val waitForResponse: Boolean,
        val expectedResponseCommand: String?,
        val isHeartbeat: Boolean,
        val timeoutMillis: Long = AppConstants.COMMAND_TIMEOUT_MS
    )

    data class CommandResult(
        val success: Boolean,
        val errorMessage: String? = null,
        val response: ParsedPacket? = null
    )

    private data class InternalCommand(
        val command: BluetoothCommand,
        val result: CompletableDeferred<CommandResult>
    )

    private data class PendingResponse(
        val expectedCommand: String?,
        val response: CompletableDeferred<ParsedPacket>
    )

    private val queue = Channel<InternalCommand>(Channel.UNLIMITED)
    /**
     * Holds at most one awaited reply because the worker handles one command at a time. It is
     * atomic because notifyPacket and clear may run on other threads.
     */
    private val pendingResponse = AtomicReference<PendingResponse?>(null)
    /**
     * Lets clear fail the command the worker is handling right now.
     */
    private val currentCommand = AtomicReference<InternalCommand?>(null)

    private var workerJob: Job? = null

    @Volatile
    private var writer: (suspend (ByteArray) -> Boolean)? = null

    /**
     * The writer is replaced even when the worker is already running, so the next command uses the
     * new callback, and no second worker is launched.
     */
    fun start(writer: suspend (ByteArray) -> Boolean) {
        this.writer = writer

        if (workerJob?.isActive == true) {
            return
        }

        workerJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // Suspends while the channel is empty, and cancelling workerJob ends the loop
                // here.
                val next = queue.receive()
                currentCommand.set(next)
                try {
                    process(next)
                } finally {
                    // Resets the slot only if it still holds this command, so it leaves the null
                    // that clear may already have set.
                    currentCommand.compareAndSet(next, null)
                }
            }
        }

        LoggerService.info("CommandQueue", "Command queue started")
    }

    fun enqueue(command: BluetoothCommand): CompletableDeferred<CommandResult> {
        val result = CompletableDeferred<CommandResult>()
        val internal = InternalCommand(command = command, result = result)
        // With unlimited capacity, trySend fails only on a closed channel, and the caller then
        // gets an error result at once.
        val scheduled = queue.trySend(internal).isSuccess
        if (!scheduled) {
            result.complete(
                CommandResult(
                    success = false,
                    errorMessage = "Command queue unavailable"
                )
            )
        }
        return result
    }

    fun notifyPacket(packet: ParsedPacket) {
        val pending = pendingResponse.get() ?: return
        // If the slot expects "A" and a packet for "B" arrives, that packet is ignored and the
        // slot stays. With no expected command, the first packet is taken.
        if (pending.expectedCommand != null && pending.expectedCommand != packet.command) {
            return
        }
        // Only one packet can win the slot, and packets arriving after clear or after the worker
        // has emptied the slot are dropped.
        if (pendingResponse.compareAndSet(pending, null)) {
            pending.response.complete(packet)
        }
    }

    fun clear(reason: String = "Queue cleared") {
        // Cancelling the reply makes the worker's await fail and yield null, but the caller
        // already holds the reason completed below.
        val pending = pendingResponse.getAndSet(null)
        pending?.response?.cancel()

        val active = currentCommand.getAndSet(null)
        active?.result?.complete(
            CommandResult(
                success = false,
                errorMessage = reason
            )
        )

        // Drains until the channel is empty, and commands sent after the drain still run.
        while (true) {
            val nextQueued = queue.tryReceive().getOrNull() ?: break
            nextQueued.result.complete(
                CommandResult(
                    success = false,
                    errorMessage = reason
                )
            )
        }

        LoggerService.warning("CommandQueue", reason)
    }

    fun stop(reason: String = "Command queue stopped") {
        clear(reason)
        workerJob?.cancel()
        workerJob = null
        writer = null
    }

    private suspend fun process(next: InternalCommand) {
        val command = next.command
        // Reads the writer once, so a concurrent stop cannot null it partway through.
        val writeCallback = writer
        if (writeCallback == null) {
            next.result.complete(
                CommandResult(
                    success = false,
                    errorMessage = "Writer unavailable"
                )
            )
            return
        }

        LoggerService.info(
            "CommandQueue",
            "Sending command=${command.plainText}, heartbeat=${command.isHeartbeat}, wait=${command.waitForResponse}"
        )

        val response = if (command.waitForResponse) {
            val deferred = CompletableDeferred<ParsedPacket>()
            // The slot is set before writing so that a reply arriving right after the write is not
            // missed.
            pendingResponse.set(
                PendingResponse(
                    expectedCommand = command.expectedResponseCommand,
                    response = deferred
                )
            )
            deferred
        } else {
            null
        }

        val written = withTimeoutOrNull(command.timeoutMillis) {
            writeCallback(command.payload)
        } ?: false

        if (!written) {
            response?.cancel()
            // Emptying the slot keeps a late packet from counting as this command's reply.
            pendingResponse.getAndSet(null)
            LoggerService.warning("CommandQueue", "Write failed command=${command.plainText}")
            next.result.complete(
                CommandResult(
                    success = false,
                    errorMessage = "Write failed"
                )
            )
            return
        }

        if (response == null) {
            next.result.complete(CommandResult(success = true))
            return
        }

        // The reply gets its own full timeout, so with the default a command can take up to 6,000
        // ms in total. A reply cancelled by clear() gives null; only the worker's own cancellation
        // ends the loop.
        val packet = withTimeoutOrNull(command.timeoutMillis) {
            runCatching { response.await() }.getOrElse { ensureActive(); null }
        }
        // Emptied after both outcomes, so a reply that arrives after a timeout is ignored.
        pendingResponse.getAndSet(null)

        if (packet == null) {
            LoggerService.warning("CommandQueue", "Response timeout command=${command.plainText}")
            next.result.complete(
                CommandResult(
                    success = false,
                    errorMessage = "Response timeout"
                )
            )
        } else {
            next.result.complete(
                CommandResult(
                    success = true,
                    response = packet
                )
            )
        }
    }
}
