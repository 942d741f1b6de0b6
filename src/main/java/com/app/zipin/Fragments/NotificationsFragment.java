/*
 * Shows a list of notifications for the customer id stored in the "ZIPIN" preferences, loaded from
 * the server when the device is online. onCreateView inflates the layout, sets up the activity's
 * toolbar and starts NotificationsTask. The task shows a blocking progress dialog, fetches in the
 * background, then on the UI thread parses the "notifications" JSON array into NotificationItem
 * objects in the notifications list. NotificationsAdapter renders that list, choosing each row's
 * button text, background and icon from the item's type and message. When offline, or when the
 * array is empty, the content layout is hidden and the empty-state layout is shown.
 */
package com.app.zipin.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.NotificationItem;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ScreenStack;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    ListView listView;

    SharedPreferences preferences;

    SharedPreferences.Editor preferencesEditor;

    String cityId;

    /**
     * Created in onPreExecute and dismissed at the end of displayResult, so the two steps share it
     * through this field.
     */
    ProgressDialog progressDialog;

    LinearLayout contentLayout;

    LinearLayout emptyLayout;

    Context context;

    Typeface typeface;

    /**
     * Filled by displayResult and read by NotificationsAdapter. Both run on the UI thread, so the
     * list is never changed while a row is being bound.
     */
    ArrayList<NotificationItem> notifications = new ArrayList<>();

    NotificationsAdapter adapter;

    /**
     * Holds the item of the row most recently bound in getView, not a selected item.
     */
    NotificationItem currentNotification;

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {

        // The layout is inflated without a parent, so its root layout parameters are not resolved
        // against a container.
        View localview = LayoutInflater.from(getActivity()).inflate(R.layout.notifications, null);

        listView = (ListView) localview.findViewById(R.id.addressList);

        preferences = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);

        preferencesEditor = preferences.edit();

        contentLayout = (LinearLayout) localview.findViewById(R.id.AddressLayout);

        emptyLayout = (LinearLayout) localview.findViewById(R.id.notificationsNotAvailable);

        setupToolbar();

        localview.findViewById(R.id.AddnewAddress).setVisibility(View.GONE);

        context = getActivity();

        new CartHelper().startDatabaseSync(context, "My Notifications Screen - Android");

        // The task does not use this field. fetchNotifications reads "cityId" from preferences
        // again, with "" rather than "1" as the fallback.
        cityId = preferences.getString("cityId", "1");

        // With no connection no request is made and the empty-state layout is shown at once. No
        // later step retries the load.
        if (CartHelper.isNetworkConnected(getActivity())) {

            new NotificationsTask().execute();
        } else {

            contentLayout.setVisibility(View.GONE);

            emptyLayout.setVisibility(View.VISIBLE);
        }

        // commit writes synchronously on the UI thread, so the key is already removed when
        // onCreateView returns.
        preferencesEditor.remove("current_fragmet").commit();


        return localview;
    }

    /**
     * The toolbar, search box, title and filter icon are static views on MainActivity. Their state
     * stays as set here until other code changes it, which is why onHiddenChanged calls this
     * again.
     */
    void setupToolbar() {

        MainActivity.toolbar.setLogo(null);

        MainActivity.searchEditText.setVisibility(View.GONE);

        MainActivity.titleText.setVisibility(View.VISIBLE);

        MainActivity.titleText.setText("Notifications");

        MainActivity.filterIcon.setVisibility(View.GONE);

        MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Records this fragment on the current tab's ScreenStack entry, once per fragment instance
        // creation.
        ScreenStack.getInstance().push(NotificationsFragment.this, ScreenStack.getInstance().getTabIndex(), null, false, NotificationsFragment.class.getName());
    }

    @Override
    public void onHiddenChanged(boolean state) {

        super.onHiddenChanged(state);

        // A false state means the fragment has just become visible again. It is pushed back onto
        // the stack and the toolbar is re-applied.
        if (!state) {

            ScreenStack.getInstance().push(NotificationsFragment.this, ScreenStack.getInstance().getTabIndex(), null, false, NotificationsFragment.class.getName());

            setupToolbar();
        }
    }

    /**
     * Runs as an AsyncTask. onPreExecute and onPostExecute run on the UI thread and doInBackground
     * runs on a worker thread, so all view changes happen in displayResult.
     */
    class NotificationsTask extends AsyncTask<ApiRequest, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {

            // setCancelable(false) means the dialog cannot be dismissed with Back. It stays up
            // until displayResult dismisses it.
            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setMessage("Loading...");

            progressDialog.setCancelable(false);

            progressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(ApiRequest... params) {

            return fetchNotifications(params);
        }

        /**
         * Runs on the worker thread and ignores params, since execute() is called with none. The
         * city and customer ids come straight from preferences at call time.
         */
        protected ApiResponse fetchNotifications(ApiRequest... params) {

            ApiResponse response = null;

            // this map is built but not passed to the request
            HashMap<String, String> keyValues = new HashMap();

            keyValues.put("customerid", preferences.getString("customerid", ""));

            // Each missing preference key is sent as an empty string.
            response = new ApiClient(context).getCustomerNotifications(context, preferences.getString("cityId", ""), preferences.getString("customerid", ""), "0", "20");

            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {

            displayResult(response);
        }

        /**
         * Called from onPostExecute on the UI thread. It expects a non-null response, because
         * response.code is read without a check.
         */
        protected void displayResult(ApiResponse response) {

            super.onPostExecute(response);

            // status 9 carries the notifications JSON in the body
            if (response.code == 9) {

                Log.e("-----------", "=====" + response.body.toString());

                JSONObject jsonObject = null;

                try {

                    // A body that is not valid JSON leaves jsonObject null. The null checks below
                    // then skip parsing and leave the layouts unchanged.
                    jsonObject = new JSONObject(response.body.toString());

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                if (jsonObject != null) {


                    JSONArray jsonArray = null;

                    try {

                        jsonArray = jsonObject.getJSONArray("notifications");

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    if (jsonArray != null) {

                        if (jsonArray.length() > 0) {

                            // Cleared only once a non-empty array has been found, so a failed or
                            // empty response does not wipe the list.
                            notifications.clear();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                // Each field is read in its own try block, so one missing key
                                // leaves only that field unset and the rest of the item is still
                                // filled.
                                NotificationItem notification = new NotificationItem();

                                try {

                                    // The server keys go into setters that share names with
                                    // contact fields. The adapter later reads message through
                                    // getLastName, action through getEmail and type through
                                    // getZipCode.
                                    notification.setFirstName(jsonArray.getJSONObject(i).getString("tokenValue"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    notification.setLastName(jsonArray.getJSONObject(i).getString("message"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    // Only this field is given a fallback of "" when its key is
                                    // missing, so the button text set from getEmail is then empty.
                                    notification.setEmail(jsonArray.getJSONObject(i).getString("action"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                    notification.setEmail("");

                                }

                                try {

                                    notification.setPhone(jsonArray.getJSONObject(i).getString("customerId"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    notification.setMobile(jsonArray.getJSONObject(i).getString("is_sent"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    notification.setFax(jsonArray.getJSONObject(i).getString("createdAt"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    notification.setWebsite(jsonArray.getJSONObject(i).getString("orderId"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    notification.setAddress(jsonArray.getJSONObject(i).getString("click_value"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    notification.setCity(jsonArray.getJSONObject(i).getString("click_screen"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    notification.setZipCode(jsonArray.getJSONObject(i).getString("type"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                try {

                                    notification.setCountry(jsonArray.getJSONObject(i).getString("heading"));

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                // The item is added even when some fields failed to parse. For
                                // example, an array of 3 objects always gives a list of 3 items.
                                notifications.add(notification);
                            }

                            // The notifications list is cleared before this response is parsed, so
                            // it holds only the items from this response.
                            if (notifications.size() > 0) {

                                adapter = new NotificationsAdapter();

                                listView.setAdapter(adapter);

                                contentLayout.setVisibility(View.VISIBLE);

                                emptyLayout.setVisibility(View.GONE);

                            } else {

                                contentLayout.setVisibility(View.GONE);

                                emptyLayout.setVisibility(View.VISIBLE);
                            }

                        } else {

                            contentLayout.setVisibility(View.GONE);

                            emptyLayout.setVisibility(View.VISIBLE);

                        }
                    }
                }

            } else {

                // A non-code-9 response with a body shows that body as the alert text. Otherwise a
                // fixed connectivity message is shown.
                if (response.body != null) {

                    new CartHelper().showAlert(context, response.body);

                } else {

                    new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");

                }
            }

            // Reached after both the success and the error branch, so the dialog is dismissed
            // whatever the status code.
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the fragment's notifications list directly. A new adapter is set on each successful
     * load instead of notifying the existing one.
     */
    class NotificationsAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return notifications.size();
        }

        /**
         * Both methods return the position itself. getItem hands back an Integer, not the
         * NotificationItem.
         */
        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The typeface is loaded from assets on each getView call and kept in the fragment
            // field.
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "avenir-light.ttf");

            NotificationViewHolder holder = null;

            // A null convertView means no recycled row is available. The view and holder are
            // created once, and the font is applied only at that point, since recycled rows keep
            // it.
            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.notifications_view, parent, false);

                holder = new NotificationViewHolder();

                holder.titleText = (TextView) convertView.findViewById(R.id.text_1);

                holder.actionButton = (Button) convertView.findViewById(R.id.button);

                holder.logoImage = (ImageView) convertView.findViewById(R.id.logo);

                holder.titleText.setTypeface(typeface);

                holder.actionButton.setTypeface(typeface);

                convertView.setTag(holder);

            } else {

                holder = (NotificationViewHolder) convertView.getTag();
            }

            // Rows are recycled, so every row property set below must be set again on each bind to
            // overwrite the previous row's state.
            currentNotification = notifications.get(position);

            holder.titleText.setText(currentNotification.getLastName());

            holder.actionButton.setText(currentNotification.getEmail());

            // The type is compared case-insensitively, so "Order" and "ORDER" both take this
            // branch.
            if (currentNotification.getZipCode().equalsIgnoreCase("order")) {

                // The message checks run in this order, so a message containing both "Placed" and
                // "Delivered" is shown as "Order Placed".
                if (currentNotification.getLastName().contains("Placed")) {

                    holder.actionButton.setVisibility(View.VISIBLE);

                    holder.actionButton.setText("Order Placed");

                    holder.actionButton.setBackgroundResource(R.drawable.rounded_corners);

                    // These colours are read through getResources() on each bind. Black text is used on the
                    // placed and cancelled backgrounds, and white on delivered.
                    holder.actionButton.setTextColor(getResources().getColor(R.color.black));

                    Glide.with(context).load(R.drawable.my_orders)
                            .placeholder(R.drawable.my_orders).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.logoImage);

                } else if (currentNotification.getLastName().contains("Cancelled")) {

                    holder.actionButton.setVisibility(View.VISIBLE);
                    Log.e("======================", "======================================================jordan Sample");

                    holder.actionButton.setBackgroundResource(R.drawable.rounded_canceled);

                    holder.actionButton.setText("Order Cancelled");

                    holder.actionButton.setTextColor(getResources().getColor(R.color.black));

                    Glide.with(context).load(R.drawable.my_orders)
                            .placeholder(R.drawable.my_orders).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.logoImage);


                } else if (currentNotification.getLastName().contains("Delivered")) {

                    holder.actionButton.setVisibility(View.VISIBLE);

                    holder.actionButton.setText("Order Delivered");

                    holder.actionButton.setBackgroundResource(R.drawable.rounded_delivered);

                    holder.actionButton.setTextColor(getResources().getColor(R.color.white));

                    Glide.with(context).load(R.drawable.my_orders)
                            .placeholder(R.drawable.my_orders).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.logoImage);

                } else {

                    // An order message with none of the three words hides the button entirely.
                    holder.actionButton.setVisibility(View.GONE);
                }
            } else if (currentNotification.getZipCode().equalsIgnoreCase("offer")) {

                // Offer rows always show the button, whatever state the recycled row had.
                holder.actionButton.setVisibility(View.VISIBLE);

                holder.actionButton.setBackgroundResource(R.drawable.themecolorbackground);

                holder.actionButton.setText("Apply");

                holder.actionButton.setTextColor(getResources().getColor(R.color.white));

                Glide.with(context).load(R.drawable.offers)
                        .placeholder(R.drawable.offers).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.logoImage);

            }

            return convertView;
        }

        /**
         * Caches the three child views in the row's tag, so findViewById runs only when a row is
         * first inflated.
         */
        class NotificationViewHolder {

            TextView titleText;

            Button actionButton;

            ImageView logoImage;
        }
    }
}
