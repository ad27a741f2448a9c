/*
 * Decodes an assembled packet into a typed result. The first five ASCII bytes choose the type, and
 * byte 7 carries the mode or antenna value. A wrong size, an unknown type or an unknown value
 * gives null.
 */
package com.branotix.ax17pro.bluetooth

import com.branotix.ax17pro.constants.AppConstants
import com.branotix.ax17pro.model.AntennaType
import com.branotix.ax17pro.model.DeviceMode
import com.branotix.ax17pro.model.ParsedPacket

class PacketParser {
    fun parse(packet: ByteArray): ParsedPacket? {
        if (packet.size != AppConstants.PACKET_SIZE) {
            return null
        }
        val type = runCatching { String(packet, 0, 5, Charsets.US_ASCII) }.getOrNull() ?: return null
        // The copy keeps later changes to the caller's array out of the stored raw bytes.
        val rawPacket = packet.copyOf()
        return when (type) {
            "XW+RM" -> {
                val mode = parseMode(packet[7]) ?: return null
                ParsedPacket.Mode(type, rawPacket, mode)
            }

            "XW+RC" -> {
                val antenna = parseAntennaType(packet[7]) ?: return null
                ParsedPacket.Antenna(type, rawPacket, antenna)
            }

            else -> null
        }
    }

    private fun parseMode(value: Byte): DeviceMode? =
        when (value.toInt()) {
            0x00, '0'.code -> DeviceMode.ONE_KEY
            0x01, '1'.code -> DeviceMode.GENERAL
            else -> null
        }

    private fun parseAntennaType(value: Byte): AntennaType? =
        when (value.toInt()) {
            0x00, '0'.code -> AntennaType.ATAS_120A
            0x01, '1'.code -> AntennaType.SD_330
            else -> null
        }
}
