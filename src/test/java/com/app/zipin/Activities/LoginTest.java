/*
 * Robolectric test of the first run's sign-up. SignupActivity is opened as city selection would
 * open it, with fromStarting set. An email that already has an account is refused with an alert. A
 * new email signs up, stores the login in the prefs and goes on to Home, and the server then knows
 * the stored customer id.
 */
package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.app.zipin.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The first run's sign-up against the shop server stand-in (login from Home: LoginFromHomeTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void theFirstRunSignsUpANewCustomerOnlyAndGoesOnToHome() throws Exception {
        TestServer.start();
        // fromStarting marks the first run, which sends a successful sign-up on to Home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class).putExtra("fromStarting", true);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        ((EditText) signup.findViewById(R.id.name)).setText("Meera");

        submit(signup, R.id.signupButton, "ravi@zipin.example", "secret1");
        assertEquals("An account with ravi@zipin.example already exists, please log in", alertText());
        assertFalse(signup.isFinishing());

        submit(signup, R.id.signupButton, "meera@zipin.example", "secret1");
        assertTrue(signup.isFinishing());
        // The sign-up finishes and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = signup.getSharedPreferences("ZIPIN", 0);
        assertTrue(prefs.getBoolean("Login", false));
        assertEquals("meera@zipin.example", prefs.getString("email", ""));
        // the server knows the customer the prefs name
        assertEquals(9, new ApiClient(signup).getUserData(signup, prefs.getString("customerid", ""), "addresses", "1").code);
    }

    /**
     * Like LoginFromHomeTest's submit, but it skips any ProgressDialog by type, since
     * SignupActivity's progress dialog is not read here as a field.
     */
    private static void submit(final Activity screen, int button, String email, String password) {
        ((EditText) screen.findViewById(R.id.ed_email)).setText(email);
        ((EditText) screen.findViewById(R.id.ed_password)).setText(password);
        final Object before = ShadowDialog.getLatestDialog();
        screen.findViewById(button).performClick();
        AppStart.waitFor(() -> screen.isFinishing() || (ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
    }

    /**
     * The message text of the latest alert, held in its qwerty view.
     */
    private static String alertText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qwerty)).getText().toString();
    }
}
