/*
 * Stand-in for the Xray proxy core library (class XrayCore.XrayCore) that TProxyService calls:
 * test(dir, configPath), start(dir, configPath), stop(). It checks the config file the way the
 * service needs (readable, valid JSON, non-empty "inbounds" and "outbounds") and keeps whether a
 * core is running and with which config. It opens no ports and moves no traffic.
 */
package XrayCore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayCore {

    private static final String TAG = "XrayCore";

    /** Config path of the running core, null while stopped. */
    private static String runningConfig;

    private XrayCore() {
    }

    /** Returns "" when the config in configPath can run from dir, else the error text. */
    public static synchronized String test(String dir, String configPath) {
        if (dir == null || !new File(dir).isDirectory()) {
            return "core directory not found: " + dir;
        }
        String text;
        try {
            text = new String(Files.readAllBytes(new File(configPath).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "cannot read config " + configPath + ": " + e;
        }
        try {
            JSONObject root = new JSONObject(text);
            for (String key : new String[] {"inbounds", "outbounds"}) {
                JSONArray list = root.optJSONArray(key);
                if (list == null || list.length() == 0) {
                    return "config " + configPath + ": \"" + key + "\" is missing or empty";
                }
            }
        } catch (JSONException e) {
            return "config " + configPath + " is not valid JSON: " + e.getMessage();
        }
        return "";
    }

    /** Starts the core with the config, replacing a running one; throws when the config fails test(). */
    public static synchronized void start(String dir, String configPath) throws Exception {
        String error = test(dir, configPath);
        if (!error.isEmpty()) {
            throw new Exception(error);
        }
        Log.i(TAG, (runningConfig == null ? "core started with " : "core restarted with ") + configPath);
        runningConfig = configPath;
    }

    /** Stops the running core; does nothing when none runs. */
    public static synchronized void stop() {
        if (runningConfig == null) {
            return;
        }
        Log.i(TAG, "core stopped, was running " + runningConfig);
        runningConfig = null;
    }
}
