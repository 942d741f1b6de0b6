package com.app.zipin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.app.zipin.Activities.CreateAddressActivity;
import com.app.zipin.Activities.DeliveryDetailsActivity;
import com.app.zipin.Activities.LoginActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.Activities.PaymentActivity;
import com.app.zipin.api.ApiClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/** The checkout's steps from the app's start, as a user takes them, shared by the cart, checkout and payment tests. */
public final class Checkout {

    private Checkout() {
    }

    /** From the launcher: the first product of the first category's listing added, then the toolbar's cart. */
    public static MainActivity cartWithListingItem() {
        final MainActivity main = AppStart.toHome();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.mainProducts_ll);
        // Opens the first category, then its first layout1 entry, which shows the listing.
        menu.getChildAt(0).performClick();
        menu.findViewById(R.id.layout1).performClick();
        AppStart.waitFor(() -> firstRow(main, R.id.detailsList) != null);
        // The row is not attached to the list, but its click acts on the adapter's first entry.
        firstRow(main, R.id.detailsList).findViewById(R.id.addItem).performClick();
        // cartBadge is static on MainActivity; "1" means the add reached the server and came back.
        AppStart.waitFor(() -> MainActivity.cartBadge.getText().toString().equals("1"));
        main.findViewById(R.id.cart_layout).performClick();
        // proceedpayment exists only once the cart screen is up, so both null and shown are
        // checked.
        AppStart.waitFor(() -> main.findViewById(R.id.proceedpayment) != null && main.findViewById(R.id.proceedpayment).isShown());
        return main;
    }

    /** A new row view for the first entry of the list shown under the given id (its clicks act on that entry), or null. */
    public static View firstRow(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        // null when the list is absent, has no adapter or is empty, so waitFor can poll this. Each
        // call builds a fresh row view.
        return list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0 ? null : list.getAdapter().getView(0, null, list);
    }

    /** A customer new to the server (a sign-up); its email, password "pass1234". */
    public static String newCustomer(Context context) {
        // nanoTime keeps each email new, so a sign-up never meets a customer made earlier on the
        // same server.
        String email = "buyer" + System.nanoTime() + "@zipin.example";
        HashMap<String, Object> params = new HashMap<>();
        params.put("flag", "signup");
        params.put("firstname", "Buyer");
        params.put("email", email);
        params.put("password", "pass1234");
        // Signs up through the API, not the screens; the answer is not checked.
        new ApiClient(context).checkCustomer(params);
        return email;
    }

    /** Proceed on the cart, logged out: the login screen, then, logged in, Proceed again to the delivery details with their slots. */
    public static DeliveryDetailsActivity logInAndProceed(MainActivity main, String email, String password) {
        main.findViewById(R.id.proceedpayment).performClick();
        LoginActivity login = AppStart.next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.ed_email)).setText(email);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // The result is read only once login has finished.
        AppStart.waitFor(login::isFinishing);
        // Robolectric does not pass results between activities built separately. The login's
        // result goes to main by hand, matched by the intent that started it, so main knows it is
        // logged in before the second Proceed.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        main.findViewById(R.id.proceedpayment).performClick();
        final DeliveryDetailsActivity details = AppStart.next(main, DeliveryDetailsActivity.class);
        // The slot spinner gets its adapter only once the server's slots have come.
        AppStart.waitFor(() -> ((Spinner) details.findViewById(R.id.slotSpinner)).getAdapter() != null);
        return details;
    }

    /** A new address through CreateAddressActivity, chosen for the delivery. */
    public static void addAddress(DeliveryDetailsActivity details) {
        details.findViewById(R.id.addAddress).performClick();
        final CreateAddressActivity form = AppStart.next(details, CreateAddressActivity.class);
        int[] fields = {R.id.title, R.id.streetadd, R.id.locality, R.id.mobilenumber, R.id.pinCode, R.id.landMark};
        // Values pair with fields by index; both arrays must keep the same order and length.
        String[] values = {"Home", "1 Lake Road", "Banjara Hills", "9876543210", "500034", "Lake View"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.saveAddress).performClick();
        AppStart.waitFor(form::isFinishing);
        shadowOf(details).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    /** On to PaymentActivity, where the server's payment method at the given row places the order. */
    public static PaymentActivity pay(DeliveryDetailsActivity details, int method) {
        details.findViewById(R.id.proceedpayment).performClick();
        final PaymentActivity payment = AppStart.next(details, PaymentActivity.class);
        final ListView methods = (ListView) payment.findViewById(R.id.paymentMethods);
        AppStart.waitFor(() -> methods.getAdapter() != null);
        shadowOf(methods).performItemClick(method);
        payment.findViewById(R.id.MakePayment).performClick();
        // Placing the order starts the payment SDK's screen; peek leaves it for next().
        AppStart.waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        return payment;
    }

    /**
     * The payment SDK's screen browses the gateway as a WebView would (Robolectric's fetches nothing): the
     * page it loads is asked for through its web client, fetched, and the gateway's redirect followed.
     */
    public static void browseGateway(Activity sdkScreen) throws IOException {
        WebView view = (WebView) sdkScreen.findViewById(R.id.dortarix_browser_view);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        client.onPageStarted(view, url, null);
        // null: the web client does not serve the page itself, so it is fetched over the network.
        if (client.shouldInterceptRequest(view, url) == null) {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the Location can go to shouldOverrideUrlLoading as a
            // WebView would pass it.
            page.setInstanceFollowRedirects(false);
            String next = page.getHeaderField("Location");
            page.disconnect();
            // false: the client lets the view load the target, so that page is reported as
            // started.
            if (!client.shouldOverrideUrlLoading(view, next)) {
                client.onPageStarted(view, next, null);
            }
        }
    }
}
