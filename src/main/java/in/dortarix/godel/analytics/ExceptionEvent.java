package in.dortarix.godel.analytics;

/**
 * An error logged by the SDK, with the exception that caused it if there was one.
 */
public class ExceptionEvent {

    String description;
    Throwable throwable;

    public ExceptionEvent setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Optional; without it the queued throwable entry is null.
     */
    public ExceptionEvent setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }
}
