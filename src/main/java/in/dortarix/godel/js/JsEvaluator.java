package in.dortarix.godel.js;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import in.dortarix.godel.js.api.JsEvaluatorBase;
import in.dortarix.godel.js.api.JsResultCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs JavaScript in a WebView that is never shown. Create it and call it on the main thread; the
 * result comes back there.
 */
public class JsEvaluator implements JsEvaluatorBase {

    private final WebView webView;

    public JsEvaluator(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public void evaluate(String script, final JsResultCallback resultCallback) {
        // String(...) turns a missing value into "undefined"; the WebView hands the string back JSON-quoted
        webView.evaluateJavascript("String(eval(" + JSONObject.quote(script) + "))", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Object result = null;
                try {
                    result = value == null ? null : new JSONTokener(value).nextValue();
                } catch (JSONException e) {
                    // not a string: the script threw
                }
                // Anything but a decoded string, JSON null included, reaches the callback as null.
                resultCallback.onResult(result instanceof String ? (String) result : null);
            }
        });
    }

    @Override
    public void callFunction(String script, JsResultCallback resultCallback, String functionName) {
        // The newline ends any trailing // comment in the script; eval gives the value of that
        // last call.
        evaluate(script + ";\n" + functionName + "()", resultCallback);
    }
}
