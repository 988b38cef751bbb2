/*
 * Lazily creates one EngineProxy configured with EngineOptions.EngineWss and forwards lifecycle
 * calls to it. initEngine must run first, because until then, and after releaseEngine, start,
 * stop, cancel and reset do nothing. releaseEngine drops the proxy, so the next initEngine builds
 * a new one.
 */
package com.iflytek.aitoolbox.evaluator

import android.content.Context

import com.iflytek.aitoolbox.evaluator.engine.OnEngineCallback
import com.iflytek.aitoolbox.evaluator.engine.wss.InitParams
import com.iflytek.aitoolbox.evaluator.engine.wss.ProcessingParams
import com.iflytek.aitoolbox.evaluator.factory.EngineProxy
import com.iflytek.aitoolbox.evaluator.factory.options.EngineOptions

class SWEvaluator {
    private var mEngineOptions: EngineOptions? = null
    private var mEngineProxy: EngineProxy? = null

    fun start(params: ProcessingParams, callback: OnEngineCallback) {
        mEngineProxy?.start(params, callback)
    }

    fun stop() {
        mEngineProxy?.stop()
    }

    fun cancel() {
        mEngineProxy?.cancel()
    }

    fun reset() {
        this.mEngineProxy?.reset()
    }

    fun releaseEngine() {
        this.mEngineProxy?.release()
        this.mEngineProxy = null
    }

    fun initEngine(context: Context, params: InitParams) {
        // Locking on the evaluator stops concurrent initEngine calls from creating two proxies;
        // the other methods do not lock.
        synchronized(this) {
            createEngine()
            mEngineProxy?.init(context,params)
        }
    }


    private fun createEngine() {
        // An existing proxy is kept, so calling initEngine again re-initialises the same proxy.
        if (null == mEngineProxy) {
            mEngineOptions = EngineOptions.EngineWss
            mEngineProxy = EngineProxy(mEngineOptions!!)
        }
    }

}
