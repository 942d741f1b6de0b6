/*
 * Background task that fetches the stored cart from the server. Unless a listener takes the
 * response, it syncs the cart into preferences and the main screen's cart badge. Callers configure
 * it through the chained setters and then execute it. doInBackground reads cartId and cityId from
 * preferences and calls ApiClient off the UI thread, and onPostExecute then runs on the UI thread
 * with the response. The Login flag picks one of two ways of applying the result.
 */
package com.app.zipin.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.model.ApiResponse;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CartFetchTask extends AsyncTask<Void,Void,ApiResponse> {
    RequestManager callback;
    Activity activity;
    /**
     * Must be set before execute, since fetchCart reads cartId and cityId from it; missing keys
     * are sent as empty strings.
     */
    SharedPreferences prefs;
    /**
     * When set, the whole response goes to this listener and no preferences or badge are touched.
     */
    OnCartResultListener listener;

    public CartFetchTask(RequestManager callback) {
        this.callback=callback;
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        return fetchCart(voids);
    }

    protected ApiResponse fetchCart(Void... voids) {
        HashMap<String,String> params=new HashMap<>();
        params.put("cartId",prefs.getString("cartId",""));
        params.put("cityId",prefs.getString("cityId",""));
        // Runs on the background thread; activity is passed as the ApiClient context, so
        // setActivity must be called before execute.
        ApiResponse response=new ApiClient(activity).getCartInfo(params);
        return response;
    }

    public CartFetchTask setActivity(Activity activity) {
        this.activity=activity;
        return this;
    }

    public CartFetchTask setPreferences(SharedPreferences prefs) {
        this.prefs=prefs;
        return this;
    }

    public CartFetchTask setListener(OnCartResultListener listener) {
        this.listener=listener;
        return this;
    }

    @Override
    protected void onPostExecute(ApiResponse dataSource) {
        onCartLoaded(dataSource);
    }

    protected void onCartLoaded(ApiResponse dataSource) {
        super.onPostExecute(dataSource);
        if (listener!=null)
            listener.onCartResult(dataSource);
        else {
            // Set to true when the server marks the cart with is_active "0"; the stored cart JSON
            // is then cleared and itemscount becomes "-" so the badge is hidden.
            boolean isActive=false;
            JSONObject cartObject = null;
            String itemscount="";
            try {
                cartObject = new JSONObject(dataSource.body.toString());
                if(prefs.getBoolean("Login", false)) {
                    try {
                        if (cartObject.getJSONObject("cartInfo").getString("is_active").equalsIgnoreCase("0")) {
                            isActive = true;
                            prefs.edit().putString("cartItems", "").commit();
                            itemscount="-";
                        }
                    } catch (Exception e) {
                        isActive=false;
                    }
                    if (isActive == false) {
                        // Each put is committed on its own, so if a key is missing part-way, the
                        // keys written earlier stay saved and the JSONException is logged by the
                        // outer catch.
                        prefs.edit().putString("items_count", cartObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                        prefs.edit().putString("cartId", cartObject.getString("cartId").toString()).commit();
                        prefs.edit().putString("cartItems", cartObject.toString()).commit();
                        itemscount=cartObject.getJSONObject("cartInfo").getString("itemscount");
                    }
                    if (itemscount.equalsIgnoreCase("-")) {
                        MainActivity.cartBadge.setVisibility(View.GONE);
                    } else {
                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                        MainActivity.cartBadge.setText(itemscount);
                    }
                    prefs.edit().commit();
                    ApiUtils.setLastResponse(cartObject);
                }else{
                    // Guests store the response without the active check; the badge hides only
                    // when the count is "0", so an itemscount of "3" shows 3.
                    prefs.edit().putString("items_count", cartObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                    prefs.edit().putString("cartId", cartObject.getString("cartId").toString()).commit();
                    prefs.edit().putString("cartItems", cartObject.toString()).commit();
                    prefs.edit().commit();
                    if (cartObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                        MainActivity.cartBadge.setVisibility(View.GONE);
                    } else {
                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                        MainActivity.cartBadge.setText(cartObject.getJSONObject("cartInfo").getString("itemscount").toString());
                    }
                    ApiUtils.setLastResponse(cartObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
