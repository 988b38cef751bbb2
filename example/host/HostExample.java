/*
 * Example that does the host's part, under Robolectric: binds the module through module.json,
 * gives it example/config.xml, plays a sound file into the microphone, calls initSdk, then
 * startEvaluating and stopEvaluating (or cancelEvaluating), and prints every reply the module sends
 * and the path of the saved recording. Run it as the README says; the test command does not.
 */
package host;

import com.iflytek.aitoolbox.Microphone;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final List<JSONObject> replies = new CopyOnWriteArrayList<>();

    private void call(Object module, String method, JSONObject args) throws Exception {
        UZModuleContext context = new UZModuleContext(args, (ret, keepCallback) -> {
            System.out.println(ret);
            replies.add(ret);
        });
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
    }

    @Test
    public void run() throws Exception {
        JSONObject declaration = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json"))));
        Object module = Class.forName(declaration.getString("class")).getConstructor(UZWebView.class)
                .newInstance(new UZWebView(RuntimeEnvironment.getApplication(), new File("example/config.xml")));
        Microphone microphone = Microphone.Companion.of(new File(System.getProperty("sound"))).install();
        File recording = new File("target/recording.wav").getAbsoluteFile();
        recording.delete();

        call(module, "initSdk", new JSONObject().put("wssUrl", System.getProperty("url")));
        call(module, "startEvaluating", new JSONObject().put("content", System.getProperty("content"))
                .put("params", new JSONObject().put("category", System.getProperty("category"))
                        .put("isTrack", Boolean.getBoolean("track")).put("recordPath", recording.getPath())));
        Microphone.await(60, microphone::getPlayed);
        if (Boolean.getBoolean("cancel")) {
            call(module, "cancelEvaluating", new JSONObject());
            Microphone.await(2, () -> false);
        } else {
            call(module, "stopEvaluating", new JSONObject());
            Microphone.await(10, () -> replies.stream().anyMatch(reply -> "onError".equals(reply.optString("eventType"))
                    || reply.optJSONObject("result") != null && reply.optJSONObject("result").optJSONObject("result").optInt("status") == 2));
            Microphone.await(2, () -> recording.length() > 44);
        }
        System.out.println("recording: " + (recording.length() > 44 ? recording : "none"));
    }
}
