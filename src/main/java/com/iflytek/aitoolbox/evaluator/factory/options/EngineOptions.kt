/*
 * Sealed set of engine choices given to EngineFactory; toString gives a readable label.
 */
package com.iflytek.aitoolbox.evaluator.factory.options

/**
 * 初始化引擎选项
 */
sealed class EngineOptions {
    object EngineWss: EngineOptions()

    override fun toString(): String {
        return when(this) {
            is EngineWss -> "WSS Engine"
        }
    }
}
