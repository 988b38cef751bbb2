package com.iflytek.aitoolbox

import android.content.Context
import android.media.AudioManager
import com.iflytek.aitoolbox.evaluator.SWEvaluator
import com.iflytek.aitoolbox.evaluator.engine.OnEngineCallback
import com.iflytek.aitoolbox.evaluator.engine.wss.InitParams
import com.iflytek.aitoolbox.evaluator.engine.wss.ProcessingParams
import com.iflytek.aitoolbox.evaluator.engine.wss.WssEngine
import com.iflytek.aitoolbox.exception.EvaluatorErrorWrapper
import java.io.File
import java.nio.file.Files
import java.util.Queue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SWEvaluatorTest {
    private val events = ArrayList<String>()
    private val callback = object : OnEngineCallback {
        override fun success(result: String) { events += "success" }
        override fun error(error: EvaluatorErrorWrapper) { events += error.error.name }
        override fun cancel() { events += "cancel" }
    }

    @Test
    fun doesNothingBeforeInitAndAfterReleaseAndRequestsFocusOnStart() {
        val context = RuntimeEnvironment.getApplication()
        val dir = Files.createTempDirectory("eval").toFile()
        val params = ProcessingParams("x", "read_word", File(dir, "a.wav").path, File(dir, "a.pcm").path)
        val evaluator = SWEvaluator()
        // Before initEngine these calls are expected to do nothing: no callback fires and nothing
        // throws.
        evaluator.start(params, callback)
        evaluator.stop()
        evaluator.cancel()
        evaluator.reset()

        evaluator.initEngine(context, InitParams("app", "ws://127.0.0.1:1"))
        evaluator.start(params, callback)
        val audioManager = shadowOf(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertNotNull(audioManager.lastAudioFocusRequest)
        // await runs the main looper, so the error from the refused connection can be delivered.
        assertTrue(Microphone.await(5.0) { events.isNotEmpty() })
        evaluator.cancel()
        // The error arrives once, before the cancel, and cancel still reports after an error.
        assertEquals(listOf("ERROR_WEBSOCKET", "cancel"), events)

        evaluator.releaseEngine()
        evaluator.start(params, callback)
        evaluator.cancel()
        // After releaseEngine, start and cancel add no events; await returning false after half a
        // second is the passing outcome.
        assertFalse(Microphone.await(0.5) { events.size > 2 })
    }

    @Test
    fun streamDataCutsWholeFramesOf320AndCarriesTheRest() {
        val engine = WssEngine()
        @Suppress("UNCHECKED_CAST")
        val queue = WssEngine::class.java.getDeclaredField("mQueue").apply { isAccessible = true }.get(engine) as Queue<List<Short>>
        engine.streamData(ShortArray(500) { it.toShort() })
        // 500 samples make one 320-sample frame and leave 180 carried.
        assertEquals(1, queue.size)
        engine.streamData(ShortArray(500) { (500 + it).toShort() })
        // 180 + 500 = 680 samples make two more frames, three in total.
        assertEquals(3, queue.size)
        // 40 samples are carried over; a short buffer adds to them without a whole frame.
        engine.streamData(ShortArray(200) { (1000 + it).toShort() })
        assertEquals(3, queue.size)
        engine.streamData(ShortArray(80) { (1200 + it).toShort() })
        // 240 + 80 = 320 fills the fourth frame exactly, leaving nothing carried.
        assertEquals(4, queue.size)
        val samples = queue.flatMap { frame -> assertEquals(320, frame.size); frame }
        // Flattened, the frames give 0..1279 in order, so no sample is lost, repeated or reordered
        // across the carries.
        assertEquals((0 until 1280).map { it.toShort() }, samples)

        // Audio left from an earlier session is not sent in the next one.
        engine.streamData(ShortArray(400))
        engine.init(RuntimeEnvironment.getApplication(), InitParams("app", "ws://127.0.0.1:1"))
        engine.start(ProcessingParams("x", "read_word", "a.wav", "a.pcm"), callback)
        engine.streamData(ShortArray(320) { 1 })
        // Only the new frame is queued: the five earlier frames are gone, and so are the 80
        // carried zeros, which would otherwise make this frame 80 zeros followed by 240 ones.
        assertEquals(listOf(List<Short>(320) { 1 }), queue.toList())
    }
}
