/*
 * Robolectric tests of online payment. toGateway runs a new customer through checkout with online
 * payment and returns the payment SDK's PaymentActivity. Checkout.browseGateway loads its gateway
 * page, which TestServer either pays or leaves unpaid. An unpaid page or a back press cancels the
 * order and keeps the cart. A paid page shows one confirmation, empties the cart and leaves the
 * order Processing. status() reads the order's state from the server, using the payment field that
 * toGateway sets.
 */
package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.Checkout;
import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.app.zipin.api.ApiClient;

import in.dortarix.godel.browser.ResourceCachingWebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Online payment from the app's start: the order handed to the payment SDK, its gateway page paid, unpaid or backed out of. */
@RunWith(RobolectricTestRunner.class)
public class OnlinePaymentTest {

    /**
     * The app's payment screen for the current test, set by toGateway and read by status() and the
     * checks.
     */
    private PaymentActivity payment;

    /**
     * Turns paying back off after each test, because two tests switch it on.
     */
    @After
    public void gatewayUnpaid() {
        TestServer.start().setGatewayPays(false);
    }

    @Test
    public void aPaymentTheGatewayLeavesUnpaidCancelsTheOrder() throws Exception {
        in.dortarix.godel.PaymentActivity gateway = toGateway();
        Checkout.browseGateway(gateway);
        assertTrue(gateway.isFinishing());
        AppStart.waitFor(() -> status().equals("Cancelled"));
        // An unpaid payment keeps the cart so the customer can try again.
        assertTrue(payment.getSharedPreferences("ZIPIN", 0).getString("cartId", null) != null); // the cart is kept
        assertNull(shadowOf(payment).getNextStartedActivity());
        // The caching web view client logged no errors while loading the gateway page.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(ResourceCachingWebViewClient.class.getCanonicalName())) {
            assertTrue(log.msg, log.type != Log.ERROR);
        }
    }

    @Test
    public void aPaymentTheGatewayPaysShowsTheConfirmationAndEmptiesTheCart() throws Exception {
        // From here the gateway page pays the order.
        TestServer.start().setGatewayPays(true);
        in.dortarix.godel.PaymentActivity gateway = toGateway();
        Checkout.browseGateway(gateway);
        assertTrue(gateway.isFinishing());
        OrderSuccessActivity success = AppStart.next(payment, OrderSuccessActivity.class);
        assertEquals("Thank you! Your order " + payment.orderId + " is placed.", ((TextView) success.findViewById(R.id.textName)).getText().toString());
        assertNull(shadowOf(payment).getNextStartedActivity()); // one confirmation, though both of the SDK's hooks see the end url
        assertNull(payment.getSharedPreferences("ZIPIN", 0).getString("cartId", null));
        assertEquals(View.GONE, MainActivity.cartBadge.getVisibility());
        assertEquals("Processing", status());
    }

    /**
     * The first try is left unpaid and cancelled. Then the same payment screen's MakePayment
     * starts a new gateway, and this time the gateway pays.
     */
    @Test
    public void aSecondTryOnTheSameScreenThatTheGatewayPaysShowsOneConfirmationAndEmptiesTheCart() throws Exception {
        Checkout.browseGateway(toGateway());
        AppStart.waitFor(() -> status().equals("Cancelled"));
        TestServer.start().setGatewayPays(true);
        payment.findViewById(R.id.MakePayment).performClick();
        // Waits for the new SDK screen to be started, which the next line then takes.
        AppStart.waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        Checkout.browseGateway(AppStart.next(payment, in.dortarix.godel.PaymentActivity.class));
        AppStart.next(payment, OrderSuccessActivity.class);
        // After the paid try there is exactly one confirmation and no further started activity.
        assertNull(shadowOf(payment).getNextStartedActivity());
        assertNull(payment.getSharedPreferences("ZIPIN", 0).getString("cartId", null));
        assertEquals(View.GONE, MainActivity.cartBadge.getVisibility());
        assertEquals("Processing", status());
    }

    @Test
    public void backingOutOfThePaymentScreenCancelsTheOrder() throws Exception {
        in.dortarix.godel.PaymentActivity gateway = toGateway();
        // Backing out of the SDK's screen finishes it and cancels the order, like an unpaid page.
        gateway.onBackPressed();
        assertTrue(gateway.isFinishing());
        AppStart.waitFor(() -> status().equals("Cancelled"));
    }

    /** A listing's item to a new customer's new address, paid by card, netbanking or wallet: the SDK's payment screen. */
    private in.dortarix.godel.PaymentActivity toGateway() throws Exception {
        MainActivity main = Checkout.cartWithListingItem();
        DeliveryDetailsActivity details = Checkout.logInAndProceed(main, Checkout.newCustomer(main), "pass1234");
        Checkout.addAddress(details);
        // Payment option 1 is the online one, which hands the order to the SDK.
        payment = Checkout.pay(details, 1);
        // The order exists on the server as Pending Payment before the gateway is shown.
        assertEquals("Pending Payment", status());
        return AppStart.next(payment, in.dortarix.godel.PaymentActivity.class);
    }

    /** The server's status of the order being paid. */
    private String status() throws Exception {
        Context context = payment;
        // The logged-in customer whose orders are read.
        String customer = context.getSharedPreferences("ZIPIN", 0).getString("customerid", "");
        JSONArray orders = new JSONObject(new ApiClient(context).getUserData(context, customer, "orders", "1").body)
                .getJSONObject("orders").getJSONArray("orderItems");
        // Finds the order being paid among all of the customer's orders by payment.orderId.
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("orderId").equals(payment.orderId)) {
                return orders.getJSONObject(i).getString("status");
            }
        }
        // Empty when the order is not listed yet, so a waitFor on a status keeps polling.
        return "";
    }
}
