/*
 * Logs a customer in by email and password. LoginTask sends the credentials and the guest's cart
 * id through WishlistRequest flag 101, then passes the answer to onAuthorized. That method stores
 * the customer in the ZIPIN preferences and calls done, which decides where the app goes next. A
 * sign-up started from here returns to onActivityResult, which also ends in done.
 * ForgotPasswordTask only shows the server's message.
 */
package com.app.zipin.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.api.WishlistRequest;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email and password login. Home and Cart start it for request 15 ("fromStarting" false) and get
 * RESULT_OK back; from the first-run sign-up a login goes on to MainActivity. The guest's local
 * wish lists travel with the login (WishlistRequest 101) so the server adds them to the customer's.
 */
public class LoginActivity extends AppCompatActivity {

    EditText emailInput, passwordInput;
    Button loginButton;
    TextView titleText, forgotPasswordText, signupText;
    Typeface typeface;
    SharedPreferences prefs;
    /**
     * Read from the starting intent; done uses it to choose between going on to MainActivity and
     * returning a result.
     */
    boolean fromStarting;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        typeface = new FontProvider().loadDisplayFont(this);
        new CartHelper().startDatabaseSync(this, "Login Screen - Android");
        prefs = getSharedPreferences("ZIPIN", MODE_PRIVATE);
        fromStarting = getIntent().getBooleanExtra("fromStarting", false);
        titleText = (TextView) findViewById(R.id.textName);
        emailInput = (EditText) findViewById(R.id.ed_email);
        passwordInput = (EditText) findViewById(R.id.ed_password);
        loginButton = (Button) findViewById(R.id.loginButton);
        forgotPasswordText = (TextView) findViewById(R.id.forgotPassword);
        signupText = (TextView) findViewById(R.id.signupLink);
        titleText.setTypeface(typeface);
        emailInput.setTypeface(typeface);
        passwordInput.setTypeface(typeface);
        loginButton.setTypeface(typeface);
        forgotPasswordText.setTypeface(typeface);
        signupText.setTypeface(typeface);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed but the password is not, so spaces count as part of the
                // password.
                if (emailInput.getText().toString().trim().length() <= 0) {
                    Toast.makeText(LoginActivity.this, "Please Enter the Email", Toast.LENGTH_LONG).show();
                } else if (passwordInput.getText().toString().length() <= 0) {
                    Toast.makeText(LoginActivity.this, "Please Enter the Password", Toast.LENGTH_LONG).show();
                } else {
                    new LoginTask().execute();
                }
            }
        });
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailInput.getText().toString().trim().length() <= 0) {
                    Toast.makeText(LoginActivity.this, "Please Enter the Email", Toast.LENGTH_LONG).show();
                } else {
                    new ForgotPasswordTask().execute();
                }
            }
        });
        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                // This screen, not the sign-up, decides the next step once the sign-up reports
                // RESULT_OK.
                intent.putExtra("fromStarting", false);
                startActivityForResult(intent, 15);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A sign-up started from here has stored the login already.
        if (requestCode == 15 && resultCode == RESULT_OK) {
            // Uses this screen's own fromStarting, so a sign-up started during the first run still
            // goes on to MainActivity.
            done(this, fromStarting);
        }
    }

    /**
     * Stores the customer that restapi.authorize answered (Login, customerid, customer_id, email),
     * drops the guest's local wish lists, which the server now holds, and leaves the screen; a
     * refusal shows the server's message and keeps the screen.
     */
    static void onAuthorized(Activity activity, ApiResponse result, boolean fromStarting) {
        // Here success is code 9; any other code is reported as a connection problem.
        if (result.code != 9) {
            Toast.makeText(activity, "Please Check Internet Settings and Try again", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject response = new JSONObject(result.body);
            if (!response.getString("success").equals("1")) {
                new CartHelper().showAlert(activity, response.getString("message"));
                return;
            }
            // The customer id is stored under both keys. Every getString runs before commit, so a
            // missing key stores nothing at all.
            activity.getSharedPreferences("ZIPIN", MODE_PRIVATE).edit()
                    .putBoolean("Login", true)
                    .putString("customerid", response.getString("customerid"))
                    .putString("customer_id", response.getString("customerid"))
                    .putString("email", response.getString("email"))
                    .commit();
        } catch (JSONException e) {
            e.printStackTrace();
            // The stored login is left unchanged and the screen stays open.
            new CartHelper().showAlert(activity, "Something went wrong, please try again");
            return;
        }
        // The local wish lists are dropped only after the login has been stored.
        CartHelper.removeWishLists(activity);
        done(activity, fromStarting);
    }

    /** The first run goes on to MainActivity; otherwise the caller gets RESULT_OK. */
    static void done(Activity activity, boolean fromStarting) {
        // Either way the screen finishes; only the first run starts MainActivity itself.
        if (fromStarting) {
            activity.startActivity(new Intent(activity, MainActivity.class));
        } else {
            activity.setResult(RESULT_OK);
        }
        activity.finish();
    }

    class LoginTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            // An Object map, as WishlistRequest takes it.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("flag", "login");
            params.put("email", emailInput.getText().toString().trim());
            // Sent untrimmed, exactly as typed.
            params.put("password", passwordInput.getText().toString());
            // The guest's cart goes with the login, so a checkout that asked for it keeps its items.
            params.put("cartId", prefs.getString("cartId", ""));
            // fetch runs here on the background thread; its answer is handled on the UI thread in
            // onPostExecute.
            return new WishlistRequest(LoginActivity.this, params, 101, "", 0).fetch();
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            progressDialog.dismiss();
            onAuthorized(LoginActivity.this, result, fromStarting);
        }
    }

    class ForgotPasswordTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            // Needs only the email, which the click handler has already checked is not blank.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("email", emailInput.getText().toString().trim());
            return new ApiClient(LoginActivity.this).forgotPassword(params);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            progressDialog.dismiss();
            // Code 10 is the connection failure here; any other answer is parsed for its message.
            if (result.code == 10) {
                Toast.makeText(LoginActivity.this, "Please Check Internet Settings and Try again", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // Shows the server's message whether or not the request succeeded.
                new CartHelper().showAlert(LoginActivity.this, new JSONObject(result.body).getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
