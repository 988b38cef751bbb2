/*
 * Receives the spectrum bytes that FFTUtils computes from each recorded buffer.
 */
package com.iflytek.aitoolbox.recorder.listener

interface RecordFFTListener {

    /**
     * 录音FFT数据的回调
     */
    fun fftData(data: ByteArray)
}
