/*
 * Represents a packet as one of four sealed subtypes, each keeping its command string and raw
 * bytes; Mode and Antenna add one decoded value.
 */
package com.branotix.ax17pro.model

sealed class ParsedPacket {
    abstract val command: String
    /**
     * Data class equality and hashing compare this array by reference, not by content.
     */
    abstract val raw: ByteArray

    data class Mode(
        override val command: String,
        override val raw: ByteArray,
        val mode: DeviceMode
    ) : ParsedPacket()

    data class Antenna(
        override val command: String,
        override val raw: ByteArray,
        val antennaType: AntennaType
    ) : ParsedPacket()

    data class HeartbeatAck(
        override val command: String,
        override val raw: ByteArray
    ) : ParsedPacket()

    data class Raw(
        override val command: String,
        override val raw: ByteArray
    ) : ParsedPacket()
}
