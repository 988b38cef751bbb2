/*
 * Exposes a speech evaluator to the hybrid web layer through the `initSdk`, `startEvaluating`,
 * `stopEvaluating` and `cancelEvaluating` script methods. The evaluator is held in one shared
 * field. `initSdk` creates it, and `startEvaluating` also creates it if it is still null. Stop and
 * cancel do nothing until it exists. Every result goes back to the script side as a JSON object
 * with status, code, msg and eventType fields.
 */
package com.tools.diyiflyspeechise;

import android.os.Environment;
import android.text.TextUtils;

import com.iflytek.aitoolbox.evaluator.SWEvaluator;
import com.iflytek.aitoolbox.evaluator.engine.OnEngineCallback;
import com.iflytek.aitoolbox.evaluator.engine.wss.InitParams;
import com.iflytek.aitoolbox.evaluator.engine.wss.ProcessingParams;
import com.iflytek.aitoolbox.evaluator.engine.wss.ProcessingType;
import com.iflytek.aitoolbox.exception.EvaluatorErrorWrapper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DiyIflySpeechIse extends UZModule {
    private String TAG = "DiyIflySpeechIse";
    /**
     * Stays null until init or the first start. Each init call builds a new instance and replaces
     * whatever was here.
     */
    private SWEvaluator mEvaluator;
    /**
     * Replaced on every start call; it describes only the latest evaluation.
     */
    private ProcessingParams mProcessingParams;

    public DiyIflySpeechIse(UZWebView webView) {
        super(webView);
    }

    /**
     * @param module        模块的实例
     * @param status        回调状态
     * @param code          状态码
     * @param msg           状态信息
     * @param eventType     回调类型
     * @param keepCallback  是否保持回调
     */
    public void sendMessage(UZModuleContext module, boolean status, int code, String msg, String eventType, boolean keepCallback) {
        // If a put fails, the exception is only printed, and the partly filled object is still
        // sent below.
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            ret.put("code", code);
            ret.put("msg", msg);
            ret.put("eventType", eventType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When keepCallback is true, the script callback stays open, so one context can receive
        // several events.
        module.success(ret, keepCallback);
    }

    /**
     * @param module        模块的实例
     * @param status        回调状态
     * @param code          状态码
     * @param msg           状态信息
     * @param eventType     回调类型
     * @param result        返回对象
     * @param keepCallback  是否保持回调
     */
    public void sendMessage(UZModuleContext module, boolean status, int code, String msg, String eventType, JSONObject result, boolean keepCallback) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            ret.put("code", code);
            ret.put("msg", msg);
            ret.put("eventType", eventType);
            // The engine's whole parsed response is nested under "result"; the status fields sit
            // beside it.
            ret.put("result", result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        module.success(ret, keepCallback);
    }

    public void jsmethod_initSdk(UZModuleContext moduleContext) {

        String appId = moduleContext.optString("appId");

        if(TextUtils.isEmpty(appId)){
            // An empty or absent appId falls back to the android_appId value from the
            // diyIflySpeechIse feature configuration.
            appId = getFeatureValue("diyIflySpeechIse","android_appId");
        }

        String wssUrl = moduleContext.optString("wssUrl");

        InitParams initParams = new InitParams(appId, wssUrl, false);
        mEvaluator = new SWEvaluator();
        mEvaluator.initEngine(context(), initParams);

        // Sent right after initEngine returns, with code 0 and the callback kept open.
        sendMessage(moduleContext,true,0,"onInitSdk","onInit",true);
    }

    public void jsmethod_startEvaluating(final UZModuleContext moduleContext) {

        // Lazy setup with the same steps as `initSdk`, so starting works without an explicit init
        // call.
        if(null == mEvaluator){
            String appId = moduleContext.optString("appId");

            if(TextUtils.isEmpty(appId)){
                appId = getFeatureValue("diyIflySpeechIse","android_appId");
            }

            String wssUrl = moduleContext.optString("wssUrl");

            InitParams initParams = new InitParams(appId, wssUrl, false);
            mEvaluator = new SWEvaluator();
            mEvaluator.initEngine(context(), initParams);
        }

        String content = moduleContext.optString("content");
        JSONObject params = moduleContext.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        // Missing keys take these defaults: category read_syllable and empty strings for the rest.
        String category = params.optString("category", "read_syllable");
        String recordPath = params.optString("recordPath", "");
        String tempPcmPath = params.optString("tempPcmPath", "");
        String pprId = params.optString("pprId", "");
        // isTrack true selects TRACKING instead of EVALUATING.
        boolean isTrack = params.optBoolean("isTrack", false);
        ProcessingType type = ProcessingType.EVALUATING;
        if (isTrack) {
            type = ProcessingType.TRACKING;
        }
        // One timestamp is used for both default names, so the pair match; for example, time 12345
        // gives ise_12345.wav and ise_12345.pcm under msc in external storage.
        long time = new Date().getTime();
        if(TextUtils.isEmpty(recordPath)){
            recordPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/ise_"+time+".wav";
        }else{
            // A path supplied by the caller goes through makeRealPath before it is passed to the
            // engine.
            recordPath = makeRealPath(recordPath);
        }

        if(TextUtils.isEmpty(tempPcmPath)){
            tempPcmPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/msc/ise_"+time+".pcm";
        } else{
            tempPcmPath = makeRealPath(tempPcmPath);
        }

        mProcessingParams = new ProcessingParams(
                content,
                category,
                recordPath,
                tempPcmPath,
                pprId,
                type
        );
        // All callback events below report to this start call's context with keepCallback true.
        mEvaluator.start(mProcessingParams, new OnEngineCallback() {
            @Override
            public void success(String body) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // If "result" or "data" is missing, getJSONObject or getString throws. The
                    // exception is caught and nothing is sent. An empty data string is also
                    // skipped.
                    String data = jsonObject.getJSONObject("result").getString("data");
                    if(!TextUtils.isEmpty(data)){
                        sendMessage(moduleContext,true,0,"onResult","onResult",jsonObject,true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Volume, raw bytes, connection, close, cancel and record-parameter events are
            // received but not forwarded.
            @Override
            public void volumeChanged(int volume) {
            }

            @Override
            public void byteData(byte[] byteData) {
            }

            @Override
            public void error(EvaluatorErrorWrapper error) {
                // Errors always carry code 0, so only status false and the "onError" event type
                // set them apart from results.
                sendMessage(moduleContext,false,0,error.getError().toString(),"onError",true);
            }

            @Override
            public void closed() {
            }

            @Override
            public void connected() {
            }

            @Override
            public void cancel() {
            }

            @Override
            public void recordParams(int recordDuration, String filePath) {
            }
        });
    }

    public void jsmethod_stopEvaluating(UZModuleContext moduleContext) {
        if(null != mEvaluator){
            // Does nothing if the evaluator was never created; no message is sent back either way.
            mEvaluator.stop();
        }
    }

    public void jsmethod_cancelEvaluating(UZModuleContext moduleContext) {
        if(null != mEvaluator){
            // Like stop, this only acts on an existing evaluator and replies nothing.
            mEvaluator.cancel();
        }
    }


}
