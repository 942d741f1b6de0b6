/*
 * Nested holders copy the app's generated R values into constants, so SDK code reaches its views,
 * layouts, style, drawables and string through Resources2 rather than the app package.
 */
package in.dortarix.godel;

import com.app.zipin.R;

/**
 * The SDK's resource ids, named as the SDK names them and taken from the R built with the app.
 */
public final class Resources2 {

    /**
     * Views inside SDK layouts; dortarix_browser_fragment_activity is the container
     * PaymentActivity adds and finds its browser fragment by.
     */
    public static final class id {
        public static final int waiting_dialog_message = R.id.waiting_dialog_message;
        public static final int waiting_dialog_logo = R.id.waiting_dialog_logo;
        public static final int dortarix_browser_fragment_activity = R.id.dortarix_browser_fragment_activity;
        public static final int dortarix_browser_view = R.id.dortarix_browser_view;
    }

    /**
     * dortarix_activity_payment is PaymentActivity's content view and dortarix_webview is inflated
     * as the browser fragment's WebView.
     */
    public static final class layout {
        public static final int dortarix_activity_payment = R.layout.dortarix_activity_payment;
        public static final int dortarix_webview = R.layout.dortarix_webview;
        public static final int dortarix_secure_info = R.layout.dortarix_secure_info;
        public static final int custom_waiting_dialog = R.layout.custom_waiting_dialog;
        public static final int generic_loading = R.layout.generic_loading;
    }

    public static final class style {
        public static final int GenericDialogRoundedCorners = R.style.GenericDialogRoundedCorners;
    }

    public static final class drawable {
        public static final int dortarix_safe_branding_animation = R.drawable.dortarix_safe_branding_animation;
        public static final int jp_logo_without_text = R.drawable.jp_logo_without_text;
    }

    /**
     * Capitalised unlike its sibling holders, so callers write Resources2.Strings.
     */
    public static final class Strings {
        public static final int godel_remotes_version = R.string.godel_remotes_version;
    }
}
