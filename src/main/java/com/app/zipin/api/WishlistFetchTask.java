/*
 * Loads a customer's custom wishlists in the background and, when a product id is set, adds that
 * product to the list whose name matches the request. The chained setters must supply the
 * activity, prefs, params, adapter, wishlist list and callback before execute(). onPreExecute
 * shows a progress dialog, and doInBackground asks ApiClient for the wishlists using the stored
 * cityId. onPostExecute then parses the JSON into the caller's list and refreshes the adapter. If
 * a list named by params' wishlistName exists, a WishlistUpdateTask is chained to add the product
 * to it.
 */
package com.app.zipin.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.app.zipin.dao.CartSummary;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.FilterAdapter;
import com.app.zipin.util.ItemListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishlistFetchTask extends AsyncTask<String, Void, ApiResponse> {
    ItemListener callback;
    FilterAdapter adapter;
    ProgressDialog progressDialog;
    Activity activity;
    ArrayList<CartSummary> wishlists;
    SharedPreferences prefs;
    HashMap<String, String> params;
    /**
     * Zero, set by the constructor, means load only; any other value also adds that product to the
     * matching list once loading finishes.
     */
    int productId;

    public WishlistFetchTask() {
        super();
        this.productId = 0;
    }

    public WishlistFetchTask setProductId(int productId) {
        this.productId = productId;
        return this;
    }

    public WishlistFetchTask setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public WishlistFetchTask setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        return this;
    }

    public WishlistFetchTask setAdapter(FilterAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public WishlistFetchTask setCallback(ItemListener callback) {
        this.callback = callback;
        return this;
    }

    public WishlistFetchTask setWishlists(ArrayList<CartSummary> wishlists) {
        this.wishlists = wishlists;
        return this;
    }

    public WishlistFetchTask setParams(HashMap<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * Runs on the worker thread; a cityId missing from prefs is passed as an empty string.
     */
    protected ApiResponse loadWishlist(String... args) {
        String cityId = this.prefs.getString("cityId", "");
        return new ApiClient(this.activity).getCustomWishlist(this.params, this.activity, cityId);
    }

    protected void handleResult(ApiResponse apiResponse) {
        super.onPostExecute(apiResponse);

        // Code 10 is handled as an error: the body, when present, becomes the alert text instead
        // of being parsed.
        if (apiResponse.code == 10) {
            progressDialog.dismiss();
            if (apiResponse.body != null) {
                new CartHelper().showAlert(this.activity, apiResponse.body);
            } else {
                new CartHelper().showAlert(this.activity, "Please Check Internet Settings and Try Again");
            }
            return;
        }
        String message = "";
        String success = "";
        JSONObject obj = null;
        try{
            obj = new JSONObject(apiResponse.body.toString());
            message = obj.getString("message");
            // If parsing fails, success stays "" and obj may stay null; the else branch then
            // throws, and its catch closes the dialog and shows an alert.
            success = obj.getString("success");
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a success of "-1" shows the server's message; every other value, including the
        // empty default, goes on to read the wishlistInfo array.
        if(success.equals("-1")) {
            progressDialog.dismiss();
            new CartHelper().showAlert(this.activity, message);
        } else {
            try {
                JSONArray list = obj.getJSONArray("wishlistInfo");
                // Cleared and refilled in place, so the list object the caller passed to
                // setWishlists receives the new entries that the adapter is told about.
                this.wishlists.clear();
                for (int i = 0; i < obj.getJSONArray("wishlistInfo").length(); i++) {
                    CartSummary cartSummary = new CartSummary();
                    // CartSummary fields are reused here: code holds the wishlist name, totalText
                    // the wishlist id and discount the customer id, and the matching loop below
                    // reads them back.
                    cartSummary.setCode(list.getJSONObject(i).getString("wishlistName"));
                    cartSummary.setTotalText(list.getJSONObject(i).getString("wishlistId"));
                    cartSummary.setDiscount(list.getJSONObject(i).getString("customerId"));
                    wishlists.add(cartSummary);
                }

                adapter.notifyDataSetChanged();

                Log.e("1234567890------","1234567890-----" + wishlists.size());

                progressDialog.dismiss();
                if (this.productId != 0) {
                    for (int i = 0; i < this.wishlists.size(); i++) {
                        // Names match ignoring case, and the break makes the first match win. If
                        // params has no wishlistName, this throws and the catch below shows the
                        // connection alert.
                        if (this.params.get("wishlistName").equalsIgnoreCase(this.wishlists.get(i).getCode())) {
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("wishlist_id", this.wishlists.get(i).getTotalText());
                            params.put("customerid", this.wishlists.get(i).getDiscount());

                            ApiRequest apiRequest = new ApiRequest();
                            apiRequest.setProductId("" + this.productId);

                            // The product goes in as a one-element array under products; for
                            // example, productId 42 gives products = [42] next to the matched
                            // wishlist_id and customerid.
                            Object[] objectArray = {this.productId};
                            params.put("products", objectArray);
                            // The follow-up task reuses this task's prefs and callback, so the
                            // same listener gets applyFilter and the server message when the add
                            // finishes.
                            new WishlistUpdateTask(this.activity).setPrefs(this.prefs).setParams(params).setProductId(this.productId).setAddToList(true).setCallback(this.callback).execute(new ApiRequest[0]);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                progressDialog.dismiss();
                new CartHelper().showAlert(this.activity, "Please Check Internet Settings and Try Again");
            }
        }
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        return loadWishlist(params);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Built here on the UI thread because every result path in handleResult dismisses it; the
        // activity must be set before execute().
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
    }

}
