/*
 * Each test stores a logged-in customer 201 in the "ZIPIN" preferences, launches the app to Home
 * through AppStart, and opens an account screen from the drawer. It then acts on list rows and
 * checks the result twice: on screen, through row() and text(), and on the server, through
 * ApiClient calls made from the test. Orders and wallet changes are made on the server before
 * launch, so each screen's first load already shows them. row() and text() may throw while a
 * screen is still loading; AppStart.waitFor catches those exceptions and tries again.
 */
package com.app.zipin.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.app.zipin.api.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** My account from the app's start, logged in as customer 201: addresses, orders and the wallet through the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void anAddressIsAddedAsTheDefaultThenEditedThenDeleted() {
        final MainActivity main = loggedInHome();
        final View addresses = AppStart.fromDrawer(main, "My Address").getView();
        final ListView list = (ListView) addresses.findViewById(R.id.addressList);
        // The screen ends in one of two states: an adapter set on the list, or the no-address
        // layout shown when the customer has none.
        AppStart.waitFor(() -> list.getAdapter() != null || addresses.findViewById(R.id.noAddressLayout).isShown());
        // The add button depends on that state: with no adapter it is addNew in the empty layout,
        // otherwise AddnewAddress above the list.
        addresses.findViewById(list.getAdapter() == null ? R.id.addNew : R.id.AddnewAddress).performClick();
        fillAndSave(main, "Office", "5 Hill Road", true);
        AppStart.waitFor(() -> row(list, R.id.tv_name, "Office") != null);
        // The server must hold the new address under the name the form entered, read back as page
        // "1" of the customer's addresses.
        assertTrue(new ApiClient(app).getUserData(app, "201", "addresses", "1").body.contains("\"firstname\":\"Asha Rao\""));
        // The row's street line is the street, a space and the locality: "5 Hill Road" and
        // "Madhapur" give "5 Hill Road Madhapur".
        assertEquals("5 Hill Road Madhapur", text(row(list, R.id.tv_name, "Office"), R.id.tv_street));
        // The default button shows because the form was saved with its default box ticked.
        assertEquals(View.VISIBLE, row(list, R.id.tv_name, "Office").findViewById(R.id.default_button).getVisibility());

        row(list, R.id.tv_name, "Office").findViewById(R.id.btn_edit).performClick();
        // The edit opens the same form; the default box is left untouched this time.
        fillAndSave(main, "Office", "7 Lake Road", false);
        // The title stays "Office" after the edit, so the wait matches on the new street line
        // instead.
        AppStart.waitFor(() -> row(list, R.id.tv_street, "7 Lake Road Madhapur") != null);

        row(list, R.id.tv_name, "Office").findViewById(R.id.btn_delete).performClick();
        // Deleting asks for confirmation; the latest dialog's yes button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The test ends only once the row has left the list and the confirmation dialog has
        // closed.
        AppStart.waitFor(() -> row(list, R.id.tv_name, "Office") == null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myOrdersShowsTwoPlacedOrdersOpensOneAndReordersItIntoTheCart() throws Exception {
        TestServer.start();
        // Both orders exist on the server before launch, so the first load of My Orders lists
        // them.
        String first = TestServer.placeOrder(app, "201"), second = TestServer.placeOrder(app, "201");
        final MainActivity main = loggedInHome();
        final ListView list = (ListView) AppStart.fromDrawer(main, "My Orders").getView().findViewById(R.id.addressList);
        AppStart.waitFor(() -> row(list, R.id.orderId, first) != null && row(list, R.id.orderId, second) != null);

        // A tap on the order's row opens its details over the list.
        row(list, R.id.orderId, first).performClick();
        AppStart.waitFor(() -> AppStart.top(main) instanceof PreviousOrderFragment);
        // The order screen shows the order's id and its payment method.
        assertEquals(first, text(AppStart.top(main).getView(), R.id.order_value));
        assertEquals("Cash on Delivery", text(AppStart.top(main).getView(), R.id.payment_value));
        main.onBackPressed();
        AppStart.waitFor(() -> AppStart.top(main) instanceof OrdersListFragment);

        // The list found before the order was opened is used again here, so it must still be the
        // one on screen after back.
        row(list, R.id.orderId, first).findViewById(R.id.reorder).performClick();
        AppStart.waitFor(() -> AppStart.top(main) instanceof CartViewFragment);
        HashMap<String, String> cart = new HashMap<>();
        cart.put("cartId", app.getSharedPreferences("ZIPIN", 0).getString("cartId", ""));
        // The cart is read from the server by the cartId the app stored, and the reordered order's
        // product must be in it.
        String items = new JSONObject(new ApiClient(app).getCartInfo(cart).body).getJSONObject("cartInfo").getJSONArray("items").toString();
        assertTrue(items, items.contains("\"product_id\":\"104\""));
    }

    /** Orders 0 to 10 first; a fling to the end of the list asks for 11 to 20; back from an order, both pages stay. */
    @Test
    public void theNextPageOfOrdersComesAtTheEndAndStaysAfterAnOrderIsOpened() throws Exception {
        TestServer.start();
        for (int i = 0; i < 12; i++) {
            TestServer.placeOrder(app, "201");
        }
        // Two pages are 11 and then 10 orders, so the list shows at most 21 rows; with 12 orders
        // on the server it shows 12.
        final int shown = Math.min(21, new JSONObject(new ApiClient(app).getUserData(app, "201", "orders", "1").body)
                .getJSONObject("orders").getInt("totalCount"));
        final MainActivity main = loggedInHome();
        final ListView list = (ListView) AppStart.fromDrawer(main, "My Orders").getView().findViewById(R.id.addressList);
        // The first page is 11 rows, positions 0 to 10.
        AppStart.waitFor(() -> list.getCount() == 11);
        // The last row of the first page is brought into view, and the fling then scrolls to the
        // list's end, which asks for the next page.
        list.setSelection(10);
        AppStart.waitFor(() -> list.getLastVisiblePosition() == 10);
        list.fling(2000);
        AppStart.waitFor(() -> list.getCount() == shown);

        // The last row, from the second page, is built through the adapter and tapped to open its
        // order.
        list.getAdapter().getView(shown - 1, null, list).performClick();
        AppStart.waitFor(() -> AppStart.top(main) instanceof PreviousOrderFragment);
        main.onBackPressed();
        // After back, any dialog still showing would mean the list is loading again.
        AppStart.waitFor(() -> AppStart.top(main) instanceof OrdersListFragment && !ShadowDialog.getLatestDialog().isShowing());
        // The count is unchanged, so neither page was lost or loaded a second time.
        assertEquals(shown, list.getCount());
    }

    @Test
    public void theWalletShowsTheServersCreditAndAnOrdersDebit() throws Exception {
        TestServer.start();
        // This uses 10 from the wallet on the server before the order is placed; the order then
        // shows as a debit of 10.
        new ApiClient(app).applyCancelWallet(app, "201", "10", "apply", "1");
        String orderId = TestServer.placeOrder(app, "201");
        final MainActivity main = loggedInHome();
        final View wallet = AppStart.fromDrawer(main, "Wallet").getView();
        final ListView list = (ListView) wallet.findViewById(R.id.addressList);
        AppStart.waitFor(() -> list.getAdapter() != null);
        // The balance expected on screen is what the server reports as the wallet's credit total.
        String held = new JSONObject(new ApiClient(app).getUserData(app, "201", "wallet", "1").body).getJSONObject("wallet").getString("credit_total");
        assertEquals("Rs. " + held, text(wallet, R.id.text_2));
        // The cash back row is matched by its label and must show the credit of 50.
        assertEquals("(+) Rs. 50.00", text(row(list, R.id.CashBackData, "Cash Back (Added)"), R.id.cost));
        assertEquals("(-) Rs. 10.00", text(row(list, R.id.orderId, "Order Id : " + orderId), R.id.cost));
    }

    private MainActivity loggedInHome() {
        // commit() writes the login at once, before AppStart.toHome launches the app and reads it.
        app.getSharedPreferences("ZIPIN", 0).edit().putBoolean("Login", true).putString("customerid", "201")
                .putString("customer_id", "201").putString("email", "asha@zipin.example").commit();
        return AppStart.toHome();
    }

    /** Fills the address form on top and saves it. */
    private static void fillAndSave(MainActivity main, String title, String street, boolean asDefault) {
        // Both adding and editing open NewAddressFragment; the form is filled only once it is on
        // top.
        AppStart.waitFor(() -> AppStart.top(main) instanceof NewAddressFragment);
        View form = AppStart.top(main).getView();
        // fields and values are paired by index, so both arrays must keep the same order and
        // length, 7.
        int[] fields = {R.id.title, R.id.name, R.id.streetadd, R.id.locality, R.id.landMark, R.id.pinCode, R.id.mobilenumber};
        String[] values = {title, "Asha Rao", street, "Madhapur", "Metro", "500081", "9876543210"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        if (asDefault) {
            // A click toggles the box, so it is clicked only for a default address, on a form that
            // starts unticked.
            form.findViewById(R.id.rememberChk).performClick();
        }
        form.findViewById(R.id.saveAddress).performClick();
    }

    /** The list's row whose view id shows the text, or null. */
    private static View row(ListView list, int id, String shown) {
        // The adapter is checked each round, so a list with no adapter yields null instead of
        // failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no view to reuse, so the row need not be
            // on screen; clicks on it still reach its listeners.
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, id).equals(shown)) {
                return row;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        // A parent without a view of that id gives a NullPointerException here; waitFor treats
        // that as not ready yet.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
