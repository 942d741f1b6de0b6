/*
 * Starts the test server, opens the home screen and opens three drawer pages in turn on the same
 * MainActivity. The two web pages are checked against URLs built from the server's base URL, and
 * the Customer Care buttons against the intents they start. Finally the activity is torn down
 * before each WebView's client receives a load error.
 */
package com.app.zipin.Fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's About Us, Privacy Policy and Customer Care show what the server's settings gave. */
@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

    @Test
    public void theSettingsPagesAndContactsAreShown() {
        // TestServer.start must run before home opens, because it sets the server property that
        // routes the app's calls to this server; base is also the prefix of the expected page
        // URLs.
        String base = TestServer.start().baseUrl();
        MainActivity main = AppStart.toHome();
        WebView about = webView(AppStart.fromDrawer(main, "About Us")), privacy = webView(AppStart.fromDrawer(main, "Privacy Policy"));
        assertEquals(base + "/pages/about.html", shadowOf(about).getLastLoadedUrl());
        assertEquals(base + "/pages/privacy.html", shadowOf(privacy).getLastLoadedUrl());

        // The test grants CALL_PHONE before the click, so it can expect a direct ACTION_CALL
        // intent.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Fragment care = AppStart.fromDrawer(main, "Customer Care");
        care.getView().findViewById(R.id.call_us).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:040-55550100", call.getDataString());
        care.getView().findViewById(R.id.email_us).performClick();
        // The email button's started intent carries the mail intent as EXTRA_INTENT, the shape a
        // chooser has, so the addresses are read from the inner intent.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@zipin.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        AppStart.started.pause().stop().destroy(); // a load that fails once the pages are gone, as on turning the phone
        for (WebView page : new WebView[]{about, privacy}) {
            // Each page's client gets a host-lookup error after teardown; with no assertion after
            // this, the test passes only if handling the error throws nothing.
            shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", base);
        }
    }

    /**
     * Finds the WebView by id in the fragment's view, so the fragment must already have a view.
     */
    private static WebView webView(Fragment page) {
        return (WebView) page.getView().findViewById(R.id.webView);
    }
}
