package in.dortarix.godel.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.dortarix.godel.analytics.Analytics;
import in.dortarix.godel.analytics.AnalyticsEvent;
import in.dortarix.godel.core.AssetLoader;
import in.dortarix.godel.core.ConfigManager;
import in.dortarix.godel.core.WeblabManager;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.dialog.WaitingDialogManager;
import in.dortarix.godel.util.DeviceInfo;
import in.dortarix.godel.util.Hasher;
import in.dortarix.godel.util.Logger;
import in.dortarix.godel.util.PreferenceStore;
import in.dortarix.payments.PaymentCallback;
import in.dortarix.payments.PaymentLauncher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web view client that blocks listed resources, serves configured URLs from a file cache, watches
 * load progress to detect stalled loads, injects the page script after each load and settles SSL
 * errors by domain allow lists.
 */
public class ResourceCachingWebViewClient extends WebViewClient {

    /**
     * Static, so the last error outlives this instance. It is set by onReceivedError and by a
     * stalled-load timeout, which uses -598.
     */
    public static String lastErrorUrl = "";
    public static int lastErrorCode = 0;
    private static final String logTag = ResourceCachingWebViewClient.class.getCanonicalName();
    private static JSONObject cacheConfig = null;
    /**
     * Shared by all instances and filled from the config only while it is empty.
     */
    private static Set<String> cacheableUrls = new HashSet<String>();
    /**
     * Matches an image extension at the end of the URL, optionally followed by a ";" or "?"
     * suffix. For example "a/b.png?x=1" matches and "a/b.png/c" does not.
     */
    private static Pattern imageUrlPattern = Pattern.compile(".*\\.(gif|jpg|jpeg|png)([;?].*)?$");
    private static byte[] blankImageBytes = null;
    
    static {
      // A 1x1 PNG served in place of blocked images. The quality value has no effect because PNG
      // is lossless.
      Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      b.compress(Bitmap.CompressFormat.PNG, 100, baos);
      blankImageBytes = baos.toByteArray();
    }

    /**
     * Built-in patterns merged into the fragment's list in blockedResponse. Each one must match
     * the whole URL.
     */
    private static List<Pattern> blockedUrlPatterns = new ArrayList<Pattern>();
    
    static {
        blockedUrlPatterns.add(Pattern.compile(".*checkout\\.travel-merchant\\.example\\/payment-ui-service\\/responsive\\/common\\/images\\/ajax-loader\\.gif.*"));
        blockedUrlPatterns.add(Pattern.compile(".*checkout\\.travel-merchant\\.example\\/payment-ui-service\\/responsive\\/common\\/images\\/merchant_logo\\.gif.*"));
        blockedUrlPatterns.add(Pattern.compile(".*secure\\.axisbank\\.com\\/ACSWeb\\/EnrollWeb\\/AxisBank\\/images\\/banner\\.jpg.*"));
        blockedUrlPatterns.add(Pattern.compile(".*static\\.payu\\.in\\/images\\/mobile_default\\/icons\\/loading\\.gif.*"));
        blockedUrlPatterns.add(Pattern.compile(".*d3oxf4lkkqx2kx\\.cloudfront\\.net\\/images\\/processing\\.gif.*"));
        blockedUrlPatterns.add(Pattern.compile(".*ccavenue\\.com\\/images\\/loading\\.gif.*"));
        blockedUrlPatterns.add(Pattern.compile(".*bus-merchant\\.example\\/images\\/spinner\\.gif.*"));
    }

    long pageStartTime, pageEndTime;
    private String currentUrl;
    private int lastProgress;
    private CountDownTimer reloadTimer;
    private Context appContext = null;
    private WeblabManager webLab;
    private int progress;
    private final String userAgent;
    private PreferenceStore resourceCache = null;
    private final WaitingDialogManager loadingDialog;
    JSONObject networkConfig = null;
    /**
     * Defaults used when the config gives no network-specific values: a progress check every 20 s
     * for up to 100 s, which is about five ticks.
     */
    private Long reloadInterval = 20000L;
    private Long reloadMaxTime = 100000L;
    /**
     * Progress below this percentage that does not move between two ticks counts as a stalled
     * load.
     */
    private int minPageLoadPercentage = 30;
    private boolean logNotCached = false;
    private DortarixBrowserFragment browserFragment;
    private final WebView webView;

    public ResourceCachingWebViewClient(WebView webView, DortarixBrowserFragment browserFragment) {
        this.browserFragment = browserFragment;
        this.webView = webView;
        Logger.logDebug(logTag, "Setting Save Form data as false");
        this.webView.getSettings().setSaveFormData(false);
        this.webView.getSettings().setSavePassword(false);
        webLab = WeblabManager.getInstance();
        // Captured once so cache fetches send the same User-Agent as the WebView.
        userAgent = webView.getSettings().getUserAgentString();

        WaitingDialogManager.reset(browserFragment);
        loadingDialog = WaitingDialogManager.getInstance(browserFragment);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse loadAndCacheResource(String url, String filename) {

        Logger.logDebug(logTag, String.format("Loading and caching %s --> %s", url, filename));
        HttpClient httpClient = new DefaultHttpClient();
        WebResourceResponse webResourceResponse = null;
        try {
            String urlToLoad = url;
            HttpGet getRequest = new HttpGet(urlToLoad);
            if (userAgent != null) {
                getRequest.setHeader("User-Agent", userAgent);
            }
            getRequest.setHeader("Referer", currentUrl);
            // The body may arrive gzipped. It is stored as received and unzipped only when handed
            // to the WebView.
            getRequest.setHeader("Accept-Encoding", "gzip");

            HttpResponse httpResponse = httpClient.execute(getRequest);

            // Report responses that are not 200 OK to the server
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                final int statusCode = httpResponse.getStatusLine().getStatusCode();
                final String urlCopy = url;

                HashMap<String, Object> eventInfo = new HashMap<String, Object>() {
                    {
                        put("url", urlCopy);
                        put("status_code", statusCode);
                    }
                };
                JSONObject object = new JSONObject(eventInfo);
                Analytics.getInstance().trackEvent(
                        new AnalyticsEvent()
                                .withCategory(AnalyticsEvent.EventCategory.GODEL)
                                .setLabel("invalid_web_resource_cache")
                                .setValue(object.toString()));

                return webResourceResponse;
            }
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(bais);

            String encoding;
            String mimeType;
            Header encodingHeader = httpResponse.getFirstHeader("Content-Encoding");
            Header mimeTypeHeader = httpResponse.getFirstHeader("Content-Type");

            // Without a Content-Encoding header, "UTF-8" is stored and later passed as the
            // response encoding.
            if (encodingHeader != null)
                encoding = encodingHeader.getValue();
            else
                encoding = "UTF-8";

            if (mimeTypeHeader != null)
                mimeType = mimeTypeHeader.getValue();
            else
                mimeType = "application/octet-stream";

            byte[] fileBytes = writeCacheFile(bais, filename);
            bais.close();

            // Metadata format is "<mime>---<encoding>", for example "image/png---gzip".
            // readCachedResponse splits on "---" and uses parts 0 and 1.
            String resourceId = mimeType + "---" + encoding;
            resourceCache.putString(filename, resourceId);
            Analytics.getInstance().trackEvent(
                    new AnalyticsEvent()
                            .withCategory(AnalyticsEvent.EventCategory.GODEL)
                            .setLabel("file_cached")
                            .setValue(filename));

            // Gzip bodies are unzipped here, and the encoding is passed as null because the stream
            // is already plain.
            if (encoding.equalsIgnoreCase("gzip")) {
                byte[] gunzippedDataByteArray = gunzip(fileBytes);
                webResourceResponse = new WebResourceResponse(mimeType, null, new ByteArrayInputStream(gunzippedDataByteArray));
            } else {
                webResourceResponse = new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(fileBytes));
            }
        } catch (IOException e) {
            Logger.logError(logTag, "Exception while saving file for caching", e);
        } catch (Exception e) {
            Logger.logError(logTag, "Exception while caching file", e);
        }

        return webResourceResponse;
    }

    /**
     * Runs only once per client, because networkConfig stays set after the first call. A missing
     * config keeps the defaults. A JSONException ends the reading, and the values not yet read
     * keep their defaults with no retry.
     */
    private void loadReloadConfig(Context context) {
        try {
            if (networkConfig == null) {
                networkConfig = ConfigManager.getInstance().getJsonObject("reload_network_based_config");
                if (networkConfig == null || networkConfig == JSONObject.NULL) {
                    return;
                }
                JSONObject networkBasedValue = null;
                int networkType = DeviceInfo.getInstance().getTelephonyNetworkType(context);
                // Sorts the network type into 2G, 3G or anything else, and each has its own config
                // section.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    // 1X is treated as 2G
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        networkBasedValue = networkConfig.getJSONObject("network2G");
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkBasedValue = networkConfig.getJSONObject("network3G");
                        break;
                    default:
                        networkBasedValue = networkConfig.getJSONObject("networkAll");
                        break;
                }
                if (networkBasedValue != null && networkBasedValue != JSONObject.NULL) {
                    // Both keys are required. A missing key, or a missing network section above,
                    // throws and skips page_load_percentage too.
                    reloadInterval = networkBasedValue.getLong("reloadProgressInterval");
                    reloadMaxTime = networkBasedValue.getLong("reloadProgressMaxTime");

                    AnalyticsEvent event;
                    event = new AnalyticsEvent()
                            .withCategory(AnalyticsEvent.EventCategory.UI).withAction(AnalyticsEvent.EventAction.INFO)
                            .setValue("Interval set to " + reloadInterval
                                    + " and MaxTime set to " + reloadMaxTime)
                            .setLabel("reload_timers_changed");
                    Analytics.getInstance().trackEvent(event);
                }

                // A separate try, so a missing page_load_percentage keeps the default of 30
                // without losing the timer values.
                try {
                    if (networkConfig != null && networkConfig != JSONObject.NULL)
                        minPageLoadPercentage = networkConfig.getInt("page_load_percentage");
                } catch (JSONException e) {
                    Logger.logError(logTag, "Exception while parsing JSON for Minimum Page Load Percentage", e);
                }
            }
        } catch (JSONException e) {
            Logger.logError(logTag, "JSONException while fetching reload_network_based_config from Config file", e);
        }
    }

    /**
     * Overwrites any earlier file of that name. WebResourcesCacheDir must already exist, because
     * createNewFile does not create parent folders and throws IOException instead.
     */
    private byte[] writeCacheFile(ByteArrayOutputStream bais, String filename)
            throws IOException {
        // Writing a file
        File file = new File(appContext.getCacheDir().getPath()
                .concat("/WebResourcesCacheDir/" + filename));
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        byte[] fileBytes = bais.toByteArray();
        fos.write(fileBytes);
        fos.close();
        return fileBytes;
    }

    /**
     * Returns whatever was unzipped before an error. Data without a gzip header gives an empty
     * array.
     */
    public static byte[] gunzip(byte[] data) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(data));

            byte[] buffer = new byte[4096];
            int len;
            while ((len = gzipInputStream.read(buffer)) > 0)
                byteArrayOutputStream.write(buffer, 0, len);

            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebResourceResponse readCachedResponse(String filename) {
        WebResourceResponse webResourceResponse = null;
        File file = new File(browserFragment.getHostActivity().getApplicationContext().getCacheDir()
                .getAbsolutePath().concat("/WebResourcesCacheDir/" + filename));
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream is = new FileInputStream(file);
            is.read(bytes);
        } catch (Exception e) {
            Logger.logError(logTag, "Exception while reading file", e);
            return webResourceResponse;
        }

        String resourceId = resourceCache.getString(filename, null);
        if (resourceId != null) {
            Analytics.getInstance().trackEvent(
                    new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL)
                            .setLabel("cached_file_used")
                            .setValue(filename));
            if (resourceId.split("---")[1].equalsIgnoreCase("gzip")) {
                byte[] gunzippedDataByteArray = gunzip(bytes);
                webResourceResponse = new WebResourceResponse(resourceId.split("---")[0], null,
                        new ByteArrayInputStream(gunzippedDataByteArray));
            } else {
                webResourceResponse = new WebResourceResponse(resourceId.split("---")[0],
                        resourceId.split("---")[1], new ByteArrayInputStream(bytes));
            }
        }
        return webResourceResponse;
    }

    /**
     * Any running timer is cancelled without reporting a timeout. lastProgress starts at -1 so the
     * first tick can never count as stalled.
     */
    private void startReloadTimer() {
        cancelReloadTimer(false);
        lastProgress = -1;

        // With the defaults it ticks every 20 s over 100 s. Reaching the end before onPageFinished
        // cancels it counts as a read timeout.
        reloadTimer = new CountDownTimer(reloadMaxTime, reloadInterval) {
            @Override
            public void onFinish() {
                // onPageFinished was not called
                cancelReloadTimer(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                checkReloadProgress();
            }
        };
        reloadTimer.start();
    }

    private void checkReloadProgress() {
        progress = BrowserChromeClient.getProgress();

        // Stalled means below the minimum, unchanged since the previous tick and not complete.
        // With the minimum at 30, 25% on two ticks in a row times out, while 25% then 26% does
        // not.
        if (progress < minPageLoadPercentage && progress == lastProgress && progress != 100) {
            cancelReloadTimer(true);
        } else {
            lastProgress = progress;
        }
    }

    private String getWebLabRules() {
        String rules = null;

        JSONObject weblab = webLab.getWeblabConfig(ConfigManager.getInstance());

        if (weblab != null) {
            rules = weblab.toString();
        } else {
            Logger.logErrorRemote(logTag, "Weblab is null");
        }

        return rules;
    }

    /**
     * The config is fetched until one is found. URLs are added only while the set is empty. A
     * config without log_not_cached or urls throws before any URL is added.
     */
    private void loadCacheableUrls() throws JSONException {
        synchronized (this) {
            if (cacheConfig == null) {
                cacheConfig = ConfigManager.getInstance().getJsonObject("cacheable_config_v1");
            }
            if (cacheConfig != null && cacheableUrls.size() == 0) {
                logNotCached = cacheConfig.getBoolean("log_not_cached");
                JSONArray list = (JSONArray) cacheConfig.get("urls");
                for (int i = list.length() - 1; i >= 0; i--) {
                    String url = list.optString(i, null);
                    if (url != null) {
                        cacheableUrls.add(url);
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected WebResourceResponse blockedResponse(String url) {
        WebResourceResponse response = null;

        List<Pattern> patterns = browserFragment.getBlockedUrlPatterns();
        if (patterns == null) {
            patterns = new ArrayList<Pattern>();
        }
        // The built-ins go into the list returned by the fragment. Pattern compares by identity,
        // and containsAll still avoids duplicates because the same static instances are added each
        // time.
        if (!patterns.containsAll(blockedUrlPatterns)) {
            patterns.addAll(blockedUrlPatterns);
        }
        
        for (Pattern p : patterns) {
            Matcher m = p.matcher(url);
            if (m.matches()) {
                String mimeType = "text/plain";
                byte[] content = "[blocked]".getBytes();
                
                // Blocked images get the blank PNG, and anything else gets the text "[blocked]".
                if(imageUrlPattern.matcher(url).matches()){
                    mimeType = "text/html";
                    content = blankImageBytes;
                }
                
                response = new WebResourceResponse(mimeType, "utf-8", new ByteArrayInputStream(content));
                break;
            }
        }
        return response;
    }

    public void smartReload() {
        webView.loadUrl("javascript:GK.smartReload();");
    }

    protected void trackSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            String ssl_error_url;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ssl_error_url = error.getUrl();
            } else {
                ssl_error_url = view.getUrl();
            }
            JSONObject ssl_error_object = new JSONObject()
                    .put("url", ssl_error_url)
                    .put("error_code", String.valueOf(error.getPrimaryError()));
            Analytics.getInstance().trackEvent(
                    new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL)
                            .setLabel("ssl_error")
                            .setValue(ssl_error_object.toString()));

        } catch (Exception e) {
            Logger.logError(logTag, "Exception while trying to track ssl error", e);
        }
    }

    /**
     * Does nothing when no timer is running. With true, it flags the page with
     * dortarixReadTimeout, records the current URL with code -598 and notifies the fragment.
     */
    public void cancelReloadTimer(boolean fromOnReceivedError) {
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
            if (fromOnReceivedError && browserFragment != null && browserFragment.getWebView() != null) {
                browserFragment.getWebView().loadUrl("javascript: window.dortarixReadTimeout=1");
                lastErrorUrl = currentUrl;
                lastErrorCode = -598;
                browserFragment.onReadTimeout();
            }
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // A null value stays null, which String.format writes as the text null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so the ones added for quotes and newlines are not doubled
        // again. For example it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void reachOtpStage() {
        webView.loadUrl("javascript:GK.reachOtpStage();");
    }

    public void injectOtp(String otp) {
        Logger.logDebug(logTag, "Injecting OTP into the page");

        String formatString = "javascript:GK.injectOtpAndSubmit('%s');";
        String javascriptCall = String.format(formatString, escapeJs(otp));
        webView.loadUrl(javascriptCall);
    }

    public void regenerateOtp() {
        Logger.logDebug(logTag, "regenerating OTP");
        String formatString = "javascript:GK.regenerateOTP()";
        String javascriptCall = String.format(formatString);
        webView.loadUrl(javascriptCall);
    }

    public void backButtonPressed(String input) {
        // If GK.backButtonPressed is missing or throws, the page's cancel dialog is shown instead.
        String formatString = "javascript:try { GK.backButtonPressed('%s'); } catch(err) { Gatekeeper.showCancelTransactionDialog(); }";
        String javascriptCall = String.format(formatString, escapeJs(input));
        DeviceInfo.getInstance().setTimestamp(System.currentTimeMillis());
        webView.loadUrl(javascriptCall);
    }

    public void reachPasswordStage() {
        webView.loadUrl("javascript:GK.reachPasswordStage();");
    }

    public void fragmentInitialized(String url) {
        String javascriptCall = String.format("javascript:GK.fragmentInitialized('%s');", escapeJs(url));
        webView.loadUrl(javascriptCall);
    }

    public void showPassword() {
        webView.loadUrl("javascript:GK.showPassword();");
    }

    public void appStateReceived(String appState) {
        String javascriptCall = String.format("javascript:GK.appStateReceived('%s');", appState);
    }

    public void clickSubmitButton() {
        webView.loadUrl("javascript:GK.clickSubmitButton();");
    }

    public void nextAction() {
        webView.loadUrl("javascript:GK.nextAction();");
    }

    public void shouldShowRetryOptions() {
        webView.loadUrl("javascript:GK.shouldShowRetryOptions();");
    }

    public void enterOtpManually() {
        webView.loadUrl("javascript:GK.enterOtpManually();");
    }

    /**
     * Compared exactly with the host name, so subdomains of this entry are not covered.
     */
    public Collection<String> whitelistedDomains() {
        return Arrays.asList("dev.payments.example");
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        resend.sendToTarget();
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        this.webView.refreshDrawableState();
        Logger.logDebug(logTag, "onPageFinished() and title is " + webView.getTitle()
                + " and the url is " + webView.getUrl());
        cancelReloadTimer(false);
        Logger.logDebug(logTag, "Page loading finished: " + url);
        pageEndTime = System.currentTimeMillis();
        Logger.logDebug(logTag, "Page load time: " + (pageEndTime - pageStartTime));

        webView.getSettings().setBuiltInZoomControls(false);
        webView.loadUrl("javascript: if(document.body){document.body.scrollTop=1;document.body.scrollTop=0;}");
        
        // The blank page only notifies the fragment. No script is injected and no load time is
        // tracked.
        if(url.equals("file:///android_asset/dortarix/acs_blank.html")){
            browserFragment.onBlankPageLoaded();
        } else {
            // Script injection is skipped when the device is disabled or no weblab config exists.
            if (DeviceInfo.getInstance().isDisabled() || getWebLabRules() == null) {
                Logger.logDebug(logTag, "Disabling insertion of java script since JB is disabled");
            } else {
                browserFragment.setLastLoadedUrl(url);
                Logger.logDebug(logTag, "Setting weblab rules in acs");
                // The rules go on window before acs.jsa runs, and trackWebLabRules is called only
                // after the script is in place.
                webView.loadUrl("javascript: window.dortarixContext = {}; dortarixContext['web_lab_rules'] = " + getWebLabRules());
                Logger.logDebug(logTag, "About to insert acs.js");
                String acsMinScript = AssetLoader.getInstance().readAsset("acs.jsa", webView.getContext()); 
                // evaluateJavascript exists from KitKat on. Older versions run the script through
                // a javascript: URL.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                    webView.evaluateJavascript(acsMinScript, null);
                } else {
                    webView.loadUrl("javascript:" + acsMinScript);
                }

                Logger.logDebug(logTag, "Tracking weblab rules in acs");
                webView.loadUrl("javascript: __dortarix.trackWebLabRules();");

                // Set once from the hash of the injected script. Later pages keep the first value.
                if (Analytics.getInstance().getMerchantId() == null) {
                    String merchantId = Hasher.getInstance().hash(acsMinScript);
                    Analytics.getInstance().setMerchantId(merchantId);

                    Logger.logInfoRemote(logTag, "Hash of inserted acs min script : "
                            + Analytics.getInstance().getMerchantId());
                }
            }
            Analytics.getInstance().trackPageLoadTimed(url, webView.getTitle(), pageStartTime, pageEndTime);
        }

        // A page with exactly this title ends the flow through the fragment.
        if ((webView.getTitle() != null) && (webView.getTitle()).equals("Dortarix Payment Response")) {
            browserFragment.onPaymentResponse();
        }

        webView.requestFocus(View.FOCUS_DOWN);
        try {
            loadingDialog.scheduleDismiss();
        } catch (Exception e) {
            Logger.logError(logTag, "Exception while finishing dialog", e);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The config is read before the timer starts so the timer uses the network-based values.
        loadReloadConfig(browserFragment.getHostActivity());
        startReloadTimer();
        browserFragment.setLoadingUrl(url);
        DortarixBrowserFragment.pageLoadFinished = false;
        Logger.logDebug(logTag, "Loading Page - " + url);
        currentUrl = url;
        browserFragment.getLoadTracker().onLoadStarted();
        pageStartTime = System.currentTimeMillis();
        browserFragment.pageController.reset();
        try {
            loadingDialog.show(url);
        } catch (Exception e) {
            Logger.logError(logTag, "Exception while showing dialog", e);
        }

        // Each header is compiled as a regex that must match the whole URL. A match passes the URL
        // to the callback and finishes the host activity.
        if(PaymentLauncher.headers != null) {
            for(int i = 0; i < PaymentLauncher.headers.length; i++) {
                Pattern pattern = Pattern.compile(PaymentLauncher.headers[i].toString());
                Matcher matcher = pattern.matcher(url);
                if (matcher.matches() && (PaymentLauncher.callback instanceof PaymentCallback)
                        && (PaymentLauncher.callback != null)) {
                    PaymentLauncher.callback.onResult(url);
                    browserFragment.getHostActivity().finish();
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // Exposes the error code to the page script.
        view.loadUrl("javascript: window.dortarixErrorCode=" + errorCode);

        browserFragment.setLastLoadedUrl(failingUrl);

        Logger.logDebug(logTag, "onReceivedError() and error code is " + errorCode);
        pageEndTime = System.currentTimeMillis();
        Analytics.getInstance().trackPageStatus(failingUrl, pageStartTime - pageEndTime,
                errorCode);
        lastErrorUrl = failingUrl;
        lastErrorCode = errorCode;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        int version = Build.VERSION.SDK_INT;
        String currentUrl = this.currentUrl;
        
        Logger.logDebug(logTag, String.format("Current URL is %s", currentUrl));
        try {
            // Before ICS, error.getUrl is unavailable, so the URL of the last started page is
            // used.
            if (version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                currentUrl = error.getUrl();
                Logger.logDebug(logTag, String.format("Current URL from SSL Error is %s", currentUrl));
            }

            // First do a generic check if this domain has been whitelisted explicitly
            Collection<String> whitelist = whitelistedDomains();
            Logger.logDebug(logTag, "Whitelist domains: " + whitelist);
            if (whitelist != null && whitelist.size() > 0) {
                // A null or malformed URL throws MalformedURLException, which the catch handles by
                // cancelling.
                URL url = new URL(currentUrl);
                String domainName = url.getHost();
                if (whitelist.contains(domainName)) {
                    Logger.logInfoRemote(logTag, String.format("Letting %s go as it is whitelisted explicitly", domainName));
                    handler.proceed();
                    return;
                }
            }

            // Check whether this current domain is whitelisted by the browser fragment
            if (browserFragment != null) {
                String whiteListedDomains = browserFragment.getWhitelistedDomainsPattern();
                if (whiteListedDomains != null) { 
                    URL url = new URL(currentUrl);
                    Pattern whiteListedDomainPattern = Pattern.compile(whiteListedDomains);
                    String host = url.getHost();
                    if (host != null && matchesHost(whiteListedDomainPattern, host)) {
                        Logger.logInfoRemote(logTag, String.format("Letting %s go as it is whitelisted explicitly", host));
                        handler.proceed();
                        return;
                    }
                }
            }
            
            trackSslError(view, handler, error);
            handler.cancel();
        } catch (Throwable t) {
            Logger.logError(logTag, String.format("Exception while trying handle ssl_error: %s. We will cancel this request.", currentUrl), t);
            // A certificate that could not be checked is not trusted
            handler.cancel();
        }
    }

    // A host matches when the pattern covers the end of the host name, starting at a label boundary
    private static boolean matchesHost(Pattern pattern, String host) {
        Matcher matcher = pattern.matcher(host);
        while (matcher.find()) {
            int start = matcher.start();
            // The pattern "bank\.com" matches "pay.bank.com" and "bank.com" but not "mybank.com"
            // or "bank.com.x". A match beginning with "." such as "\.bank\.com" also counts.
            if (matcher.end() == host.length()
                    && (start == 0 || host.charAt(start - 1) == '.'
                        || (start < host.length() && host.charAt(start) == '.'))) {
                return true;
            }
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest(WebView view, final String currentUrl) {
        WebResourceResponse webResourceResponse = null;
        try {
            String url = currentUrl;
            Logger.logDebug(logTag, String.format("Intercepted URL: %s", url));
            // Set here rather than in the constructor. writeCacheFile relies on appContext being
            // set before the first fetch.
            if (appContext == null) {
                appContext = browserFragment.getHostActivity().getApplicationContext();
            }
            if (resourceCache == null) {
                resourceCache = new PreferenceStore(appContext);
            }
            
            webResourceResponse = blockedResponse(url);
            if (webResourceResponse == null) {
                loadCacheableUrls();
                // Only exact URL matches from the config are cached, and never while the device is
                // disabled.
                if (cacheableUrls.contains(url) && !DeviceInfo.getInstance().isDisabled()) {
                    String filename = browserFragment.getCacheFileName(url);
                    // The name list decides between reading the file and fetching.
                    // readCachedResponse returns null if the file or its metadata is gone.
                    if (DortarixBrowserFragment.cachedFileNames.contains(filename)) {
                        webResourceResponse = readCachedResponse(filename);
                    } else {
                        webResourceResponse = loadAndCacheResource(url, filename);
                    }
                } else if (logNotCached) {
                    Analytics.getInstance().trackEvent(
                            new AnalyticsEvent()
                                    .withCategory(AnalyticsEvent.EventCategory.ACS)
                                    .setLabel("resource_not_cached")
                                    .setValue(url));
                }

            }
        } catch (Exception e) {
            Logger.logError(logTag, "Error while Caching Files", e);
        }
        return webResourceResponse;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Matches URLs the same way as onPageStarted, but always returns false, so the WebView
        // still loads the URL after a match.
        if (PaymentLauncher.headers != null) {
            for (int i = 0; i < PaymentLauncher.headers.length; i++) {
                Pattern pattern = Pattern.compile(PaymentLauncher.headers[i].toString());
                Matcher matcher = pattern.matcher(url);
                if (matcher.matches() && (PaymentLauncher.callback instanceof PaymentCallback)
                        && (PaymentLauncher.callback != null)) {
                    PaymentLauncher.callback.onResult(url);
                    browserFragment.getHostActivity().finish();
                }
            }
        }
        return false;
    }
}
