/*
 * Builds a fresh engine for an EngineOptions choice; today it is always a WssEngine.
 */
package com.iflytek.aitoolbox.evaluator.factory

import com.iflytek.aitoolbox.evaluator.engine.IEngine
import com.iflytek.aitoolbox.evaluator.engine.wss.WssEngine
import com.iflytek.aitoolbox.evaluator.factory.options.EngineOptions

/**
 * 引擎工厂
 */
object EngineFactory {
    /**
     * 创建引擎
     */
    fun createEngine(options: EngineOptions): IEngine {
        // This when covers the sealed EngineOptions fully, so a new option won't compile until it
        // is mapped here.
        return when (options) {
            is EngineOptions.EngineWss -> WssEngine()
        }
    }
}
