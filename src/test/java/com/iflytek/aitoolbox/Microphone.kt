/*
 * The test device's microphone: feeds Robolectric's ShadowAudioRecord with 16 kHz mono 16-bit PCM
 * (a WAV's 44-byte header is skipped), paced in real time, and silence once the sound has played.
 * Also waits for what other threads post to the main looper, which Robolectric keeps paused.
 */
package com.iflytek.aitoolbox

import android.os.Looper
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

class Microphone(sound: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    private val pcm = if (sound.size > 44 && String(sound, 0, 4) == "RIFF") sound.copyOfRange(44, sound.size) else sound
    @Volatile
    private var position = 0L
    private var startNanos = 0L

    /** True once the whole sound has been read. */
    val played get() = position >= pcm.size

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        if (startNanos == 0L) startNanos = System.nanoTime()
        val due = startNanos + (position + sizeInBytes) * 1_000_000_000L / BYTES_PER_SECOND
        while (System.nanoTime() < due) Thread.sleep(1)
        for (i in 0 until sizeInBytes) {
            val at = position + i
            audioData[offsetInBytes + i] = if (at < pcm.size) pcm[at.toInt()] else 0
        }
        position += sizeInBytes
        return sizeInBytes
    }

    fun install(): Microphone = apply { ShadowAudioRecord.setSource(this) }

    companion object {
        const val BYTES_PER_SECOND = 32000

        fun of(file: File) = Microphone(file.readBytes())

        /** Little-endian 16-bit PCM of a sine tone. */
        fun tone(hz: Double, seconds: Double, amplitude: Int = 8000): ByteArray {
            val samples = (seconds * 16000).toInt()
            val bytes = ByteArray(samples * 2)
            for (i in 0 until samples) {
                val v = (amplitude * sin(2 * PI * hz * i / 16000)).toInt()
                bytes[2 * i] = v.toByte()
                bytes[2 * i + 1] = (v shr 8).toByte()
            }
            return bytes
        }

        /** Runs the main looper until [done] holds; false if [seconds] pass first. */
        @JvmStatic
        fun await(seconds: Double, done: () -> Boolean): Boolean {
            val end = System.nanoTime() + (seconds * 1e9).toLong()
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
                Thread.sleep(10)
            }
            return false
        }
    }
}
