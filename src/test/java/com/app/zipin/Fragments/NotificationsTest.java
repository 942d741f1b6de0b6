/*
 * Places two orders for customer 201 on the test server and cancels the second. It then marks 201
 * as logged in through the preferences and opens Notifications from Home's drawer. The rows come
 * newest first: the cancellation, then the second order's placement, then the first's. assertRow
 * checks each row's message, button label, button background and button text colour.
 */
package com.app.zipin.Fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.app.zipin.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The drawer's Notifications: the customer's notifications from the server, each row styled by its kind. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void placedAndCancelledOrdersShowInTheirStyles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server must be running before orders are placed, and that happens before the app is
        // launched.
        TestServer.start();
        String placed = TestServer.placeOrder(app, "201");
        String cancelled = TestServer.placeOrder(app, "201");
        HashMap<String, String> cancel = new HashMap<>();
        cancel.put("orderId", cancelled);
        cancel.put("status", "canceled");
        cancel.put("restoreQuote", "0");
        new ApiClient(app).changeOrderState(cancel);
        // The login is written into the preferences directly, so the list loads customer 201's
        // notifications without going through the login screen.
        app.getSharedPreferences("ZIPIN", 0).edit().putBoolean("Login", true).putString("customerid", "201").commit();

        final ListView list = (ListView) AppStart.fromDrawer(AppStart.toHome(), "Notifications").getView().findViewById(R.id.addressList);
        // At least three child views must exist before rows 0 to 2 can be read by position.
        AppStart.waitFor(() -> list.getChildCount() >= 3);
        assertRow(list, 0, "Your order " + cancelled + " is Cancelled", "Order Cancelled", R.drawable.rounded_canceled, R.color.black);
        assertRow(list, 1, "Your order " + cancelled + " is Placed", "Order Placed", R.drawable.rounded_corners, R.color.black);
        assertRow(list, 2, "Your order " + placed + " is Placed", "Order Placed", R.drawable.rounded_corners, R.color.black);
    }

    private static void assertRow(ListView list, int row, String message, String label, int background, int color) {
        Button button = (Button) list.getChildAt(row).findViewById(R.id.button);
        assertEquals(message, ((TextView) list.getChildAt(row).findViewById(R.id.text_1)).getText().toString());
        assertEquals(label, button.getText().toString());
        // Compares the resource id the button's background was created from, not the drawable's
        // contents.
        assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
        // getCurrentTextColor returns a colour value, so the expected resource is resolved to its
        // colour first.
        assertEquals(list.getResources().getColor(color), button.getCurrentTextColor());
    }
}
