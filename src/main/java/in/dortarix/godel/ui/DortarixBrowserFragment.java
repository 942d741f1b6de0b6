package in.dortarix.godel.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import in.dortarix.godel.Resources2;
import in.dortarix.godel.browser.BrowserChromeClient;
import in.dortarix.godel.browser.ResourceCachingWebViewClient;
import in.dortarix.godel.core.WeblabManager;
import in.dortarix.godel.ui.dialog.WaitingDialogManager;
import in.dortarix.godel.util.DeviceInfo;
import in.dortarix.godel.util.Hasher;
import in.dortarix.payments.PaymentLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The payment browser: a WebView on the url of its arguments (PaymentParams.toBundle()), watched
 * by ResourceCachingWebViewClient, which reports the end url, and BrowserChromeClient. Backing out
 * reports a dismissal.
 */
public class DortarixBrowserFragment extends Fragment {

    /**
     * Static: shared by every browser in the process, and nothing here resets it.
     */
    public static boolean pageLoadFinished = false;
    /**
     * Files in cacheDir/WebResourcesCacheDir, listed when a browser is created.
     */
    public static Set<String> cachedFileNames = new HashSet<String>();

    public final LoadingIndicator loadingIndicator = new LoadingIndicator();
    public final PageController pageController = new PageController();
    private final List<Pattern> blockedUrlPatterns = new ArrayList<Pattern>();
    private WebView webView;
    private ResourceCachingWebViewClient webViewClient;
    private String loadingUrl;
    private String lastLoadedUrl;

    /**
     * The waiting dialog that covers the page while it loads.
     */
    public class LoadingIndicator {
        public void setVisible(boolean visible) {
            WaitingDialogManager dialogManager = WaitingDialogManager.getInstance(DortarixBrowserFragment.this);
            if (visible) {
                // Shows the url last given to setLoadingUrl, null before any.
                dialogManager.show(loadingUrl);
            } else {
                // Hiding destroys any pending dialog.
                dialogManager.destroyPending();
            }
        }
    }

    /**
     * What the web clients report of the page: when its load started and whether it is ready.
     */
    public static class PageController {
        /**
         * False after reset until a web client sets it again.
         */
        boolean pageReady;
        long loadStartedAt;

        public void setPageReady(boolean pageReady) {
            this.pageReady = pageReady;
        }

        public void reset() {
            pageReady = false;
        }

        public void onLoadStarted() {
            // Wall-clock ms, so a clock change during a load skews any time taken from it.
            loadStartedAt = System.currentTimeMillis();
        }
    }

    public static String getConfigFileName() {
        return "config.jsa";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        File cacheDir = new File(getActivity().getCacheDir(), "WebResourcesCacheDir");
        // Made first so list() reads an existing directory.
        cacheDir.mkdirs();
        // Replaced rather than merged, so it holds what is on disk when this browser is created.
        cachedFileNames = new HashSet<String>(Arrays.asList(cacheDir.list()));

        webView = (WebView) inflater.inflate(Resources2.layout.dortarix_webview, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The clients are set before loadUrl so they see the first page.
        webViewClient = new ResourceCachingWebViewClient(webView, this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new BrowserChromeClient(this));
        // The arguments must be present and hold "url".
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    @Override
    public void onDestroyView() {
        // The reload timer and the waiting dialog go before the WebView is torn down.
        webViewClient.cancelReloadTimer(false);
        WaitingDialogManager.getInstance(this).destroyPending();
        super.onDestroyView();
    }

    /**
     * The user backs out of the payment.
     */
    public void onBackPressed() {
        // The callback is static and optional; without one the screen just closes.
        if (PaymentLauncher.callback != null) {
            PaymentLauncher.callback.onDismiss();
        }
        // Ends the whole payment activity, not only this fragment.
        getActivity().finish();
    }

    /**
     * A back press handed to the page found no page script: it is handled here.
     */
    public void handleScriptLoadFailure() {
        // Same end as a user back press: a dismissal reported and the activity finished.
        onBackPressed();
    }

    public void onPaymentResponseReceived() {
        onPaymentResponse();
    }

    /**
     * The gateway's response page is shown: nothing is loading any more.
     */
    public void onPaymentResponse() {
        loadingIndicator.setVisible(false);
    }

    public void onBlankPageLoaded() {
        loadingIndicator.setVisible(false);
    }

    public void onReadTimeout() {
        // A read timeout leaves the reload to the client's smartReload.
        webViewClient.smartReload();
    }

    /**
     * After a config renewal: godel switched off in the weblab rules is switched off here.
     */
    public void checkFeaturesForDisableFlag() {
        // The rule is named "godel"; this only switches it off, never on.
        if (!WeblabManager.getInstance().isEnabled("godel")) {
            WeblabManager.getInstance().disableWeblab();
        }
    }

    public PageController getLoadTracker() {
        return pageController;
    }

    public Activity getHostActivity() {
        // Null once the fragment is detached from its activity.
        return getActivity();
    }

    public Context getHostContext() {
        return getActivity();
    }

    public WebView getWebView() {
        return webView;
    }

    public Fragment getVisibleFragment() {
        // Null while hidden or not added, so callers must check.
        return isVisible() ? this : null;
    }

    public List<Pattern> getBlockedUrlPatterns() {
        // The live list, not a copy: patterns added to it apply to this browser.
        return blockedUrlPatterns;
    }

    /**
     * No hosts beyond ResourceCachingWebViewClient's own list.
     */
    public String getWhitelistedDomainsPattern() {
        return null;
    }

    public String getCacheFileName(String url) {
        return Hasher.getInstance().hash(url);
    }

    public void setLoadingUrl(String url) {
        loadingUrl = url;
    }

    public void setLastLoadedUrl(String url) {
        lastLoadedUrl = url;
    }

    /**
     * This browser lays no overlay over the page.
     */
    public Object getActiveOverlay() {
        return null;
    }

    public boolean isWaitingDialogEnabled() {
        return !DeviceInfo.getInstance().isDisabled();
    }

    /**
     * The merchant handed its own branding to PaymentLauncher.
     */
    public boolean isCustomBrandingEnabled() {
        // Only the icon counts; a background alone does not turn on custom branding.
        return PaymentLauncher.icon != null;
    }
}
