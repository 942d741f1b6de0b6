/*
 * First-run city picker. LoadCitiesTask loads the cities through ApiClient.getCity. Tapping a row
 * highlights it and runs SelectCityTask, which sends the device token with the chosen city to the
 * server. Only when the reply's "success" is "1" does it save the city into the "ZIPIN"
 * preferences, open SignupActivity with "fromStarting" set and finish itself. selectedPosition is
 * shared by the adapter, the click handler and SelectCityTask. It starts at -1, so no row is
 * highlighted until the first tap.
 */
package com.app.zipin.Activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.ContactRecord;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.MyBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitySelectionActivity extends Activity {


    /**
     * Filled by LoadCitiesTask in server order; row positions index straight into this list.
     */
    public ArrayList<ContactRecord> cities = new ArrayList<ContactRecord>();
    SharedPreferences prefs;
    CitySelectionAdapter adapter;
    Typeface typeface;
    /**
     * Highlighted row; -1 matches no row. It is set on each tap and read by the adapter and by
     * SelectCityTask.
     */
    int selectedPosition = -1;
    /**
     * Registered for "com.send" in onResume and unregistered in onPause.
     */
    BroadcastReceiver receiver;
    ListView citiesListView;
    TextView chooseCityLabel;
    private ProgressDialog loadingDialog;
    int sdkVersion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newcityselection);
        typeface = new FontProvider().loadDisplayFont(this);
        new CartHelper().startDatabaseSync(this, "City Selection Screen - Android");
        chooseCityLabel = (TextView) findViewById(R.id.chooseCity);
        sdkVersion = Build.VERSION.SDK_INT;

        prefs = this.getSharedPreferences(
                "ZIPIN", Context.MODE_PRIVATE);
        receiver = new MyBroadcastReceiver(this);

        citiesListView = (ListView) findViewById(R.id.CitiesListView);
        chooseCityLabel.setTypeface(typeface);

        // Started before the listener is attached. Rows appear only after onPostExecute sets the
        // adapter, so no click arrives before the list has loaded.
        new LoadCitiesTask().execute();
        citiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tap both highlights the row and submits it; there is no separate confirm
                // step.
                selectedPosition = position;

                adapter.notifyDataSetChanged();
                new SelectCityTask().execute();
            }
        });
    }

    /**
     * Sends the instance id, the device token and the selected city's id to updateDeviceToken.
     * Only a "success" of "1" saves the city and moves on. Any other outcome leaves the screen
     * open with no message.
     */
    class SelectCityTask extends AsyncTask<Void, Void, Void> {
        ApiResponse response;
        ProgressDialog dialog;

        HashMap<String, String> params = new HashMap<String, String>();

        @Override
        protected Void doInBackground(Void... voids) {

            params.put("UniqueID", prefs.getString("InstanceID", ""));
            params.put("deviceToken", prefs.getString("Token", ""));
            params.put("os", "Android");
            // selectedPosition is read on the worker thread. The modal, non-cancelable dialog
            // keeps another tap from changing it while the request runs.
            params.put("cityId", cities.get(selectedPosition).getCityId());
            ApiClient apiClient = new ApiClient(CitySelectionActivity.this);
            response = apiClient.updateDeviceToken(params, CitySelectionActivity.this);


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed first so that it closes on every outcome below, including the early return
            // for code 10.
            dialog.dismiss();

            if (response.code == 10) {
                return;
            }
            JSONObject objBody = null;
            try {
                objBody = new JSONObject(response.body.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A body that does not parse as a JSON object ends the task here.
            if (objBody == null) {
                return;
            }

            // Starts as "" so that a missing "success" key falls through as a failure.
            String success = "";
            try {
                success = objBody.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (success.equals("1")) {
                // This put is committed on its own Editor, so it is stored with the other values.
                prefs.edit().putBoolean("LANDING_PAGEINDICATOR", true).commit();
                prefs.edit().commit();
                // Stores the chosen city's id and name, clears the "Dialog" flag and saves the row
                // index.
                prefs.edit().putString("cityId", cities.get(selectedPosition).getCityId()).commit();
                prefs.edit().putString("cityName", cities.get(selectedPosition).getCityName()).commit();
                prefs.edit().putBoolean("Dialog", false).commit();
                prefs.edit().putInt("position", selectedPosition).commit();
                prefs.edit().putString("cityId", cities.get(selectedPosition).getCityId()).commit();

                // The next screen is opened only after a successful save. finish then removes this
                // picker from the back stack.
                Intent cityIntent = new Intent(CitySelectionActivity.this, SignupActivity.class);
                cityIntent.putExtra("fromStarting", true);
                startActivity(cityIntent);
                finish();

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(CitySelectionActivity.this);
            dialog.setMessage("Loading...");
            dialog.setCancelable(false);
            dialog.show();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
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

    /**
     * The highlighted row gets the theme background with white text. Every other row gets the city
     * background with yellow text.
     */
    class CitySelectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the ContactRecord; records are read with
            // cities.get(position).
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            CitySelectionViewHolder viewHolder = null;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(CitySelectionActivity.this);
                view = inflater.inflate(R.layout.newcitiesview, null);
                viewHolder = new CitySelectionViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.tv_searchTech);
                // The typeface is set only when a row is inflated, because recycled rows keep it.
                viewHolder.title.setTypeface(typeface);
                viewHolder.background = (LinearLayout) view.findViewById(R.id.linearFirst);
                view.setTag(viewHolder);
            } else
                viewHolder = (CitySelectionViewHolder) view.getTag();


            viewHolder.title.setText(cities.get(position).getCityName());

            // Both branches set the background and text color because a recycled row may still
            // carry the previous row's highlight.
            if (selectedPosition == position) {
                // setBackgroundResource throws Resources.NotFoundException for a missing drawable.
                // Catching it lets the text color still be set.
                try {
                    viewHolder.background.setBackgroundResource(R.drawable.themecolorbackground);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                viewHolder.title.setTextColor(getResources().getColor(R.color.white));
            } else {
                try {
                    viewHolder.background.setBackgroundResource(R.drawable.cityviewbackground);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                viewHolder.title.setTextColor(getResources().getColor(R.color.yellow));
            }


            return view;
        }


        public class CitySelectionViewHolder {
            public TextView title;
            public LinearLayout background;
        }
    }

    /**
     * Follows the same load and parse flow as the inline task in CitiesActivity, but binds
     * CitySelectionAdapter.
     */
    class LoadCitiesTask extends AsyncTask<HashMap, Void, ApiResponse> {


        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        protected void onPostExecute(ApiResponse apiResponse) {
            super.onPostExecute(apiResponse);
            // Response code 12 only shows the internet-settings toast. Nothing is parsed, and the
            // list stays as it was.
            if (apiResponse.code == 12) {
                Log.e("check_resuly_code", "" + apiResponse.code);
                Toast.makeText(CitySelectionActivity.this, "Please Check Internet Settings", Toast.LENGTH_LONG).show();
            } else {
                // Cleared before parsing so that a reload replaces the entries instead of
                // appending to them.
                cities.clear();
                try {
                    // Needs an "info" array of city objects. A missing key throws JSONException,
                    // which skips the rest of the loop and the adapter setup, but keeps the cities
                    // already added.
                    JSONArray jsonArray = new JSONObject(apiResponse.body.toString()).getJSONArray("info");
                    String citiesList = "";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String entityId = jsonArray.getJSONObject(i).getString("entity_id");
                        String cityTitle = jsonArray.getJSONObject(i).getString("city_title");
                        String deliveryLimit = jsonArray.getJSONObject(i).getString("delivery_limit");
                        String isActive = jsonArray.getJSONObject(i).getString("is_active");
                        String cityCode = jsonArray.getJSONObject(i).getString("city_code");
                        String deliveryCharge = jsonArray.getJSONObject(i).getString("delivery_charge");
                        String cityPhone = jsonArray.getJSONObject(i).getString("city_phone");

                        Log.d("citoes_data", entityId + " : " + cityTitle + " : " + cityCode);

                        cities.add(new ContactRecord(entityId, cityTitle, deliveryLimit, isActive, cityCode, deliveryCharge, cityPhone));
                        // Ids 3 and 7 give "3,7," here, which the trim below turns into "3,7".
                        citiesList += entityId + ",";

                    }

                    // With an empty "info" array the string is "", and substring(0, -1) would
                    // throw.
                    if (citiesList.length() > 0) {
                        citiesList = citiesList.substring(0, citiesList.length() - 1);
                    }

                    // Stored even when empty, overwriting any earlier "cities_list".
                    prefs.edit().putString("cities_list", citiesList).commit();

                    // With no cities no adapter is set, so no rows appear and no tap can start
                    // SelectCityTask.
                    if (cities.size() > 0) {
                        adapter = new CitySelectionAdapter();
                        citiesListView.setAdapter(adapter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached after both branches, including after a caught JSONException, so the loading
            // dialog always closes once a response has been handled.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }


        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up while the request
            // runs.
            loadingDialog = ProgressDialog.show(CitySelectionActivity.this, "", "Loading...");
        }

        @Override
        protected ApiResponse doInBackground(HashMap... hashMaps) {
            // Runs on the worker thread. The returned ApiResponse is handed to onPostExecute on
            // the UI thread.
            ApiClient client = new ApiClient(CitySelectionActivity.this);
            return client.getCity();
        }
    }
}
