/*
 * Streams microphone audio to a speech-evaluation server over a WebSocket and passes the server's
 * replies back to an engine callback. `start` opens the socket. When the socket opens,
 * `startProcess` sends a parameter frame, starts the recorder and launches a sender thread.
 * Recorder data goes through `split` into 320-sample frames on a shared queue. The sender thread
 * Speex-encodes those frames, Base64s them and sends them in batches, then sends an end frame once
 * `stop` has cleared `mIsInProcessing` and the queue is empty. All callbacks reach
 * `OnEngineCallback` on the main looper through `mHandler`, and errors, `cancel` and `reset` tear
 * the session down through shared flags.
 */
package com.iflytek.aitoolbox.evaluator.engine.wss

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.iflytek.aitoolbox.audiofocus.AudioFocusManager
import com.iflytek.aitoolbox.connector.OkWebSocketClient
import com.iflytek.aitoolbox.evaluator.engine.IEngine
import com.iflytek.aitoolbox.evaluator.engine.OnEngineCallback
import com.iflytek.aitoolbox.exception.EvaluatorErrorWrapper
import com.iflytek.aitoolbox.recorder.EAudioRecorder
import com.iflytek.aitoolbox.recorder.RecordConfig
import com.iflytek.aitoolbox.recorder.listener.RecordDataListener
import com.iflytek.aitoolbox.recorder.listener.RecordSoundListener
import com.iflytek.aitoolbox.recorder.listener.RecordStateListener
import com.iflytek.aitoolbox.utils.LogFactory
import com.iflytek.aitoolbox.utils.objectDeepCopy
import com.iflytek.aitoolbox.utils.toJson
import com.iflytek.speex.Speex
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Acts as the engine and also as the recorder's data, state and volume listener, registered on
 * `mRecorder` at construction.
 */
class WssEngine : IEngine, RecordDataListener, RecordStateListener, RecordSoundListener {

    companion object {
        private const val TAG: String = "WssEngine"
        private const val STATUS_FIRST_FRAME = 0
        private const val STATUS_PROCESSING = 1
        private const val STATUS_END_FRAME = 2
        private const val ONCE_BASE64_COUNT = 20 //websocket一次发送消息的条数
        private const val SPEEX_MAX_BUFFER_SIZE = 320 //如果切割array前一次剩余的缓冲数据 + 录音的一段数据小于切割大小，则切割会出错，所以保证缓冲区和切割大小，达到可以任意匹配都不会越界
        private const val SPEEX_BUFFER_SIZE = 70

        fun config(context: Context, configAppId: String) {
            //空方法预留
        }
    }

    private var mCallback: OnEngineCallback? = null
    /**
     * Keeps the sender thread's loop running; it is set in `startProcess` and cleared after the
     * end frame, on socket close or on failure.
     */
    @Volatile
    private var mProcessingSwitch: Boolean = false
    private var mIsInitialized: Boolean = false
    /**
     * `start` is refused while this is false; it becomes true only in `onClosed`, `failHandle` or
     * `release`.
     */
    private var mConnectClosed = true
    /**
     * True while recording data is still expected; when it turns false the sender thread finishes
     * the queue and sends the end frame.
     */
    @Volatile
    private var mIsInProcessing = false
    private var mUrl: String = ""
    private var mAppId: String = ""
    private var mPprId: String = ""
    private var mRecordPath: String = ""
    private var mCurrentGuid: String = ""
    private var mCurrentCategory: String = ""
    private var mRecordTempPcmPath: String = ""
    private var mCurrentEvaluateText: String = ""
    /**
     * Abort flag: the sender thread exits without an end frame and server messages and failures
     * are dropped; `onClosed` clears it again.
     */
    @Volatile
    private var mInterruptProcess = false

    private var mProcessingType = ProcessingType.EVALUATING
    /**
     * Maximum batch size for the sender thread; `setEvaluateParams` sets it to 5 for TRACKING and
     * back to ONCE_BASE64_COUNT otherwise.
     */
    private var mOnceSendCount = ONCE_BASE64_COUNT

    private val mHandler = Handler(Looper.getMainLooper())

    private val mOkWebSocketClient = OkWebSocketClient()
    /**
     * Filled by `split` on the recorder's thread and drained by the sender thread, so it is a
     * concurrent queue.
     */
    private var mQueue: ConcurrentLinkedQueue<List<Short>> = ConcurrentLinkedQueue()
    /**
     * Holds fewer than 320 samples carried over between `split` calls.
     */
    private val mLeftOverList = ArrayList<Short>()
    private val mSpeex: Speex = Speex().apply { init() }
    private var mAudioFocusManager: AudioFocusManager? = null
    /**
     * The `apply` block registers this engine as all three recorder listeners, so recorder output
     * comes back into `streamData`, `onRecordError`, `soundSize` and `recordParams`.
     */
    private val mRecorder: EAudioRecorder = EAudioRecorder().apply {
        setDataListener(this@WssEngine)
        setStateListener(this@WssEngine)
        setSoundListener(this@WssEngine)
    }

    /**
     * Must run before `start`; the server URL comes from `params.addition`, and an audio focus
     * manager exists only if auto focus is requested.
     */
    override fun init(context: Context, params: InitParams) {
        this.mUrl = params.addition
        this.mAppId = params.appId
        this.mIsInitialized = true
        if (params.autoGainAudioFocus) {
            mAudioFocusManager = AudioFocusManager(context)
        }
    }

    /**
     * Throws IllegalArgumentException if `init` was not called. If a previous socket is not yet
     * closed, it reports an error, and that error also runs `resetEngine` on the main thread.
     */
    override fun start(params: ProcessingParams, callback: OnEngineCallback) {
        require(mIsInitialized) { "Must call init() first!" }
        LogFactory.i(TAG, "start")
        this.mCallback = callback
        if (!mConnectClosed) {
            errorAction(EvaluatorErrorWrapper.Error.ERROR_WEBSOCKET, "Web socket is closing,wait...")
            return
        }
        mAudioFocusManager?.request()
        connect(params)
        mInterruptProcess = false
    }

    private fun connect(params: ProcessingParams) {
        setEvaluateParams(params)
        // Marks the connection as open before connecting, so a second `start` is rejected until
        // the close or failure handlers run.
        mConnectClosed = false
        mIsInProcessing = true
        // The recorder's last buffer can arrive after the previous session's end frame.
        clearPoolCache()
        mOkWebSocketClient.connect(mUrl, OkWebSocketListener())
    }

    /**
     * Copies the per-session values that `sendFirstFrame`, `sendProcessingFrame` and
     * `sendEndFrame` put into every message.
     */
    private fun setEvaluateParams(params: ProcessingParams) {
        LogFactory.i(TAG, "setEvaluateParams")
        mPprId = params.pprId
        mCurrentCategory = params.category
        // The session id is the current epoch milliseconds as text, so two sessions started in the
        // same millisecond share an id.
        mCurrentGuid = System.currentTimeMillis().toString()
        mRecordPath = params.recordPath
        mRecordTempPcmPath = params.tempPcmPath
        mProcessingType = params.type
        if (mProcessingType == ProcessingType.TRACKING) {
            mOnceSendCount = 5
        } else {
            mOnceSendCount = ONCE_BASE64_COUNT
        }
        // For `read_word` the content is prefixed with `[word]` and a newline; for example "apple"
        // becomes "[word]\napple".
        val eContent = when (params.category) {
            "read_word" -> {
                "[word]\n${params.content}"
            }
            else -> {
                params.content
            }
        }
        mCurrentEvaluateText = eContent
        LogFactory.d(TAG, "setEvaluateParams: eContent = $eContent")
    }

    override fun streamData(shortBuffer: ShortArray) {
        split(shortBuffer)
    }

    // Cuts the recorded data into frames of SPEEX_MAX_BUFFER_SIZE and keeps the remainder for the next call
    private fun split(shortBuffer: ShortArray) {
        if (shortBuffer.isNotEmpty()) {
            val leftOverBufferSize = mLeftOverList.size
            // Counts the whole frames that fit. With 100 leftover samples and a 500-sample buffer,
            // (100+500)/320 = 1 frame, and 280 samples remain.
            val count = (leftOverBufferSize + shortBuffer.size) / SPEEX_MAX_BUFFER_SIZE
            val priorList = ArrayList<Short>()
            var from = 0
            var to: Int
            var processBuffer: List<Short>
            if (leftOverBufferSize > 0) {
                priorList.addAll(mLeftOverList)
                mLeftOverList.clear()
            }
            for (i in 0 until count) {
                // The first frame is topped up from the new buffer. In the example, `to` = 320-100
                // = 220, so the frame is the 100 leftover samples plus samples 0..219.
                if (i == 0 && leftOverBufferSize < SPEEX_MAX_BUFFER_SIZE) {
                    to = SPEEX_MAX_BUFFER_SIZE - leftOverBufferSize
                    priorList.addAll(shortBuffer.slice(from until to))
                } else {
                    to = from + SPEEX_MAX_BUFFER_SIZE
                    priorList.addAll(shortBuffer.slice(from until to))
                }
                // The frame is copied before it is queued because `priorList` is cleared and
                // reused for the next frame.
                processBuffer = priorList.objectDeepCopy()
                mQueue.offer(processBuffer)
                priorList.clear()
                from = to
            }
            // Whatever follows the last whole frame (280 samples in the example) waits in
            // `mLeftOverList` for the next call; with no whole frame, the carried-over samples
            // still in `priorList` go first.
            val leftOverData = shortBuffer.slice(from until shortBuffer.size)
            mLeftOverList.addAll(priorList)
            mLeftOverList.addAll(leftOverData)
        }
    }

    /**
     * Runs a dedicated thread that polls the queue in a tight loop without sleeping until the
     * switch clears or an interrupt is seen.
     */
    private fun handleStreamedData() {
        val sendTask = Runnable {
            val subBuffer = ArrayList<String>()
            while (mProcessingSwitch) {
                // On interrupt, queued audio is discarded and no end frame is sent.
                if (mInterruptProcess) {
                    subBuffer.clear()
                    clearPoolCache()
                    break
                }
                val isQueueEmpty = mQueue.isNullOrEmpty()
                when {
                    !isQueueEmpty -> {//队列有数据
                        // A frame is polled while the batch holds at most `mOnceSendCount`
                        // entries, so a batch is flushed once it reaches 21 entries (or 6 for
                        // TRACKING).
                        if (subBuffer.size <= mOnceSendCount) {//是否一次性没超限制
                            val byteBuffer = mQueue.poll()
                            if (!byteBuffer.isNullOrEmpty()) {
                                subBuffer.add(encode(byteBuffer))
                            }
                        } else {
                            // The batch is copied before sending because `subBuffer` is cleared
                            // right after.
                            val deepCopyBuffer = subBuffer.objectDeepCopy()
                            sendProcessingFrame(deepCopyBuffer)
                            subBuffer.clear()
                        }
                    }
                    mIsInProcessing -> {//队列没数据但还是识别中状态
                        LogFactory.i(TAG, "WAITING FOR RECORDING DATA")
                    }
                    else -> {//队列没数据且识别结束
                        val deepCopyBuffer = subBuffer.objectDeepCopy()
                        sendProcessingFrame(deepCopyBuffer)
                        sendEndFrame()
                        mProcessingSwitch = false
                        subBuffer.clear()
                        //清空缓存数据
                        clearPoolCache()
                        break
                    }
                }
            }
        }
        Thread(sendTask).start()
    }

    /**
     * Called from the socket's `onOpen`. The first frame must go out before recording and sending
     * start, so the parameter frame precedes any audio frame.
     */
    private fun startProcess() {
        LogFactory.i(TAG, "startProcess")
        mProcessingSwitch = true
        mHandler.post {
            mCallback?.connected()
        }
        sendFirstFrame()
        startRecord()
        handleStreamedData()
    }

    /**
     * Speex-encodes one 320-sample frame into a 70-byte buffer and returns it as Base64 without
     * line breaks.
     */
    private fun encode(audioData: List<Short>): String {
        val data = ByteArray(SPEEX_BUFFER_SIZE)
        mSpeex.encode(audioData.toShortArray(), 0, data, audioData.size)
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * Sends the opening message with the evaluation text and an empty audio field; `streamParam`
     * is "enable" only for TRACKING.
     */
    private fun sendFirstFrame() {
        LogFactory.i(TAG, "==========>sendFirstFrame<=========")
        val streamParam: String = when (mProcessingType) {
            ProcessingType.TRACKING -> {
                "enable"
            }
            else -> ""
        }
        val business =
            WssEvaluateEntity.Business(aue = "speex-wb", cmd = "0", category = mCurrentCategory, aus = "ssb", guid = mCurrentGuid, res_id = mPprId, text = mCurrentEvaluateText, auto_tracking = streamParam)
        val common = WssEvaluateEntity.Common(mAppId)
        val data = WssEvaluateEntity.Data(audio = "", status = STATUS_FIRST_FRAME)
        val entity = WssEvaluateEntity(business, common, data)
        mOkWebSocketClient.sendMsg(entity.toJson())
    }

    /**
     * Sends one batch: the list of Base64 frames is serialised to JSON and placed in the `audio`
     * field with status 1.
     */
    private fun sendProcessingFrame(base64Array: List<String>) {
        if (base64Array.isNullOrEmpty()) return
        LogFactory.i(TAG, "==========>sendProcessingFrame<=========")
        val business = WssEvaluateEntity.Business(aue = "speex-wb", cmd = "2", category = mCurrentCategory, aus = "auw", guid = mCurrentGuid, res_id = mPprId, text = mCurrentEvaluateText)
        val common = WssEvaluateEntity.Common(mAppId)
        val base64Str = base64Array.toJson()
        val data = WssEvaluateEntity.Data(audio = base64Str, status = STATUS_PROCESSING)
        val entity = WssEvaluateEntity(business, common, data)
        LogFactory.i(TAG, "参数json：${entity.toJson()}")
        mOkWebSocketClient.sendMsg(entity.toJson())
    }

    /**
     * Sends the closing message with empty audio and status 2; the server's reply still arrives
     * through `onMessage`.
     */
    private fun sendEndFrame() {
        LogFactory.i(TAG, "==========>sendEndFrame<=========")
        val business = WssEvaluateEntity.Business(aue = "speex-wb", cmd = "4", category = mCurrentCategory, aus = "auw", guid = mCurrentGuid, res_id = mPprId, text = mCurrentEvaluateText)
        val common = WssEvaluateEntity.Common(mAppId)
        val data = WssEvaluateEntity.Data(audio = "", status = STATUS_END_FRAME)
        val entity = WssEvaluateEntity(business, common, data)
        mOkWebSocketClient.sendMsg(entity.toJson())
    }

    /**
     * Also drops the carried-over samples, so the next session's first frame never mixes with old
     * audio.
     */
    private fun clearPoolCache() {
        mQueue.clear()
        mLeftOverList.clear()
    }

    /**
     * A graceful stop that only stops recording; the sender thread then drains the queue and sends
     * the end frame, and the socket stays open for the result.
     */
    override fun stop() {
        LogFactory.d(TAG, "stop")
        mIsInProcessing = false
        stopRecord()
    }

    /**
     * Unlike `reset`, this notifies the callback, and it does so on the calling thread, not
     * through `mHandler`.
     */
    override fun cancel() {
        LogFactory.d(TAG, "cancel")
        mInterruptProcess = true
        mIsInProcessing = false
        mCallback?.cancel()
        cancelRecord()
        mOkWebSocketClient.close()
        clearPoolCache()
    }

    override fun reset() {
        LogFactory.d(TAG, "reset")
        mInterruptProcess = true
        mIsInProcessing = false
        cancelRecord()
        mOkWebSocketClient.close()
        clearPoolCache()
    }

    /**
     * Frees the recorder, socket client, Speex codec and audio focus; `mConnectClosed` is set so a
     * later `start` is not refused.
     */
    override fun release() {
        LogFactory.d(TAG, "release")
        mConnectClosed = true
        mRecorder.releaseRecorder()
        mOkWebSocketClient.release()
        mSpeex.close()
        mAudioFocusManager?.abandon()
        mAudioFocusManager?.release()
    }

    override fun onRecordError(error: String) {
        errorAction(EvaluatorErrorWrapper.Error.ERROR_RECORDER, error)
    }

    /**
     * The volume is truncated to an Int before it reaches the callback.
     */
    override fun soundSize(soundSize: Double) {
        mCallback?.volumeChanged(soundSize.toInt())
    }

    override fun recordParams(file: File, duration: Int) {
        mCallback?.recordParams(duration, file.absolutePath)
    }

    /**
     * Inner class so that socket events can drive the engine's session state directly.
     */
    inner class OkWebSocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A session cancelled, reset or failed while its socket was opening does not record.
            if (mInterruptProcess) return
            startProcess()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            resultHandle(text)
        }

        /**
         * The server closes after its final result; closing back lets `onClosed` run.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }

        /**
         * State is reset on the main looper, and `mConnectClosed` is set last, after the callback
         * has been told of the close.
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mHandler.post {
                LogFactory.i(TAG, "onClosed: code:$code  reason:$reason")
                mIsInProcessing = false
                mProcessingSwitch = false
                mInterruptProcess = false
                mCallback?.closed()
                mConnectClosed = true
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            failHandle(t)
        }
    }

    /**
     * Server messages arriving after an interrupt are dropped; the others reach `success` on the
     * main looper.
     */
    private fun resultHandle(text: String) {
        if (mInterruptProcess) return
        mHandler.post {
            mCallback?.success(text)
        }
    }

    /**
     * Failures after an interrupt are ignored, so a socket closed by `cancel`, `reset` or
     * `resetEngine` raises no second error.
     */
    private fun failHandle(t: Throwable) {
        LogFactory.i(TAG, "onFailure:$t\n Thread:${Thread.currentThread()}")
        if (mInterruptProcess) {
            return
        }
        errorAction(EvaluatorErrorWrapper.Error.ERROR_WEBSOCKET, t.message.orEmpty())
        mConnectClosed = true
        mIsInProcessing = false
        mProcessingSwitch = false
    }

    /**
     * Posts to the main looper, reports the wrapped error, then runs `resetEngine`, so every
     * reported error also ends the session.
     */
    private fun errorAction(error: EvaluatorErrorWrapper.Error, more: String = "", sessionId: String = "") {
        mHandler.post {
            val errorEntity = EvaluatorErrorWrapper(error, more, sessionId)
            LogFactory.i(TAG, errorEntity.toString())
            mCallback?.error(errorEntity)
            resetEngine()
        }
    }

    /**
     * Leaves `mInterruptProcess` set, so the sender thread exits and later messages are ignored
     * until `onClosed` clears it.
     */
    private fun resetEngine() {
        cancelRecord()
        mOkWebSocketClient.close()
        mInterruptProcess = true
        mIsInProcessing = false
        clearPoolCache()
    }

    /**
     * The recorder is reset before each start so that it records to this session's output and temp
     * PCM paths.
     */
    private fun startRecord() {
        val recorderParams = RecordConfig(recordPath = mRecordPath, recordPCMPath = mRecordTempPcmPath)
        mRecorder.reset()
        mRecorder.startRecord(recorderParams)
    }

    /**
     * Gives up audio focus even when the recorder is not running; `stopRecord` is called only
     * while recording.
     */
    private fun stopRecord() {
        mAudioFocusManager?.abandon()
        if (mRecorder.mIsRecording) {
            mRecorder.stopRecord()
        }
    }

    /**
     * Uses the recorder's cancel instead of stop, and only while it is recording; audio focus is
     * abandoned either way.
     */
    private fun cancelRecord() {
        mAudioFocusManager?.abandon()
        if (mRecorder.mIsRecording) {
            mRecorder.cancel()
        }
    }

}
