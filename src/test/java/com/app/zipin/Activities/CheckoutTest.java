/*
 * Robolectric tests of checkout through the Checkout helpers: a listing's item is added to the
 * cart, the customer logs in at Proceed, enters a delivery address and pays. The first test takes
 * a cash-on-delivery order through confirmation and tracking. It then checks on the server that
 * the order exists and that the old cart was closed. The second test checks that an unknown coupon
 * shows the server's message in a dialog.
 */
package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.Checkout;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Checkout from the app's start: a listing's item, ordered cash on delivery to a new address, confirmed and tracked. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Test
    public void aListingsItemIsOrderedCashOnDeliveryThenConfirmedAndTracked() throws Exception {
        final MainActivity main = Checkout.cartWithListingItem();
        SharedPreferences prefs = main.getSharedPreferences("ZIPIN", 0);
        // The cart id is kept before ordering, because the order clears it from the prefs and the
        // last check needs it to look up the closed cart.
        String cartId = prefs.getString("cartId", "");
        // logged out, Proceed asks for a login first; a new address (the customer has none yet)
        DeliveryDetailsActivity details = Checkout.logInAndProceed(main, "ravi@zipin.example", "ravi1234");
        Checkout.addAddress(details);
        PaymentActivity payment = Checkout.pay(details, 0); // cash on delivery
        OrderSuccessActivity success = AppStart.next(payment, OrderSuccessActivity.class);
        String orderId = success.getIntent().getStringExtra("OrderId");
        assertEquals("Thank you! Your order " + orderId + " is placed.", text(success, R.id.textName));
        success.findViewById(R.id.trackOrder).performClick();
        TrackOrderActivity track = AppStart.next(success, TrackOrderActivity.class);
        assertEquals(orderId, text(track, R.id.order_value));
        assertEquals("Rs. 40.0", text(track, R.id.total_value)); // Spinach 20 + delivery 20

        // Reads customer 202's orders, the account the login above uses. The first order item must
        // be the order just placed.
        JSONObject order = new JSONObject(new ApiClient(main).getUserData(main, "202", "orders", "1").body)
                .getJSONObject("orders").getJSONArray("orderItems").getJSONObject(0);
        assertEquals(orderId, order.getString("orderId"));
        assertEquals("Cash on Delivery", order.getString("payment_method"));
        assertEquals("1 Lake Road, Banjara Hills, Hyderabad, 500034", order.getString("address"));
        assertEquals("Spinach", order.getJSONArray("orderItems").getJSONObject(0).getString("name"));
        // A placed order removes cartId from the prefs and hides the cart badge.
        assertNull(prefs.getString("cartId", null));
        assertEquals(View.GONE, MainActivity.cartBadge.getVisibility());
        HashMap<String, String> oldCart = new HashMap<>();
        oldCart.put("cartId", cartId);
        // The old cart is still readable by its id, but it is inactive and holds no items.
        JSONObject cart = new JSONObject(new ApiClient(main).getCartInfo(oldCart).body).getJSONObject("cartInfo");
        assertTrue(cart.getString("is_active").equals("0") && cart.getString("itemscount").equals("0"));
    }

    @Test
    public void aCouponTheServerDoesNotKnowShowsItsMessage() {
        MainActivity main = Checkout.cartWithListingItem();
        // A fresh customer from Checkout.newCustomer, so no earlier orders or coupons affect the
        // result.
        final DeliveryDetailsActivity details = Checkout.logInAndProceed(main, Checkout.newCustomer(main), "pass1234");
        ((EditText) details.findViewById(R.id.couponCode)).setText("NOSUCH");
        details.findViewById(R.id.applyCoupon).performClick();
        // Waits for an alert carrying the qwerty message view, not just any dialog such as a
        // progress dialog.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.qwerty) != null);
        assertEquals("Coupon NOSUCH is not valid", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qwerty)).getText().toString());
        // A rejected coupon leaves the inline message empty and the button still reading Apply.
        assertEquals("", text(details, R.id.couponMessage));
        assertEquals("Apply", text(details, R.id.applyCoupon));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
