/*
 * Stores a session id in the default shared preferences together with the time, in seconds, when
 * it was saved, and returns an empty string from getSessionId once that saved time is too old.
 */
package com.app.zipin.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SessionManager
{
    /**
     * Static, so each new SessionManager replaces the context used by all instances.
     */
    private static Context appContext;

    public SessionManager(Context appcontext)
    {
        appContext = appcontext;
    }

    public String getSessionId()
    {
        boolean isExpired = false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        long session_time = settings.getLong("session_id_time", 0);
        // Both times are in seconds, so the id expires after more than 3,600,000 seconds; with no
        // saved time the default 0 makes the difference exceed that limit, giving "".
        if(ApiUtils.currentTimeSeconds() - session_time > 3600000)
        {
            isExpired = true;
        }


        Log.e("123456789-----","123456780----"+isExpired);

        return isExpired?"":settings.getString("session_id","");
    }

    public void saveSessionId(String id)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor e = settings.edit();
        e.putString("session_id", id);
        // Saving an id also resets its age to zero.
        e.putLong("session_id_time", ApiUtils.currentTimeSeconds());
        e.commit();
    }
}
