package in.dortarix.godel.js.api;

/**
 * JsEvaluator calls it once per evaluation, on the main thread.
 */
public interface JsResultCallback {

    /**
     * The script's value as a string ("undefined" when it returns nothing), or null when it failed.
     */
    void onResult(String value);
}
