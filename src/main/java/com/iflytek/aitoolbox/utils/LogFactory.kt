/*
 * Writes the library's log lines to the Android log under the caller's tag.
 */
package com.iflytek.aitoolbox.utils

import android.util.Log

object LogFactory {
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
