/*
 * Wraps the system AudioManager to request and give up audio focus, and turns focus changes into
 * one Boolean callback. The constructor builds a single change listener, and both request() and
 * abandon() use that same object. Every kind of loss reports false, and only a full gain reports
 * true. Callers set the callback with setFocusListener, call request before playback and abandon
 * after it, and call release last.
 */
package com.iflytek.aitoolbox.audiofocus

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Build

import com.iflytek.aitoolbox.utils.LogFactory

class AudioFocusManager(context: Context) {
    companion object {
        private const val TAG = "AudioFocusManager"
    }
    /**
     * Only the result mapping inside request() takes this lock; no other method uses it.
     */
    private val focusLock: Any = Any()
    private var mAudioManager: AudioManager? = null
    private var onAudioFocusChangeListener: OnAudioFocusChangeListener
    private var mFocusListener: ((Boolean) -> Unit)? = null

    init {
        // The service is looked up through the application context, and the passed context is not
        // stored; the nullable cast yields null instead of throwing if no service is returned.
        mAudioManager =  context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        onAudioFocusChangeListener =
            OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    // Ducking, transient loss and permanent loss all collapse to false, so the
                    // callback cannot tell them apart.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        // 暂时失去Audio Focus,但是允许持续播放音频(以很低的音量),不需要完全停止播放
                        mFocusListener?.invoke(false)
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        // 暂时失去 Audio Focus，并会很快再次获得. 必须停止Audio的播放,但是因为可能会很快再次获得AudioFocus,这里可以不释放media资源;
                        mFocusListener?.invoke(false)
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        // 失去了 Audio Focus，并将会持续很长的时间.
                        mFocusListener?.invoke(false)
                    }
                    // Only AUDIOFOCUS_GAIN reports true; other codes, such as the transient gain
                    // codes, match no branch and report nothing.
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        mFocusListener?.invoke(true)
                    }
                }
            }
    }

    /**
     * 尝试获取 AudioFocus 权限。
     */
    fun request() {
        var audioFocusRequestResult: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asks for exclusive transient focus for spoken media and refuses delayed gain, so the
            // request is answered at once as granted or failed.
            val requestFocus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                ).setOnAudioFocusChangeListener(onAudioFocusChangeListener)
                .setAcceptsDelayedFocusGain(false)
                .build()
            // After release() has cleared the manager, this is null and maps to false below.
            val audioFocusRequest = mAudioManager?.requestAudioFocus(requestFocus)
            synchronized(focusLock) {
                // Any code other than GRANTED, including null, becomes false; the value is only
                // logged and is neither returned nor passed to the focus callback.
                audioFocusRequestResult =
                    when (audioFocusRequest) {
                        AudioManager.AUDIOFOCUS_REQUEST_FAILED ->
                            false

                        AudioManager.AUDIOFOCUS_REQUEST_GRANTED ->
                            true

                        else ->
                            false
                    }
            }
            LogFactory.i(TAG, "===========>GAIN FOCUS:" + audioFocusRequestResult + "<===========")
        } else {
            // Before O the stream-based call is used: KitKat and later ask for exclusive transient
            // focus, and older versions ask for plain GAIN. In both cases the result is discarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mAudioManager?.requestAudioFocus(
                    onAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                )
            } else {
                mAudioManager?.requestAudioFocus(
                    onAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        }
    }

    /**
     * 尝试释放 AudioFocus 权限。
     */
    fun abandon() {
        // Uses the listener-based call on every version, including those where request()
        // registered an AudioFocusRequest; it does nothing once release() has run.
        mAudioManager?.abandonAudioFocus(onAudioFocusChangeListener)
    }

    /**
     * 释放资源
     */
    fun release() {
        // After this, request() and abandon() do nothing and focus changes reach no callback, so
        // abandon() should be called before release() if focus is still held.
        mAudioManager = null
        mFocusListener = null
    }


    /**
     * 设置焦点监听
     */
    fun setFocusListener(listener: (Boolean) -> Unit) {
        // Replaces any earlier callback; only one is held at a time.
        this.mFocusListener = listener
    }
}
