package in.dortarix.godel.analytics;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Keeps the SDK's events in a bounded queue in memory, the oldest dropped first. No upload address
 * is known to this build, so the events stay on the device. Logger reports its errors here, so
 * nothing in this class logs through Logger.
 */
public class Analytics {

    /**
     * The 201st event drops the oldest.
     */
    private static final int MAX_EVENTS = 200;
    private static Analytics instance;
    private final LinkedList<Map<String, Object>> queue = new LinkedList<Map<String, Object>>();
    private String merchantId;

    public static Analytics getInstance() {
        // The class lock makes concurrent first calls share one instance.
        synchronized (Analytics.class) {
            if (instance == null) {
                instance = new Analytics();
            }
            return instance;
        }
    }

    public void trackEvent(AnalyticsEvent event) {
        // category and action are kept as enum objects, not their names.
        enqueue("event", "category", event.category, "action", event.action,
                "label", event.label, "value", event.value);
    }

    public void trackException(ExceptionEvent event) {
        enqueue("exception", "description", event.description,
                "throwable", event.throwable == null ? null : event.throwable.toString());
    }

    public void trackJsError(Date date, String message) {
        // date must not be null; it is kept as epoch milliseconds.
        enqueue("js_error", "date", date.getTime(), "message", message);
    }

    public void logInfo(String message) {
        enqueue("info", "message", message);
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void trackPageLoadTimed(String url, String title, long startTime, long endTime) {
        // load_time is end minus start; swapped arguments give a negative time.
        enqueue("page_load", "url", url, "title", title, "load_time", endTime - startTime);
    }

    public void trackPageStatus(String url, long time, int errorCode) {
        enqueue("page_status", "url", url, "time", time, "error_code", errorCode);
    }

    // keyValues alternate key and value
    private synchronized void enqueue(String type, Object... keyValues) {
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put("type", type);
        entry.put("timestamp", System.currentTimeMillis());
        // Read when the event is queued, so events before setMerchantId carry null.
        entry.put("merchant_id", merchantId);
        // A trailing key without a value is dropped; each key must be a String or the cast throws.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            entry.put((String) keyValues[i], keyValues[i + 1]);
        }
        queue.addLast(entry);
        // Events are added one at a time, so removing one restores the cap.
        if (queue.size() > MAX_EVENTS) {
            queue.removeFirst();
        }
    }
}
