/*
 * Lifecycle that evaluator engines implement: init with app parameters, then start a run that
 * reports through a callback, and afterwards stop, cancel, reset or release it.
 */
package com.iflytek.aitoolbox.evaluator.engine

import android.content.Context

import com.iflytek.aitoolbox.evaluator.engine.wss.InitParams
import com.iflytek.aitoolbox.evaluator.engine.wss.ProcessingParams

interface IEngine {
    fun init(context: Context, params: InitParams)
    fun start(params: ProcessingParams, callback: OnEngineCallback)
    fun stop()
    fun cancel()
    fun reset()
    fun release()
}
