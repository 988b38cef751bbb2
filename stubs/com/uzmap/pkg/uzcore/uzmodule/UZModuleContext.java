/*
 * Stand-in for the hybrid-app host's call context: the script's JSON arguments, and the way back
 * to the script, which whoever makes the call supplies.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public class UZModuleContext {
    private final JSONObject args;
    private final BiConsumer<JSONObject, Boolean> script;

    public UZModuleContext(JSONObject args, BiConsumer<JSONObject, Boolean> script) {
        this.args = args;
        this.script = script;
    }

    /**
     * "" for a missing key.
     */
    public String optString(String key) {
        return args.optString(key, "");
    }

    public JSONObject optJSONObject(String key) {
        return args.optJSONObject(key);
    }

    public void success(JSONObject ret, boolean keepCallback) {
        script.accept(ret, keepCallback);
    }
}
