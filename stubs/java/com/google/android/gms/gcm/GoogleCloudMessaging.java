/*
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served here):
 * only the member the app uses, the scope of a messaging token, and a way to deliver a push.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    /**
     * Delivers a push message as the app's listener hands it on: the "com.send" broadcast carrying
     * the message's data (message, img, heading, action, action_value), which the open screen's
     * MyBroadcastReceiver shows.
     */
    public static void deliver(Context context, Bundle data) {
        context.sendBroadcast(new Intent("com.send").putExtras(data));
    }
}
