/*
 * Runs EAudioRecorder end to end while the test Microphone plays a one-second 440 Hz tone. Each
 * test starts a recording, waits until the sound has been read, stops or cancels, and then checks
 * the state sequence, the listener callbacks and the files left on disk. Every listener appends to
 * a field of the test instance. States and finished are only checked inside Microphone.await,
 * which runs the main looper before each check, so callbacks posted to it have been delivered.
 */
package com.iflytek.aitoolbox

import com.iflytek.aitoolbox.recorder.EAudioRecorder
import com.iflytek.aitoolbox.recorder.EAudioRecorder.RecordState
import com.iflytek.aitoolbox.recorder.RecordConfig
import com.iflytek.aitoolbox.recorder.listener.RecordDataListener
import com.iflytek.aitoolbox.recorder.listener.RecordFFTListener
import com.iflytek.aitoolbox.recorder.listener.RecordSoundListener
import com.iflytek.aitoolbox.recorder.listener.RecordStateListener
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EAudioRecorderTest {
    private val dir: File = Files.createTempDirectory("rec").toFile()
    private val sound = Microphone.tone(440.0, 1.0)
    private val states = ArrayList<RecordState>()
    private val samples = ArrayList<Short>()
    private val levels = ArrayList<Double>()
    private val spectra = ArrayList<ByteArray>()
    /**
     * Set by recordParams to the reported file and duration; null means no recording has finished
     * since it was last cleared, which the cancel check relies on.
     */
    private var finished: Pair<File, Int>? = null
    private val recorder = EAudioRecorder().apply {
        setStateListener(object : RecordStateListener {
            override fun onRecordStateChanged(state: RecordState) { states += state }
            // Any recorder error fails the test at once, because the callback throws.
            override fun onRecordError(error: String) = throw AssertionError(error)
        })
        setDataListener(object : RecordDataListener {
            override fun streamData(shortBuffer: ShortArray) { synchronized(samples) { samples.addAll(shortBuffer.toList()) } }
            override fun recordParams(file: File, duration: Int) { finished = file to duration }
        })
        setSoundListener(object : RecordSoundListener {
            override fun soundSize(soundSize: Double) { synchronized(levels) { levels += soundSize } }
        })
        setFftListener(object : RecordFFTListener {
            override fun fftData(data: ByteArray) { synchronized(spectra) { spectra += data } }
        })
    }

    /**
     * Installs a fresh Microphone so the recording starts at the beginning of the sound, waits up
     * to 5 s for the whole sound to be read, then stops. It returns only once the finish callback
     * has fired and the states end in IDLE.
     */
    private fun record(config: RecordConfig): File {
        val mic = Microphone(sound).install()
        recorder.startRecord(config)
        assertTrue(Microphone.await(5.0) { mic.played })
        recorder.stopRecord()
        assertTrue(Microphone.await(5.0) { finished != null && states.last() == RecordState.IDLE })
        return finished!!.first
    }

    @Test
    fun recordsWavWithHeaderAndDeletesTempPcm() {
        val pcm = File(dir, "a/temp.pcm")
        val wav = record(RecordConfig(recordPath = File(dir, "b/out.wav").path, recordPCMPath = pcm.path))
        assertEquals(File(dir, "b/out.wav"), wav)
        assertFalse(pcm.exists())
        // The tone is 16000 samples, or 32000 bytes at Microphone.BYTES_PER_SECOND, and the
        // recorder is expected to report that as 1 second.
        assertEquals(1, finished!!.second)
        assertTrue(states.containsAll(listOf(RecordState.RECORDING, RecordState.STOP, RecordState.FINISH)))
        val bytes = wav.readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size is the file length minus 8 bytes ("RIFF" and the size field), which
        // matches WavUtils' totalDataLen of PCM size + 36.
        assertEquals(bytes.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(1.toShort(), header.getShort(22))
        assertEquals(16000, header.getInt(24))
        // Byte rate = 16000 Hz * 2 bytes per mono 16-bit sample = 32000, WavUtils' sampleRate *
        // blockAlign.
        assertEquals(32000, header.getInt(28))
        assertEquals(16.toShort(), header.getShort(34))
        assertEquals("data", String(bytes, 36, 4))
        // The data chunk covers every byte after the 44-byte header, including silence read after
        // the tone ended.
        assertEquals(bytes.size - 44, header.getInt(40))
        // The data is the microphone's bytes as they came, and the listeners saw them as samples.
        assertArrayEquals(sound, bytes.copyOfRange(44, 44 + sound.size))
        // Sample 1 is (int)(8000 * sin(2π * 440 / 16000)) ≈ 1375; sample 0 is 0 and would not show
        // whether the bytes were paired low byte first.
        assertEquals((8000 * sin(2 * PI * 440 / 16000)).toInt().toShort(), samples[1])
        // Only some level has to exceed 60, so quiet buffers at the start or end do not fail the
        // test.
        assertTrue(levels.any { it > 60 })
        assertTrue(spectra.isNotEmpty())
    }

    /**
     * A start issued right after stopRecord, before the first file is done, must still deliver the
     * first file, yet keep the state at RECORDING for the second session until its own stop.
     */
    @Test
    fun startRightAfterStopRecordsUntilItsOwnStop() {
        Microphone(sound).install()
        val first = File(dir, "first.wav")
        recorder.startRecord(RecordConfig(recordPath = first.path, recordPCMPath = File(dir, "first.pcm").path))
        assertTrue(Microphone.await(5.0) { states.lastOrNull() == RecordState.RECORDING })
        recorder.stopRecord()
        val second = File(dir, "second.wav")
        recorder.startRecord(RecordConfig(recordPath = second.path, recordPCMPath = File(dir, "second.pcm").path))
        assertTrue(Microphone.await(5.0) { finished?.first == first && states.last() == RecordState.RECORDING })
        // await returns false when its condition never holds, so half a second spent at RECORDING
        // shows the first stop did not end the second session.
        assertFalse(Microphone.await(0.5) { states.last() != RecordState.RECORDING })
        recorder.stopRecord()
        assertTrue(Microphone.await(5.0) { finished?.first == second && states.last() == RecordState.IDLE })
        // Both files hold data past the 44-byte header, so neither session lost its audio to the
        // other.
        assertTrue(first.length() > 44 && second.length() > 44)
    }

    @Test
    fun recordsPcmAndCancelEndsWithoutAFile() {
        val pcm = File(dir, "only.pcm")
        // In PCM format no recordPath is given, and the reported file is expected to be the
        // recordPCMPath file.
        assertEquals(pcm, record(RecordConfig(format = RecordConfig.RecordFormat.PCM, recordPCMPath = pcm.path)))
        assertArrayEquals(sound, pcm.readBytes().copyOf(sound.size))

        // Cleared so the cancel checks see only what happens after this start.
        finished = null
        states.clear()
        recorder.startRecord(RecordConfig(format = RecordConfig.RecordFormat.PCM, recordPCMPath = File(dir, "cancelled.pcm").path))
        assertTrue(Microphone.await(5.0) { states.lastOrNull() == RecordState.RECORDING })
        recorder.cancel()
        // CANCEL is only a passing state; the session is over once mIsRecording is false and the
        // states end in IDLE.
        assertTrue(Microphone.await(5.0) { !recorder.mIsRecording && states.last() == RecordState.IDLE })
        assertTrue(states.contains(RecordState.CANCEL))
        // A cancelled recording never calls recordParams.
        assertNull(finished)
        recorder.releaseRecorder()
    }
}
