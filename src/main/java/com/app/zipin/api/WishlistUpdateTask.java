/*
 * Sends a wishlist change in the background and, on completion, updates the caller through
 * ItemListener. applyFilter is called first, then onQueryChanged receives the server message when
 * the body parses as JSON. The JSON response is also cached in prefs under WishList, the same key
 * WishlistLoadTask writes. Setters return this, so configuration chains before execute().
 */
package com.app.zipin.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ItemListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With addToList true it adds products to a wishlist; with false it removes them and adds
 * "cityId" to the caller's params map.
 */
public class WishlistUpdateTask extends AsyncTask<ApiRequest, Void, ApiResponse> {
    boolean addToList;
    ItemListener callback;
    Activity activity;
    SharedPreferences prefs;
    HashMap<String, Object> params;
    int productId;
    ProgressDialog progressDialog;

    public WishlistUpdateTask(Activity activity) {
        this.activity = activity;
        // Adding is the default, so only removals need setAddToList(false).
        addToList = true;
    }

    public WishlistUpdateTask setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public WishlistUpdateTask setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        return this;
    }

    public WishlistUpdateTask setCallback(ItemListener callback) {
        this.callback = callback;
        return this;
    }

    public WishlistUpdateTask setParams(HashMap<String, Object> params) {
        this.params = params;
        return this;
    }

    public WishlistUpdateTask setAddToList(boolean addToList) {
        this.addToList = addToList;
        return this;
    }

    protected ApiResponse sendRequest(ApiRequest... params) {
        ApiResponse apiResponse;
        // Both paths read cityId from prefs, which is an empty string when none is stored; prefs
        // and params must be set before execute().
        if (addToList) {
            apiResponse = new ApiClient(activity).addProductsToWishlist(this.params, this.activity, this.prefs.getString("cityId", ""));
        } else {
            this.params.put("cityId", this.prefs.getString("cityId", ""));
            apiResponse = new ApiClient(this.activity).removeWishlistProductsAndCache(this.params, this.activity);
        }
        return apiResponse;
    }

    protected void handleResult(ApiResponse apiResponse) {
        super.onPostExecute(apiResponse);
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // applyFilter runs before the error check, so the listener is called even when the request
        // returned code 10.
        callback.applyFilter();
        this.productId = -1;
        if (apiResponse.code == 10) {
            if (apiResponse.body != null) {
                new CartHelper().showAlert(this.activity, apiResponse.body);
            } else {
                new CartHelper().showAlert(this.activity, "Please Check Internet Settings and Try Again");
            }
            return;
        }
        try {
            JSONObject obj = new JSONObject(apiResponse.body.toString());
            // The response is cached only after it parses, so an unparseable body leaves the
            // previous WishList value in place.
            prefs.edit().putString("WishList", apiResponse.body.toString()).commit();

            productId = -1;
            String message = obj.getString("message");
            this.callback.onQueryChanged(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected ApiResponse doInBackground(ApiRequest... params) {
        return sendRequest(params);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        handleResult(result);
    }

    protected void onPreExecute() {
    }
}
