package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Checkout from the app's start: a listing's item, ordered cash on delivery to a new address, confirmed and tracked. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Test
    public void aListingsItemIsOrderedCashOnDeliveryThenConfirmedAndTracked() throws Exception {
        final MainActivity main = AppStart.toHome();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.mainProducts_ll);
        menu.getChildAt(0).performClick();
        menu.findViewById(R.id.layout1).performClick();
        AppStart.waitFor(() -> firstRow(main) != null);
        firstRow(main).findViewById(R.id.addItem).performClick();
        AppStart.waitFor(() -> MainActivity.cartBadge.getText().toString().equals("1"));

        // the cart, logged out: Proceed asks for a login first
        main.findViewById(R.id.cart_layout).performClick();
        AppStart.waitFor(() -> main.findViewById(R.id.proceedpayment) != null && main.findViewById(R.id.proceedpayment).isShown());
        main.findViewById(R.id.proceedpayment).performClick();
        LoginActivity login = AppStart.next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.ed_email)).setText("ravi@zipin.example");
        ((EditText) login.findViewById(R.id.ed_password)).setText("ravi1234");
        login.findViewById(R.id.loginButton).performClick();
        AppStart.waitFor(login::isFinishing);
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        SharedPreferences prefs = main.getSharedPreferences("ZIPIN", 0);
        String cartId = prefs.getString("cartId", "");
        main.findViewById(R.id.proceedpayment).performClick();

        // delivery details: a new address (the customer has none yet) and the first slot
        final DeliveryDetailsActivity details = AppStart.next(main, DeliveryDetailsActivity.class);
        AppStart.waitFor(() -> ((Spinner) details.findViewById(R.id.slotSpinner)).getAdapter() != null);
        details.findViewById(R.id.addAddress).performClick();
        final CreateAddressActivity form = AppStart.next(details, CreateAddressActivity.class);
        int[] fields = {R.id.title, R.id.streetadd, R.id.locality, R.id.mobilenumber, R.id.pinCode, R.id.landMark};
        String[] values = {"Home", "1 Lake Road", "Banjara Hills", "9876543210", "500034", "Lake View"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.saveAddress).performClick();
        AppStart.waitFor(form::isFinishing);
        shadowOf(details).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        details.findViewById(R.id.proceedpayment).performClick();

        final PaymentActivity payment = AppStart.next(details, PaymentActivity.class);
        final ListView methods = (ListView) payment.findViewById(R.id.paymentMethods);
        AppStart.waitFor(() -> methods.getAdapter() != null);
        shadowOf(methods).performItemClick(0); // cash on delivery
        payment.findViewById(R.id.MakePayment).performClick();
        AppStart.waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        OrderSuccessActivity success = AppStart.next(payment, OrderSuccessActivity.class);
        String orderId = success.getIntent().getStringExtra("OrderId");
        assertEquals("Thank you! Your order " + orderId + " is placed.", text(success, R.id.textName));
        success.findViewById(R.id.trackOrder).performClick();
        TrackOrderActivity track = AppStart.next(success, TrackOrderActivity.class);
        assertEquals(orderId, text(track, R.id.order_value));
        assertEquals("Rs. 40.0", text(track, R.id.total_value)); // Spinach 20 + delivery 20

        JSONObject order = new JSONObject(new ApiClient(main).getUserData(main, "202", "orders", "1").body)
                .getJSONObject("orders").getJSONArray("orderItems").getJSONObject(0);
        assertEquals(orderId, order.getString("orderId"));
        assertEquals("Cash on Delivery", order.getString("payment_method"));
        assertEquals("1 Lake Road, Banjara Hills, Hyderabad, 500034", order.getString("address"));
        assertEquals("Spinach", order.getJSONArray("orderItems").getJSONObject(0).getString("name"));
        assertNull(prefs.getString("cartId", null));
        assertEquals(View.GONE, MainActivity.cartBadge.getVisibility());
        HashMap<String, String> oldCart = new HashMap<>();
        oldCart.put("cartId", cartId);
        JSONObject cart = new JSONObject(new ApiClient(main).getCartInfo(oldCart).body).getJSONObject("cartInfo");
        assertTrue(cart.getString("is_active").equals("0") && cart.getString("itemscount").equals("0"));
    }

    /** The first product row of the listing shown. */
    private static View firstRow(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.detailsList);
        return list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0 ? null : list.getAdapter().getView(0, null, list);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
