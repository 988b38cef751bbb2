/*
 * Stand-in for the evaluation server (the real service can't be had here): a WebSocket server on
 * loopback, served by OkHttp's mockwebserver. For each connection it reads the frames the engine
 * sends, decodes their Speex wideband audio with JSpeex, and answers with a result computed from
 * what it received: after each audio batch when tracking is enabled, and on the end frame, after
 * which it closes the socket with code 1000.
 * Start: mvn exec:java -Dexec.args=PORT
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.xiph.speex.SpeexDecoder;

public class EvaluationServer {

    public static MockWebServer start(int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        MockWebServer server = start(Integer.parseInt(args[0]));
        System.out.println("Evaluation server stand-in on ws://127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /**
     * One evaluation: what the first frame asked for, and what the audio held.
     */
    static class Session extends WebSocketListener {
        private final SpeexDecoder decoder = new SpeexDecoder();
        private final short[] pcm = new short[640];
        private String category = "", text = "", appid = "", guid = "", tracking = "";
        private int frames, batches, maxBatch;
        private long samples;
        private double squares;

        Session() {
            decoder.init(1, 16000, 1, false);
        }

        @Override
        public void onMessage(WebSocket webSocket, String message) {
            JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
            JsonObject data = frame.getAsJsonObject("data");
            switch (data.get("status").getAsInt()) {
                case 0:
                    JsonObject business = frame.getAsJsonObject("business");
                    category = business.get("category").getAsString();
                    text = business.get("text").getAsString();
                    guid = business.get("guid").getAsString();
                    tracking = business.get("auto_tracking").getAsString();
                    appid = frame.getAsJsonObject("common").get("appid").getAsString();
                    break;
                case 1:
                    int count = 0;
                    for (JsonElement audio : JsonParser.parseString(data.get("audio").getAsString()).getAsJsonArray()) {
                        decode(Base64.getDecoder().decode(audio.getAsString()));
                        count++;
                    }
                    batches++;
                    maxBatch = Math.max(maxBatch, count);
                    if ("enable".equals(tracking)) {
                        webSocket.send(reply(1));
                    }
                    break;
                default:
                    webSocket.send(reply(2));
                    webSocket.close(1000, "done");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        private void decode(byte[] speex) {
            try {
                decoder.processData(speex, 0, speex.length);
            } catch (StreamCorruptedException e) {
                throw new IllegalArgumentException(e);
            }
            int n = decoder.getProcessedData(pcm, 0);
            for (int i = 0; i < n; i++) {
                squares += (double) pcm[i] * pcm[i];
            }
            samples += n;
            frames++;
        }

        private String reply(int status) {
            double rms = samples == 0 ? 0 : Math.sqrt(squares / samples);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("status", status);
            result.put("data", String.format(Locale.ROOT,
                    "category=%s text=%s appid=%s frames=%d batches=%d maxBatch=%d seconds=%.2f rms=%.0f",
                    category, text, appid, frames, batches, maxBatch, samples / 16000.0, rms));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("code", 0);
            reply.put("sid", guid);
            reply.put("result", result);
            return new Gson().toJson(reply);
        }
    }
}
