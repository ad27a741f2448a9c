/*
 * Holds shared settings: Bluetooth UUIDs, command strings, size limits and timing values in
 * milliseconds.
 */
package com.branotix.ax17pro.constants

import java.util.UUID

object AppConstants {
    const val APP_LOG_TAG = "AX17Pro"

    /**
     * This is the standard Serial Port Profile UUID used to open a classic Bluetooth RFCOMM
     * socket.
     */
    val CLASSIC_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    const val PACKET_SIZE = 8
    const val MAX_ASSEMBLER_ITERATIONS = 256

    const val COMMAND_MODE_ONE_KEY = "XW+M0"
    const val COMMAND_MODE_GENERAL = "XW+M1"

    const val COMMAND_READ_MODE = "XW+RM"

    const val COMMAND_UV_ANT = "XW+UV"
    const val COMMAND_TUNE = "XW+TE"
    const val COMMAND_VERTICAL = "XW+UP"
    const val COMMAND_HORIZONTAL = "XW+DN"

    const val COMMAND_MOVE_UP = "XW+S+"
    const val COMMAND_MOVE_DOWN = "XW+S-"

    const val COMMAND_ANTENNA_ATAS = "XW+C0"
    const val COMMAND_ANTENNA_SD = "XW+C1"
    const val COMMAND_HEARTBEAT = "XW+RC"

    /**
     * This is the standard Client Characteristic Configuration descriptor UUID, which is written
     * to turn on BLE notifications.
     */
    val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    const val CONNECTION_TIMEOUT_MS = 10_000L
    const val COMMAND_TIMEOUT_MS = 3_000L
    const val HEARTBEAT_INTERVAL_MS = 5_000L
    const val HEARTBEAT_MISSED_LIMIT = 3
    const val MAX_RECONNECT_ATTEMPTS = 3
    /**
     * ReconnectController waits each entry in order before one attempt, so the array's length sets
     * how many attempts run.
     */
    val RECONNECT_DELAYS_MS = longArrayOf(2_000L, 4_000L, 8_000L)
    const val CLICK_DEBOUNCE_MS = 300L
    const val LONG_PRESS_REPEAT_MS = 350L
}
