package in.dortarix.godel.js.api;

/**
 * Results arrive through the callback, not as a return value.
 */
public interface JsEvaluatorBase {

    /**
     * Runs the script, then calls its global function of the given name and hands on what it returns.
     */
    void callFunction(String script, JsResultCallback resultCallback, String functionName);
}
