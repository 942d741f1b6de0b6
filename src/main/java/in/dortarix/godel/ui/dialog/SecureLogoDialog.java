/*
 * Shows one shared dialog holding an info image, read from a cached file and, when that file is
 * missing, fetched over wifi in the background so a later call can show it. getInstance keeps one
 * instance tied to the first fragment it gets, and reset swaps in a new one. showInfoDialog reads
 * the cached bytes on a worker thread, then on the main thread puts the bitmap into an inflated
 * ImageView and calls show. show builds the Dialog once and reuses it until a cancel clears it.
 * When there is no cached file, nothing is shown on that call, and the download task saves the
 * image under the file name the loader reads. Showing, dismissing and each download step send a UI
 * analytics event.
 */
package in.dortarix.godel.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import in.dortarix.godel.Resources2;
import in.dortarix.godel.analytics.Analytics;
import in.dortarix.godel.analytics.AnalyticsEvent;
import in.dortarix.godel.core.HttpClientHelper;
import in.dortarix.godel.util.DeviceInfo;
import in.dortarix.godel.util.FileUtils;
import in.dortarix.godel.util.Logger;
import in.dortarix.godel.ui.DortarixBrowserFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SecureLogoDialog {
    private static final String TAG = SecureLogoDialog.class.getName();
    /**
     * Shared instance; reset clears it and getInstance creates a new one.
     */
    private static SecureLogoDialog sInstance;
    private final DortarixBrowserFragment fragment;
    /**
     * Set once a wifi download actually starts and cleared in the task's onPostExecute; while it
     * is set, showInfoDialog starts no second download.
     */
    private boolean downloading = false;
    /**
     * Built lazily by show and set back to null on cancel, so the next show builds a fresh Dialog.
     */
    private Dialog dialog;

    /**
     * Returns null when no bytes are found, when BitmapFactory cannot decode them (it returns
     * null), or when reading throws; callers treat null as not cached.
     */
    private Bitmap loadBitmap(Context context, String filename, boolean fromAssets) {
        Bitmap bm = null;
        try {
            byte[] result;
            if (fromAssets)
                result = FileUtils.readAssetBytes(filename, context);
            else
                result = FileUtils.readInternalBytes(filename, context);
            if (result != null)
                bm = BitmapFactory.decodeByteArray(result, 0, result.length);
        } catch (RuntimeException e) {
            Logger.logError(TAG, "Exception while loading bitmap file", e);
        } catch (Exception e) {
            Logger.logError(TAG, "Exception while loading bitmap file", e);
        }
        return bm;
    }

    private View inflateLayout(int layout_id) {
        // Inflated with a null parent because the view is not attached to a container; it becomes
        // the dialog's whole content.
        return LayoutInflater.from(fragment.getHostContext()).inflate(layout_id, null);
    }

    private void show(View dialog_layout) {
        // Only an absent dialog is built here; an existing one is reused as it is.
        if (dialog == null) {
            dialog = new Dialog(fragment.getHostContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(dialog_layout);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // A cancel, from a tap outside or from dismiss(), drops the reference so the
                    // next show starts from a new Dialog.
                    SecureLogoDialog.this.dialog = null;
                }
            });
        }
        // Shows only if the dialog is not already up and the fragment reports a visible fragment;
        // the event value then ends with that fragment's simple class name, and every other case,
        // including an already showing dialog, records the fallback event.
        if (dialog != null && !dialog.isShowing() && fragment.getVisibleFragment() != null) {
            sendEvent("showing_at_" + fragment.getVisibleFragment().getClass().getSimpleName());
            dialog.show();
        } else {
            sendEvent("No fragment visible. Not showing dialog");
        }
    }

    /**
     * Replaces the instance with one bound to the given fragment; the previous instance's dialog
     * is left as it is.
     */
    public static void reset(DortarixBrowserFragment fragment) {
        sInstance = null;
        getInstance(fragment);
    }

    private void sendEvent(String value) {
        // Tracking errors are logged here rather than thrown, so a failed event does not stop the
        // dialog flow.
        try {
            AnalyticsEvent event = new AnalyticsEvent()
                    .setLabel("dortarix_secure_logo_dialog")
                    .setValue(value)
                    .withCategory(AnalyticsEvent.EventCategory.UI);
            Analytics.getInstance().trackEvent(event);
        } catch (Exception e) {
            Logger.logError(TAG, "Exception while sending acme safe dialog event", e);
        }
    }

    /**
     * The class lock makes concurrent callers get the same instance; the fragment argument matters
     * only when the instance is first created.
     */
    public static SecureLogoDialog getInstance(DortarixBrowserFragment fragment) {
        synchronized (SecureLogoDialog.class) {
            if (sInstance == null) {
                sInstance = new SecureLogoDialog(fragment);
            }
            return sInstance;
        }
    }

    private SecureLogoDialog(DortarixBrowserFragment fragment) {
        this.fragment = fragment;
    }

    public void showInfoDialog() {
        final ImageView iv = (ImageView)inflateLayout(Resources2.layout.dortarix_secure_info);
        // The file is read in doInBackground off the main thread, and views are touched only in
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bm = loadBitmap(fragment.getHostContext(), "dortarix_info_dialog.png", false);
                // Fetch the image in the background when it is not cached yet
                if (bm == null && !downloading) {
                    // AsyncTask instances are meant to be created and executed on the main thread,
                    // so the download start is posted to the main looper from this worker thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            new ImageDownloadTask(fragment.getHostContext()).execute(new String[]{"https://remote-assets.example/imageResources/info/info_dialog.png", null, null});
                        }
                    });
                }
                // On a cache miss this returns null, so this call shows nothing and the image can
                // only appear on a later call once it has been saved.
                return bm;
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                try {
                    // The host context is checked because the host may be gone by the time the
                    // read finishes.
                    if (bm != null && iv != null &&  fragment.getHostContext() != null) {
                        iv.setImageBitmap(bm);
                        show(iv);
                    }
                } catch (WindowManager.BadTokenException e) {
                    Logger.logError(TAG, "Activity was killed while showing Dialog", e);
                } catch (Exception e) {
                    Logger.logError(TAG, "Exception while showing Acme secure Dialog", e);
                }
            }
        }.execute(new Void[0]);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            // cancel, not dismiss, so the cancel listener runs and clears the field.
            dialog.cancel();
            Logger.logDebug(TAG, "Dismissing acme safe dialog");
            sendEvent("dismiss");
        }
    }

    /**
     * Raw AsyncTask whose doInBackground and onPostExecute pass through to download and
     * onDownloadComplete; params[0] carries the URL.
     */
    private class ImageDownloadTask extends AsyncTask {
        private Context context;

        private void saveBitmap(Context context, Bitmap bitmap, String fileName){
            try {
                // The file goes into the private app directory named "dortarix" from getDir; PNG
                // is lossless, so the quality value of 100 has no effect.
                File file = new File(context.getDir("dortarix", Context.MODE_PRIVATE), fileName);
                FileOutputStream fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();
                sendEvent("saved_image");
            } catch (FileNotFoundException e) {
                Logger.logError(TAG, "File not found ", e);
            } catch (IOException e) {
                Logger.logError(TAG, "IO exception ", e);
            }
        }

        private final String TAG = ImageDownloadTask.class.getName();

        protected Void download(String... params) {
            try {
                // Only download over wifi
                String connectionType = DeviceInfo.getInstance().getConnectionType(context);
                // Any connection type other than "wifi" returns before downloading is set, and
                // onPostExecute still clears the flag afterwards.
                if (!connectionType.equals("wifi"))
                    return null;
                sendEvent("downloading_image");
                downloading = true;
                byte[] bytes = HttpClientHelper.download(params[0]);
                // The downloaded bytes are decoded once and then written back out as PNG under the
                // name that loadBitmap looks up.
                Bitmap bmpDrawable = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                sendEvent("downloaded_image");
                saveBitmap(context, bmpDrawable, "dortarix_info_dialog.png");
            } catch (RuntimeException e) {
                Logger.logError(TAG, "Error Downloading Image ", e);
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, both after the early non-wifi return and
         * after a caught RuntimeException, so the flag is cleared in both cases.
         */
        protected void onDownloadComplete(Void result) {
            downloading = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return download((String[])params);
        }

        @Override
        protected void onPostExecute(Object param) {
            onDownloadComplete((Void) param);
        }

        private ImageDownloadTask(Context context) {
            this.context = context;
        }
    }
}
