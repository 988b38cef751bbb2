/*
 * Records raw PCM audio from the device microphone on a background thread, streams every buffer to
 * optional listeners and a PCM file, and can wrap the result into a WAV file at the end. A state
 * property drives the whole flow: startRecord builds an AudioRecord and launches the worker, the
 * worker loops while the state is RECORDING, and stopRecord, cancel or reset end the loop by
 * changing that state from another thread. State, error and finished-file callbacks are posted to
 * the main looper, while stream, sound-level and FFT callbacks run on the worker thread.
 */
package com.iflytek.aitoolbox.recorder

import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.iflytek.aitoolbox.recorder.fft.FFTUtils
import com.iflytek.aitoolbox.recorder.listener.RecordDataListener
import com.iflytek.aitoolbox.recorder.listener.RecordFFTListener
import com.iflytek.aitoolbox.recorder.listener.RecordSoundListener
import com.iflytek.aitoolbox.recorder.listener.RecordStateListener
import com.iflytek.aitoolbox.utils.ByteUtils
import com.iflytek.aitoolbox.utils.WavUtils
import com.iflytek.aitoolbox.utils.create
import com.iflytek.aitoolbox.utils.isAFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.pow

class EAudioRecorder : IRecorder {

    /**
     * 录音状态标志
     */
    var mIsRecording = false
        /**
         * Set to true only by the worker once the file setup begins, and cleared by recordError,
         * by cancellation and by the worker's finally block.
         */
        private set
    /**
     * 录音参数
     */
    internal lateinit var mCurrentConfig: RecordConfig
    /**
     * wav歌曲保存路径
     */
    private var mCurrentWavPath: String = ""
    /**
     * pcm歌曲保存路径
     */
    private var mCurrentPCMPath: String = ""
    /**
     * wav文件
     */
    private lateinit var mCurrentWavFile: File
    /**
     * pcm文件
     */
    private lateinit var mCurrentPcmFile: File
    /**
     * 录音时间
     */
    private var mRecordTime = 0
    /**
     * 开始录音时间
     */
    private var mStartRecordTime = 0L
    /**
     * 音频录制器
     */
    private var mAudioRecord: AudioRecord? = null
    /**
     * buffer 大小
     */
    private var mCurrentBufferSize = 0

    /**
     * Posts callbacks to the UI thread; releaseRecorder clears everything still queued here.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs the workers one at a time, so a recording started while the previous worker is still
     * finishing begins only after that worker has ended.
     */
    private val mExecutor = Executors.newSingleThreadExecutor()

    /**
     * The setter runs on every assignment, even when the value does not change, so each state
     * write queues one state callback. Volatile, as other threads write it while the worker loops.
     */
    @Volatile
    private var mCurrentState: RecordState = RecordState.IDLE
        set(value) {
            field = value
            notifyState()
        }

    private var mStateListener: RecordStateListener? = null
    private var mDataListener: RecordDataListener? = null
    private var mSoundListener: RecordSoundListener? = null
    private var mFftListener:RecordFFTListener?=null

    enum class RecordState {
        IDLE,//空闲
        RECORDING,//录音中
        STOP,//停止
        FINISH,//完成
        CANCEL//取消
    }

    /**
     * The config is stored before the state check, so a rejected call still replaces it; an
     * accepted call returns at once while recording continues on the worker thread.
     */
    override fun startRecord(config: RecordConfig) {
        mCurrentConfig = config
        if (mCurrentState != RecordState.IDLE && mCurrentState != RecordState.STOP) {
            mStateListener?.onRecordError("Can't start recording in idle or stop state")
            return
        }
        createRecorder()
        recordProcess()
    }

    private fun createRecorder() {
        // Any previous AudioRecord is released first; it is not cancelled here because the state
        // check has already ruled out RECORDING.
        releaseRecorder()
        if (::mCurrentConfig.isInitialized) {
            // This minimum size in bytes is used for the AudioRecord, for every read and for the
            // WAV copy buffer.
            mCurrentBufferSize =
                AudioRecord.getMinBufferSize(
                    mCurrentConfig.sampleRate,
                    mCurrentConfig.channelConfig,
                    mCurrentConfig.encodingConfig
                )
            mCurrentWavPath = mCurrentConfig.recordPath
            mCurrentPCMPath = mCurrentConfig.recordPCMPath
            mAudioRecord = AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                mCurrentConfig.sampleRate,
                mCurrentConfig.channelConfig,
                mCurrentConfig.encodingConfig,
                mCurrentBufferSize
            )
        } else {
            mStateListener?.onRecordError("Record config must not be null!")
        }
    }

    private fun recordProcess() {
        // Keeps the blocking reads and file I/O off the caller's thread.
        mExecutor.execute {
            startPCMRecorder()
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun startPCMRecorder() {
        // Reached when createRecorder found no config or the PCM path is empty; setting IDLE
        // queues a state callback ahead of the error.
        if (TextUtils.isEmpty(mCurrentPCMPath) || mAudioRecord == null || mCurrentBufferSize == 0) {
            mCurrentState = RecordState.IDLE
            recordError("Record config must not be null!")
            return
        }
        mIsRecording = true
        // The duration is timed from here, so file setup counts toward the reported time.
        mStartRecordTime = System.currentTimeMillis()
        try {
            mCurrentPcmFile = File(mCurrentPCMPath)
            // A bare file name has no parent, and directory creation is skipped.
            mCurrentPcmFile.parent?.let {
                //保存路径不存在的话则创建这个路径
                val parentFile = File(it)
                if (!parentFile.exists()) {
                    parentFile.mkdirs()
                }
            }
            mCurrentPcmFile.create()
            if (!mCurrentPcmFile.isAFile()) {
                mCurrentState = RecordState.IDLE
                return recordError("Record file must not be null!")
            }
            if (mCurrentConfig.format == RecordConfig.RecordFormat.WAV) {
                mCurrentWavFile = File(mCurrentWavPath)
                mCurrentWavFile.parent?.let {
                    //保存路径不存在的话则创建这个路径
                    val parentFile = File(it)
                    if (!parentFile.exists()) {
                        parentFile.mkdirs()
                    }
                }
                mCurrentWavFile.create()
                if (!mCurrentWavFile.isAFile()) {
                    mCurrentState = RecordState.IDLE
                    return recordError("Record file must not be null!")
                }
            }
        } catch (e: Exception) {
            mCurrentState = RecordState.IDLE
            return recordError("Create record file error:${e.message}")
        }
        var fos: FileOutputStream? = null
        var fis: FileInputStream? = null
        var wavFos: FileOutputStream? = null
        // From here on the loop runs until another thread writes STOP, CANCEL or IDLE.
        mCurrentState = RecordState.RECORDING
        try {
            fos = FileOutputStream(mCurrentPcmFile)
            mAudioRecord?.startRecording()
            val byteBuffer = ByteArray(mCurrentBufferSize)
            while (mCurrentState == RecordState.RECORDING) {
                // Each pass blocks until a buffer is read, hands a short-sample copy to the
                // listeners and appends the raw bytes to the PCM file.
                // Only the bytes read are used; an error code skips the pass, and a recorder
                // released meanwhile ends the loop.
                val readSize = mAudioRecord?.read(byteBuffer, 0, mCurrentBufferSize) ?: break
                if (readSize <= 0) continue
                val shortArray = ByteUtils.toShorts(byteBuffer.copyOf(readSize))
                notifyData(shortArray)
                fos.write(byteBuffer, 0, readSize)
            }
            mAudioRecord?.stop()
            // A cancel skips the WAV step and the data callback; files created earlier stay on
            // disk.
            if (mCurrentState == RecordState.CANCEL) {
                mIsRecording = false
                mCurrentState = RecordState.IDLE
                return
            }
            // The WAV file is a header followed by a byte copy of the PCM file, after which the
            // PCM file is deleted so only the WAV remains.
            if (mCurrentConfig.format == RecordConfig.RecordFormat.WAV) {
                fis = FileInputStream(mCurrentPcmFile)
                wavFos = FileOutputStream(mCurrentWavFile)

                //PCM文件大小
                val totalSize = fis.channel.size()

                //totalDataLen = 文件大小 + 36
                val totalDataLen = fis.channel.size() + 36

                val sampleRate = mCurrentConfig.sampleRate
                val channels = mCurrentConfig.channelConfig
                wavFos.write(
                    WavUtils.generateWavHeader(
                        totalSize,
                        totalDataLen,
                        sampleRate,
                        channels
                    )
                )
                fis.copyTo(wavFos, mCurrentBufferSize)
                fis.close()
                wavFos.close()
                mCurrentPcmFile.delete()
            }

            //统计录音实际时间
            mRecordTime = ((System.currentTimeMillis() - mStartRecordTime) / 1000).toInt()
            // The seconds are truncated, so 2.9 s gives 2, and anything under one second would
            // give 0, which is raised to 1.
            if (mRecordTime <= 0) {
                mRecordTime = 1
            }
            // The finally block then sets IDLE, so the state listener sees FINISH followed by
            // IDLE, and the file callback runs after the FINISH callback.
            mCurrentState = RecordState.FINISH
            // The duration is taken now, as the finally block resets mRecordTime.
            val recordTime = mRecordTime
            mMainHandler.post {
                if (mCurrentConfig.format == RecordConfig.RecordFormat.WAV) {
                    mDataListener?.recordParams(mCurrentWavFile, recordTime)
                } else {
                    mDataListener?.recordParams(mCurrentPcmFile, recordTime)
                }
            }
        } catch (e: Exception) {
            recordError("Record error:${e.message}")
        } finally {
            // This block runs after success, cancel and error alike, so every path ends in IDLE
            // with mIsRecording false, 100 ms after the loop ends.
            Thread.sleep(100)
            mRecordTime = 0
            mCurrentState = RecordState.IDLE
            mIsRecording = false
            fos?.close()
            fis?.close()
            wavFos?.close()
        }
    }

    /**
     * Runs on the worker thread, once per buffer; FFT data is computed only when an FFT listener
     * is set.
     */
    private fun notifyData(byteBuffer: ShortArray) {
        mDataListener?.streamData(byteBuffer)
        mSoundListener?.apply {
            soundSize(getDb(byteBuffer))
        }
        if (mFftListener!=null){
            FFTUtils.generateFFTData(byteBuffer)?.let {
                mFftListener?.fftData(it)
            }
        }
    }

    /**
     * Squares are summed as Long so large samples do not overflow; the sum is divided by the fixed
     * 1024.0 whatever the buffer length. For example, 1024 samples of value 32 sum to 1048576,
     * giving 1024 and about 30.1 dB, while an all-zero buffer gives log10(0), which is negative
     * infinity.
     */
    private fun getDb(shortArray: ShortArray) = 10.0 * log10(shortArray.sumOf {
        it * it.toLong()
    } / 1024.0)

    /**
     * mIsRecording is cleared at once on the calling thread, while the listener is told later on
     * the main thread.
     */
    private fun recordError(errorMsg: String) {
        mIsRecording = false
        mMainHandler.post { mStateListener?.onRecordError(errorMsg) }
    }

    /**
     * The posted block reads mCurrentState when it runs, not when it was queued, so quick
     * successive changes can report the later state more than once; STOP and IDLE also reset the
     * shown level to 0.
     */
    internal fun notifyState() {
        mMainHandler.post {
            mStateListener?.onRecordStateChanged(mCurrentState)
            if (mCurrentState == RecordState.STOP || mCurrentState == RecordState.IDLE) {
                mSoundListener?.soundSize(0.0)
            }
        }
    }

    /**
     * 音频分贝
     */
    private fun getDb(data: ByteArray): Int {
        val length = if (data.size > 128) 128 else data.size
        var v = 0.0
        for (i in 8 until length) {
            v += data[i].toDouble()
        }
        val ratio = v / (length - 8) * 65536 / 128.0f
        val db = (20 * log10(ratio)).toInt()
        return if (db < 0) 27 else db
    }

    /**
     * 音频增益
     */
    private fun amplifyPCMData(originData: ByteArray): ByteArray {
        val volume = 6.0f
        val ratio = 10.0.pow((volume / 20).toDouble())
        val amplifyArray = ByteArray(originData.size)
        for (i in originData.indices) {
            var decodeValue = (originData[i] * ratio).toInt()
            when {
                decodeValue < -128 -> {
                    decodeValue = -128
                }
                decodeValue > 127 -> {
                    decodeValue = 127
                }
            }
            amplifyArray[i] = decodeValue.toByte()
        }
        return amplifyArray
    }

    /**
     * If recording, cancel ends the worker loop; removing pending posts drops any queued state,
     * error or file callbacks.
     */
    override fun releaseRecorder() {
        mAudioRecord?.apply {
            if (mCurrentState == RecordState.RECORDING) {
                cancel()
            }
            mMainHandler.removeCallbacksAndMessages(null)
            release()
        }
        mAudioRecord = null
    }

    /**
     * Ending the loop with STOP lets the worker finish the file, convert it to WAV if needed and
     * report it.
     */
    override fun stopRecord() {
        mCurrentState = RecordState.STOP
    }

    /**
     * Ending the loop with CANCEL makes the worker skip the conversion and the file callback.
     */
    override fun cancel() {
        mCurrentState = RecordState.CANCEL
    }

    /**
     * Writing IDLE during recording also ends the loop, and because IDLE is not CANCEL the worker
     * finishes and reports the file just as it does after STOP.
     */
    fun reset() {
        mCurrentState = RecordState.IDLE
    }

    /**
     * Only one listener of each kind is kept; a later call replaces the earlier one.
     */
    override fun setStateListener(stateListener: RecordStateListener) {
        mStateListener = stateListener
    }

    override fun setDataListener(dataListener: RecordDataListener) {
        mDataListener = dataListener
    }

    override fun setSoundListener(soundListener: RecordSoundListener) {
        mSoundListener = soundListener
    }

    override fun setFftListener(fftListener: RecordFFTListener) {
        mFftListener = fftListener
    }
}
