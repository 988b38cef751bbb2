/*
 * Checks, through Robolectric's shadow AudioManager, that AudioFocusManager asks for transient
 * exclusive focus, reports focus changes to its listener as a Boolean, and abandons with the
 * listener it registered. The shadow keeps the last request, so the test drives focus changes by
 * calling that request's listener directly.
 */
package com.iflytek.aitoolbox

import android.content.Context
import android.media.AudioManager
import com.iflytek.aitoolbox.audiofocus.AudioFocusManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioFocusManagerTest {

    @Test
    fun requestsAbandonsAndReportsGainAsTrueAndEveryLossAsFalse() {
        val context = RuntimeEnvironment.getApplication()
        val audioManager = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val heard = ArrayList<Boolean>()
        val manager = AudioFocusManager(context).apply { setFocusListener { heard += it } }
        manager.request()
        val request = audioManager.lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, request.durationHint)
        listOf(
            AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
        ).forEach { request.listener.onAudioFocusChange(it) }
        // Only AUDIOFOCUS_GAIN becomes true; each of the three loss kinds, the duckable one
        // included, becomes false.
        assertEquals(listOf(true, false, false, false), heard)
        manager.abandon()
        // assertSame requires the identical listener object that was registered, not just an equal
        // one.
        assertSame(request.listener, audioManager.lastAbandonedAudioFocusListener)
    }
}
