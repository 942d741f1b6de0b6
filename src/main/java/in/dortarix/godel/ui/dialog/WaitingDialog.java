/*
 * Shows a progress dialog with an animated logo and a status text that cycles through timed
 * messages. The constructor builds and shows the Dialog right away when the fragment has a host
 * activity, then starts a MessageRotator that writes each message into the dialog's text view and
 * schedules the next one on a Handler. The logo either plays a frame animation built from PNG
 * assets when custom branding is on, or spins a fixed logo image. The message loop keeps going
 * only while isShowing is true, so dismiss ends it. The messages array must alternate String text
 * and Integer delay entries.
 */
package in.dortarix.godel.ui.dialog;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import in.dortarix.godel.Resources2;
import in.dortarix.godel.util.Logger;
import in.dortarix.godel.ui.DortarixBrowserFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class WaitingDialog {
    private final String waitingMessage;
    private DortarixBrowserFragment fragment;
    private Dialog dialog;
    private static final String TAG = WaitingDialog.class.getName();

    // Cycles through messages stored as alternating text and delay (ms) entries
    private class MessageRotator {
        /**
         * Created in the constructor, so callbacks run on the looper of the thread that built the
         * dialog.
         */
        Handler handler;
        private Object[] messages;

        /**
         * Entry i keeps its text at slot 2i and its delay at slot 2i+1; for {"A",10000,"B",20000},
         * index 1 gives "B" and 20000 ms.
         */
        private String getMessage(int index) {
            return (String)messages[index*2];
        }

        private Integer getDelay(int index) {
            return (Integer)messages[index * 2 + 1];
        }

        /**
         * Wraps around after the last entry: with four array slots the last index is 4/2-1 = 1, so
         * 1 goes to 0 and 0 goes to 1.
         */
        private int nextIndex(int currentIndex) {
            if (currentIndex >= messages.length/2 - 1)
                return 0;
            return currentIndex + 1;
        }

        private void showMessage(final int index) {
            final TextView messageView = (TextView)dialog.findViewById(Resources2.id.waiting_dialog_message);
            try {
                messageView.setText(getMessage(index));
                // Reschedules itself while the dialog is showing; the loop stops once the dialog is
                // dismissed.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (isShowing()) {
                            showMessage(nextIndex(index));
                        }
                    }
                }, getDelay(index).intValue());
            } catch (Exception e) {
                // If an entry has the wrong type, the cast throws before postDelayed is reached;
                // the stack trace is logged locally, the fallback text is shown, and no further
                // message is scheduled.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                String errorMessage = stringWriter.toString();
                Logger.logErrorLocal(TAG, "Error processing Dialog Message -- " + errorMessage);
                messageView.setText("Processing.. Please Wait.");
            }
        }

        /**
         * The first message appears at once, and its delay decides when the second one replaces
         * it.
         */
        protected MessageRotator(Object[] messages) {
            this.messages = messages;
            handler = new Handler();
            showMessage(0);
        }
    }

    /**
     * The check ignores case, so ".PNG" counts as well.
     */
    private boolean isPng(final String filename) {
        return filename.toLowerCase().endsWith(".png");
    }

    private void setupLogo(){
        final ImageView logoView = (ImageView)dialog.findViewById(Resources2.id.waiting_dialog_logo);
        if ((fragment.isCustomBrandingEnabled())){
            logoView.setBackgroundResource(Resources2.drawable.dortarix_safe_branding_animation);
            logoView.setAlpha(100);
            // The frame animation comes from the background drawable set on the line above, and
            // the asset frames are appended to it.
            AnimationDrawable frameAnimation = (AnimationDrawable) logoView.getBackground();
            if (frameAnimation != null && fragment != null){
                try{
                    String[] files = fragment.getHostContext().getAssets().list("dortarix/customAnimation");
                    // Frames play in the sorted order of their file names, so "frame10.png" comes
                    // before "frame2.png"; each PNG is shown for 100 ms, and other files are
                    // skipped.
                    Arrays.sort(files);
                    for (int i=0; i<files.length; i++){
                        if (isPng(files[i])) {
                            InputStream frame = fragment.getHostContext().getAssets().open("dortarix/customAnimation/" + files[i]);
                            frameAnimation.addFrame(Drawable.createFromStream(frame, null), 100);
                        }
                    }
                } catch (IOException e) {
                    // On a read error, the frames added so far are kept and the animation still
                    // starts.
                    Logger.logError(TAG, "Exception While reading files for Custom Animation" ,e);
                } catch (Exception e) {
                    Logger.logError(TAG, "Exception While Adding Frames for Custom Animation" ,e);
                }
                frameAnimation.start();
            }
        }else{
            logoView.setImageResource(Resources2.drawable.jp_logo_without_text);
            // Spins from 0 to 350 degrees around the view's centre, one pass every 2100 ms at
            // constant speed, repeated without end.
            RotateAnimation anim = new RotateAnimation(0.0f, 350.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(2100);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            logoView.startAnimation(anim);
        }

        // The logo view is drawn in a software layer on API 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            logoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }


    public WaitingDialog(DortarixBrowserFragment fragment, int layoutId, int styleId, Object[] messages) {
        this.waitingMessage = "Processing.. Please Wait.";
        this.fragment = fragment;
        showDialog(layoutId, styleId);
        new MessageRotator(messages);
    }

    private void showDialog(int layoutId, int styleId) {
        // Without a host activity no dialog is built and dialog stays null.
        if (fragment.getHostActivity() != null){
            dialog = new Dialog(fragment.getHostContext(), styleId);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The content is set after show(), and setupLogo must run after this line because it
            // looks up the logo view in that content.
            dialog.setContentView(fragment.getHostActivity().getLayoutInflater().inflate(layoutId, null));
            setupLogo();
        }
    }

    /**
     * Errors while dismissing are logged rather than thrown; once isShowing turns false, the
     * message loop stops at its next tick.
     */
    public void dismiss() {
        if (isShowing()) {
            Logger.logDebug(TAG, "Destroy Dialog");
            try{
                dialog.dismiss();
            }catch(Exception e) {
                Logger.logError(TAG, "Exception while dismissing Waiting Dialog", e);
            }
        }
    }

    /**
     * Package-private so WaitingDialogManager can check whether a dialog is still up.
     */
    boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
