/*
 * Starts PaymentActivity for a result. Before launching, it copies the params' icon, background
 * drawable and background color, plus the caller's callback, into public static fields, because
 * toBundle never puts drawables into the intent extras. These fields are shared process-wide, and
 * each start call overwrites them.
 */
package in.dortarix.payments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import in.dortarix.godel.PaymentActivity;

public class PaymentLauncher {
    private static int requestCode = 587;
    private static Activity activity;
    public static Drawable icon = null;
    public static Drawable background = null;
    public static ColorDrawable backgroundColor = null;
    public static PaymentCallback callback = null;
    public static String[] headers = null;

    public static void start(Activity activityContext, PaymentParams params, PaymentCallback callbackContext) {
        activity = activityContext;
        background = params.getBackgroundDrawable();
        backgroundColor = params.getBackgroundColor();
        icon = params.getIconDrawable();
        callback = callbackContext;
        Intent paymentIntent = new Intent(activity, PaymentActivity.class);
        paymentIntent.putExtras(params.toBundle());
        // Request code 587 lets the calling activity's onActivityResult tell this result apart
        // from others.
        activity.startActivityForResult(paymentIntent, requestCode);
    }

    public static void reset(){
    }

    /**
     * The headers are kept apart from start, so they stay in place across launches until this
     * method replaces them.
     */
    public static void setHeaders(String[] headers){
        PaymentLauncher.headers = headers;
    }
}
