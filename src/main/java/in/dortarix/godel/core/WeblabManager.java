/*
 * Decides whether named features are on, using a "weblab" JSON object of rules taken from
 * ConfigManager. setAttributes loads the rules and creates the PreferenceStore that keeps random
 * outcomes sticky for a set time. isEnabled is the public entry: it runs checkFeature and logs the
 * result. A rule of "1" or "0" is a fixed answer, any other value is read as a probability, and a
 * feature with no rule gets a default chosen by its name. After disableWeblab has run, every
 * feature reads as false and DeviceInfo is flagged as disabled.
 */
package in.dortarix.godel.core;

import android.content.Context;

import in.dortarix.godel.util.DeviceInfo;
import in.dortarix.godel.util.Logger;
import in.dortarix.godel.util.PreferenceStore;

import java.security.SecureRandom;

import org.json.JSONObject;

public class WeblabManager {
    private static final String TAG = WeblabManager.class.toString();
    /**
     * Process-wide instance, created lazily by getInstance under the class lock.
     */
    private static WeblabManager instance;
    private PreferenceStore store;

    /**
     * Set only by disableWeblab and never cleared; checkFeature returns false while it is true.
     */
    private boolean disabled;
    /**
     * How long a random outcome stays valid in the store. It is zero until setAttributes reads it,
     * and with zero no stored outcome counts as fresh.
     */
    private long stickinessMillis;
    /**
     * Map of feature to rule. setAttributes loads it, or the first check loads it from
     * ConfigManager's "weblab" object if it is still null.
     */
    private JSONObject rules;

    public static WeblabManager getInstance() {
        synchronized (WeblabManager.class) {
            if (instance == null) {
                instance = new WeblabManager();
            }
            return instance;
        }
    }

    public WeblabManager() {
        disabled = false;
        stickinessMillis = 0;
    }

    private void logWeblabEvent(String e, String value) {
        Logger.logDebug(TAG, "Weblab event: " + e + " value: " + value);
    }

    private void logWeblabEvent(String e) {
        logWeblabEvent(e, null);
    }

    /**
     * Any exception, including the range check below, is logged, and the method returns value,
     * which is false unless a branch has already set it.
     */
    private boolean checkFeature(String feature) {
        boolean value = false;
        try {
            if (disabled)
                return false;

            if (rules == null) {
                rules = ConfigManager.getInstance().getConfig().getJSONObject("weblab");
                if(rules == null) {
                    Logger.logInfoRemote(TAG, "Weblab Json is null. Returning false for feature - " + feature);
                    return false;
                }
            }

            // A feature with no rule clears any stored outcome. It defaults to false for the seven
            // names listed here and to true for every other name.
            if (!rules.has(feature)) {
                Logger.logDebug(TAG, "Rules Json do not have feature: " + feature);
                if (this.store != null){
                     this.store.remove(feature);
                }
                return ("sendSmsEvent".equals(feature) || "reloadDialog".equals(feature) || "location".equals(feature) || "dynamicConfig".equals(feature) || "simInfo".equals(feature) || "accountInfo".equals(feature) || "cellInfo".equals(feature))? false : true;
            }
            Logger.logDebug(TAG, "Checking for the value in config for: " + feature);
            // Removing the stored outcome for a fixed rule means that if the rule later becomes a
            // probability, a fresh draw is made instead of reusing an old one.
            if("1".equals(rules.getString(feature))){
                if (this.store != null){
                     this.store.remove(feature);
                }
                value = true;

            }
            else if("0".equals(rules.getString(feature))){
                if (this.store != null){
                     this.store.remove(feature);
                }
                value = false;
            }
            else {
                Logger.logDebug(TAG, String.format("feature value in config for %s: %s", feature, rules.get(feature)));
                // For example, 0.3 passes the range check. nextInt(100) yields 0 to 99 and enables
                // the feature when the draw is below 30, which is 30 of the 100 values.
                Double probability = rules.getDouble(feature);
                if (probability < 0 || probability > 1) {
                    throw new IllegalArgumentException(String.format("The value given for the feature in the the rules map is invalid: %s", probability));
                }
                Boolean stickyValue = null;
                boolean enabled = false;
                // With no store, which is the case before setAttributes, no outcome is reused or
                // saved, so each call draws again.
                if (this.store != null)
                    stickyValue = this.store.getStickyValue(feature, this.stickinessMillis);
                if (stickyValue != null) {
                    Logger.logDebug(TAG, "Returning sticky data for feature: " + feature + " value: " + stickyValue);
                    value = stickyValue;
                } else {
                    Logger.logDebug(TAG, "Computing probablistic data for feature: " + feature);
                    if (new SecureRandom().nextInt(100) < probability * 100.0) {
                        enabled = true;
                    }
                    if (this.store != null)
                        this.store.putBooleanWithTimestamp(feature, enabled);
                    Logger.logDebug(TAG, "Returning data for feature: " + feature + " value: " + enabled);
                    value = enabled;
                }

            }
        }
        catch(Exception e) {
            Logger.logError(TAG, "Exception while checking for the value in config for: " + feature, e);
        }
        return value;
    }

    public JSONObject getWeblabConfig(ConfigManager configManager) {
        JSONObject weblabConfig = null;
        try {
            weblabConfig = configManager.getJsonObject("weblab");
        } catch (Exception e) {
            Logger.logError(TAG, "Unable to find weblab key in config", e);
            return null;
        }
        return weblabConfig;
    }

    /**
     * Run this before any check that should use stickiness: it sets rules, creates the store and
     * reads the sticky period, which defaults to 86,400,000 ms (24 hours). A failure reading the
     * rules disables the whole manager, but the store is still created.
     */
    public void setAttributes(Context context, ConfigManager configManager) {
        try {
            Logger.logVerbose(TAG, "weblab setAttributes - " + configManager);
            this.rules = configManager.getJsonObject("weblab");
            Logger.logDebug(TAG, "Weblab rules set to: " + rules);
        } catch (Exception e) {
            Logger.logError(TAG, "Unable to find weblab key in config", e);
            disableWeblab();
        }
        this.store = new PreferenceStore(context);
        this.stickinessMillis = this.store.getLong("WEBLAB_PROBABLISTIC_STICKINESS_MILLISECONDS", 86400000L);
    }

    /**
     * Boxes the result so it can be turned into a string for the event log.
     */
    public boolean isEnabled(String feature) {
        Boolean enabled = checkFeature(feature);
        Logger.logDebug(TAG, "Weblab config value for '" + feature + "' is: " + enabled);
        logWeblabEvent(feature, enabled.toString());
        return enabled;
    }

    /**
     * Cannot be undone for this instance, and it also sets the disabled flag on DeviceInfo.
     */
    public void disableWeblab() {
        disabled = true;
        DeviceInfo.getInstance().setDisabled(true);
        logWeblabEvent("FATAL_GODEL_DISABLED");
    }
}
