/*
 * Launch screen that plays a splash animation, sends an analytics screen view, reads notification
 * extras from the launching intent and then fetches mobile settings through SettingsTask. onCreate
 * starts SettingsTask either directly or after a permission request whose answer arrives in
 * onRequestPermissionsResult. SettingsTask.onPostExecute shows an error dialog, or shows the
 * update dialog when the installed versionCode is below the server minimum, or stores the
 * settings, starts RegistrationIntentService and routes to FeedBackActivity, MainActivity or
 * CitySelectionActivity after a delay of up to two seconds. Fields such as prefs, response,
 * startTime, fromNotification, action, actionValue and heading are shared state written in
 * onCreate or the task and read by these later steps.
 */
package com.app.zipin.Activities;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.ContactRecord;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.data.SessionManager;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.MyBroadcastReceiver;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.SettingsUpdater;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private static int SPLASH_DELAY = 3000;
    /**
     * Result of the latest getMobileSettings call, written on the background thread in
     * doInBackground and read in onPostExecute and in both branches of the showAlert click
     * handler.
     */
    ApiResponse response;
    Typeface typeface;
    /**
     * startTime is taken at the end of onCreate and endTime when settings arrive; their difference
     * shortens the splash delay.
     */
    long endTime, startTime;
    Dialog dialog;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    private String customerId = null;
    ImageView gifView;
    MyBroadcastReceiver receiver;
    /**
     * Navigation hints read from the launching intent's extras in onCreate; they keep these
     * defaults when no extras exist and decide where the delayed Runnable routes.
     */
    boolean fromNotification = false;
    String action = "";
    String actionValue = "";
    String heading = "";
    String cityId;
    Dialog logoutDialog;
    ProgressDialog progressDialog;
    /**
     * Registered for the local registrationComplete broadcast only between onResume and onPause,
     * so a broadcast sent while the activity is paused is not received here.
     */
    BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
        }
    };

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the library's
     * resolution dialog with request code 9000 for a user-resolvable error, or finishes the
     * activity for any other error, and returns false so the caller skips starting
     * RegistrationIntentService.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000)
                        .show();
            } else {
                Log.i("MainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * onPostExecute run on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    public void onStart() {
        super.onStart();


    }

    /**
     * Fetches settings off the main thread while onPreExecute and onPostExecute run on the UI
     * thread. An AsyncTask can execute only once, which is why every caller creates a new
     * SettingsTask.
     */
    class SettingsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient(SplashActivity.this);
            // The result goes into the activity field rather than the return value, so
            // onPostExecute reads it from response.
            response = apiClient.getMobileSettings();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // A new dialog replaces progressDialog on each run, so onPostExecute dismisses the one
            // made for this task.
            progressDialog = new ProgressDialog(SplashActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            // Only code 10 takes the error path; every other code is treated as a settings payload
            // whose body is parsed as JSON.
            if (response.code == 10) {
                // Error response: show its message in a dialog
                if (response.body != null) {
                    Log.e("----------------", "======================");
                    showAlert(response.body);
                } else
                    showAlert("Please Check Internet Settings and Try Again");
            } else {
                // Take Action According to Response.
                Log.e("------", "----Settings---" + response.body.toString());
                JSONObject settings = null;
                try {
                    // If parsing fails, settings stays null and the outer if skips every later
                    // step of this method.
                    settings = new JSONObject(response.body.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (settings != null) {
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo(
                                getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Stays 0 when app_version.android is missing, so the version check below then
                    // passes for any non-negative versionCode.
                    int minVersion = 0;
                    try {
                        minVersion = settings.getJSONObject("app_version").getInt("android");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String cityID = null, cityName = null;
                    // The server default city is copied into prefs only when no cityId is stored
                    // yet, so a city chosen earlier is kept; a missing key throws before any write
                    // and leaves prefs unchanged.
                    try {
                        cityID = settings.getString("default_city_id");
                        cityName = settings.getString("default_city_name");
                        if (prefs.getString("cityId", "").equalsIgnoreCase("")) {
                            prefs.edit().putString("cityId", "" + cityID).commit();
                            prefs.edit().putString("cityName", cityName).commit();
                            prefs.edit().putString("cityId", cityID).commit();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs before the version check, so the settings reach SettingsUpdater even
                    // when the update dialog follows.
                    SettingsUpdater.updateAll(packageInfo.versionCode, settings,prefs);
                    // A versionCode at or above the server minimum continues the launch; below it
                    // showLogoutDialog appears instead, so minVersion 12 with versionCode 11 shows
                    // the dialog.
                    if (packageInfo.versionCode >= minVersion) {
                        Log.e("==========", "========" + prefs.getString("app_id", "234567890"));
                        prefs.edit().putInt("1", 2).commit();
                        prefs.edit().putInt("2", 2).commit();
                        prefs.edit().putInt("3", 2).commit();
                        prefs.edit().putInt("4", 2).commit();
                        // Registration starts only when Play services are available; when they are
                        // not, the delayed navigation below is still posted.
                        if (checkPlayServices()) {
                            Intent intent = new Intent(SplashActivity.this, RegistrationIntentService.class);
                            startService(intent);
                        }

                        endTime = System.currentTimeMillis();
                        // Pads the splash to about two seconds in total: with startTime 1000 and
                        // endTime 1500, delay is 2000 - 500 = 1500 ms. A fetch longer than two
                        // seconds gives a negative value, clamped to 0, and an endTime earlier
                        // than startTime would exceed 2000, clamped to 2000.
                        long delay = 2000L - (endTime - startTime);
                        if (delay < 0)
                            delay = 0;
                        if (delay > 2000L)
                            delay = 2000L;
                        // The raw settings JSON is stored as SettingsData before any navigation is
                        // posted.
                        prefs.edit().putString("SettingsData", response.body.toString()).commit();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("===========","==================Alex Morgan1234579-----" + fromNotification);
                                // Notification launches route by action: feedback opens
                                // FeedBackActivity with the order id in actionValue, while click
                                // and order open MainActivity with the action extras. Any other
                                // action starts nothing and does not finish the splash.
                                if (fromNotification) {
                                    if (action.equalsIgnoreCase("feedback")) {
                                        Intent intent = new Intent(SplashActivity.this, FeedBackActivity.class);
                                        intent.putExtra("Value", true);
                                        intent.putExtra("orderID", actionValue);
                                        startActivity(intent);
                                        finish();
                                    } else if (action.equalsIgnoreCase("click")) {
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        intent.putExtra("action_value", actionValue);
                                        intent.putExtra("Action_Click", action);
                                        intent.putExtra("heading", heading);
                                        intent.putExtra("MainProductName", heading);
                                        startActivity(intent);
                                        finish();
                                    } else if (action.equalsIgnoreCase("order")) {
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        intent.putExtra("action_value", actionValue);
                                        intent.putExtra("Action_Click", action);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    // Normal launches go to MainActivity when a cityId is stored,
                                    // and to CitySelectionActivity flagged fromStarting when it is
                                    // empty.
                                    if (!prefs.getString("cityId", "").equalsIgnoreCase("")) {
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Intent intent = new Intent(SplashActivity.this, CitySelectionActivity.class);
                                        intent.putExtra("fromStarting", true);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }
                        }, delay);
                    }
                    else
                        showLogoutDialog();
                }
            }
        }
    }

    /**
     * Shows the alert layout with aAlert as its text. On OK, a response body containing the
     * session-expired text saves an empty session id and runs SettingsTask again, after the
     * permission check on newer SDKs; any other body, or a null body, finishes the activity.
     */
    void showAlert(String aAlert) {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the alert layout's own content is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        dialog.setContentView(R.layout.alert);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.textName);
        tvTitle.setTypeface(typeface);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.qwerty);
        tvDesc.setTypeface(typeface);
        Button OK = (Button) dialog.findViewById(R.id.OK);
        OK.setTypeface(typeface);
        OK.setText("OK");
        tvDesc.setText(aAlert);
        Log.e("=============", "====================" + (response.body != null && response.body.toString().contains("Session expired. Try to relogin")));
        OK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (response.body != null && response.body.toString().contains("Session expired. Try to relogin")) {
                    SessionManager sessionManager = new SessionManager(SplashActivity.this);
                    sessionManager.saveSessionId("");
                    // Above LOLLIPOP a missing INTERNET permission triggers a request and ends the
                    // click here; the retry then resumes in onRequestPermissionsResult with code
                    // 109.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

                        if (checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED &&
                                checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.INTERNET,
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.INTERNET}, 109);
                            return;
                        }
                        SettingsTask setTask = new SettingsTask();
                        setTask.execute();
                    } else {
                        SettingsTask setTask = new SettingsTask();
                        setTask.execute();
                    }
                } else {
                    finish();
                }

            }
        });
        dialog.show();

    }
    /**
     * Shown when the installed versionCode is below the server minimum. Its OK button, labelled
     * Update, opens the app's store listing, and Cancel finishes the activity.
     */
    void showLogoutDialog() {
        logoutDialog = new Dialog(this);
        // Non-cancelable, so back or an outside tap cannot dismiss it; one of the two buttons must
        // be used.
        logoutDialog.setCancelable(false);
        logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        logoutDialog.setContentView(R.layout.merge_cart);

        Button OK = (Button) logoutDialog.findViewById(R.id.OK);
        Button Don = (Button) logoutDialog.findViewById(R.id.Dont);
        ImageView LoginSkip = (ImageView) logoutDialog.findViewById(R.id.LoginSkip);
        TextView Message = (TextView) logoutDialog.findViewById(R.id.qwerty);

        TextView MsgTitle = (TextView) logoutDialog.findViewById(R.id.textName);
        LoginSkip.setVisibility(View.GONE);
        MsgTitle.setText("ZipIn");
        Message.setText("Are you sure you want to logout?");

        OK.setText("Update");
        Don.setText("Cancel");
        OK.setTypeface(new FontProvider().loadDisplayFont(this));
        Don.setTypeface(new FontProvider().loadDisplayFont(this));
        Message.setTypeface(new FontProvider().loadDisplayFont(this));
        MsgTitle.setTypeface(new FontProvider().loadDisplayFont(this));
        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDialog.dismiss();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.app.zipin"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(SplashActivity.this, "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        Don.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                logoutDialog.dismiss();
                finish();
            }
        });

        if (!logoutDialog.isShowing())
            logoutDialog.show();
    }

    /**
     * Handles only request code 10 with RESULT_OK: stores the SelectedCity ContactRecord as the
     * chosen city, its name as cityId and its address as cityName, sets LANDING_PAGEINDICATOR,
     * clears Dialog and opens SignupActivity. Any other request or result code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK) {
            ContactRecord loaded = (ContactRecord) data.getExtras().getSerializable("SelectedCity");
            CartHelper.lastScreenName = loaded.getName();
            // The same editor is reused after each commit; every later put is committed on its
            // own.
            editor = prefs.edit();
            editor.putBoolean("LANDING_PAGEINDICATOR", true);
            editor.commit();
            editor.putString("cityId", loaded.getName()).commit();
            editor.putString("cityName", loaded.getAddress()).commit();
            editor.putBoolean("Dialog", false).commit();
            editor.putString("cityId", loaded.getName()).commit();
            cityId = loaded.getName();
            Intent intent = new Intent(SplashActivity.this, SignupActivity.class);
            intent.putExtra("fromStarting", true);
            startActivity(intent);
            finish();

        }

    }

    /**
     * Only request 109 is handled; a new SettingsTask starts when the first permission in the
     * request, INTERNET, is granted. A denial starts no fetch, so no navigation follows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 109) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SettingsTask setTask = new SettingsTask();
                setTask.execute();
            }
            return;
        }
    }

    /**
     * Sets up prefs, the splash animation and analytics, parses notification extras, stores an
     * instance id once, logs the signing key hash, then starts SettingsTask directly or after a
     * permission request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Uses the application context and the ZIPIN file, the same store
        // RegistrationIntentService reads app_id from.
        prefs = this.getApplicationContext().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        editor = prefs.edit();
        customerId = prefs.getString("customerid", "");

        gifView = (ImageView) findViewById(R.id.imageVIewgif);
        receiver = new MyBroadcastReceiver(this);

        // The second argument caps the animation at one loop.
        GlideDrawableImageViewTarget gifTarget = new GlideDrawableImageViewTarget(gifView, 1);
        Glide.with(this).load(R.raw.zipin_splash).into(gifTarget);
        Tracker tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        tracker.setScreenName("Splash Screen - Android");
        // The stored referrer is appended to a store-listing link so setCampaignParamsFromUrl can
        // pull campaign parameters from its query; an empty referrer still sends the screen view.
        String referrer = prefs.getString("google_referrer", "");
        String referValue = "https://play.google.com/store/apps/details?id=com.app.zipin&referrer=" + referrer;
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(referValue).build());
        try {
            // getExtras returns null when the intent has no extras, so each read is wrapped in try
            // and the catch restores the default.
            fromNotification = getIntent().getExtras().getBoolean("fromNotification");
        } catch (Exception e) {
            e.printStackTrace();
            fromNotification = false;
        }
        try {
            // getString returns null when extras exist without an action key; the equalsIgnoreCase
            // calls below then throw inside their try blocks and are caught, leaving actionValue
            // and heading empty.
            action = getIntent().getExtras().getString("action");
        } catch (Exception e) {
            e.printStackTrace();
            action = "";
        }
        try {
            // action_value is read only for the click, feedback and order actions, and heading
            // only for click; other actions keep the empty strings.
            if (action.equalsIgnoreCase("click")) {
                actionValue = getIntent().getExtras().getString("action_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (action.equalsIgnoreCase("feedback")) {
                actionValue = getIntent().getExtras().getString("action_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (action.equalsIgnoreCase("order")) {
                actionValue = getIntent().getExtras().getString("action_value");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (action.equalsIgnoreCase("click")) {
                heading = getIntent().getExtras().getString("heading");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        CartHelper cartHelper = new CartHelper();
        cartHelper.startDatabaseSync(this, "App Launch Screen - Android");

        // The instance id is fetched and stored only when InstanceID is still empty, so later
        // launches reuse the stored value.
        if (prefs.getString("InstanceID", "").equalsIgnoreCase("")) {
            String instanceId = InstanceID.getInstance(this).getId();
            editor.putString("InstanceID", instanceId).commit();
        }

        // Computes a SHA digest of each signing certificate and logs it Base64-encoded; a lookup
        // or algorithm failure is ignored and the launch continues.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.app.zipin",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(),
                        Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        // Above LOLLIPOP, permissions are requested with code 109 when INTERNET is not granted,
        // and SettingsTask then starts from onRequestPermissionsResult; otherwise, and on older
        // SDKs, it starts at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

            if (checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED &&
                    checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET}, 109);
            } else {
                SettingsTask setTask = new SettingsTask();
                setTask.execute();
            }
        } else {
            SettingsTask setTask = new SettingsTask();
            setTask.execute();

        }

        // Set after execute, but onPostExecute runs on the main thread and cannot run before
        // onCreate returns, so startTime is always in place when the delay is computed.
        startTime = System.currentTimeMillis();
    }

    /**
     * Reverses onResume: both receivers are unregistered and app_visibility is set false. The
     * global unregister is wrapped because unregisterReceiver throws when the receiver is not
     * registered, as when registration failed in onResume.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", false).commit();


    }

    /**
     * Registers the local registrationComplete receiver and a global receiver for the com.send
     * action, then marks app_visibility true; onPause undoes each step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
        try {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.send");
            registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", true).commit();


    }
}
