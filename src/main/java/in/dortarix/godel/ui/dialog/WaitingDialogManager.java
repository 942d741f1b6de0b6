/*
 * Keeps one shared waiting dialog that is shown during page loads. show(url) first checks the
 * fragment's settings and the URL's host; if neither says skip, it creates a new WaitingDialog
 * when none is showing, or cancels a pending dismiss when one is. scheduleDismiss starts a 100 ms
 * CountDownTimer that dismisses the dialog when it finishes, so a show call arriving inside that
 * window keeps the same dialog up. destroyPending dismisses the dialog at once.
 */
package in.dortarix.godel.ui.dialog;

import android.os.CountDownTimer;
import android.util.Log;

import in.dortarix.godel.Resources2;
import in.dortarix.godel.util.Logger;
import in.dortarix.godel.ui.DortarixBrowserFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WaitingDialogManager {

    /**
     * Alternating message text and display time in ms, read in that shape by WaitingDialog's
     * message rotator.
     */
    Object[] shortMessages = new Object[]{
     "Processing Your Request", 10000,
     "Still Working ...", 20000};

    Object[] longMessages = new Object[]{
     "Processing with Your Bank", 10000,
     "Still Working ...", 20000};

    private static final String TAG = WaitingDialogManager.class.getName();
    private static WaitingDialogManager sInstance;
    private Pattern urlPattern;
    private WaitingDialog waitingDialog;
    private DortarixBrowserFragment fragment;
    private CountDownTimer dismissTimer;
    private Pattern sitePattern;

    private WaitingDialogManager(DortarixBrowserFragment fragment) {
        this.urlPattern = Pattern.compile("https?:\\/\\/([^/?;]*).*");
        // Matched with find, so any host that contains one of these words anywhere counts.
        this.sitePattern = Pattern.compile("sd|snapdeal|redbus|makemytrip|vodafone|paytm|freecharge|indiamart");
        this.fragment = fragment;
    }

    public static void reset(DortarixBrowserFragment fragment) {
        sInstance = null;
        getInstance(fragment);
    }

    public static WaitingDialogManager getInstance(DortarixBrowserFragment fragment) {
        synchronized (WaitingDialogManager.class) {
           if (sInstance == null) {
               sInstance = new WaitingDialogManager(fragment);
           }
           return sInstance;
        }
    }

    // Skips the dialog when it is disabled, an overlay is active or the URL's host matches a listed site
    private boolean shouldSkipDialog(String url) {
        boolean shouldSkip = false;
        String domain = null;
        Matcher urlMatcher = this.urlPattern.matcher(url);

        // matches needs the whole URL to fit the pattern, so a URL that is not http or https
        // yields no domain and is never skipped because of its host.
        if(urlMatcher.matches()){
            domain = urlMatcher.group(1);
        }

        if(domain != null){
            Matcher siteMatcher = sitePattern.matcher(domain);
            if(siteMatcher.find()){
                shouldSkip = true;
            }
        }
        Log.d(TAG, "DialogEnabled; "+fragment.isWaitingDialogEnabled());
        return !fragment.isWaitingDialogEnabled() || fragment.getActiveOverlay() != null || shouldSkip;
    }

    private void createDialog() {
        Logger.logInfoRemote(TAG, "Creating Generic Waiting Dialog");
        if (fragment.isCustomBrandingEnabled()){
            waitingDialog = new WaitingDialog(fragment, Resources2.layout.custom_waiting_dialog, Resources2.style.GenericDialogRoundedCorners, shortMessages);
        }else{
            waitingDialog = new WaitingDialog(fragment, Resources2.layout.generic_loading, Resources2.style.GenericDialogRoundedCorners, shortMessages);
        }
    }

    public void scheduleDismiss() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            startDismissTimer();
        }
    }

    public void show(String url) {
        if (shouldSkipDialog(url)) {
            Logger.logDebug(TAG, "Not Showing Dialog");
            return;
        }

        // A dialog that is still showing is reused and only its pending dismiss is cancelled, so
        // back-to-back loads do not flicker.
        if (waitingDialog == null || !waitingDialog.isShowing()) {
            if (fragment.getHostActivity() != null) {
                createDialog();
            }
        } else {
            cancelTimer();
        }
    }

    public void startDismissTimer() {
        // One 100 ms interval, so onTick has nothing to do and onFinish fires after about 100 ms
        // to dismiss the dialog.
        dismissTimer = new CountDownTimer(100, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (waitingDialog != null) {
                    waitingDialog.dismiss();
                    Logger.logInfoRemote(TAG, "Destroying Waiting Dialog");
                }
            }

        };
        dismissTimer.start();
    }

    /**
     * Setting the field to null lets show and scheduleDismiss start cleanly from no timer.
     */
    public void cancelTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    /**
     * Dismisses right away and leaves any pending timer alone.
     */
    public void destroyPending() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            Logger.logInfoRemote(TAG, "Destroying Pending waiting Dialogs");
        }
    }
}
