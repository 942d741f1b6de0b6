/*
 * Loads an about-us web page into a WebView and configures the host activity's shared toolbar for
 * it. onCreate registers the fragment with ScreenStack. onCreateView then sets up the toolbar,
 * starts a CartHelper sync, shows a progress dialog and starts the load. WebViewClient callbacks
 * close that progress dialog when a page finishes and report load or certificate errors through
 * one reusable alert dialog. When the fragment is shown again, onHiddenChanged repeats the
 * registration and the toolbar setup.
 */
package com.app.zipin.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.util.ScreenStack;
import com.app.zipin.util.CartHelper;

/**
 * Shows the about-us page in a WebView. It also re-registers itself with ScreenStack
 * whenever it is created or shown again.
 */
public class AboutUsFragment extends Fragment {

    /**
     * Private "ZIPIN" store that supplies the page URL under "about_us"; the "current_fragmet" key
     * is removed from it once loading has started.
     */
    SharedPreferences preferences;
    /**
     * Opened just before the load begins and closed by onPageFinished, not by either error
     * callback.
     */
    ProgressDialog progressDialog;
    WebView webView;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without a parent, so no container layout params are applied; the returned view
        // is what the fragment displays.
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.aboutus_fragment, null);
        // Writes to MainActivity's static toolbar widgets, so those must already be set up before
        // this view is created.
        updateToolbar();
        webView = (WebView) inflate.findViewById(R.id.webView);
        preferences = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        new CartHelper().startDatabaseSync(getActivity(), "About US Screen - Android");
        // One dialog per created view, shared by both error callbacks; each error overwrites its
        // title, message and button before showing it again.
        final AlertDialog create = new AlertDialog.Builder(getActivity()).create();
        progressDialog = ProgressDialog.show(getActivity(), "","Loading...");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("1234567890", "Finished Loading URL: " + url);
                 // Closes the progress dialog only while it is still open, so a later finished
                 // page does not dismiss it a second time.
                 if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                Log.e("1234567890-", "Error: " + description);
                // A null activity means the fragment is detached, and no toast or dialog can be
                // built without a context.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                create.setTitle("Error");
                create.setMessage(description);
                create.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                create.show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling refuses the certificate and stops this load; it happens before the
                // detached check, so the load is stopped even when no message can be shown.
                handler.cancel();
                if (getActivity() == null) {
                    return;
                }
                final String message;
                // Maps the primary error to text. For example, SSL_EXPIRED gives "Certificate
                // Expired", while any code not listed falls to the default, which shares its text
                // with SSL_DATE_INVALID.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        message = "Invalid Certificate";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "Certificate Expired";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "Certificate Mismatch";
                        break;
                    case SslError.SSL_INVALID:
                        message = "Certificate Invalid";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "Certificate not valid";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "Certificate Not trusted";
                        break;
                    default:
                        message = "Invalid Certificate";
                        break;
                }

                create.setTitle("Error");
                create.setMessage(message);
                create.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing...
                    }
                });
                create.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, and returning true tells WebView the
                // URL has been handled here.
                Log.e("123456789", "Processing webview url click...");
                view.loadUrl(url);
                return true;
            }
        });
        // Uses the stored "about_us" URL, or the built-in address when that key is absent.
        webView.loadUrl(preferences.getString("about_us","http://test.app.example/staticpages.php?page=aboutus"));
        // commit() writes the removal synchronously before the view is returned.
        preferences.edit().remove("current_fragmet").commit();
        return inflate;
    }

    public void updateToolbar(){
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("About Us");
        MainActivity.filterIcon.setVisibility(View.GONE);
        // getResources() needs the fragment attached, so this method fails if it is called after
        // detach.
        MainActivity.appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Pushes onto the tab index ScreenStack currently reports, so the fragment belongs to
        // whichever tab is active when it is created.
        ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, AboutUsFragment.class.getName());
    }

    @Override
    public void onHiddenChanged(boolean z) {
        super.onHiddenChanged(z);
        // z is true when the fragment is being hidden; only on becoming visible again is it
        // re-pushed and the shared static toolbar reset to "About Us".
        if (!z) {
            ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, AboutUsFragment.class.getName());
            updateToolbar();
        }
    }
}
