/*
 * Stores typed values and time-stamped booleans in one SharedPreferences file, and checks whether
 * a time-stamped boolean is still fresh.
 */
package in.dortarix.godel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over the private "DortarixPreferences" file; every write is committed synchronously.
 */
public class PreferenceStore {
  private final SharedPreferences prefs;
  public PreferenceStore(Context context) {
    prefs = context.getSharedPreferences("DortarixPreferences", Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored boolean only while it is fresh: its time stamp plus ttlMilliseconds must be
   * later than the current time, and the value key must still exist; otherwise it returns null.
   * For example, a value written at 10,000 with a ttl of 5,000 is returned until the clock reaches
   * 15,000. A ttl of 0 or less never returns a value.
   */
  public Boolean getStickyValue(String key, long ttlMilliseconds) {
    Boolean value = null;
    // The time stamp lives under a separate key built from the value key, and remove does not
    // delete that key. The contains(key) check below is therefore what makes a removed value read
    // as absent.
    String timestampKey = "key_entry_time_" + key;
    if (prefs.contains(timestampKey)) {
      long entryTime = prefs.getLong(timestampKey, 0);
      long expiryTime = entryTime + ttlMilliseconds;
      if (expiryTime > System.currentTimeMillis() && prefs.contains(key)) {
        value = getBoolean(key, false);
      }
    }
    return value;
  }

  public Boolean getBoolean(String key, boolean defaultValue) {
    return prefs.getBoolean(key, defaultValue);
  }

  public void putInt (String key, int intValue) {
    SharedPreferences.Editor e = prefs.edit();
    e.putInt(key, intValue);
    e.commit();
  }

  public void putBoolean(String key, Boolean booleanValue) {
    SharedPreferences.Editor e = prefs.edit();
    e.putBoolean(key, booleanValue);
    e.commit();
  }

  public void putLong(String key, Long longValue) {
    SharedPreferences.Editor e = prefs.edit();
    e.putLong(key, longValue);
    e.commit();
  }

  public void putString(String key, String stringValue) {
    SharedPreferences.Editor e = prefs.edit();
    e.putString(key, stringValue);
    e.commit();
  }

  public boolean contains(String key) {
    return prefs.contains(key);
  }

  public int getInt(String key, int defaultVal) {
    return prefs.getInt(key, defaultVal);
  }

  public long getLong(String key, long defaultVal) {
    return prefs.getLong(key, defaultVal);
  }

  public String getString(String key, String defaultVal) {
    return prefs.getString(key, defaultVal);
  }

  public void remove(String key) {
    SharedPreferences.Editor e = prefs.edit();
    e.remove(key);
    e.commit();
  }

  /**
   * The value and its time stamp go into one editor and one commit, so both are written together.
   */
  public void putBooleanWithTimestamp(String key, Boolean booleanValue) {
    SharedPreferences.Editor e = prefs.edit();
    e.putBoolean(key, booleanValue);
    String timestampKey = "key_entry_time_" + key;
    e.putLong(timestampKey, System.currentTimeMillis());
    e.commit();
  }
}
