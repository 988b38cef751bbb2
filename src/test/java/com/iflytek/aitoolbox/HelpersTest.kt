/*
 * Plain JUnit tests, without the Robolectric runner, for small helpers: code-to-enum mapping,
 * error text, the File, copy and JSON extensions from Exts.kt, and the path from PCM bytes to FFT
 * spectrum bytes. Each test builds its own inputs, and the file checks work in a fresh temp
 * directory.
 */
package com.iflytek.aitoolbox

import com.iflytek.aitoolbox.evaluator.engine.wss.ProcessingType
import com.iflytek.aitoolbox.evaluator.engine.wss.WssEvaluateEntity
import com.iflytek.aitoolbox.evaluator.factory.options.EngineType
import com.iflytek.aitoolbox.exception.EvaluatorErrorWrapper
import com.iflytek.aitoolbox.recorder.fft.FFTUtils
import com.iflytek.aitoolbox.utils.ByteUtils
import com.iflytek.aitoolbox.utils.create
import com.iflytek.aitoolbox.utils.createFileByDeleteOldFile
import com.iflytek.aitoolbox.utils.createOrExistsDir
import com.iflytek.aitoolbox.utils.isAFile
import com.iflytek.aitoolbox.utils.killPunctuation
import com.iflytek.aitoolbox.utils.objectDeepCopy
import com.iflytek.aitoolbox.utils.parseJson
import com.iflytek.aitoolbox.utils.toJson
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HelpersTest {

    @Test
    fun mapsCodesAndDescribesErrors() {
        assertEquals(EngineType.ENGINE_TYPE_MSC, EngineType.toEnum(1))
        assertEquals(EngineType.ENGINE_TYPE_WSS, EngineType.toEnum(2))
        // An unknown engine code such as 5 is expected to map to WSS, and an unknown processing
        // type such as 3 to EVALUATING.
        assertEquals(EngineType.ENGINE_TYPE_WSS, EngineType.toEnum(5))
        assertEquals(ProcessingType.TRACKING, ProcessingType.fromType(2))
        assertEquals(ProcessingType.EVALUATING, ProcessingType.fromType(1))
        assertEquals(ProcessingType.EVALUATING, ProcessingType.fromType(3))
        // Only the end of toString is checked: the error name, a hyphen, its description, a colon
        // and the message.
        assertTrue(EvaluatorErrorWrapper(EvaluatorErrorWrapper.Error.ERROR_WEBSOCKET, "timeout", "sid").toString()
            .endsWith(" ERROR_WEBSOCKET-WebSocket connect error:timeout"))
    }

    @Test
    fun fileJsonCopyAndPunctuationExtensions() {
        val dir = Files.createTempDirectory("exts").toFile()
        val file = File(dir, "a/b.txt")
        assertFalse(file.isAFile())
        // mkdirs creates the missing directory "a", so create then only has to make the file.
        assertTrue(file.parentFile.createOrExistsDir())
        file.create()
        file.writeText("old")
        // The old file, with its text, is deleted and an empty one created, so its length
        // afterwards is 0.
        assertTrue(file.createFileByDeleteOldFile())
        assertTrue(file.isAFile() && file.length() == 0L)
        // The path now names a regular file, so createOrExistsDir returns its isDirectory, false,
        // without calling mkdirs.
        assertFalse(file.createOrExistsDir())

        val list = arrayListOf<Short>(1, 2, 3)
        // ArrayList and Short are Serializable, so the serialization round trip succeeds and gives
        // a different, equal list.
        val copy = list.objectDeepCopy()
        assertNotSame(list, copy)
        assertEquals(list, copy)

        val entity = WssEvaluateEntity(
            WssEvaluateEntity.Business("speex-wb", "ssb", "read_word", "0", "1", "", "[word]\napple"),
            WssEvaluateEntity.Common("app"), WssEvaluateEntity.Data("", 0)
        )
        val json = entity.toJson()
        assertTrue(json, json.contains("\"common\":{\"appid\":\"app\"}"))
        assertEquals(entity, json.parseJson(WssEvaluateEntity::class.java))
        // \p{P} removes the comma and the exclamation mark, and trim then drops the outer spaces;
        // the inner space stays.
        assertEquals("Hello world", " Hello, world! ".killPunctuation())
    }

    @Test
    fun fftOfATonePeaksAtItsFrequency() {
        assertNull(FFTUtils.generateFFTData(ShortArray(1000)))
        // 4000 samples, as the recorder reads them, padded to 4096: 1000 Hz falls in bin 256.
        val tone = ByteUtils.toShorts(Microphone.tone(1000.0, 0.25, 100))
        val spectrum = FFTUtils.generateFFTData(tone)!!
        // 4000 samples are padded to n = 4096, and FFT returns n / 2 = 2048 bins.
        assertEquals(2048, spectrum.size)
        // Bin k lies at k * 16000 / 4096 Hz, so 1000 Hz gives k = 1000 * 4096 / 16000 = 256
        // exactly.
        assertEquals(256, spectrum.indices.maxByOrNull { spectrum[it] })
        // FFT scales by 2 / count, so amplitude 100 gives about 100; toSoftBytes truncates toward
        // zero, so slightly less than 100 becomes 99 or below.
        assertTrue(spectrum[256] in 95..100)
        // Bin 100 lies near 391 Hz, far from the tone, so only a little leakage is expected there.
        assertTrue(spectrum[100] < 3)
    }
}
