/*
 * Static logging front end over android.util.Log with two global switches. Debug, info and
 * JS-error messages need debugEnabled, and verbose messages need both switches and are written at
 * debug level. Error messages always reach logcat, and logError, logInfoRemote and logErrorRemote
 * also send an event to Analytics. logInfoRemote sends its event even when its local verbose line
 * is suppressed.
 */
package in.dortarix.godel.util;

import android.util.Log;

import in.dortarix.godel.analytics.Analytics;
import in.dortarix.godel.analytics.AnalyticsEvent;
import in.dortarix.godel.analytics.ExceptionEvent;

public class Logger {

    public static Boolean debugEnabled = false;
    public static Boolean verboseEnabled = false;

    public static void logErrorLocal(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logDebug(String tag, String message) {
        if (debugEnabled)
            Log.d(tag, message);
    }

    public static void logVerbose(String tag, String message) {
        if (debugEnabled && verboseEnabled)
            Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        if (debugEnabled)
            Log.i(tag, message);
    }

    /**
     * Sends an ExceptionEvent even when e is null, which is always the case for the two-argument
     * overload.
     */
    public static void logError(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
        ExceptionEvent event = new ExceptionEvent().
                setDescription(message).
                setThrowable(e);
        Analytics.getInstance().trackException(event);

    }

    public static void logError(String tag, String message) {
        logError(tag, message, null);
    }

    public static void logJsError(String tag, String message){
        if(debugEnabled)
            Log.e(tag, "Js Error: " + message);
    }

    public static void logInfoRemote(String tag, String message){
        logVerbose(tag, message);
        // Track Analytics Info
        AnalyticsEvent event = new AnalyticsEvent()
                .withCategory(AnalyticsEvent.EventCategory.GODEL)
                .withAction(AnalyticsEvent.EventAction.INFO)
                .setLabel(message);
        Analytics.getInstance().trackEvent(event);
    }

    /**
     * Unlike logInfoRemote, this always writes to logcat, at error level.
     */
    public static void logErrorRemote(String tag, String message){
        Log.e(tag, message);
        // Track Analytics Error
        AnalyticsEvent event = new AnalyticsEvent()
                .withCategory(AnalyticsEvent.EventCategory.GODEL)
                .withAction(AnalyticsEvent.EventAction.ERROR)
                .setLabel(message);
        Analytics.getInstance().trackEvent(event);
    }

}
