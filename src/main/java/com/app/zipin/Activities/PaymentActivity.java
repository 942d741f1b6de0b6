/*
 * Runs the checkout payment screen: it shows the payable and saved amounts passed in by the
 * caller, loads the active payment methods from the server into a selectable list, and places the
 * order with the chosen method. A cash-on-delivery order finishes at once: the cart preferences
 * are reset and the order-success screen opens. Any other method launches the payment SDK on the
 * server's gateway page; its result either opens the same success screen or starts a cancel-order
 * request. The background tasks and listeners share activity fields: selectedIndex,
 * selectedPaymentMethod, orderId, orderStatus, paymentDone and the app's preferences. The list
 * must load before a method can be chosen, and the order request sets the orderId that later
 * cancellation sends.
 */
package com.app.zipin.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.api.RpcClientFactory;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.LabeledValue;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.MyBroadcastReceiver;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.GoogleAnalytics;

import in.dortarix.godel.analytics.Analytics;
import in.dortarix.godel.analytics.AnalyticsEvent;
import in.dortarix.payments.PaymentCallback;
import in.dortarix.payments.PaymentLauncher;
import in.dortarix.payments.PaymentParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selection flows from the list's click listener into selectedIndex and selectedPaymentMethod,
 * which the place-order task and its payment callback both read.
 */
public class PaymentActivity extends Activity {

    ProgressDialog orderProgressDialog;
    Dialog couponDialog;
    TextView payableAmountView, savedAmountView;
    ListView paymentMethodsList;
    Button makePaymentButton;
    Typeface typeface;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * customerId and cityId come from preferences in onCreate; addressId and slotTime come from
     * the launching intent's extras and are sent unchanged with the order request.
     */
    String customerId, cityId, addressId, slotTime;
    ImageView backButton;
    /**
     * Set from the order response only on the online-payment path; CancelOrderTask sends whatever
     * value is here, so it must be set before a payment result arrives.
     */
    String orderId = "";
    /**
     * Holds the method's label (the server's paymentMethod key), not its display title; an empty
     * string means nothing is chosen and blocks the order button.
     */
    String selectedPaymentMethod = "";

    ApiResponse paymentMethodsResponse;
    PaymentMethodAdapter paymentMethodsAdapter;
    /**
     * Filled once by LoadPaymentMethodsTask; positions in this list are the same positions the
     * list view and selectedIndex use.
     */
    ArrayList<LabeledValue> paymentMethods = new ArrayList<>();
    Double amountValue = 0.0;
    public ImageLoader cartSession;

    /**
     * Replaced in onCreate by the payment_url preference, which is empty when unset; the value is
     * handed to the payment SDK as its only header pattern.
     */
    String paymentUrl = "http:\\\\/\\\\/www\\\\.shop\\\\.example\\\\/juspay\\\\/order.*";

    ProgressDialog loadingDialog;

    MyBroadcastReceiver myReceiver;
    Dialog messageDialog;
    String message = "";

    /**
     * Reads message, action and action_value extras; an empty action gives an info-only dialog
     * (type 1), feedback gives type 2 and click gives type 3, and any other action shows nothing.
     * A missing action extra throws inside equalsIgnoreCase and is swallowed by the catch.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                message = intent.getExtras().getString("message");
                if (intent.getExtras().getString("action").equalsIgnoreCase(""))
                    showMessageDialog(message, 1);
                else if (intent.getExtras().getString("action").equalsIgnoreCase("feedback")) {
                    actionValue = intent.getExtras().getString("action_value");
                    showMessageDialog(message, 2);
                } else if (intent.getExtras().getString("action").equalsIgnoreCase("click")) {
                    actionValue = intent.getExtras().getString("action_value");
                    action = intent.getExtras().getString("action");
                    showMessageDialog(message, 3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * action and actionValue are written by the receiver before showMessageDialog runs, so the
     * dialog's View button reads the values of the latest notification.
     */
    String action = "";
    String actionValue = "";

    /**
     * Builds, wires and shows the notification dialog in one step, but only while messageDialog is
     * still null; once built, the field keeps that dialog.
     */
    void showMessageDialog(String message, int type) {
        if (messageDialog == null) {
            messageDialog = new Dialog(this);
            messageDialog.setCancelable(false);
            messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            messageDialog.setContentView(R.layout.merge_cart);

            Button btnOK = (Button) messageDialog.findViewById(R.id.OK);
            Button btnCancel = (Button) messageDialog.findViewById(R.id.Dont);
            ImageView LoginSkip = (ImageView) messageDialog.findViewById(R.id.LoginSkip);
            TextView tvMessage = (TextView) messageDialog.findViewById(R.id.qwerty);
            TextView tvName = (TextView) messageDialog.findViewById(R.id.textName);
            LoginSkip.setVisibility(View.GONE);
            tvName.setText("ShopApp");
            tvMessage.setText(message);
            // Type 1 is informational and hides View; types 2 and 3 keep it visible so the user
            // can follow the notification.
            if (type == 1)
                btnOK.setVisibility(View.GONE);
            else
                btnOK.setVisibility(View.VISIBLE);
            btnOK.setText("View");
            btnCancel.setText("Cancel");
            btnOK.setTypeface(new FontProvider().loadDisplayFont(this));
            btnCancel.setTypeface(new FontProvider().loadDisplayFont(this));
            tvMessage.setTypeface(new FontProvider().loadDisplayFont(this));
            tvName.setTypeface(new FontProvider().loadDisplayFont(this));
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Type 2 opens feedback for the order id carried in actionValue; type 3
                    // returns to the main screen with the click action and value; type 1 cannot
                    // reach here because its button is hidden.
                    if (type == 2) {
                        Intent i = new Intent(PaymentActivity.this, FeedBackActivity.class);
                        i.putExtra("Value", false);
                        i.putExtra("orderID", actionValue);
                        startActivity(i);
                    } else if (type == 3) {
                        Intent i = new Intent(PaymentActivity.this, MainActivity.class);
                        // CLEAR_TOP brings an existing main screen forward and clears the
                        // activities above it instead of stacking a new copy on top.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("fromNotification", false);
                        i.putExtra("action_value", actionValue);
                        i.putExtra("Action_Click", action);
                        startActivity(i);
                    }
                    messageDialog.dismiss();

                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageDialog.dismiss();
                }
            });
            // show() is wrapped because showing a dialog can throw when the activity window is no
            // longer valid, for example after the user left the screen.
            if (!messageDialog.isShowing()) {
                try {
                    messageDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requires the extras PayableAmount, SavedAmount, addressId and slotTime; getExtras() or a
     * missing SavedAmount string would fail here with a NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_activity);
        typeface = Typeface.createFromAsset(getAssets(), "avenir-light.ttf");

        myReceiver = new MyBroadcastReceiver(PaymentActivity.this);
        // All checkout state (customer, city, cart id and counts, device token, merchant id,
        // payment url) is read from and written to this one private preferences file.
        preferences = getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        customerId = preferences.getString("customerid", "");
        cityId = preferences.getString("cityId", "");
        // Starts a cart sync through the helper and passes a screen label with it.
        new CartHelper().startDatabaseSync(this, "Cart payment Screen - Android");
        payableAmountView = (TextView) findViewById(R.id.payableAmount);
        savedAmountView = (TextView) findViewById(R.id.savedAmount);
        makePaymentButton = (Button) findViewById(R.id.MakePayment);
        paymentMethodsList = (ListView) findViewById(R.id.paymentMethods);
        payableAmountView.setTypeface(typeface);
        savedAmountView.setTypeface(typeface);
        makePaymentButton.setTypeface(typeface);
        Log.e("===========", "----------" + preferences.getString("payment_url", ""));
        // Replaces the built-in pattern with the stored one before any payment can start, since an
        // order can only be placed after this method returns.
        paymentUrl = preferences.getString("payment_url", "");
        backButton = (ImageView) findViewById(R.id.back);
        Glide.with(this).load(Integer.valueOf(R.drawable.back)).placeholder(R.drawable.back).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Formats with two decimals; for example a PayableAmount of 249.5 shows "Amount Payable -
        // Rs: 249.50".
        payableAmountView.setText("Amount Payable - Rs: " + String.format("%.2f", new Double(getIntent().getExtras().getDouble("PayableAmount"))));
        // The saved amount arrives as a preformatted string; removing the HTML character entity
        // keeps the label from showing it as raw text.
        savedAmountView.setText("(You Saved Rs: " + (getIntent().getExtras().getString("SavedAmount").replace("&#8377;", "")) + ")");

        payableAmountView.setTypeface(typeface);
        savedAmountView.setTypeface(typeface);
        addressId = getIntent().getExtras().getString("addressId");
        slotTime = getIntent().getExtras().getString("slotTime");

        Log.e("--------", "----------" + addressId);

        // Loads the method list off the UI thread; the item listener below does nothing useful
        // until the adapter is set in the task's onPostExecute.
        new LoadPaymentMethodsTask().execute();

        cartSession = new ImageLoader(PaymentActivity.this);
        // Obtain the shared Tracker instance.
        ((ZipInApplication) getApplication()).getTracker(ZipInApplication.TrackerId.APP_TRACKER);
        // Stores the tapped position, redraws the rows so the checkbox images move, and records
        // the method label used in the order request.
        paymentMethodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedIndex = i;
                paymentMethodsAdapter.notifyDataSetChanged();
                selectedPaymentMethod = paymentMethods.get(+selectedIndex).getLabel();
                // Only the cashondelivery label, matched without regard to case, switches the
                // button to "Place Order", since that path needs no online payment.
                if (paymentMethods.get(selectedIndex).getLabel().equalsIgnoreCase("cashondelivery"))
                    makePaymentButton.setText("Place Order");
                else
                    makePaymentButton.setText("Make Payment");
            }
        });

        makePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no method chosen, an alert is shown and no request is made.
                if (selectedPaymentMethod.equalsIgnoreCase("")) {
                    new CartHelper().showAlert(PaymentActivity.this, "Please Select Payment Method");
                } else {
                    // Sends checkout step 5 with the chosen method before the order request
                    // starts.
                    new CartHelper().sendCheckoutEvent(5, selectedPaymentMethod, PaymentActivity.this, "Cart View");
                    new PlaceOrderTask().execute();
                }
            }
        });

    }

    /**
     * Unregistering is wrapped because it throws IllegalArgumentException when the receiver is not
     * registered; app_visibility is set to false so other code can tell the app is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(myReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferences.edit().putBoolean("app_visibility", false).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Pairs with onPause, so the receiver only gets "com.send" broadcasts while this
            // screen is in the foreground.
            registerReceiver(myReceiver, new IntentFilter("com.send"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferences.edit().putBoolean("app_visibility", true).commit();
    }

    /**
     * Reports start and stop to Google Analytics so the screen's visible time is tracked.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Renders paymentMethods rows: the title, a checked or unchecked box, and an icon loaded from
     * the method's image url.
     */
    class PaymentMethodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paymentMethods.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the record; callers read paymentMethods directly
            // instead of using getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder tag, so every call must reset the text and
         * both images, or a reused row would keep the previous row's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.paymentmethodsview, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_searchTech);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.imageFirstArrow);
                holder.iconView = (ImageView) convertView.findViewById(R.id.paymentImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleView.setText(paymentMethods.get(position).getValue());
            holder.titleView.setTypeface(typeface);
            // With selectedIndex at -1 no position matches, so every row starts unchecked until a
            // tap.
            if (position != selectedIndex) {
                Glide.with(PaymentActivity.this).load(Integer.valueOf(R.drawable.unchecked_check)).placeholder(R.drawable.unchecked_check).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.arrowView);
            } else {
                Glide.with(PaymentActivity.this).load(Integer.valueOf(R.drawable.checked_check)).placeholder(R.drawable.unchecked_check).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.arrowView);
            }
            // The hint field carries the img_url from the server; the launcher icon is shown while
            // it loads or if it is empty.
            Glide.with(PaymentActivity.this).load(paymentMethods.get(position).getHint()).placeholder(R.mipmap.ic_launcher).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.iconView);
            return convertView;
        }

        /**
         * Caches the three child views so findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            TextView titleView;
            ImageView arrowView, iconView;
        }
    }

    /**
     * Fetches the active payment methods in the background and turns the JSON array into
     * LabeledValue records on the UI thread.
     */
    class LoadPaymentMethodsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The response is stored in an activity field, not returned, so onPostExecute reads it
            // from there.
            paymentMethodsResponse = new ApiClient(PaymentActivity.this).getActivePaymentMethods();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new ProgressDialog(PaymentActivity.this);
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // Code 10 is handled as a failed call: its body, if present, becomes the alert text,
            // otherwise a generic connectivity message is shown.
            if (paymentMethodsResponse.code == 10) {
                if (paymentMethodsResponse.body != null) {
                    new CartHelper().showAlert(PaymentActivity.this, paymentMethodsResponse.body);
                } else {
                    new CartHelper().showAlert(PaymentActivity.this, "Please Check Internet Settings and Try Again");
                }
            } else {
                JSONArray jsonMain = null;
                try {
                    // Any other code is parsed as a JSON array; on a parse error jsonMain stays
                    // null and the screen is left with no list.
                    jsonMain = new JSONArray(paymentMethodsResponse.body.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("-----------------", "-----------------" + paymentMethodsResponse.body);
                if (jsonMain != null) {

                    if (jsonMain.length() > 0) {
                        // Each field is read in its own try, so an element missing paymentTitle,
                        // paymentMethod or img_url is still added, with that one attribute left
                        // unset.
                        for (int i = 0; i < jsonMain.length(); i++) {
                            LabeledValue record = new LabeledValue();
                            try {
                                record.setValue(jsonMain.getJSONObject(i).getString("paymentTitle"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                record.setLabel(jsonMain.getJSONObject(i).getString("paymentMethod"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                record.setHint(jsonMain.getJSONObject(i).getString("img_url"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            paymentMethods.add(record);
                        }
                    }
                    // The adapter is only attached when at least one method was parsed; an empty
                    // array leaves the list with no adapter.
                    if (paymentMethods.size() > 0) {
                        paymentMethodsAdapter = new PaymentMethodAdapter();
                        paymentMethodsList.setAdapter(paymentMethodsAdapter);
                    }
                }
            }
        }
    }

    /**
     * Taken from the order response's status and later passed to the success screen by the
     * online-payment callback.
     */
    String orderStatus = "";

    /**
     * Creates the order on the server and branches on the result: an error alert, the
     * cash-on-delivery finish, the online payment launch, or a message dialog when success is not
     * "1".
     */
    class PlaceOrderTask extends AsyncTask<Void, Void, Void> {

        ApiResponse apiResponse;

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends cartId, deviceToken and cityId as stored in preferences, each defaulting to an
            // empty string; slotTime and addressId come from the launching intent.
            HashMap<String, String> params = new HashMap<>();
            params.put("cartId", preferences.getString("cartId", ""));
            params.put("addressId", addressId);
            params.put("customerid", customerId);
            params.put("slotTime", slotTime);
            params.put("paymentmethod", selectedPaymentMethod);
            params.put("deviceToken", preferences.getString("Token", ""));
            params.put("cityId", preferences.getString("cityId", ""));
            Log.e("------------", "==========" + params.toString());
            // The city id is passed a second time, separately from the parameter map, here taken
            // from the field read in onCreate.
            apiResponse = new ApiClient(PaymentActivity.this).createOrder(params, cityId);
            return null;
        }

        @Override
        protected void onPreExecute() {
            orderProgressDialog = new ProgressDialog(PaymentActivity.this);
            orderProgressDialog.setMessage("Loading...");
            orderProgressDialog.setCancelable(false);
            orderProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            orderProgressDialog.dismiss();
            // Same code-10 handling as the method loader: show the body if present, otherwise a
            // connectivity message.
            if (apiResponse.code == 10) {
                if (apiResponse.body != null) {
                    new CartHelper().showAlert(PaymentActivity.this, apiResponse.body);
                } else {
                    new CartHelper().showAlert(PaymentActivity.this, "Please Check Internet Settings and Try Again");
                }
            } else {
                JSONObject jsonMain = null;
                Log.e("------------", "==========" + apiResponse.body.toString());
                try {
                    jsonMain = new JSONObject(apiResponse.body.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonMain != null) {

                    // A missing success key becomes "-1", which the check below treats like any
                    // other failure and routes to the message dialog.
                    String success = "";
                    try {
                        success = jsonMain.getString("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        success = "-1";
                    }
                    // success is compared as a string, so only the exact text "1" counts; a number
                    // 1 in the JSON also works because getString converts it.
                    if (success.equals("1")) {
                        try {
                            orderStatus = jsonMain.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            orderStatus = "";
                        }
                        // Cash on delivery is complete once the order exists, so the cart is
                        // cleared and the success screen opens without the payment SDK.
                        if (selectedPaymentMethod.equalsIgnoreCase("cashondelivery")) {
                            Log.e("--------", "---------------" + apiResponse.body.toString());
                            // Copies items_count and cartItems into KeyItems and Items before the
                            // cart is reset, so the success screen still gets the item count.
                            preferences.edit().putString("KeyItems", preferences.getString("items_count", "")).commit();
                            preferences.edit().putString("Items", preferences.getString("cartItems", "")).commit();
                            Log.e("--------", "---------------" + preferences.getString("Items", "---------------"));
                            // Clearing cartId makes the next cart start fresh, and items_count is
                            // set to "0" to match.
                            preferences.edit().putString("cartId", null).commit();
                            preferences.edit().putString("items_count", "0").commit();
                            // Reads back the value written just above, so here the badge is set to
                            // 0 and hidden; it touches MainActivity's static badge directly.
                            if (preferences.getString("items_count", "0").equals("0")) {
                                MainActivity.cartBadge.setText("0");
                                MainActivity.cartBadge.setVisibility(View.GONE);
                            } else {
                                MainActivity.cartBadge.setVisibility(View.VISIBLE);
                            }

                            Intent intent = new Intent(PaymentActivity.this, OrderSuccessActivity.class);
                            try {
                                intent.putExtra("OrderId", jsonMain.getString("orderId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                intent.putExtra("status", jsonMain.getString("status"));
                                orderStatus = jsonMain.getString("status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A notification dialog still showing is dismissed before leaving this
                            // screen.
                            if (messageDialog != null) {
                                if (messageDialog.isShowing()) {
                                    messageDialog.dismiss();
                                }
                            }
                            intent.putExtra("deliverySlot", slotTime);
                            intent.putExtra("numberOfItems", preferences.getString("KeyItems", ""));
                            // Forwards the display title of the chosen method, not the label sent
                            // to the server.
                            intent.putExtra("paymentMethod", paymentMethods.get(selectedIndex).getValue());
                            // Amount, delivery charges and coupon code are copied from this
                            // activity's own launch extras into the success screen's intent.
                            intent.putExtra("amount", getIntent().getExtras().getDouble("PayableAmount"));
                            intent.putExtra("deliveryCharges", getIntent().getExtras().getInt("DeliveryCharges"));
                            intent.putExtra("CouponCode", getIntent().getExtras().getString("CouponCode"));

                            startActivity(intent);
                        } else {
                            // Online payment: the server's orderId is required, and an empty or
                            // missing one skips launching the SDK without any message.
                            try {
                                orderId = jsonMain.getString("orderId");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                orderId = "";
                            }
                            if (!orderId.equalsIgnoreCase("")) {
                                // the gateway's start page is on the shop server (setting zipin.server); it gets the
                                // merchant, the order and the instruments offered (card, netbanking, wallet)
                                PaymentParams myPayment = new PaymentParams();
                                // Falls back to the placeholder text when no merchantId is stored
                                // in preferences.
                                myPayment.setMerchantId(preferences.getString("merchantId", "YOUR_MERCHANT_ID"));     //merchantId
                                myPayment.setOrderId(orderId);
                                // Both values are percent-encoded; for merchant m1 and order 100
                                // the query becomes
                                // ?merchant_id=m1&order_id=100&payment_options=card,nb,wallet
                                // appended to the server url plus /gateway.
                                myPayment.setUrl(RpcClientFactory.serverUrl() + "/gateway?merchant_id="
                                        + Uri.encode(myPayment.getMerchantId()) + "&order_id=" + Uri.encode(orderId) + "&payment_options=card,nb,wallet");
                                // Collapses each doubled backslash in the stored pattern to a
                                // single one before handing it to the SDK as a one-element array.
                                PaymentLauncher.setHeaders(new String[]{paymentUrl.replace("\\\\", "\\")});
                                paymentDone = false; // a new payment: the SDK's hooks may act on its end url once
                                // The callback runs after the SDK reports; it reads orderId,
                                // orderStatus, selectedIndex and the preferences as they are at
                                // that moment.
                                PaymentLauncher.start(PaymentActivity.this, myPayment, new PaymentCallback() {

                                    @Override
                                    public void onResult(String s) {
                                        // status_id=21 in the result marks a successful payment
                                        if (!paymentDone && s.contains("status_id=21")) {
                                            // Tracks a SUCCESS event labeled with the order id,
                                            // then repeats the cart reset of the cash-on-delivery
                                            // path.
                                            Analytics.getInstance().trackEvent(new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL).setLabel(orderId).setValue("SUCCESS"));

                                            paymentDone = true;
                                            preferences.edit().putString("KeyItems", preferences.getString("items_count", "")).commit();
                                            preferences.edit().putString("Items", preferences.getString("cartItems", "")).commit();

                                            preferences.edit().putString("cartId", null).commit();
                                            preferences.edit().putString("items_count", "0").commit();
                                            if (preferences.getString("items_count", "0").equals("0")) {
                                                MainActivity.cartBadge.setText("0");
                                                MainActivity.cartBadge.setVisibility(View.GONE);
                                            } else {
                                                MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                            }
                                            // Built from fields instead of the JSON response,
                                            // because that response is not reachable from this
                                            // callback's later call.
                                            Intent intent = new Intent(PaymentActivity.this, OrderSuccessActivity.class);
                                            intent.putExtra("OrderId", orderId);
                                            intent.putExtra("status", orderStatus);
                                            intent.putExtra("deliverySlot", slotTime);
                                            intent.putExtra("numberOfItems", preferences.getString("KeyItems", ""));
                                            intent.putExtra("paymentMethod", paymentMethods.get(selectedIndex).getValue());
                                            intent.putExtra("amount", getIntent().getExtras().getDouble("PayableAmount"));
                                            intent.putExtra("deliveryCharges", getIntent().getExtras().getInt("DeliveryCharges"));
                                            intent.putExtra("CouponCode", getIntent().getExtras().getString("CouponCode"));

                                            startActivity(intent);
                                        } else {
                                            // The first result without the success marker tracks
                                            // FAILURE and cancels the order; later results are
                                            // ignored once paymentDone is true.
                                            if (!paymentDone) {
                                                paymentDone = true;
                                                Analytics.getInstance().trackEvent(new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL).setLabel(orderId).setValue("FAILURE"));
                                                new CancelOrderTask().execute();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onDismiss() {
                                        Log.e("=------------", "------------Cancel");
                                        Analytics.getInstance().trackEvent(new AnalyticsEvent().withCategory(AnalyticsEvent.EventCategory.GODEL).setLabel(orderId).setValue("CANCELLED"));
                                        new CancelOrderTask().execute();

                                    }
                                });
                            }
                        }
                    } else {
                        // Order creation was refused: the server's message, or a fallback text if
                        // it has none, is shown in a simple dialog with one button.
                        couponDialog = new Dialog(PaymentActivity.this);
                        couponDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        couponDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.tab_transparent_light)));
                        couponDialog.setContentView(R.layout.coupon_alert);
                        TextView tvTitle = (TextView) couponDialog.findViewById(R.id.tv_title);
                        TextView tvMessage = (TextView) couponDialog.findViewById(R.id.tv_message);
                        Button btnYes = (Button) couponDialog.findViewById(R.id.btn_yes);
                        try {
                            tvMessage.setText(jsonMain.getString("message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tvMessage.setText("Please Try AGain");
                        }
                        // Closing this dialog leaves the user on the payment screen with the same
                        // selection, so they can try again.
                        btnYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                couponDialog.dismiss();
                                couponDialog.cancel();
                            }
                        });
                        couponDialog.show();

                    }
                }
            }
        }
    }

    /**
     * Guards the SDK result callback so success or failure is acted on at most once per launched
     * payment; reset to false before each launch.
     */
    boolean paymentDone = false;

    /**
     * Asks the server to cancel the order in orderId and restore its cart, then shows an alert
     * only when cancellation does not report success.
     */
    class CancelOrderTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        ApiResponse apiResponse;

        @Override
        protected Void doInBackground(Void... voids) {
            // restoreQuote "1" is sent with the canceled status; orderId is read when the task
            // runs, not when it was created.
            HashMap<String, String> params = new HashMap<>();
            params.put("orderId", orderId);
            params.put("status", "canceled");
            params.put("restoreQuote", "1");
            // Unlike order creation, a missing cityId defaults to "1" here.
            params.put("cityId", preferences.getString("cityId", "1"));
            apiResponse = new ApiClient(PaymentActivity.this).changeOrderState(params);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PaymentActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Code 10 shows the body or a connectivity message, as the other tasks do; the
            // progress dialog is dismissed on both branches.
            if (apiResponse.code == 10) {
                progressDialog.dismiss();
                if (apiResponse.body != null) {
                    new CartHelper().showAlert(PaymentActivity.this, apiResponse.body);
                } else {
                    new CartHelper().showAlert(PaymentActivity.this, "Please Check Internet Settings and Try Again");
                }
            } else {
                progressDialog.dismiss();

                JSONObject jsonMain = null;
                try {
                    jsonMain = new JSONObject(apiResponse.body.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonMain != null) {
                    // A missing or non-numeric success field becomes -1, so it is treated as a
                    // failure and the message key is tried for the alert.
                    int success = 0;
                    try {
                        success = jsonMain.getInt("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        success = -1;
                    }
                    // A successful cancel shows nothing and leaves the user on this screen with
                    // the method still selected.
                    if (success != 1) {
                        try {
                            new CartHelper().showAlert(PaymentActivity.this, jsonMain.getString("message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new CartHelper().showAlert(PaymentActivity.this, "Please Check Internet Settings and Try Again");
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 means no method is chosen; the adapter compares row positions with it, and the callbacks
     * use it to look up the method title.
     */
    int selectedIndex = -1;
}
