/*
 * Shows the privacy policy page in a WebView, loading the URL stored under the "policy" preference
 * or a built-in default. onCreate and onHiddenChanged register the fragment with ScreenStack under
 * the current tab, and configureToolbar sets the title and hides search and filter on
 * MainActivity's shared toolbar views. A progress dialog opens before the load and closes in
 * onPageFinished. Load and certificate errors show one reused alert dialog.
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
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ScreenStack;

public class Privacy_PolicyFragment extends Fragment {
    WebView webView;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.aboutus_fragment, null);
        webView = (WebView) view.findViewById(R.id.webView);
        configureToolbar();
        prefs = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        // JavaScript is enabled so the page's scripts run inside the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        new CartHelper().startDatabaseSync(getActivity(), "Privacy and Policy Screen - Android");

        // One dialog instance is shared by both error callbacks; each callback resets its title,
        // message and button before showing it.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("1234567890", "Finished Loading URL: " + url);
                // onPageFinished can fire more than once, for example after link navigation, so
                // the dialog is dismissed only while it is still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.e("1234567890-", "Error: " + description);
                // Error callbacks can come after the fragment is detached; without an activity
                // there is no context for the Toast or dialog.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // The load is cancelled on any certificate error. The switch below only chooses
                // the text shown for SslError's primary error code, with a general message for
                // codes it does not list.
                handler.cancel();
                if (getActivity() == null) {
                    return;
                }
                String message;
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = "Certificate not valid";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "Certificate Expired";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "Certificate Mismatch";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "Certificate Not trusted";
                        break;
                    case SslError.SSL_DATE_INVALID:
                        message = "Invalid Certificate";
                        break;
                    case SslError.SSL_INVALID:
                        message = "Certificate Invalid";
                        break;
                    default:
                        message = "Invalid Certificate";
                        break;
                }
                alertDialog.setTitle("Error");
                alertDialog.setMessage(message);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.show();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("123456789", "Processing webview url click...");
                // Every link opens inside this same WebView; returning true tells the WebView that
                // the app has handled the navigation.
                view.loadUrl(url);
                return true;
            }
        });

        webView.loadUrl(prefs.getString("policy", "http://test.example/staticpages.php?page=ppolicy"));
        // Removes the "current_fragmet" preference once the page load has started.
        prefs.edit().remove("current_fragmet").commit();
        return view;
    }
    public void configureToolbar() {
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("Privacy & Policy");
        MainActivity.filterIcon.setVisibility(View.GONE);
        MainActivity.appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered at creation, and again in onHiddenChanged when the fragment is shown, so
        // ScreenStack records it under the tab active at that moment.
        ScreenStack.getInstance().push(this,ScreenStack.getInstance().getTabIndex(),null,false, Privacy_PolicyFragment.class.getName());

    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ScreenStack.getInstance().push(this,ScreenStack.getInstance().getTabIndex(),null,false,  Privacy_PolicyFragment.class.getName());
            // The toolbar views are shared across fragments, so they are set again each time this
            // fragment becomes visible.
            configureToolbar();
        }
    }
}
