/*
 * Describes one engine run: text content and category, recording and temporary PCM paths, an
 * optional pprId and whether to evaluate or track.
 */
package com.iflytek.aitoolbox.evaluator.engine.wss

data class ProcessingParams(
    var content: String,
    val category: String,
    val recordPath: String,
    val tempPcmPath: String,
    val pprId: String = "",
    val type: ProcessingType = ProcessingType.EVALUATING
)
