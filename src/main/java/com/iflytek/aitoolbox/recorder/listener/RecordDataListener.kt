/*
 * Optional callbacks for raw sample buffers and for the finished file with its duration; both
 * default to doing nothing.
 */
package com.iflytek.aitoolbox.recorder.listener

import java.io.File

interface RecordDataListener {

    /**
     * 获取到录音数据的流数据
     *
     * @param shortBuffer 2字节[Short]数据
     */
    fun streamData(shortBuffer: ShortArray){}

    /**
     * 记录参数的回调
     */
    fun recordParams(file: File, duration: Int){}

}
