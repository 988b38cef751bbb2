/*
 * Selects whether an engine run evaluates or tracks.
 */
package com.iflytek.aitoolbox.evaluator.engine.wss

enum class ProcessingType {
    EVALUATING, TRACKING;

    companion object {
        /**
         * Maps an integer code to a type: 1 gives EVALUATING, 2 gives TRACKING, and any other
         * value, such as 0 or 3, falls back to EVALUATING.
         */
        fun fromType(type: Int): ProcessingType = when(type) {
            1 -> {
                ProcessingType.EVALUATING
            }
            2 -> {
                ProcessingType.TRACKING
            }
            else -> {
                ProcessingType.EVALUATING
            }
        }
    }
}
