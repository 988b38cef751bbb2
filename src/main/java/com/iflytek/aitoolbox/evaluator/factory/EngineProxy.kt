/*
 * Forwards every IEngine call unchanged to one engine that EngineFactory builds from the given
 * options, so callers pick an engine by option, not by class. It adds no state or checks, so any
 * rules on call order belong to the wrapped engine.
 */
package com.iflytek.aitoolbox.evaluator.factory

import android.content.Context
import com.iflytek.aitoolbox.evaluator.engine.IEngine
import com.iflytek.aitoolbox.evaluator.engine.OnEngineCallback
import com.iflytek.aitoolbox.evaluator.engine.wss.InitParams
import com.iflytek.aitoolbox.evaluator.engine.wss.ProcessingParams
import com.iflytek.aitoolbox.evaluator.factory.options.EngineOptions

class EngineProxy(options: EngineOptions): IEngine {
    /**
     * Built once during construction; nothing here reassigns it.
     */
    private var mEngine: IEngine = EngineFactory.createEngine(options)

    override fun init(context: Context, params: InitParams) {
        mEngine.init(context, params)
    }

    override fun start(params: ProcessingParams, callback: OnEngineCallback) {
        mEngine.start(params, callback)
    }

    override fun stop() {
        mEngine.stop()
    }

    override fun cancel() {
        mEngine.cancel()
    }

    override fun reset() {
        mEngine.reset()
    }

    override fun release() {
        mEngine.release()
    }

}
