/*
 * Gives UI code text and colour values from the "fragment_config" object of the ConfigManager
 * configuration, which init converts once into a static map. getConfig loads the map on first use.
 * If loading yields nothing, the map stays null and every lookup calls init again. A missing key
 * gives null text or colour 0, and the apply methods then leave the view unchanged.
 */
package in.dortarix.godel.util;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import in.dortarix.godel.core.ConfigManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class FragmentConfig {

  public static String configKey = "fragment_config";

  private static String TAG = FragmentConfig.class.getName();
  public static Map<String, Object> config;

  public static String getValue(String key) {
    String value = null;
    if (hasKey(key)) {
      value = String.valueOf(getConfig().get(key));
    }
    else {
      Logger.logVerbose(TAG, "Key: " + key + " not found..returning null");
    }
    return value;
  }

  public static void applyText(String key, TextView textView) {
    String value = FragmentConfig.getValue(key);
    if (value != null) {
      textView.setText(value);
    }
  }

  public static void applyBackground(String key, View view) {
    int color = getColor(key);
    // Zero marks a missing key, so a configured fully transparent black such as "#00000000", which
    // parses to 0, is also skipped.
    if (color != 0) {
      view.setBackgroundColor(color);
    }
  }

  public static int getColor(String key) {
    int value = 0;
    if (hasKey(key)) {
      // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
      // anything else; that exception is not caught here.
      value = Color.parseColor(String.valueOf(getConfig().get(key)));
    }
    else {
      Logger.logVerbose(TAG, "Key: " + key + " not found..returning null");
    }
    return value;
  }

  public static Map<String, Object> getConfig() {
    if (config == null) {
      init();
    }
    return config;
  }

  private static boolean hasKey(String key) {
    return (getConfig() != null) && getConfig().containsKey(key);
  }

  public static void init() {
    try {
      Logger.logDebug(TAG, "Init Fragment Config");
      // If the main configuration is not loaded yet, nothing is logged and config stays null.
      if (ConfigManager.getInstance().getConfig() != null) {
        JSONObject jsonConfig = ConfigManager.getInstance().getJsonObject(configKey);
        if (jsonConfig != null) {
          config = JsonMapper.toMap(jsonConfig);
          Logger.logVerbose(TAG, "Fragment Config Map " + config.toString());
        }
        else {
          Logger.logErrorRemote(TAG, "Fragment Config was not initialized correctly");
        }
      }

    } catch (JSONException e) {
      Logger.logError(TAG, "Exception - Trying to read fragment_config", e);
    }
  }
}
