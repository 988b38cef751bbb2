/*
 * Engine kinds, each with an integer mark; toEnum turns a mark back into a kind.
 */
package com.iflytek.aitoolbox.evaluator.factory.options

/**
 * 引擎类型
 */
enum class EngineType(val mark: Int) {
    //MSC SDK
    ENGINE_TYPE_MSC(0x01),

    ENGINE_TYPE_WSS(0x02);

    companion object {
        fun toEnum(mark: Int): EngineType {
            // Any unknown mark falls back to WSS, so toEnum(5) gives ENGINE_TYPE_WSS.
            return when(mark) {
                0x01 -> ENGINE_TYPE_MSC
                0x02 -> ENGINE_TYPE_WSS
                else -> ENGINE_TYPE_WSS
            }
        }
    }
}
