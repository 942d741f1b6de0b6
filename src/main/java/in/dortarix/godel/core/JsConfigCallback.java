/*
 * Receives the string produced by the config script that ConfigManager.renewWithJs runs. A JSON
 * result is encoded through Hasher, written to internal storage as config.gen.jsa, set on the
 * manager, and then the runnable runs. A null or undefined result falls back to the previously
 * stored config.gen.jsa. A parse failure on either path is logged, and the runnable is then not
 * run.
 */
package in.dortarix.godel.core;

import android.content.Context;

import in.dortarix.godel.js.api.JsResultCallback;
import in.dortarix.godel.util.Hasher;
import in.dortarix.godel.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class JsConfigCallback implements JsResultCallback {
    /**
     * Used only to label log lines.
     */
    String callbackId;
    final Context context;
    final Runnable runnable;
    final ConfigManager configManager;

    JsConfigCallback(final ConfigManager configManager, final String id, final Context context, final Runnable runnable) {
        this.configManager = configManager;
        this.context = context;
        this.runnable = runnable;
        Logger.logVerbose(ConfigManager.TAG, "renewWithJs AssetConfigCallback - " + id);
        callbackId = id;
    }

    @Override
    public void onResult(final String result) {
        Logger.logVerbose(ConfigManager.TAG, "renewWithJs AssetConfigCallback onResult - " + result);
        Logger.logVerbose(ConfigManager.TAG, "Received value from js evaluation: " + result + " for id: " + callbackId);

        if (result != null && !result.equals("undefined")) {
            try {
                // Parsing before writing means invalid JSON is neither saved nor applied.
                JSONObject parsed = new JSONObject(result);
                byte[] encoded = Hasher.getInstance().encode(result.getBytes());
                // Saving the raw result lets the fallback path reload it when a later evaluation
                // returns nothing.
                AssetLoader.getInstance().writeToInternalStorage("config.gen.jsa", encoded, context);
                configManager.setConfig(parsed);
                runnable.run();
            } catch (JSONException e) {
                Logger.logError(ConfigManager.TAG, "Exception when parsing JSON for AssetConfigCallback id:" + callbackId, e);
            }
        } else {
            // No usable result, fall back to the previously generated config
            try {
                // Any JSON error while reading the stored copy is logged, and the current config
                // stays in place.
                String config = AssetLoader.getInstance().readAsset("config.gen.jsa", context, true);
                configManager.setConfig(new JSONObject(config));
                runnable.run();
                Logger.logInfoRemote(ConfigManager.TAG, "Reading stale config json");
            } catch (JSONException e) {
                Logger.logError(ConfigManager.TAG, "Exception when parsing JSON from assets/internal storage", e);
            }
        }

    }

}
