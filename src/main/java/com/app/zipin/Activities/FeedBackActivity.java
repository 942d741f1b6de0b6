/*
 * Shows one order's survey and posts the chosen answers. SurveyTask fetches the questions, and
 * showQuestions builds a text and radio group for each, recording the groups in answerGroups by
 * question id. SubmitTask reads the checked button of each recorded group and sends the answers.
 * The submit button stays hidden until showQuestions finishes, so answers can only be sent after a
 * successful load.
 */
package com.app.zipin.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.MyBroadcastReceiver;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey about one order ("orderID"). The push popups start it with "Value" false; SplashActivity
 * starts it with "Value" true when a "feedback" notification started the app. It loads the order's
 * questions (restapi.getFeedbackSurvey), shows each with its choices, sends the chosen ones
 * (restapi.updateFeedbackResponse) and closes; started from a notification it goes on to
 * MainActivity, where Splash would have gone.
 */
public class FeedBackActivity extends AppCompatActivity {

    SharedPreferences prefs;
    Typeface typeface;
    /**
     * Read from the "Value" extra; when true, a completed survey continues to MainActivity.
     */
    boolean fromNotification;
    String orderId;
    TextView titleText;
    LinearLayout questionsLayout;
    Button submitButton;
    ProgressDialog progressDialog;
    MyBroadcastReceiver receiver;
    // question_id -> the group holding that question's choices
    LinkedHashMap<String, RadioGroup> answerGroups = new LinkedHashMap<String, RadioGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        typeface = new FontProvider().loadDisplayFont(this);
        new CartHelper().startDatabaseSync(this, "Feedback Screen - Android");
        prefs = getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        receiver = new MyBroadcastReceiver(this);
        fromNotification = getIntent().getBooleanExtra("Value", false);
        orderId = getIntent().getStringExtra("orderID");

        titleText = (TextView) findViewById(R.id.textName);
        questionsLayout = (LinearLayout) findViewById(R.id.feedbackQuestions);
        submitButton = (Button) findViewById(R.id.submitFeedback);
        titleText.setTypeface(typeface);
        submitButton.setTypeface(typeface);
        titleText.setText("Feedback on order " + orderId);
        // Stays hidden if loading fails, so a failed load leaves nothing to submit.
        submitButton.setVisibility(View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SubmitTask().execute();
            }
        });
        new SurveyTask().execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Throws if the receiver isn't registered; the catch lets onPause finish.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", false).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            registerReceiver(receiver, new IntentFilter("com.send"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", true).commit();
    }

    /** Each question as its text and one radio button per option. */
    void showQuestions(JSONArray questions) throws JSONException {
        // A missing key throws partway through. The questions already added stay on screen, but
        // the submit button isn't shown, because the last line is never reached.
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            TextView questionText = new TextView(this);
            questionText.setText(question.getString("question"));
            questionText.setTypeface(typeface);
            // RadioGroup gives each added button without an id a generated one, which is what
            // getCheckedRadioButtonId later returns.
            RadioGroup choices = new RadioGroup(this);
            choices.setOrientation(RadioGroup.HORIZONTAL);
            JSONArray options = question.getJSONArray("options");
            for (int j = 0; j < options.length(); j++) {
                RadioButton option = new RadioButton(this);
                option.setText(options.getString(j));
                option.setTypeface(typeface);
                choices.addView(option);
            }
            questionsLayout.addView(questionText);
            questionsLayout.addView(choices);
            // Under a repeated question_id the later group replaces the earlier one, so the
            // earlier group's answer is never sent.
            answerGroups.put(question.getString("question_id"), choices);
        }
        submitButton.setVisibility(View.VISIBLE);
    }

    class SurveyTask extends AsyncTask<Void, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(FeedBackActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("orderId", orderId);
            // Empty when no customer id is stored.
            params.put("customerid", prefs.getString("customerid", ""));
            return new ApiClient(FeedBackActivity.this).getFeedbackSurvey(FeedBackActivity.this, params);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            progressDialog.dismiss();
            // Code 10 is the network failure case; the screen stays empty.
            if (result.code == 10) {
                Toast.makeText(FeedBackActivity.this, "Please Check Internet Settings and Try again", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject response = new JSONObject(result.body);
                if (response.getString("success").equals("1")) {
                    showQuestions(response.getJSONArray("questions"));
                } else {
                    new CartHelper().showAlert(FeedBackActivity.this, response.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class SubmitTask extends AsyncTask<Void, Void, ApiResponse> {
        /**
         * Filled in onPreExecute on the UI thread because it reads the views; doInBackground only
         * sends it.
         */
        HashMap<String, Object> params = new HashMap<String, Object>();

        @Override
        protected void onPreExecute() {
            // The checked option's text of each answered question; an unanswered one is left out.
            HashMap<String, String> answers = new HashMap<String, String>();
            for (String questionId : answerGroups.keySet()) {
                RadioGroup choices = answerGroups.get(questionId);
                // With nothing checked the id is -1, findViewById finds no view and the question
                // is skipped.
                RadioButton checked = (RadioButton) choices.findViewById(choices.getCheckedRadioButtonId());
                if (checked != null) {
                    answers.put(questionId, checked.getText().toString());
                }
            }
            params.put("orderId", orderId);
            params.put("customerid", prefs.getString("customerid", ""));
            // The answers map is nested as a single value, hence the Object map.
            params.put("answers", answers);
            progressDialog = new ProgressDialog(FeedBackActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {
            return new ApiClient(FeedBackActivity.this).updateFeedbackResponse(FeedBackActivity.this, params);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            progressDialog.dismiss();
            if (result.code == 10) {
                Toast.makeText(FeedBackActivity.this, "Please Check Internet Settings and Try again", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                JSONObject response = new JSONObject(result.body);
                // A refusal keeps the screen open with the answers intact, so the customer can
                // submit again.
                if (!response.getString("success").equals("1")) {
                    new CartHelper().showAlert(FeedBackActivity.this, response.getString("message"));
                    return;
                }
                Toast.makeText(FeedBackActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed answer also keeps the screen open.
                return;
            }
            // A survey opened from a notification has no screen below it, so MainActivity starts
            // before this one finishes.
            if (fromNotification) {
                startActivity(new Intent(FeedBackActivity.this, MainActivity.class));
            }
            finish();
        }
    }
}
