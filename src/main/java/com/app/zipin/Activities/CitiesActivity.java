/*
 * Shows a list of cities fetched from the server, marks the previously saved one, and on a tap
 * saves the pick into the "ZIPIN" shared preferences, then finishes with the chosen ContactRecord
 * in the result intent. onCreate starts an anonymous AsyncTask that calls ApiClient.getCity, fills
 * cities and attaches CitiesAdapter. The list's click handler either runs SaveCityTask, which
 * sends the device token with the chosen city to the server before saving, or saves locally at
 * once. The "fromMainActivity" intent extra picks between these two paths and also decides whether
 * touching outside closes the screen. selectedPosition is shared by the adapter, the click handler
 * and SaveCityTask.
 */
package com.app.zipin.Activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesActivity extends AppCompatActivity {

    /**
     * Cleared and refilled by the load task in the order the server returns them; ListView row
     * positions index straight into this list.
     */
    public ArrayList<ContactRecord> cities = new ArrayList<ContactRecord>();
    SharedPreferences prefs;

    CitiesAdapter adapter;
    Typeface typeface;
    /**
     * Row tapped most recently. SaveCityTask reads it on its worker thread to pick the cityId it
     * sends.
     */
    int pendingPosition;
    /**
     * Row drawn with the checked icon; -1 matches no row. onCreate seeds it from the saved
     * "position" preference so the last saved choice shows as checked.
     */
    int selectedPosition = -1;
    /**
     * Registered in onResume and unregistered in onPause, so it only listens while this screen is
     * in the foreground.
     */
    MyBroadcastReceiver receiver;

    ListView citiesListView;

    TextView chooseCityLabel;
    private ProgressDialog loadingDialog;

    private static final String TAG = CitiesActivity.class.getSimpleName();

    int sdkVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cities);
        typeface = new FontProvider().loadDisplayFont(this);
        new CartHelper().startDatabaseSync(this, "City Selection Screen - Android");

        chooseCityLabel = (TextView) findViewById(R.id.chooseCity);
        sdkVersion = Build.VERSION.SDK_INT;

        // Every key this screen reads or writes lives in this private "ZIPIN" preferences file.
        prefs = this.getSharedPreferences(
                "ZIPIN", Context.MODE_PRIVATE);
        receiver = new MyBroadcastReceiver(this);


        citiesListView = (ListView) findViewById(R.id.CitiesListView);
        chooseCityLabel.setTypeface(typeface);
        // Restores the row index stored by an earlier selection. It marks the same city only if
        // the server returns the cities in the same order as before.
        selectedPosition = prefs.getInt("position", -1);

        // When true, a touch outside does not close the screen, and a tap goes through
        // SaveCityTask. Otherwise a tap outside dismisses the screen and a tap on a city is saved
        // locally.
        boolean requestFromMainActivity = this.getIntent().getExtras().getBoolean("fromMainActivity");
        if(requestFromMainActivity == false)
            this.setFinishOnTouchOutside(true);
        else
            this.setFinishOnTouchOutside(false);



        // Fetches the city list off the UI thread. onPreExecute shows the loading dialog, and
        // onPostExecute parses and binds the result back on the UI thread.
        new AsyncTask<HashMap, Void, ApiResponse>() {


            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            protected void onPostExecute(ApiResponse apiResponse) {
                super.onPostExecute(apiResponse);
                // Response code 12 only shows the internet-settings toast. Nothing is parsed, and
                // the list keeps whatever it held.
                if(apiResponse.code == 12)
                {
                    Log.e("check_resuly_code", "" + apiResponse.code);
                    Toast.makeText(CitiesActivity.this,"Please Check Internet Settings",Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Cleared before parsing so that a reload replaces the entries instead of
                    // appending to them.
                    cities.clear();
                    try {
                        // Expects a JSON object whose "info" array holds one object per city. A
                        // missing key throws JSONException, which skips the rest of the loop and
                        // the adapter setup, but the cities added so far stay in the list.
                        JSONArray jsonArray =  new JSONObject (apiResponse.body.toString()).getJSONArray("info");

                        String citiesList = "";

                        for(int i=0;i<jsonArray.length();i++)
                        {
                            String entityId = jsonArray.getJSONObject(i).getString("entity_id");
                            String cityTitle = jsonArray.getJSONObject(i).getString("city_title");
                            String deliveryLimit = jsonArray.getJSONObject(i).getString("delivery_limit");
                            String isActive = jsonArray.getJSONObject(i).getString("is_active") ;
                            String cityCode = jsonArray.getJSONObject(i).getString("city_code") ;
                            String deliveryCharge = jsonArray.getJSONObject(i).getString("delivery_charge");
                            String cityPhone = jsonArray.getJSONObject(i).getString("city_phone");

                            Log.d("citoes_data",entityId+" : "+cityTitle+" : "+cityCode);

                            cities.add(new ContactRecord(entityId,cityTitle,deliveryLimit,isActive,cityCode,deliveryCharge,cityPhone));
                            // Builds a comma-separated id list: ids 3 and 7 give "3,7," here,
                            // which the trim below turns into "3,7".
                            citiesList+=entityId+",";

                        }

                        // Guards the trim. With an empty "info" array the string is "", and
                        // substring(0, -1) would throw.
                        if(citiesList.length()>0)
                        {
                            citiesList = citiesList.substring(0,citiesList.length()-1);
                        }

                        // Stored even when empty, overwriting any earlier "cities_list".
                        prefs.edit().putString("cities_list",citiesList).commit();

                        // With no cities no adapter is attached, so the list shows no rows and the
                        // click handler cannot fire.
                        if(cities.size()>0)
                        {
                            adapter = new CitiesAdapter();
                            citiesListView.setAdapter(adapter);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached after both branches, including after a caught JSONException, so the
                // dialog closes whether or not parsing succeeded.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }




            }

            @Override
            protected void onPreExecute() {
                loadingDialog = ProgressDialog.show(CitiesActivity.this, "", "Loading...");
            }

            @Override
            protected ApiResponse doInBackground(HashMap... hashMaps) {
                ApiClient client = new ApiClient(CitiesActivity.this);
                return client.getCity();
            }
        }.execute();


        // Clicks only arrive once rows exist, and rows exist only after the load task has set the
        // adapter, so adapter is non-null inside this handler.
        citiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pendingPosition = position;
                selectedPosition = position;
                // Redraws the rows so the check icon moves to the tapped row before any saving
                // starts.
                adapter.notifyDataSetChanged();

                boolean requestFromMainActivity = getIntent().getExtras().getBoolean("fromMainActivity");
                if(requestFromMainActivity == true)
                    new SaveCityTask().execute();
                else
                {
                    // The empty default means no city has been saved yet, so any tapped city
                    // counts as a change.
                    String cityId = prefs.getString("cityId","");
                    // The ids are compared ignoring case. If the saved city was picked again, no
                    // preference is written and the result code is 1 rather than
                    // Activity.RESULT_OK (-1).
                    if(cityId.equalsIgnoreCase(cities.get(selectedPosition).getCityId()))
                    {
                        Intent selectedObject = new Intent();
                        // Passing ContactRecord through putExtra requires it to be Parcelable or
                        // Serializable.
                        selectedObject.putExtra("SelectedCity", cities.get(selectedPosition));

                        // MainActivity.cityNameText is a static view reference. It is updated
                        // directly here only when it has been set.
                        if(MainActivity.cityNameText!=null)
                            MainActivity.cityNameText.setText(cities.get(selectedPosition).getCityName());

                        // When this activity is embedded in a parent activity, the result is set
                        // on the parent.
                        if(getParent()==null)
                            setResult(1, selectedObject);
                        else
                            getParent().setResult(1, selectedObject);


                        finish();
                    }
                    else
                    {
                        // Each edit() returns a fresh Editor, so this put is committed on its own
                        // Editor. The next line commits nothing.
                        prefs.edit().putBoolean("LANDING_PAGEINDICATOR", true).commit();
                        prefs.edit().commit();
                        // Stores the chosen city's id and name, clears the "Dialog" flag and saves
                        // the row index that onCreate reads back into selectedPosition.
                        prefs.edit().putString("cityId", cities.get(selectedPosition).getCityId()).commit();
                        prefs.edit().putString("cityName", cities.get(selectedPosition).getCityName()).commit();
                        prefs.edit().putBoolean("Dialog", false).commit();
                        prefs.edit().putInt("position", selectedPosition).commit();
                        prefs.edit().putString("cityId", cities.get(selectedPosition).getCityId()).commit();

                        Intent selectedObject = new Intent();
                        selectedObject.putExtra("SelectedCity", cities.get(selectedPosition));

                        if(MainActivity.cityNameText!=null)
                            MainActivity.cityNameText.setText(cities.get(selectedPosition).getCityName());

                        if(getParent()==null)
                            setResult(Activity.RESULT_OK, selectedObject);
                        else
                            getParent().setResult(Activity.RESULT_OK, selectedObject);

                        finish();
                    }
                }
            }
        });

    }

    /**
     * Sends the instance id, the device token and the tapped city's id to updateDeviceToken. When
     * the reply's "success" is "1", it saves the city the same way as the local path and finishes
     * with RESULT_OK. Any other outcome leaves the screen open with no message.
     */
    class SaveCityTask extends AsyncTask<Void, Void, Void> {
        ApiResponse response;
        ProgressDialog dialog;

        HashMap<String,String> params = new HashMap<String, String>();

        @Override
        protected Void doInBackground(Void... voids) {

            // The preferences are read on the worker thread. A missing InstanceID or Token is sent
            // as an empty string.
            params.put("UniqueID", prefs.getString("InstanceID", ""));
            params.put("deviceToken", prefs.getString("Token", ""));
            params.put("os", "Android");
            // pendingPosition was set by the click handler before execute, so it names the row
            // that started this task.
            params.put("cityId", cities.get(pendingPosition).getCityId());
            ApiClient apiClient = new ApiClient(CitiesActivity.this);
            response = apiClient.updateDeviceToken(params,CitiesActivity.this);


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed first so that it closes on every outcome below, including the early return
            // for code 10.
            dialog.dismiss();

            if(response.code==10)
                return;

            JSONObject objBody = null;
            try {
                objBody = new JSONObject(response.body.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A body that does not parse as a JSON object leaves objBody null and ends the task
            // here.
            if(objBody==null)
                return;

            // Starts as "" so that a missing "success" key falls through as a failure.
            String success = "";
            try {
                success = objBody.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            if(success.equals("1"))
            {
                Log.d(TAG,selectedPosition+" : "+cities.get(selectedPosition).getCityId()+" : "+cities.get(selectedPosition).getCityName());


                // As in the click handler, this put is committed on its own separate
                // Editor.
                prefs.edit().putBoolean("LANDING_PAGEINDICATOR", true).commit();
                prefs.edit().commit();
                // These are the same keys and values as the local path in the click handler, so
                // both paths leave the preferences in the same state.
                prefs.edit().putString("cityId", cities.get(selectedPosition).getCityId()).commit();
                prefs.edit().putString("cityName", cities.get(selectedPosition).getCityName()).commit();
                prefs.edit().putBoolean("Dialog", false).commit();
                prefs.edit().putInt("position", selectedPosition).commit();
                prefs.edit().putString("cityId", cities.get(selectedPosition).getCityId()).commit();

                Intent selectedObject = new Intent();
                selectedObject.putExtra("SelectedCity", cities.get(selectedPosition));

                // Unlike the local path, this one does not update MainActivity.cityNameText.
                if(getParent()==null)
                    setResult(Activity.RESULT_OK, selectedObject);
                else
                    getParent().setResult(Activity.RESULT_OK, selectedObject);
                finish();



            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(CitiesActivity.this);
            dialog.setMessage("Loading...");
            // Not cancelable. The modal dialog keeps the user from dismissing it or tapping
            // another row while the request runs.
            dialog.setCancelable(false);
            dialog.show();

        }
    }

    /**
     * Paired with onResume. The catch absorbs the exception thrown when the receiver is not
     * registered, for example if registering in onResume failed. Afterwards "app_visibility" is
     * set to false.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            unregisterReceiver(receiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", false).commit();
    }

    /**
     * Listens for the "com.send" broadcast action while visible, and sets "app_visibility" to true
     * for as long as this screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            registerReceiver(receiver, new IntentFilter("com.send"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", true).commit();
    }

    /**
     * Binds each city by its position. The row at selectedPosition gets the checked icon and every
     * other row gets the unchecked one.
     */
    class CitiesAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return cities.size();
        }

        /**
         * Returns the position itself rather than the ContactRecord, so the record is looked up
         * with cities.get(position).
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            CitiesViewHolder viewHolder = null;
            // Inflates the row and caches its two child views only for new rows. Recycled rows get
            // their holder back from the tag.
            if(view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(CitiesActivity.this);
                view = inflater.inflate(R.layout.cities_view, null);
                viewHolder = new CitiesViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.tv_searchTech);
                viewHolder.checkBox = (ImageView) view.findViewById(R.id.rememberChk);
                view.setTag(viewHolder);
            }
            else
                viewHolder = (CitiesViewHolder) view.getTag();


            viewHolder.title.setText(cities.get(position).getCityName());

            // Both branches set the icon because a recycled row may still show the check state of
            // the row it last displayed.
            if(selectedPosition==position)
            {
                // Glide shows the unchecked drawable as a placeholder until the load completes.
                // The loaded image is kept in both the memory cache and the disk cache.
                Glide.with(CitiesActivity.this).load(R.drawable.checked_check)
                        .placeholder(R.drawable.unchecked_check).skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.checkBox);
            }
            else
            {
                Glide.with(CitiesActivity.this).load(R.drawable.unchecked_check)
                        .placeholder(R.drawable.unchecked_check).skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(viewHolder.checkBox);
            }

            return view;
        }


        /**
         * Holds a row's child views so that recycled rows skip findViewById.
         */
        public  class CitiesViewHolder{
            public TextView title;
            public ImageView checkBox;
        }
    }
}
