package in.dortarix.godel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Device and SDK version facts, the time of the last back press handed to the page, and the
 * process-wide switch that turns godel (script injection, resource cache) off.
 */
public class DeviceInfo {

    /**
     * Reported by getGodelVersion; fixed for this build.
     */
    private static final String GODEL_VERSION = "1.0";
    // the same tag as the godel_remotes_version string
    private static final String REMOTES_VERSION = "1";
    /**
     * Created on first getInstance call and shared for the rest of the process.
     */
    private static DeviceInfo instance;
    /**
     * Zero until setTimestamp is first called.
     */
    private long timestamp;
    /**
     * Starts false, so godel runs until setDisabled(true) is called.
     */
    private boolean disabled;

    /**
     * Creation runs under the class lock, so concurrent first callers all get one instance.
     */
    public static DeviceInfo getInstance() {
        synchronized (DeviceInfo.class) {
            if (instance == null) {
                instance = new DeviceInfo();
            }
            return instance;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * A name-based UUID, so the same key always yields the same id. The bytes come from the
     * platform's default charset.
     */
    public String getDeviceId(String deviceKey) {
        return UUID.nameUUIDFromBytes(deviceKey.getBytes()).toString();
    }

    public String getRemotesVersion() {
        return REMOTES_VERSION;
    }

    public String getGodelVersion() {
        return GODEL_VERSION;
    }

    public String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getTelephonyNetworkType(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
    }

    /**
     * "wifi", "mobile" and so on, or "none" when there is no active network.
     */
    public String getConnectionType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName().toLowerCase();
    }

    /**
     * True when the app ships the SDK's config.jsa in assets/dortarix, to be used instead of a download.
     */
    public boolean isUsingLocalAssets(Context context) {
        // When the asset list can't be read, this is treated as not using local assets.
        try {
            return Arrays.asList(context.getAssets().list("dortarix")).contains("config.jsa");
        } catch (IOException e) {
            return false;
        }
    }
}
