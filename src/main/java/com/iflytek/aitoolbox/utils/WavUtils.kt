/*
 * Builds the 44-byte header of a 16-bit PCM WAV file.
 */
package com.iflytek.aitoolbox.utils

import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavUtils {

    /**
     * @param totalSize    PCM数据大小
     * @param totalDataLen PCM数据大小 + 36
     */
    fun generateWavHeader(totalSize: Long, totalDataLen: Long, sampleRate: Int, channels: Int): ByteArray {
        val blockAlign = channels * 2
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(totalDataLen.toInt()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort(blockAlign.toShort()).putShort(16)
            .put("data".toByteArray()).putInt(totalSize.toInt())
            .array()
    }
}
