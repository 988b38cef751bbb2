/*
 * Mutable recording settings: output format, AudioFormat channel and encoding constants, a 16000
 * default sample rate, and two output paths, where only recordPCMPath must be given.
 */
package com.iflytek.aitoolbox.recorder

import android.media.AudioFormat

/**
 * 类描述：
 * 目前只对录音格式、声道、编码、输出录音路径的配置
 */
class RecordConfig @JvmOverloads constructor(
    var format: RecordFormat = RecordFormat.WAV,
    var channelConfig: Int = AudioFormat.CHANNEL_IN_DEFAULT,
    var encodingConfig: Int = AudioFormat.ENCODING_PCM_16BIT,
    var sampleRate: Int = 16000,
    var recordPath: String = "",
    var recordPCMPath: String
) {

    /**
     * Selects whether the recording is saved as WAV or as raw PCM.
     */
    enum class RecordFormat {
        WAV,
        PCM
    }
}
