/*
 * Robolectric test of the feedback flow. A tapped "feedback" notification starts SplashActivity
 * for a logged-in customer with a placed order, and the splash opens FeedBackActivity on that
 * order's survey. The test answers three questions and submits, checks that the cold start then
 * goes on to Home, and reads the stored answers back from the server.
 */
package com.app.zipin.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.app.zipin.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** Feedback after delivery: a "feedback" notification starts the app on the order's survey. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

    @Test
    public void theOrdersSurveyIsAnsweredAndTheServerKeepsTheAnswers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.start();
        // The survey is for a real order of customer 201, placed on the server first.
        String orderId = TestServer.placeOrder(app, "201");
        // Logs in as 201 in the prefs, so the splash can go to a customer's survey.
        app.getSharedPreferences("ZIPIN", 0).edit().putBoolean("Login", true).putString("customerid", "201").commit();
        // The extras a tapped notification carries: fromNotification, the action and its value,
        // here the order id.
        Intent tapped = new Intent().putExtra("fromNotification", true).putExtra("action", "feedback").putExtra("action_value", orderId);

        final FeedBackActivity feedback = AppStart.next(AppStart.splash(tapped), FeedBackActivity.class);
        final LinearLayout questions = (LinearLayout) feedback.findViewById(R.id.feedbackQuestions);
        // Six children: three questions, each a TextView at an even index followed by its
        // RadioGroup at the next odd index.
        AppStart.waitFor(() -> questions.getChildCount() == 6);
        assertEquals("How would you rate this delivery?", ((TextView) questions.getChildAt(0)).getText().toString());
        ((RadioGroup) questions.getChildAt(1)).getChildAt(3).performClick();
        ((RadioGroup) questions.getChildAt(3)).getChildAt(0).performClick();
        ((RadioGroup) questions.getChildAt(5)).getChildAt(1).performClick();
        // Choices: option 3 of question 1 stores "4", option 0 of question 2 stores "Yes", and
        // option 1 of question 3 stores "No", as checked below.
        feedback.findViewById(R.id.submitFeedback).performClick();
        AppStart.waitFor(feedback::isFinishing);

        // started cold, it goes on to Home
        assertEquals(MainActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
        HashMap<String, String> asked = new HashMap<>();
        asked.put("orderId", orderId);
        asked.put("customerid", "201");
        // Reads the survey for this order and customer back from the server, with the answers it
        // stored.
        JSONArray stored = new JSONObject(new ApiClient(app).getFeedbackSurvey(app, asked).body).getJSONArray("questions");
        assertEquals("4", stored.getJSONObject(0).getString("answer"));
        assertEquals("Yes", stored.getJSONObject(1).getString("answer"));
        assertEquals("No", stored.getJSONObject(2).getString("answer"));
    }
}
