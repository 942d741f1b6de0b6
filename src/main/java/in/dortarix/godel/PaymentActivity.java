/*
 * onCreate sets the layout and paints the window with the launcher's background. On a first start
 * it adds a new browser fragment carrying the intent extras. After re-creation it takes the
 * fragment that the fragment manager restored. Back presses go to that fragment.
 */
package in.dortarix.godel;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.payments.PaymentLauncher;

/**
 * The payment screen started by PaymentLauncher: it hosts the browser fragment, which gets the
 * launch extras as its arguments.
 */
public class PaymentActivity extends Activity {

    private DortarixBrowserFragment browserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Resources2.layout.dortarix_activity_payment);
        // The drawable wins over the colour; with neither set, the theme's window background
        // stays.
        Drawable background = PaymentLauncher.background != null ? PaymentLauncher.background : PaymentLauncher.backgroundColor;
        if (background != null) {
            getWindow().setBackgroundDrawable(background);
        }
        // Adding only without saved state keeps a second fragment from stacking on the restored
        // one.
        if (savedInstanceState == null) {
            browserFragment = new DortarixBrowserFragment();
            browserFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(Resources2.id.dortarix_browser_fragment_activity, browserFragment).commit();
        } else {
            browserFragment = (DortarixBrowserFragment) getFragmentManager()
                    .findFragmentById(Resources2.id.dortarix_browser_fragment_activity);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity closes only when the fragment finishes it.
        browserFragment.onBackPressed();
    }
}
