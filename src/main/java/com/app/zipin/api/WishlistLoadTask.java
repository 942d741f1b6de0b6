/*
 * Loads all of a customer's wishlists and flags the ones that already contain a given product. If
 * the shared wishlist list already has entries, onPreExecute only recomputes the selected flags
 * from the cached item data and notifies the callback. The background request still runs, but
 * handleResult then only caches the response in prefs under WishList. When the list is empty, the
 * response is parsed into CartSummary entries, each flagged when its items include productId, and
 * the callback is notified after the rebuild.
 */
package com.app.zipin.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ItemListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishlistLoadTask extends AsyncTask<ApiRequest, Void, ApiResponse> {
    ItemListener callback;
    Activity activity;
    Context context;
    ProgressDialog progressDialog;
    int productId;
    SharedPreferences prefs;
    boolean selectOnLoad;
    ArrayList<CartSummary> wishlists;

    /**
     * The dialog is built here, so the task must be constructed with a live activity, even though
     * the dialog is shown only when nothing is cached.
     */
    public WishlistLoadTask(Context context, SharedPreferences prefs, Activity activity, ArrayList<CartSummary> wishlists, ItemListener callback, int productId, boolean selectOnLoad) {
        this.context = context;
        this.prefs = prefs;
        this.activity = activity;
        this.wishlists = wishlists;
        this.callback = callback;
        this.productId = productId;
        this.selectOnLoad = selectOnLoad;

        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage("Loading...");
    }

    protected ApiResponse sendRequest(ApiRequest... params) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("customerid", this.prefs.getString("customerid", ""));
        return new ApiClient(this.context).getCustomerWishlists(this.context, hashMap, this.prefs.getString("cityId", ""));
    }

    /**
     * Recomputes each entry's selected flag from its items. When items are still null, the JSON
     * array text that parseWishlists stored in the name field is parsed into CartItems once and
     * kept with setItems. Text that fails to parse leaves that entry unselected.
     */
    void markSelected() {
        for (int i = 0; i < this.wishlists.size(); i++) {
            this.wishlists.get(i).setSelected(false);
            ArrayList<CartItem> items = this.wishlists.get(i).getItems();
            if (items == null && this.wishlists.get(i).getName() != null) {
                try {
                    JSONArray products = new JSONArray(this.wishlists.get(i).getName());
                    if (products != null) {
                        ArrayList<CartItem> parsed = new ArrayList<>();
                        for (int j = 0; j < products.length(); j++) {
                            CartItem item = new CartItem();
                            item.fromJson(products.getJSONObject(j));
                            parsed.add(item);
                        }
                        this.wishlists.get(i).setItems(parsed);
                        items = this.wishlists.get(i).getItems();
                    }
                } catch (Exception e) {
                }
            }
            if (items != null) {
                for (int j = 0; j < items.size(); j++) {
                    // Product ids are compared as strings ignoring case; for example, productId 42
                    // matches an item whose product id is "42". Any one match marks the whole
                    // wishlist selected.
                    if (items.get(j).getProductId().equalsIgnoreCase(String.valueOf(this.productId))) {
                        this.wishlists.get(i).setSelected(true);
                    }
                }
            }
        }
    }

    protected void handleResult(ApiResponse apiResponse) {
        super.onPostExecute(apiResponse);
        // Dismissed only while showing, since onPreExecute skips show() when cached wishlists
        // exist.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        if (apiResponse.code == 10) {
            if (apiResponse.body != null) {
                new CartHelper().showAlert(this.activity, apiResponse.body);
            } else {
                new CartHelper().showAlert(this.activity, "Please Check Internet Settings and Try Again");
            }
            return;
        }

        try {
            String response = apiResponse.body.toString();
            JSONObject json = new JSONObject(response);
            // The raw response is cached under WishList even when the list is not rebuilt;
            // commit() writes synchronously on the UI thread.
            this.prefs.edit().putString("WishList", response).commit();
            // Only an empty list is rebuilt from the response; a non-empty one was already handled
            // in onPreExecute.
            if (this.wishlists.size() <= 0) {
                parseWishlists(json);
            }
        } catch (Exception e) {
        }

    }

    void parseWishlists(JSONObject json) {

        try {
            JSONArray list = json.getJSONArray("wishlistInfo");
            this.wishlists.clear();
            for (int i = 0; i < json.getJSONArray("wishlistInfo").length(); i++) {
                CartSummary cartSummary = new CartSummary();
                cartSummary.setCode(list.getJSONObject(i).getString("wishlistName"));
                cartSummary.setTotalText(list.getJSONObject(i).getString("wishlistId"));
                cartSummary.setDiscount(list.getJSONObject(i).getString("customerId"));
                JSONArray items = list.getJSONObject(i).getJSONArray("items");
                // The items array is kept as JSON text in the name field, which markSelected later
                // parses back into CartItems.
                cartSummary.setName(items.toString());
                for (int k = 0; k < items.length(); k++) {
                    if (items.getJSONObject(k).getString("product_id").equalsIgnoreCase("" + this.productId)) {
                        cartSummary.setSelected(true);
                    }
                }
                // Entries whose wishlistId is "0" are left out, even though their selected flag
                // was already computed.
                if (!list.getJSONObject(i).getString("wishlistId").equalsIgnoreCase("0")) {
                    this.wishlists.add(cartSummary);
                }
            }


            if (this.wishlists.size() > 0) {
                for (int i = 0; i < this.wishlists.size(); i++) {
                    if (this.wishlists.get(i).isSelected()) {
                        break;
                    }
                }
            }
            // The callback gets a null item after the rebuild; any parse error before this line
            // skips the call, because the catch is empty.
            this.callback.onItemSelected(this.productId, null);

        } catch (Exception e) {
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

    @Override
    protected void onPreExecute() {

        // With cached entries the dialog is never shown, and returning here does not cancel the
        // task, so doInBackground still fetches.
        if (this.wishlists.size() >= 1) {
            markSelected();
            this.callback.onItemSelected(this.productId, null);
            return;
        }
        this.progressDialog.show();
    }

}
