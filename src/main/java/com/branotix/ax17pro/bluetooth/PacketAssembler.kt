/*
 * Gathers incoming Bluetooth bytes and cuts them into fixed-size packets that begin with the
 * expected prefix. Bytes in front of a prefix are dropped one at a time. Leftovers shorter than a
 * packet stay buffered for the next append. Both methods are synchronized, so calls from different
 * threads do not interleave.
 */
package com.branotix.ax17pro.bluetooth

import com.branotix.ax17pro.constants.AppConstants

class PacketAssembler {
    private val buffer = ArrayDeque<Byte>()

    @Synchronized
    fun append(data: ByteArray): List<ByteArray> {
        data.forEach(buffer::addLast)
        val packets = ArrayList<ByteArray>()
        var iterations = 0
        // Each dropped byte and each cut packet counts as one iteration toward the cap.
        while (buffer.size >= AppConstants.PACKET_SIZE && iterations < AppConstants.MAX_ASSEMBLER_ITERATIONS) {
            iterations += 1
            if (!hasValidPacketPrefix()) {
                buffer.removeFirst()
                continue
            }
            val packet = ByteArray(AppConstants.PACKET_SIZE) { buffer.removeFirst() }
            // A packet with the right prefix but another type code is still consumed, and then it
            // is dropped.
            if (isSupportedPacket(packet)) {
                packets.add(packet)
            }
        }
        // Reaching the cap discards everything still buffered, including any partial packet.
        if (iterations >= AppConstants.MAX_ASSEMBLER_ITERATIONS) {
            buffer.clear()
        }
        return packets
    }

    @Synchronized
    fun clear() {
        buffer.clear()
    }

    // Packets start with the ASCII prefix "XW+"
    private fun hasValidPacketPrefix(): Boolean {
        if (buffer.size < 3) {
            return true
        }
        return buffer[0] == 88.toByte() &&
            buffer[1] == 87.toByte() &&
            buffer[2] == 43.toByte()
    }

    private fun isSupportedPacket(packet: ByteArray): Boolean {
        if (packet.size != AppConstants.PACKET_SIZE) {
            return false
        }
        val text = runCatching { String(packet, 0, 5, Charsets.US_ASCII) }.getOrNull()
        return text == "XW+RM" || text == "XW+RC"
    }
}
