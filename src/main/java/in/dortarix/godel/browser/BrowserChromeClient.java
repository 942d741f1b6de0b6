/*
 * Connects a WebView's JavaScript and page events to the hosting browser fragment, the logger and
 * analytics. Console errors are logged and tracked, and a "GK is not defined" error arriving
 * within a second of the timestamp stored in DeviceInfo triggers the fragment's script-failure
 * handling on the UI thread. Alerts, confirms and prompts hide the fragment's loading indicator,
 * and alerts are also tracked, with an extra event when their text matches an error filter. Load
 * progress is kept in one static field, and an exact page title tells the fragment a payment
 * response has arrived.
 */
package in.dortarix.godel.browser;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import in.dortarix.godel.analytics.Analytics;
import in.dortarix.godel.analytics.AnalyticsEvent;
import in.dortarix.godel.util.DeviceInfo;
import in.dortarix.godel.util.Logger;
import in.dortarix.godel.ui.DortarixBrowserFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BrowserChromeClient extends WebChromeClient {

    private static final String TAG = BrowserChromeClient.class.getName();
    private DortarixBrowserFragment fragment;
    /**
     * Static, so it holds the last progress reported by any instance, and getProgress reads it
     * without needing a client.
     */
    private static int progress = 0;

    public BrowserChromeClient(DortarixBrowserFragment browserFragment) {
        this.fragment = browserFragment;
    }

    public static int getProgress() { return progress; }

    @Override
    @TargetApi(Build.VERSION_CODES.FROYO)
    public boolean onConsoleMessage(final ConsoleMessage message) {
        String marker = "Godel";
        String msg = String.format("Line: %s, Msg: %s", message.lineNumber(), message.message());

        // When the fragment is detached, all handling is skipped, including debug logging and JS
        // error tracking.
        if (fragment.getActivity() != null) {

            if (Logger.debugEnabled) {
               if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                  Logger.logErrorRemote(marker, msg);
               else
                  Logger.logDebug(marker, msg);
            }

            if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {

                if (msg.contains("GK is not defined")) {
                    // Example: once the handler below resets the timestamp to 0, the difference
                    // becomes the current epoch time, far over 1000, so repeated errors do nothing
                    // until the timestamp is set again.
                    long lastTimestamp = DeviceInfo.getInstance().getTimestamp();
                    // Only react if the stored timestamp lies within the last second
                    if (System.currentTimeMillis() - lastTimestamp <= 1000) {
                        // The failure handling touches the fragment's UI, so it is posted to the
                        // UI thread instead of running on the WebView callback thread.
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.handleScriptLoadFailure();
                                DeviceInfo.getInstance().setTimestamp(0L);
                            }
                        });
                    }
                }

                // Log JS Errors.
                Logger.logJsError(TAG, msg);
                Analytics.getInstance().trackJsError(new Date(), msg);
            }
        }
        // Returning false leaves the WebView's default console handling in place.
        return false;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger.logInfo(TAG, "Javascript Alert: " + message);
        Analytics.getInstance().logInfo("Javascript Alert: " + message);
        AnalyticsEvent event = new AnalyticsEvent()
                .withCategory(AnalyticsEvent.EventCategory.GODEL)
                .withAction(AnalyticsEvent.EventAction.INFO)
                .setLabel("js_alert")
                .setValue(message);
        Analytics.getInstance().trackEvent(event);
        // Every run of non-letters is removed before matching, so "Amount cannot be 0!" becomes
        // "Amountcannotbe" and matches "cannotbe". Matching stays case-sensitive, so "Invalid"
        // keeps its capital and does not match "invalid".
        String msg = message.replaceAll("[^A-Za-z]+", "");
        List<String> errorFilter = new ArrayList<>();
        errorFilter.add("cannotbe");
        errorFilter.add("invalid");
        boolean flag = false;
        // The flag only ever turns true, so one matching filter entry is enough, and the extra
        // event is sent once however many entries match.
        for (String str : errorFilter) {
            flag = (msg.contains(str)) ? true : flag;
        }

        if (flag) {
            AnalyticsEvent errorEvent = new AnalyticsEvent()
                    .withCategory(AnalyticsEvent.EventCategory.GODEL)
                    .withAction(AnalyticsEvent.EventAction.INFO)
                    .setLabel("user_errors")
                    .setValue(message);
            Analytics.getInstance().trackEvent(errorEvent);
        }

        // The indicator is only hidden while the fragment is attached, here and in onJsConfirm
        // and onJsPrompt.
        Activity activity = fragment.getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.loadingIndicator.setVisible(false);
            }
        });

        // Returning false lets the WebView show its own dialog for the alert.
        return false;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Activity activity = fragment.getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.loadingIndicator.setVisible(false);
            }
        });
        return false;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        Activity activity = fragment.getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.loadingIndicator.setVisible(false);
            }
        });
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress){
        super.onProgressChanged(view, newProgress);
        // Written after the superclass call, and only this field changes, so nothing else here
        // reacts to progress.
        BrowserChromeClient.progress = newProgress;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {

        // The title must match exactly, and a null title is ignored.
        if (title != null && title.equals("Dortarix Payment Response")) {
            fragment.onPaymentResponseReceived();
        }

    }
}
