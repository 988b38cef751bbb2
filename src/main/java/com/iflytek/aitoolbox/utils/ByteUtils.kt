/*
 * Conversions between the recorder's 16-bit little-endian PCM bytes, samples, doubles and the
 * spectrum bytes handed to FFT listeners.
 */
package com.iflytek.aitoolbox.utils

object ByteUtils {

    /**
     * Every two bytes, low byte first, give one sample; an odd last byte is dropped.
     */
    fun toShorts(bytes: ByteArray): ShortArray = ShortArray(bytes.size / 2) {
        ((bytes[2 * it].toInt() and 0xFF) or (bytes[2 * it + 1].toInt() shl 8)).toShort()
    }

    fun toHardDouble(shorts: ShortArray): DoubleArray = DoubleArray(shorts.size) { shorts[it].toDouble() }

    /**
     * Each value is cut to 0..127, so a spectrum fits in bytes without changing sign.
     */
    fun toSoftBytes(doubles: DoubleArray): ByteArray = ByteArray(doubles.size) {
        doubles[it].coerceIn(0.0, 127.0).toInt().toByte()
    }
}
