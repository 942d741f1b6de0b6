/*
 * Checks the three fields, then runs SignupTask, which shows a modal progress dialog, builds the
 * request parameters off the main thread and hands the response to LoginActivity.onAuthorized
 * together with fromStarting. The login link either starts LoginActivity for a result (request
 * code 15), whose success comes back through onActivityResult, or simply finishes this screen.
 * fromStarting is read once in onCreate and decides whether Skip is shown, what the login link
 * does, and which path the later calls take.
 */
package com.app.zipin.Activities;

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
import com.app.zipin.api.WishlistRequest;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;

import java.util.HashMap;

/**
 * Sign-up with name, email and password, sent like a login (restapi.authorize, WishlistRequest
 * 102) with the flag "signup". On the first run ("fromStarting" true, after the city) it goes on
 * to MainActivity, and Skip goes there as a guest; started from LoginActivity it returns RESULT_OK.
 */
public class SignupActivity extends AppCompatActivity {

    EditText nameInput, emailInput, passwordInput;
    Button signupButton;
    TextView titleText, loginText, skipText;
    Typeface typeface;
    SharedPreferences prefs;
    boolean fromStarting;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        typeface = new FontProvider().loadDisplayFont(this);
        new CartHelper().startDatabaseSync(this, "Signup Screen - Android");
        prefs = getSharedPreferences("ZIPIN", MODE_PRIVATE);
        // Defaults to false when the extra is absent, so such a launch acts like one from
        // LoginActivity: Skip is hidden and the login link finishes this screen.
        fromStarting = getIntent().getBooleanExtra("fromStarting", false);
        titleText = (TextView) findViewById(R.id.textName);
        nameInput = (EditText) findViewById(R.id.name);
        emailInput = (EditText) findViewById(R.id.ed_email);
        passwordInput = (EditText) findViewById(R.id.ed_password);
        signupButton = (Button) findViewById(R.id.signupButton);
        loginText = (TextView) findViewById(R.id.loginLink);
        skipText = (TextView) findViewById(R.id.skipSignup);
        titleText.setTypeface(typeface);
        nameInput.setTypeface(typeface);
        emailInput.setTypeface(typeface);
        passwordInput.setTypeface(typeface);
        signupButton.setTypeface(typeface);
        loginText.setTypeface(typeface);
        skipText.setTypeface(typeface);
        skipText.setVisibility(fromStarting ? View.VISIBLE : View.GONE);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and email are trimmed, so input made only of spaces counts as empty; the
                // password is not trimmed. The fields are checked in order, and only the first
                // empty one is reported.
                if (nameInput.getText().toString().trim().length() <= 0) {
                    Toast.makeText(SignupActivity.this, "Please Enter the Name", Toast.LENGTH_LONG).show();
                } else if (emailInput.getText().toString().trim().length() <= 0) {
                    Toast.makeText(SignupActivity.this, "Please Enter the Email", Toast.LENGTH_LONG).show();
                } else if (passwordInput.getText().toString().length() <= 0) {
                    Toast.makeText(SignupActivity.this, "Please Enter the Password", Toast.LENGTH_LONG).show();
                } else {
                    // Each tap makes a new task because an AsyncTask instance can run only once.
                    // The non-cancelable dialog covers the screen until the response arrives.
                    new SignupTask().execute();
                }
            }
        });
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromStarting) {
                    Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
                    // The result returns to onActivityResult under request code 15, which must
                    // match the check there.
                    intent.putExtra("fromStarting", false);
                    startActivityForResult(intent, 15);
                } else {
                    // Started from LoginActivity: back to it.
                    finish();
                }
            }
        });
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignupActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login started from here has stored the login already.
        if (requestCode == 15 && resultCode == RESULT_OK) {
            // Passing fromStarting lets the completion follow the same first-run or return path as
            // a signup would.
            LoginActivity.done(this, fromStarting);
        }
    }

    class SignupTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            // Kept in the activity field so onPostExecute can dismiss the same dialog.
            progressDialog = new ProgressDialog(SignupActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            // The password is sent as typed, without trimming; cartId is "" when no cart id is
            // stored.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("flag", "signup");
            params.put("firstname", nameInput.getText().toString().trim());
            params.put("email", emailInput.getText().toString().trim());
            params.put("password", passwordInput.getText().toString());
            params.put("cartId", prefs.getString("cartId", ""));
            return new WishlistRequest(SignupActivity.this, params, 102, "", 0).fetch();
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            // The dialog is dismissed before the result is handed on, so nothing opened by
            // onAuthorized appears under it.
            progressDialog.dismiss();
            LoginActivity.onAuthorized(SignupActivity.this, result, fromStarting);
        }
    }
}
