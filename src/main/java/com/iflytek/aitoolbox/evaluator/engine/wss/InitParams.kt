package com.iflytek.aitoolbox.evaluator.engine.wss

/**
 * 初始化引擎的参数集合
 * @param appId 讯飞的应用ID
 * @param addition 部分引擎可能额外的参数，这里做为扩展保留
 */
data class InitParams(var appId: String, var addition: String, val autoGainAudioFocus: Boolean = true)
