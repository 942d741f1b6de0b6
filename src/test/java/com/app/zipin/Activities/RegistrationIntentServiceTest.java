/*
 * Runs RegistrationIntentService once per test under Robolectric and checks what it leaves behind:
 * the token in the "ZIPIN" preferences, the sentTokenToServer flag in the default preferences, and
 * how many "registrationComplete" local broadcasts arrived. With an app_id of 4711 stored, the
 * token ends in ":4711" and the flag is true. Without one, no token is stored, yet the broadcast
 * still comes exactly once.
 */
package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push registration that Splash starts: a token for the settings' sender, then the topic. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array lets the anonymous receiver count broadcasts. JUnit makes a new instance
     * for each test, so each count starts at 0.
     */
    private final int[] completed = {0};

    private void register() {
        // The receiver has to be in place before handleIntent runs, because the broadcast is sent
        // during that call.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0]++;
            }
        }, new IntentFilter("registrationComplete"));
        // handleIntent runs the service's work on the test thread, so the assertions can read its
        // results straight away.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                new Intent(app, RegistrationIntentService.class)).create().handleIntent();
    }

    @Test
    public void theSettingsSenderGetsATokenAndTheTopic() {
        app.getSharedPreferences("ZIPIN", 0).edit().putString("app_id", "4711").commit();
        register();

        String token = app.getSharedPreferences("ZIPIN", 0).getString("Token", "");
        // The token is the failure message, so a mismatch shows the value that was actually
        // stored.
        assertTrue(token, token.endsWith(":4711"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        assertEquals(1, completed[0]);
    }

    @Test
    public void withoutASenderNothingIsRegisteredButTheScreenHears() {
        register();

        SharedPreferences prefs = app.getSharedPreferences("ZIPIN", 0);
        assertEquals("", prefs.getString("Token", ""));
        // The fallback is true, so this passes only if the service explicitly stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
        assertEquals(1, completed[0]);
    }
}
