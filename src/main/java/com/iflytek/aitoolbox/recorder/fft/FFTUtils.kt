/*
 * Turns a buffer of 16-bit samples into FFT output bytes, or into null when the buffer is too
 * short.
 */
package com.iflytek.aitoolbox.recorder.fft

import com.iflytek.aitoolbox.utils.ByteUtils

object FFTUtils {

    /**
     * 生成FFT的数据
     * */
    fun generateFFTData(pcmData: ShortArray): ByteArray? {
        // Buffers under 1024 samples give null, so callers must handle a missing result.
        if (pcmData.size < 1024)
            return null
        val data = ByteUtils.toHardDouble(pcmData)
        val freData = FFT.fft(data, 0)
        return ByteUtils.toSoftBytes(freData)
    }
}
