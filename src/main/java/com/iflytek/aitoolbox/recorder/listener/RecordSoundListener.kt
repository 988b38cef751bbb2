/*
 * Receives the sound level of each recorded buffer, and 0 when recording stops or idles.
 */
package com.iflytek.aitoolbox.recorder.listener

interface RecordSoundListener {

    /**
     * 录音音量的回调
     */
    fun soundSize(soundSize: Double)
}
