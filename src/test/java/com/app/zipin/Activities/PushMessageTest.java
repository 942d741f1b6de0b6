/*
 * Robolectric tests of a push arriving while Home is open. view() builds the push bundle, delivers
 * it, checks the popup's heading and taps View. A click push opens the banner's ProductsFragment
 * with its title, and an order push for a logged-in customer opens the orders at that order. A
 * feedback push starts FeedBackActivity with the order id.
 */
package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.Fragments.OrdersListFragment;
import com.app.zipin.Fragments.ProductsFragment;
import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A push while Home is open: its popup's View opens the banner's listing, the orders or the feedback survey. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void aClickPushOpensTheBannersListing() {
        final MainActivity main = AppStart.toHome();
        // A click push's action_value names the banner whose listing opens, and its heading
        // becomes Home's title.
        view(main, "click", "staples", "Kitchen staples");
        AppStart.waitFor(() -> AppStart.top(main) instanceof ProductsFragment);
        assertEquals("staples", AppStart.top(main).getArguments().getString("banner"));
        assertEquals("Kitchen staples", MainActivity.titleText.getText().toString());
    }

    @Test
    public void anOrderPushOpensTheOrders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.start();
        // The order must exist on the server and the customer must be logged in for the orders
        // screen to open on it.
        String orderId = TestServer.placeOrder(app, "201");
        app.getSharedPreferences("ZIPIN", 0).edit().putBoolean("Login", true).putString("customerid", "201").commit();
        final MainActivity main = AppStart.toHome();
        view(main, "order", orderId, "Order Placed");
        AppStart.waitFor(() -> AppStart.top(main) instanceof OrdersListFragment);
        assertEquals(orderId, AppStart.top(main).getArguments().getString("order_id"));
    }

    @Test
    public void aFeedbackPushOpensTheSurvey() {
        MainActivity main = AppStart.toHome();
        // A feedback push starts FeedBackActivity directly, with the value passed on as orderID.
        view(main, "feedback", "100000007", "How was your order?");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("100000007", started.getStringExtra("orderID"));
    }

    /** Delivers the push, checks its popup and taps View. */
    private static void view(MainActivity main, String action, String value, String heading) {
        // The keys the push carries: message, img, heading, action and action_value.
        Bundle push = new Bundle();
        push.putString("message", "Tap View to see it");
        push.putString("img", "");
        push.putString("heading", heading);
        push.putString("action", action);
        push.putString("action_value", value);
        // Delivers the bundle to Home as an incoming push.
        GoogleCloudMessaging.deliver(main, push);
        // Waits for the push popup itself, recognised by its notification_text view, rather than
        // any other dialog.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.notification_text) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(heading, ((TextView) popup.findViewById(R.id.textName)).getText().toString());
        // OK is the popup's View button, which acts on the push's action.
        popup.findViewById(R.id.OK).performClick();
    }
}
