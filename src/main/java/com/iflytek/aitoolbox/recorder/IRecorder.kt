/*
 * What a recorder offers: start with a config, stop, cancel, release, and one listener of each kind.
 */
package com.iflytek.aitoolbox.recorder

import com.iflytek.aitoolbox.recorder.listener.RecordDataListener
import com.iflytek.aitoolbox.recorder.listener.RecordFFTListener
import com.iflytek.aitoolbox.recorder.listener.RecordSoundListener
import com.iflytek.aitoolbox.recorder.listener.RecordStateListener

interface IRecorder {
    fun startRecord(config: RecordConfig)
    fun stopRecord()
    fun cancel()
    fun releaseRecorder()
    fun setStateListener(stateListener: RecordStateListener)
    fun setDataListener(dataListener: RecordDataListener)
    fun setSoundListener(soundListener: RecordSoundListener)
    fun setFftListener(fftListener: RecordFFTListener)
}
