/*
 * Implementers must handle errors, while overriding the state-change callback is optional.
 */
package com.iflytek.aitoolbox.recorder.listener

import com.iflytek.aitoolbox.recorder.EAudioRecorder

/**
 * 录音状态的监听
 */
interface RecordStateListener {

    fun onRecordStateChanged(state: EAudioRecorder.RecordState){}

    fun onRecordError(error: String)
}
