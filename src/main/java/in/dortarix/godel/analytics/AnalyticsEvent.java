package in.dortarix.godel.analytics;

/**
 * One analytics event; the setters return the event so it is built in one expression.
 */
public class AnalyticsEvent {

    /**
     * These enum objects, not their names, go into the queued events.
     */
    public enum EventCategory { GODEL, UI, ACS, CONFIG }

    public enum EventAction { INFO, ERROR, FALLBACK }

    EventCategory category;
    EventAction action;
    String label;
    String value;

    public AnalyticsEvent withCategory(EventCategory category) {
        this.category = category;
        return this;
    }

    public AnalyticsEvent withAction(EventAction action) {
        this.action = action;
        return this;
    }

    /**
     * Named set rather than with, but chains the same way.
     */
    public AnalyticsEvent setLabel(String label) {
        this.label = label;
        return this;
    }

    public AnalyticsEvent setValue(String value) {
        this.value = value;
        return this;
    }
}
