/*
 * Builds a one-line cart through Checkout.cartWithListingItem, then checks both the cart's views
 * and the server's own copy of the cart. tap() clicks a control on the first line and waits until
 * "items_count" in the "ZIPIN" preferences holds the expected count, which is when the server's
 * answer has been handled. The second test changes the same cart through ApiClient behind the
 * screen's back. It then runs RequestManager's refresh task by hand, so it needs no wait for the
 * timer.
 */
package com.app.zipin.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.AppStart;
import com.app.zipin.Checkout;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.util.RequestManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.TimerTask;

/** The cart from the toolbar's icon, from the app's start: what a listing added, changed on the server with + / − / bin, kept fresh. */
@RunWith(RobolectricTestRunner.class)
public class CartViewFragmentTest {

    @Test
    public void aListingsItemShowsAndPlusMinusAndBinChangeTheServersCartAndTotals() throws Exception {
        MainActivity main = Checkout.cartWithListingItem();
        assertEquals("Spinach", text(row(main), R.id.productName));
        assertEquals("1", text(row(main), R.id.cNumber));
        assertEquals("PAYABLE AMOUNT Rs : 40.0\n PROCEED TO DELIVERY", text(main, R.id.proceedpayment)); // 20 + delivery 20

        tap(main, R.id.plusIV, "2");
        assertEquals("2", text(row(main), R.id.cNumber));
        // Quantity 2 at 20 each plus 20 delivery: 2 × 20 + 20 = 60.
        assertEquals("PAYABLE AMOUNT Rs : 60.0\n PROCEED TO DELIVERY", text(main, R.id.proceedpayment));
        tap(main, R.id.plusIV, "3");
        // Going up to 3 and back to 2 checks minus on its own. The server's total, 60.00, matches
        // the screen's 60.0.
        tap(main, R.id.minusIV, "2");
        assertEquals("2", text(row(main), R.id.cNumber));
        assertEquals("60.00", serverCart(main).getJSONObject("totals").getString("totalAmount"));

        // The bin empties the whole line, so the stored count falls to 0 whatever the quantity
        // was.
        tap(main, R.id.addToDeleteIV, "0"); // the whole line
        assertFalse(main.findViewById(R.id.productsList).isShown());
        assertTrue(main.findViewById(R.id.noProLayout).isShown());
        assertFalse(main.findViewById(R.id.proceedpayment).isShown());
        // An empty cart hides the badge rather than showing 0.
        assertEquals(View.GONE, MainActivity.cartBadge.getVisibility());
        assertEquals(0, serverCart(main).getJSONArray("items").length());
    }

    @Test
    public void theCartOpenedAgainShowsWhatTheServerChangedAtTheNextRefresh() throws Exception {
        final MainActivity main = Checkout.cartWithListingItem();
        main.onBackPressed(); // closed and opened again
        // Waits until the old cart view is gone, so the row found after the click belongs to the
        // reopened cart.
        AppStart.waitFor(() -> main.findViewById(R.id.productsList) == null);
        main.findViewById(R.id.cart_layout).performClick();
        AppStart.waitFor(() -> row(main) != null);
        ApiRequest line = new ApiRequest(); // the same cart changed elsewhere
        line.setProductId("101");
        line.setQuantity("2");
        // Adds 2 more of product 101 to the stored cartId. With the 1 already there, the line
        // becomes 3, and 3 × 20 + 20 = 80.
        new ApiClient(main).addProductToCart(line, main.getSharedPreferences("ZIPIN", 0).getString("cartId", ""), 1, "1");

        Field task = RequestManager.class.getDeclaredField("refreshTask"); // the 60 s timer's tick
        task.setAccessible(true);
        ((TimerTask) task.get(RequestManager.getInstance())).run();
        AppStart.waitFor(() -> text(row(main), R.id.cNumber).equals("3"));
        assertEquals("PAYABLE AMOUNT Rs : 80.0\n PROCEED TO DELIVERY", text(main, R.id.proceedpayment));
        assertEquals("3", MainActivity.cartBadge.getText().toString());
    }

    private static View row(MainActivity main) {
        // The adapter builds a new view each call, so each check reads the adapter's current data.
        return Checkout.firstRow(main, R.id.productsList);
    }

    /** Taps the control on the cart's first line and waits for the count the server answers. */
    private static void tap(final MainActivity main, int control, final String count) {
        row(main).findViewById(control).performClick();
        // The preference is written when the server answers, so waiting on it keeps taps from
        // overlapping.
        AppStart.waitFor(() -> main.getSharedPreferences("ZIPIN", 0).getString("items_count", "").equals(count));
    }

    private static JSONObject serverCart(MainActivity main) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("cartId", main.getSharedPreferences("ZIPIN", 0).getString("cartId", ""));
        // Read straight from the server, so the check does not depend on what the screen shows.
        return new JSONObject(new ApiClient(main).getCartInfo(params).body).getJSONObject("cartInfo");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
