package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data2.WishListDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Login and sign-up against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aWrongPasswordIsRefusedThenTheRightOneLogsInWithTheGuestsList() throws Exception {
        TestServer.start();
        WishListDbHelper guestLists = new WishListDbHelper(RuntimeEnvironment.getApplication());
        guestLists.insertWishList(1, "Weekly");
        guestLists.insertFavourite("Weekly", "104", "Carrots", "", "30", "1", "", "30", "1", "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("fromStarting", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        SharedPreferences prefs = login.getSharedPreferences("ZIPIN", 0);

        submit(login, R.id.forgotPassword, "asha@zipin.example", "");
        assertEquals("A link to reset your password has been sent to asha@zipin.example", alertText());
        submit(login, R.id.loginButton, "asha@zipin.example", "wrong");
        assertEquals("Invalid email or password", alertText());
        assertFalse(login.isFinishing());
        assertFalse(prefs.getBoolean("Login", false));

        submit(login, R.id.loginButton, "asha@zipin.example", "asha1234");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(prefs.getBoolean("Login", false));
        assertEquals("201", prefs.getString("customerid", ""));
        assertEquals("201", prefs.getString("customer_id", ""));
        assertEquals("asha@zipin.example", prefs.getString("email", ""));
        assertEquals(0, new WishListDbHelper(login).getAllFavourites("").getCount());
        String lists = new ApiClient(login).getCustomerWishlists(login, params("customerid", "201"), "1").body;
        assertTrue(lists, lists.contains("\"wishlistName\":\"Weekly\""));
    }

    @Test
    public void theFirstRunSignsUpANewCustomerOnlyAndGoesOnToHome() throws Exception {
        TestServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class).putExtra("fromStarting", true);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        ((EditText) signup.findViewById(R.id.name)).setText("Meera");

        submit(signup, R.id.signupButton, "ravi@zipin.example", "secret1");
        assertEquals("An account with ravi@zipin.example already exists, please log in", alertText());
        assertFalse(signup.isFinishing());

        submit(signup, R.id.signupButton, "meera@zipin.example", "secret1");
        assertTrue(signup.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = signup.getSharedPreferences("ZIPIN", 0);
        assertTrue(prefs.getBoolean("Login", false));
        assertEquals("meera@zipin.example", prefs.getString("email", ""));
        // the server knows the customer the prefs name
        assertEquals(9, new ApiClient(signup).getUserData(signup, prefs.getString("customerid", ""), "addresses", "1").code);
    }

    private static void submit(Activity screen, int button, String email, String password) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.ed_email)).setText(email);
        ((EditText) screen.findViewById(R.id.ed_password)).setText(password);
        Object before = ShadowDialog.getLatestDialog();
        screen.findViewById(button).performClick();
        for (int i = 0; i < 500 && !screen.isFinishing() && (ShadowDialog.getLatestDialog() == before
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String alertText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qwerty)).getText().toString();
    }

    private static HashMap<String, String> params(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
