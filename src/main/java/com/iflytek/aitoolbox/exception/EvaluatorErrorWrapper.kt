/*
 * Holds an error kind, optional extra text and a session id, and renders the kind and text as one
 * loud log line.
 */
package com.iflytek.aitoolbox.exception

/**
 * 引擎错误包装器
 */
class EvaluatorErrorWrapper(
    var error: Error,
    var more: String = "",
    var sessionId: String = ""
) {
    enum class Error {
        ERROR_RECORDER,
        ERROR_WEBSOCKET,
        ERROR_PERMISSION,
        ERROR_XML_PARSE,
        ERROR_OTHER
    }

    /**
     * Fixed English text for each kind; the when must list every Error value.
     */
    private fun detail(error: Error): String {
        return when(error) {
            Error.ERROR_RECORDER -> "Recorder internal error"
            Error.ERROR_WEBSOCKET -> "WebSocket connect error"
            Error.ERROR_PERMISSION -> "Permission denied"
            Error.ERROR_XML_PARSE -> "Xml parse error"
            Error.ERROR_OTHER -> "Unknown error."
        }
    }

    override fun toString(): String {
        // With ERROR_WEBSOCKET and more "timeout", this prints the banner and then
        // "ERROR_WEBSOCKET-WebSocket connect error:timeout"; sessionId is left out.
        return "!!!!!!!!!!!!ENGINE FATAL ERROR!!!!!!!!! $error-${detail(error)}:$more"
    }

}
