/*
 * Keeps one shared JSONObject config and renews it from JavaScript. renewConfig runs an AsyncTask.
 * Its background step either reads bundled config.jsa or loads the remote file through
 * WeblabConfig. Its main-thread step rereads config.jsa and hands it to renewWithJs. renewWithJs
 * evaluates the script behind a prelude of device variables and calls getConfigString.
 * JsConfigCallback then sets the parsed result, after which TTL values are saved to preferences
 * and onSuccess runs. evaluateDynamicConfig runs further JS against the held config, replaces it
 * with the result and calls onConfigRenewed so WeblabManager picks it up.
 */
package in.dortarix.godel.core;

import android.content.Context;
import android.os.AsyncTask;

import in.dortarix.godel.analytics.Analytics;
import in.dortarix.godel.analytics.AnalyticsEvent;
import in.dortarix.godel.js.JsEvaluator;
import in.dortarix.godel.js.api.JsEvaluatorBase;
import in.dortarix.godel.js.api.JsResultCallback;
import in.dortarix.godel.util.DeviceInfo;
import in.dortarix.godel.util.FragmentConfig;
import in.dortarix.godel.util.Hasher;
import in.dortarix.godel.util.Logger;
import in.dortarix.godel.util.PreferenceStore;
import in.dortarix.godel.ui.DortarixBrowserFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    /**
     * Also used as the log tag by JsConfigCallback.
     */
    static final String TAG = ConfigManager.class.toString();
    /**
     * Created lazily in getInstance and then shared by every caller.
     */
    private static ConfigManager instance;
    /**
     * Read once at class load and refreshed by loadGeneratedConfig. renewConfig passes it to
     * WeblabConfig.load as the token.
     */
    private static String configFileName = DortarixBrowserFragment.getConfigFileName();
    private String clientId;
    private PreferenceStore prefStore;
    /**
     * Starts as an empty object, so lookups through getJsonObject and getJsonArray return null
     * instead of throwing before any config has been set.
     */
    private JSONObject dynamicConfig = new JSONObject();

    /**
     * The class lock makes concurrent first calls create a single instance.
     */
    public static ConfigManager getInstance() {
        synchronized (ConfigManager.class) {
            if (instance == null) {
                instance = new ConfigManager();
            }
            return instance;
        }
    }

    /**
     * Builds five global JS variable declarations, each value wrapped in single quotes, to prepend
     * to the config script. For example, clientId abc yields var clientId = 'abc'; directly
     * followed by the other four declarations.
     */
    private String buildJsPrelude(String clientId) {
        String clientIdDef = "var clientId = '" + clientId + "';";
        String dortarixDeviceIdDef = "var dortarixDeviceId = '" + DeviceInfo.getInstance().getDeviceId(Hasher.getInstance().getDeviceKey()) + "';";
        String godelRemotesVersionDef = "var godelRemotesVersion = '" + DeviceInfo.getInstance().getRemotesVersion() + "';";
        String godelVersionDef = "var godelVersion = '" + DeviceInfo.getInstance().getGodelVersion() + "';";
        String buildVersionDef = "var buildVersion = '" + DeviceInfo.getInstance().getBuildVersion() + "';";
        return clientIdDef + dortarixDeviceIdDef + godelRemotesVersionDef + godelVersionDef + buildVersionDef;
    }

    /**
     * A missing asset or invalid JSON is logged and leaves the current config in place.
     * configFileName is refreshed only after setConfig succeeds.
     */
    public void loadGeneratedConfig(final Context context) {
        try {
            String currentConfig = AssetLoader.getInstance().readBundledAsset("config.gen.jsa", context);
            setConfig(new JSONObject(currentConfig));
            configFileName = DortarixBrowserFragment.getConfigFileName();
        } catch (Exception e) {
            Logger.logError(TAG, "Error when initializing config", e);
        }
    }

    /**
     * FragmentConfig is reinitialised first. WeblabManager then receives this manager along with
     * the context. When its CHECK_WEBLAB_AFTER_RENEW flag is on, the fragment rechecks its disable
     * flags. A null context or a null fragment is reported through Analytics instead.
     */
    public void onConfigRenewed(Context context, DortarixBrowserFragment fragment) {

    FragmentConfig.init();

    WeblabManager configService = WeblabManager.getInstance();

    if (configService != null) {
        if (context != null) {
            configService.setAttributes(context, this);

            if (configService.isEnabled("CHECK_WEBLAB_AFTER_RENEW")) {
                if (fragment != null) {
                    fragment.checkFeaturesForDisableFlag();
                } else {
                    Analytics.getInstance().logInfo("Couldn't call checkFeaturesForDisableFlag after dynamic config update,browser fragment is null");
                }
            }
        } else {
            Analytics.getInstance().logInfo("Couldn't update weblab service after dynamic config update,context was null");
        }
    }
}


    /**
     * Evaluates the given config JS against the current static config and
     * applies the result as the new config.
     */
    public void evaluateDynamicConfig(final Context context, String configJs, final DortarixBrowserFragment fragment) {
        AnalyticsEvent event;
        // Each outcome is tracked under the dynamic_config label: no static config, no config JS,
        // or the asynchronous result of evaluation.
        if (getConfig() != null) {
            if (configJs != null) {
                // JSONObject.toString gives a JSON literal, which is also a valid JS object
                // literal. For example, a config of {"a":1} produces var staticConfig = {"a":1};
                // followed by configJs.
                String staticConfig = "var staticConfig = " + getConfig();
                String jsScript = staticConfig + "; " + configJs;

                new JsEvaluator(context).evaluate(jsScript, new JsResultCallback() {
                    @Override
                    public void onResult(String result) {
                        AnalyticsEvent trackEvent = new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL)
                                .withAction(AnalyticsEvent.EventAction.INFO)
                                .setLabel("dynamic_config");
                        // The text undefined means the script produced no value, so it is handled
                        // like null.
                        if (result != null && !result.equals("undefined")) {
                            try {
                                // Parsing happens before setConfig, so a non-JSON result leaves
                                // the held config untouched and is recorded as
                                // corrupt_json_response.
                                JSONObject configObj = new JSONObject(result);
                                trackEvent.setValue("updating_static_config");
                                setConfig(configObj);
                                // Runs after setConfig so that WeblabManager is handed the new
                                // config.
                                onConfigRenewed(context, fragment);
                                AnalyticsEvent versionInfoTrackEvent = new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL)
                                        .withAction(AnalyticsEvent.EventAction.INFO)
                                        .setLabel("dynamic_config_version")
                                        .setValue(getConfig().optString("dynamicConfigVersion", "unknown"));
                                Analytics.getInstance().trackEvent(versionInfoTrackEvent);
                            } catch (JSONException e) {
                                trackEvent.setValue("corrupt_json_response");
                            }
                        } else {
                            trackEvent.setValue("no_value_returned");
                        }

                        // The summary event is sent on every callback path. When the update
                        // succeeded it follows the version event.
                        Analytics.getInstance().trackEvent(trackEvent);
                    }
                });
            } else {
                event = new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL)
                        .withAction(AnalyticsEvent.EventAction.INFO)
                        .setLabel("dynamic_config")
                        .setValue("dynamic_config_not_available");

                Analytics.getInstance().trackEvent(event);
            }
        } else {
            event = new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL)
                    .withAction(AnalyticsEvent.EventAction.INFO)
                    .setLabel("dynamic_config")
                    .setValue("static_config_not_available");

            Analytics.getInstance().trackEvent(event);
        }
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * configJs must not be null, because its length and substring are used for logging before
     * evaluation.
     */
    public void renewWithJs(final String clientId, final Context context, final String configJs, final Runnable callback) {
        Logger.logVerbose(TAG, "renewWithJs called");
        final JsEvaluatorBase evaluator = new JsEvaluator(context);
        Logger.logVerbose(TAG, "Loading configJs:" + configJs);
        // Logs only the last quarter of the script. For a 100-character script, output starts at
        // index 75.
        Logger.logVerbose(TAG, "renewWithJs Loading configJs:" + configJs.substring((3 * configJs.length()) / 4));
        // The evaluator runs the prelude plus the script and then calls getConfigString.
        // JsConfigCallback parses the result, stores it, sets it here and runs callback. The id
        // config_js_eval appears only in its logs.
        evaluator.callFunction(buildJsPrelude(clientId) + configJs, new JsConfigCallback(ConfigManager.this, "config_js_eval", context, callback), "getConfigString");
    }

    /**
     * Replaces the whole config reference with no merging. Locking here does not cover the
     * unsynchronized readers.
     */
    public synchronized void setConfig(JSONObject configObj) {
        dynamicConfig = configObj;
    }

    public void renewConfig(
            final boolean isRemoteAssetsDownloadEnabled,
            final String clientId, final Context context,
            final Runnable onSuccess,
            final Runnable onFailure) {
        Logger.logVerbose(TAG, "renew info called");
        // Rebuilt on each call from the given context. The background step reads the config TTL
        // from it, and the success callback writes the TTLs back.
        prefStore = new PreferenceStore(context);
        // renewInBackground runs on a worker thread and handleResult on the main thread. Because
        // the AsyncTask is raw, doInBackground and onPostExecute just delegate, with a Boolean
        // cast.
        new AsyncTask() {

            // Holds the background failure so handleResult can log it. It stays null when the
            // failure came from loadFromAssets.
            Exception exception;
            private String configString;

            protected Boolean renewInBackground(final Object... params) {
                Logger.logVerbose(TAG, "renew info doInBackground");
                // Defaults to true, so when remote download is disabled the task still reports
                // success and handleResult still reads config.jsa.
                Boolean success = true;
                if (isRemoteAssetsDownloadEnabled) {
                    // In local-assets mode the bundled config.jsa is read instead of fetching the
                    // remote file.
                    if (DeviceInfo.getInstance().isUsingLocalAssets(context)) {
                        success = loadFromAssets("config.jsa", context);
                    } else {
                        try {
                            // loadConfig returns false for failures inside its own try. This catch
                            // covers exceptions thrown outside it, such as from the preference
                            // reads.
                            success = loadConfig(configFileName);
                        } catch (Exception e) {
                            success = false;
                            Logger.logError(TAG, "Something went wrong when renewing.. ", e);
                            exception = e;
                        }
                    }
                } else {
                    Logger.logError(TAG, "isRemoteAssetsDownloadEnabled set to false by Merchant");
                    AnalyticsEvent event = new AnalyticsEvent()
                            .setValue("isRemoteAssetsDownloadEnabled set to false by Merchant")
                            .setLabel("merchant_pref")
                            .withCategory(AnalyticsEvent.EventCategory.GODEL);
                    Analytics.getInstance().trackEvent(event);
                }
                return success;

            }


            protected void handleResult(Boolean success) {
                Logger.logVerbose(TAG, "renew info onPostExecute - " + success);

                if (success) {
                    try {
                        // The file is read again here rather than reusing configString. Only
                        // exceptions thrown synchronously by this read or by renewWithJs reach
                        // onFailure, since evaluation finishes later in JsConfigCallback.
                        configString = AssetLoader.getInstance().readAsset("config.jsa", context, true);
                        renewWithJs(clientId, context, configString,
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        // Runs after JsConfigCallback has set the parsed config.
                                        Logger.logVerbose(TAG, "renewWithJs callback - " + dynamicConfig.toString());
                                        Logger.logVerbose(TAG, "config: " + dynamicConfig);
                                        // optString gives an empty string when version is absent.
                                        String version = dynamicConfig.optString("version");
                                        Logger.logInfo(TAG, "Config version:" + version);
                                        Analytics.getInstance().trackEvent(new AnalyticsEvent().withAction(AnalyticsEvent.EventAction.INFO)
                                                .withCategory(AnalyticsEvent.EventCategory.CONFIG)
                                                .setLabel("version")
                                                .setValue(version));

                                        if (dynamicConfig != null) {

                                            if (prefStore != null) {
                                                // Saved so the next renewConfig reads
                                                // CONFIG_TTL_MILLISECONDS from preferences instead
                                                // of the 30000 ms default.
                                                storeConfigAsPreference("CONFIG_TTL_MILLISECONDS");
                                                storeConfigAsPreference("REMOTE_ASSET_TTL_MILLISECONDS");
                                                storeConfigAsPreference("WEBLAB_PROBABLISTIC_STICKINESS_MILLISECONDS");
                                            }
                                            // Reached only through this callback. A JSON failure
                                            // inside JsConfigCallback triggers neither onSuccess
                                            // nor onFailure.
                                            if (onSuccess != null) {
                                                onSuccess.run();
                                            }
                                        }
                                    }

                                });
                    } catch (Exception e) {
                        Logger.logError(TAG, "There was an issue converting config.jsa to config.gen.jsa!", e);
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                } else {
                    Logger.logError(TAG, "There was an issue renewing the config!", exception);
                    if (onFailure != null) {
                        onFailure.run();
                    }
                }
            }

            // Copies one config value into preferences as a long. A missing key or a non-numeric
            // value is logged, and the stored preference keeps its old value.
            private void storeConfigAsPreference(final String key) {
                Logger.logVerbose(TAG, "renew info storeConfigAsPreference");
                if (dynamicConfig.has(key)) {
                    try {
                        if (prefStore != null) {
                            prefStore.putLong(key, dynamicConfig.getLong(key));
                            Logger.logError(TAG, (key + " stored preference is updated with value " + dynamicConfig.getLong(key)));
                        }
                    } catch (JSONException e) {
                        Logger.logError(TAG, "Unable to read " + key + " from rules", e);
                    }
                } else {
                    Logger.logError(TAG, key + " - key not present in rules config.");
                }
            }

            // Reads the bundled file only to set configString. It returns false on any exception,
            // and exception stays null in that case.
            public Boolean loadFromAssets(String configPath, Context context) {
                Boolean success = true;
                try {
                    Logger.logVerbose(TAG, "renew info loadFromAssets");
                    Logger.logInfo(TAG, "Using config from assets.. ");
                    configString = AssetLoader.getInstance().readBundledAsset(configPath, context);
                } catch (Exception e) {
                    Logger.logError(TAG, "There is a problem in loading config from assets", e);
                    success = false;
                }
                return success;
            }

            // Reports false and records exception when WeblabConfig.load throws. The TTL passed is
            // the stored CONFIG_TTL_MILLISECONDS, or 30000 ms when none has been saved.
            private boolean loadConfig(final String token) {
                Logger.logVerbose(TAG, "renew info loadConfig");
                boolean isSuccess = true;
                Logger.logError(TAG, "configTTL: " + prefStore.getLong("CONFIG_TTL_MILLISECONDS", 30000L));
                try {
                    WeblabConfig.getInstance().load(token, context, prefStore.getLong("CONFIG_TTL_MILLISECONDS", 30000L));
                } catch (Exception e) {
                    Logger.logError(TAG, "Exception trying to read weblab config file: " + token, e);
                    isSuccess = false;
                    exception = e;
                }
                return isSuccess;
            }

            @Override
            protected Object doInBackground(final Object[] params) {
                return renewInBackground(params);
            }

            @Override
            protected void onPostExecute(final Object result) {
                handleResult((Boolean) result);
            }

        }.execute(null, null, null);
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * optJSONObject returns null when the key is absent or its value is not an object.
     */
    public JSONObject getJsonObject(String key) {
        return dynamicConfig.optJSONObject(key);
    }

    /**
     * Returns null when the key is absent or its value is not an array.
     */
    public JSONArray getJsonArray(String key) {
        return dynamicConfig.optJSONArray(key);
    }

    public void clearClientId() {
        clientId = null;
    }

    /**
     * Returns the held instance itself, so any change a caller makes alters the shared config.
     */
    public JSONObject getConfig() {
        return dynamicConfig;
    }
}
