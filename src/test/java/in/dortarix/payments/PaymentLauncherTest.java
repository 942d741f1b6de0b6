package in.dortarix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.zipin.R;

import in.dortarix.godel.PaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The SDK's own job: its payment screen browses the gateway and reports the end url or a dismissal. */
@RunWith(RobolectricTestRunner.class)
public class PaymentLauncherTest {

    private static final String GATEWAY = "http://127.0.0.1/gateway/pay?order=100";

    private String result;
    private boolean dismissed;
    private PaymentActivity payment;
    private WebView webView;

    @Before
    public void start() {
        Activity merchant = Robolectric.setupActivity(Activity.class);
        PaymentParams params = new PaymentParams();
        params.setUrl(GATEWAY);
        params.setOrderId("100");
        PaymentLauncher.setHeaders(new String[]{"http://127\\.0\\.0\\.1/shop/return\\?.*"});
        PaymentLauncher.start(merchant, params, new PaymentCallback() {
            public void onResult(String url) { result = url; }
            public void onDismiss() { dismissed = true; }
        });

        ShadowActivity.IntentForResult started = shadowOf(merchant).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(587, started.requestCode);
        payment = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
        webView = (WebView) payment.findViewById(R.id.dortarix_browser_view);
        assertEquals(GATEWAY, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void endUrlReachesOnResult() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, GATEWAY, null);
        client.onPageFinished(webView, GATEWAY);
        assertNull(result);
        assertFalse(payment.isFinishing());

        String end = "http://127.0.0.1/shop/return?order=100&status_id=21";
        client.onPageStarted(webView, end, null);
        assertEquals(end, result);
        assertTrue(payment.isFinishing());
        assertFalse(dismissed);
    }

    @Test
    public void backingOutDismisses() {
        payment.onBackPressed();
        assertTrue(dismissed);
        assertNull(result);
        assertTrue(payment.isFinishing());
    }
}
