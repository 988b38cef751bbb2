/*
 * Drives DiyIflySpeechIse through its jsmethod_ entry points against EvaluationServer on a free
 * loopback port, while the test Microphone plays a one-second 300 Hz tone. Each call gets a
 * UZModuleContext whose callback appends every reply to a list, and the tests wait on those lists
 * with Microphone.await, which also runs the main looper. setUp writes a config.xml that gives
 * android_appId, and tearDown cancels whatever is still running before it shuts the server down.
 * Results are read from each reply's result.result object: status 2 marks the final one, and its
 * data is checked for the category, text, appid and frames sent.
 */
package com.tools.diyiflyspeechise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iflytek.aitoolbox.Microphone;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.EvaluationServer;

/**
 * Calls the module as the host does, against the evaluation server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DiyIflySpeechIseTest {
    private MockWebServer server;
    private String url;
    private DiyIflySpeechIse module;
    private Microphone microphone;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reads back for the URL.
        server = EvaluationServer.start(0);
        url = "ws://127.0.0.1:" + server.getPort();
        File config = Files.createTempFile("config", ".xml").toFile();
        // This appId is the fallback the init test expects when initSdk is given an empty appId.
        Files.writeString(config.toPath(), "<widget><feature name=\"diyIflySpeechIse\">"
                + "<param name=\"android_appId\" value=\"configApp\"/></feature></widget>");
        module = new DiyIflySpeechIse(new UZWebView(RuntimeEnvironment.getApplication(), config));
        speak();
    }

    /** A new second of tone for the next recording. */
    private void speak() {
        microphone = new Microphone(Microphone.Companion.tone(300, 1.0, 8000)).install();
    }

    @After
    public void tearDown() throws Exception {
        // A throwaway reply list is used, and a cancel with nothing running is expected to do
        // nothing.
        module.jsmethod_cancelEvaluating(call("{}", new CopyOnWriteArrayList<>()));
        server.shutdown();
    }

    private static UZModuleContext call(String args, List<JSONObject> replies) throws Exception {
        return new UZModuleContext(new JSONObject(args), (ret, keep) -> replies.add(ret));
    }

    private List<JSONObject> start(String args) throws Exception {
        List<JSONObject> replies = new CopyOnWriteArrayList<>();
        module.jsmethod_startEvaluating(call(args, replies));
        return replies;
    }

    private static String data(JSONObject reply) {
        // optJSONObject gives null for a missing key, so this is only called on replies that carry
        // a result.
        return reply.optJSONObject("result").optJSONObject("result").optString("data");
    }

    private static boolean isFinal(JSONObject reply) {
        return reply.has("result") && reply.optJSONObject("result").optJSONObject("result").optInt("status") == 2;
    }

    /** Plays the whole sound, stops, and waits for the final result. */
    private JSONObject evaluate(List<JSONObject> replies) throws Exception {
        // Stop is sent only after the whole tone has been read, so the server gets all of it.
        assertTrue(Microphone.await(5, () -> microphone.getPlayed()));
        module.jsmethod_stopEvaluating(call("{}", replies));
        // Partial results may come first, so only the last reply is checked for status 2.
        assertTrue(Microphone.await(5, () -> !replies.isEmpty() && isFinal(last(replies))));
        return last(replies);
    }

    private static JSONObject last(List<JSONObject> replies) {
        return replies.get(replies.size() - 1);
    }

    @Test
    public void initSdkRepliesAndFallsBackToConfigAppId() throws Exception {
        List<JSONObject> init = new CopyOnWriteArrayList<>();
        module.jsmethod_initSdk(call("{\"appId\":\"\",\"wssUrl\":\"" + url + "\"}", init));
        // The exact JSON text is compared, so the key order status, code, msg, eventType is part
        // of the check.
        assertEquals("{\"status\":true,\"code\":0,\"msg\":\"onInitSdk\",\"eventType\":\"onInit\"}", init.get(0).toString());
        JSONObject result = evaluate(start("{\"content\":\"hello\",\"params\":{\"category\":\"read_sentence\"}}"));
        // The empty appId given to initSdk falls back to configApp from config.xml.
        assertTrue(data(result), data(result).contains("appid=configApp"));
    }

    @Test
    public void evaluatesReadWordAndSavesTheRecording() throws Exception {
        List<JSONObject> replies = start("{\"appId\":\"given\",\"wssUrl\":\"" + url + "\",\"content\":\"apple\","
                + "\"params\":{\"category\":\"read_word\",\"recordPath\":\"fs://rec/apple.wav\"}}");
        JSONObject result = evaluate(replies);
        assertEquals("onResult", result.getString("eventType"));
        assertTrue(result.getBoolean("status"));
        // read_word content is expected to reach the server as "[word]\n" followed by the word.
        assertTrue(data(result), data(result).contains("category=read_word text=[word]\napple appid=given frames="));
        File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec/apple.wav");
        // The WAV may be completed just after the result, so its size is polled for up to 2 s.
        assertTrue(Microphone.await(2, () -> wav.length() > 44));
        assertEquals("RIFF", new String(Files.readAllBytes(wav.toPath()), 0, 4));
        // The server has closed the socket after its result, so another start is accepted.
        Microphone.await(0.5, () -> false);
        List<JSONObject> again = start("{\"content\":\"pear\"}");
        // Accepted means no reply within a second: no onError for a busy session, and no result
        // because this session is never stopped.
        assertFalse(again.toString(), Microphone.await(1, () -> !again.isEmpty()));
    }

    @Test
    public void trackingForwardsPartialResultsWhileSpeaking() throws Exception {
        List<JSONObject> replies = start("{\"wssUrl\":\"" + url + "\",\"content\":\"good morning\","
                + "\"params\":{\"category\":\"read_sentence\",\"isTrack\":true}}");
        // With isTrack, a reply is expected while the tone is still playing, and the next check
        // confirms that it has not finished.
        assertTrue(Microphone.await(5, () -> !replies.isEmpty()));
        assertFalse(microphone.getPlayed());
        assertEquals("onResult", replies.get(0).getString("eventType"));
        String data = data(evaluate(replies));
        assertTrue(data, data.matches(".* maxBatch=[1-6] .*"));
    }

    @Test
    public void cancelForwardsNothingAndALaterStartWorks() throws Exception {
        // Cancelled while the socket is opening: nothing records afterwards.
        List<JSONObject> early = start("{\"wssUrl\":\"" + url + "\",\"content\":\"zero\"}");
        module.jsmethod_cancelEvaluating(call("{}", early));
        // Recording must not begin, so the microphone is not read through within 1.5 s, and no
        // reply comes at all.
        assertFalse(Microphone.await(1.5, () -> microphone.getPlayed()));
        assertTrue(early.isEmpty());
        // No wssUrl is given here, so the URL from the earlier start is expected to be kept.
        List<JSONObject> cancelled = start("{\"content\":\"one\"}");
        // Unlike the first cancel, this one comes half a second after the start.
        Microphone.await(0.5, () -> false);
        module.jsmethod_cancelEvaluating(call("{}", cancelled));
        assertFalse(Microphone.await(1.5, () -> !cancelled.isEmpty()));
        // The cancelled session read part of the tone, so a new microphone plays it from the
        // beginning for the final evaluation.
        speak();
        JSONObject result = evaluate(start("{\"content\":\"two\"}"));
        // The text is "two", so nothing from the cancelled sessions leaks into the result.
        assertTrue(data(result), data(result).contains("text=two "));
    }

    @Test
    public void errorsReachTheScript() throws Exception {
        // Port 1 on loopback is expected to refuse, which reaches the script as an onError reply
        // whose msg is ERROR_WEBSOCKET.
        List<JSONObject> unreachable = start("{\"wssUrl\":\"ws://127.0.0.1:1\",\"content\":\"x\"}");
        assertTrue(Microphone.await(5, () -> !unreachable.isEmpty()));
        assertEquals("{\"status\":false,\"code\":0,\"msg\":\"ERROR_WEBSOCKET\",\"eventType\":\"onError\"}",
                unreachable.get(0).toString());

        module.jsmethod_initSdk(call("{\"wssUrl\":\"" + url + "\"}", new CopyOnWriteArrayList<>()));
        List<JSONObject> first = start("{\"content\":\"x\"}");
        // This start comes while the first session is still running, so it gets an onError reply
        // with status false, while the first session replies nothing within the wait.
        List<JSONObject> second = start("{\"content\":\"x\"}");
        assertTrue(Microphone.await(5, () -> !second.isEmpty()));
        assertEquals("onError", second.get(0).getString("eventType"));
        assertFalse(second.get(0).getBoolean("status"));
        assertTrue(first.isEmpty());
    }

    @Test
    public void stopAndCancelBeforeInitReplyNothing() throws Exception {
        List<JSONObject> replies = new CopyOnWriteArrayList<>();
        module.jsmethod_stopEvaluating(call("{}", replies));
        module.jsmethod_cancelEvaluating(call("{}", replies));
        // With no initSdk or start before them, stop and cancel give no reply and do not throw.
        assertTrue(replies.isEmpty());
    }
}
