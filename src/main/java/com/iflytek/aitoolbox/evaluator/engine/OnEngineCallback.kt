/*
 * Receives the events of an engine run: implementers must handle success and error, while
 * recording, volume, connection, cancel and raw-byte events have empty defaults.
 */
package com.iflytek.aitoolbox.evaluator.engine

import com.iflytek.aitoolbox.exception.EvaluatorErrorWrapper

interface OnEngineCallback {
    fun success(result: String)
    fun error(error: EvaluatorErrorWrapper)
    fun recordParams(recordDuration: Int, filePath: String) {}
    fun cancel() {}
    fun volumeChanged(level: Int) {}
    fun closed() {}
    fun connected() {}
    fun byteData(array: ByteArray) {}

}
