/*
 * Opens an OkHttp WebSocket to a URL with 10-second timeouts, sends text frames over it and closes
 * it. connect must run before sendMsg, because text sent before connect or after release is
 * silently dropped. Socket events reach the caller only through the WebSocketListener passed to
 * connect.
 */
package com.iflytek.aitoolbox.connector

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class OkWebSocketClient {
    companion object {
        /**
         * All three timeouts are in milliseconds, which is 10 seconds each.
         */
        private const val CONNECT_TIMEOUT = 10000L
        private const val READ_TIMEOUT = 10000L
        private const val WRITE_TIMEOUT = 10000L
    }
    private var mClient: OkHttpClient? = null
    private var mWebSocket: WebSocket? = null

    fun connect(url: String, listener: WebSocketListener) {
        this.close()
        val builder = OkHttpClient.Builder()
        builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
        // Each connect closes the previous socket and client, then builds a new client.
        this.mClient = builder.build()
        val request = Request.Builder().url(url).build()
        // Cancels any calls on the new client's dispatcher before the socket is opened.
        this.mClient?.dispatcher()?.cancelAll()
        this.mWebSocket = this.mClient?.newWebSocket(request, listener)
    }

    fun sendMsg(text: String) {
        this.mWebSocket?.send(text)
    }

    fun close() {
        // 1000 is the normal-closure code; shutting down the executor stops the client's
        // dispatcher threads.
        this.mWebSocket?.close(1000, "Bye")
        this.mClient?.dispatcher()?.executorService()?.shutdown()
    }

    fun release() {
        // Closing first keeps the socket and executor from being dropped while still open.
        this.close()
        this.mWebSocket = null
        this.mClient = null
    }

}
