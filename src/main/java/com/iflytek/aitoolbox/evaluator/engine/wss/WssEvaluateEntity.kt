/*
 * Groups one evaluation request into three nested records: business settings, an app id, and an
 * audio payload with a status. The outer constructor requires all three.
 */
package com.iflytek.aitoolbox.evaluator.engine.wss

data class WssEvaluateEntity(var business: Business, var common: Common, var data: Data) {

    data class Business(
        var aue: String,
        var aus: String,
        var category: String,
        var cmd: String,
        var guid: String,
        var res_id: String,
        var text: String,
        var auto_tracking: String = "",
        var track_type: String = "easy",
        var track_flow: String = "dnn"
    )

    data class Common(var appid: String)

    data class Data(var audio: String, var status: Int)
}
