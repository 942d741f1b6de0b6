/*
 * Robolectric test of logging in from Home. A guest has a local wish list, and opening an order
 * starts LoginActivity for a result. The test tries the forgot-password link, then a wrong
 * password, then the right one, checking each alert. After the login, the prefs hold the customer,
 * the local lists are empty, and the server holds the guest's list. submit() and alertText() type
 * into the form and wait for its outcome.
 */
package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data2.WishListDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Login from Home: a guest who opens an order (a push's View) logs in first. */
@RunWith(RobolectricTestRunner.class)
public class LoginFromHomeTest {

    @Test
    public void aWrongPasswordIsRefusedThenTheRightOneLogsInWithTheGuestsList() {
        // A guest wish list, Weekly, holding Carrots, stored only in the local database before
        // login.
        WishListDbHelper guestLists = new WishListDbHelper(RuntimeEnvironment.getApplication());
        guestLists.insertWishList(1, "Weekly");
        guestLists.insertFavourite("Weekly", "104", "Carrots", "", "30", "1", "", "30", "1", "1");
        final MainActivity main = AppStart.toHome();
        // As a guest, opening an order needs a login, so Home starts LoginActivity for a result.
        main.openOrderFromHome("1001");
        AppStart.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, so any bits set above them do not affect the check
        // against request code 15.
        assertEquals(15, started.requestCode & 0xffff);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        SharedPreferences prefs = login.getSharedPreferences("ZIPIN", 0);

        submit(login, R.id.forgotPassword, "asha@zipin.example", "");
        assertEquals("A link to reset your password has been sent to asha@zipin.example", alertText());
        submit(login, R.id.loginButton, "asha@zipin.example", "wrong");
        assertEquals("Invalid email or password", alertText());
        assertFalse(login.isFinishing());
        // A refused login leaves the screen open and Login unset.
        assertFalse(prefs.getBoolean("Login", false));

        submit(login, R.id.loginButton, "asha@zipin.example", "asha1234");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(prefs.getBoolean("Login", false));
        // The customer id is written under both customerid and customer_id.
        assertEquals("201", prefs.getString("customerid", ""));
        assertEquals("201", prefs.getString("customer_id", ""));
        assertEquals("asha@zipin.example", prefs.getString("email", ""));
        // After login no local favourites remain, and the Weekly list is found on the server under
        // customer 201, so the guest's list moved to the account.
        assertEquals(0, new WishListDbHelper(login).getAllFavourites("").getCount());
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", "201");
        String lists = new ApiClient(login).getCustomerWishlists(login, params, "1").body;
        assertTrue(lists, lists.contains("\"wishlistName\":\"Weekly\""));
    }

    /**
     * Fills in email and password, clicks the button, and waits until the screen finishes or a
     * dialog other than the earlier one and the login's progressDialog appears.
     */
    private static void submit(final LoginActivity login, int button, String email, String password) {
        ((EditText) login.findViewById(R.id.ed_email)).setText(email);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        final Object before = ShadowDialog.getLatestDialog();
        login.findViewById(button).performClick();
        // && binds tighter than ||, so this reads: finishing, or (a new dialog and not the
        // progress dialog).
        AppStart.waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() != login.progressDialog);
    }

    /**
     * The message text of the latest alert, held in its qwerty view.
     */
    private static String alertText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qwerty)).getText().toString();
    }
}
