/*
 * Fetches a GCM instance-ID token on the IntentService worker thread, using the sender id stored
 * as app_id in the ZIPIN preferences, saves it as Token and subscribes it to each topic in TOPICS.
 * The outcome is recorded as sentTokenToServer in the default preferences, which is a separate
 * store from ZIPIN, and a local registrationComplete broadcast follows either way.
 */
package com.app.zipin.Activities;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * Each name becomes a topic path, so "global" subscribes the token to "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    SharedPreferences prefs;

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        prefs = getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        try {
            Log.e("RegIntentService", "GCM Registration Token-0----------------: " + prefs.getString("app_id", ""));
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(prefs.getString("app_id", ""),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.e("RegIntentService", "GCM Registration Token received");
            // commit writes synchronously, so Token stays stored even if a topic subscription
            // later throws.
            prefs.edit().putString("Token", token).commit();
            onTokenReceived(token);


            // Subscribe to topic channels
            subscribeTopics(token);

            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);


            // Any exception from getToken or subscribe lands here and stores false.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // Sent after the try so listeners hear about failures too; they must read
        // sentTokenToServer to learn the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void onTokenReceived(String token) {
        // Nothing is done with the token here.

    }


    /**
     * The first IOException stops the loop and propagates to onHandleIntent, leaving later topics
     * unsubscribed.
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }


}
