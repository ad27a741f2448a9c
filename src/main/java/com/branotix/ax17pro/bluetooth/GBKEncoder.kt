/*
 * Turns a command string into GBK bytes. It returns null rather than a lossy result when any
 * character cannot be encoded.
 */
package com.branotix.ax17pro.bluetooth

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object GBKEncoder {
    private val gbk: Charset by lazy { Charset.forName("GBK") }

    fun encode(command: String): ByteArray? =
        try {
            // REPORT makes malformed or unmappable characters throw instead of becoming
            // replacement bytes.
            val encoder = gbk.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val encoded = encoder.encode(CharBuffer.wrap(command))
            ByteArray(encoded.remaining()).also(encoded::get)
        } catch (_: CharacterCodingException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
}
