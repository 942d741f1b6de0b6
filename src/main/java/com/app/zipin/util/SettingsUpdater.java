/*
 * Copies server settings from a JSON object into SharedPreferences and reads listing page sizes
 * back out. The first update call selects version_data.data.<version> from the JSON, or the whole
 * object if any level is missing, and keeps it in cachedJson for every later call. Each update
 * method reads its field from that cached block first and, failing that, from the top level of the
 * passed data; the increment getters fall back to the product page size and then to 20.
 */
package com.app.zipin.util;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUpdater {


    /**
     * Set by the first cacheVersionData call; later calls with another version or object keep
     * using it.
     */
    static JSONObject cachedJson = null;

    public static int getListingIncrement(SharedPreferences prefs){
        // Popular size if stored, else product size, else 20; e.g. with only a product size of 30
        // stored this gives 30.
        return prefs.getInt("popular_listing_increment", prefs.getInt("product_listing_increment", 20));
    }


    // Caches the settings block for the given version, falling back to the whole object.
    static void cacheVersionData(int version, JSONObject data){
        // Skipped entirely once cachedJson is set.
        if(cachedJson == null) {
            JSONObject versionData;
            JSONObject wrapper;

            try {
                // getJSONObject throws JSONException when a key is missing or not an object, so a
                // missing level lands in the catch, which caches the whole data object.
                versionData = data.getJSONObject("version_data");

                if (versionData != null) {
                    wrapper = versionData.getJSONObject("data");
                    if (wrapper != null) {
                        // The version number is the key, e.g. version 12 reads data."12".
                        versionData = wrapper.getJSONObject(String.valueOf(version));
                        if (versionData != null) {
                            cachedJson = versionData;
                        } else {
                            cachedJson = data;
                        }
                    } else {
                        cachedJson = data;
                    }
                } else {
                    cachedJson = data;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                cachedJson = data;
            }
        }
    }
    /**
     * The product increment is written before the offer, popular and search increments, whose zero
     * fallback reads it.
     */
    public static void updateAll(int version, JSONObject data, SharedPreferences prefs){
          updatePolicy(version, data, prefs);
          updateAboutUs(version, data, prefs);
          updateShareLink(version, data, prefs);
          updateDortarixKey(version, data, prefs);
          updatePaymentUrl(version, data, prefs);
          updateMerchantId(version, data, prefs);
          updateContactEmail(version, data, prefs);
          updateContactPhone(version, data, prefs);
          updateAppId(version, data, prefs);
          updateProductIncrement(version, data, prefs);
          updateOfferIncrement(version, data, prefs);
          updatePopularIncrement(version, data, prefs);
          updateSearchIncrement(version, data, prefs);

    }

    /**
     * Stores cachedJson[jsonField] under prefField, else data[jsonField]; commit() writes
     * synchronously. If both lookups throw, the preference keeps its old value.
     */
    public static void updateString(int version, JSONObject data, SharedPreferences prefs, String prefField, String jsonField){
        boolean done = false;

        try{
            cacheVersionData(version, data);
            // When cachedJson is the whole data object, the fallback below repeats this same
            // lookup.
            prefs.edit().putString(prefField, cachedJson.getString(jsonField)).commit();
            done = true;
        }  catch (JSONException e) {
            e.printStackTrace();
        }

        if(!done){
            try {
                prefs.edit().putString(prefField, data.getString(jsonField)).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads cachedJson[jsonObjField][jsonField], falling back to the top-level data[jsonField]
     * without the nesting. The argument order puts prefField second, so updateDortarixKey stores
     * preference "juspaykey" from dortarix.key, or from a top-level key.
     */
    public static void updateNestedString(int version, JSONObject data, SharedPreferences prefs, String jsonObjField, String prefField, String jsonField){
        boolean done = false;

        try{
            cacheVersionData(version, data);
            prefs.edit().putString(prefField, cachedJson.getJSONObject(jsonObjField).getString(jsonField)).commit();
            done = true;
        }  catch (JSONException e) {
            e.printStackTrace();
        }

        if(!done){
            try {
                prefs.edit().putString(prefField, data.getString(jsonField)).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offer size, else product size, else 20.
     */
    public static int getOfferIncrement(SharedPreferences prefs){
        return prefs.getInt("offer_listing_increment", prefs.getInt("product_listing_increment", 20));
    }


    public static void updatePolicy(int version, JSONObject data, SharedPreferences prefs){
        updateString(version, data, prefs, "policy", "policy");
    }


    /**
     * Same two-step lookup as updateString but for ints; if the log call's getInt throws, nothing
     * is stored from the cached block and the fallback runs.
     */
    public static void updateInt(int version, JSONObject data, SharedPreferences prefs, String prefField, String jsonField){
        boolean done = false;

        try{
            cacheVersionData(version, data);
            Log.e("UpdateSettingsInt", "prefField=" + prefField + ",value=" + cachedJson.getInt(jsonField));
            prefs.edit().putInt(prefField, cachedJson.getInt(jsonField)).commit();
            done = true;
        }  catch (JSONException e) {
            e.printStackTrace();
        }

        if(!done){
            try {
                prefs.edit().putInt(prefField, data.getInt(jsonField)).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Search size, else product size, else 20.
     */
    public static int getSearchIncrement(SharedPreferences prefs){
        return prefs.getInt("search_listing_increment", prefs.getInt("product_listing_increment", 20));
    }


    public static void updateAboutUs(int version, JSONObject data, SharedPreferences prefs){
        updateString(version, data, prefs, "about_us", "about_us");
    }


    /**
     * 20 when no product size has been stored.
     */
    public static int getProductIncrement(SharedPreferences prefs){
        return prefs.getInt("product_listing_increment", 20);
    }

    public static void updateShareLink(int version, JSONObject data, SharedPreferences prefs){
        updateString(version, data, prefs, "share_link", "share_link");
    }


    /**
     * Stores preference juspaykey from the key field inside dortarix.
     */
    public static void updateDortarixKey(int version, JSONObject data, SharedPreferences prefs){
        updateNestedString(version, data, prefs, "dortarix", "juspaykey", "key");
    }

    public static void updatePaymentUrl(int version, JSONObject data, SharedPreferences prefs){
        updateNestedString(version, data, prefs, "dortarix", "payment_url", "payment_url");
    }

    public static void updateMerchantId(int version, JSONObject data, SharedPreferences prefs){
        updateNestedString(version, data, prefs, "dortarix", "merchantId", "merchantId");
    }


    /**
     * Preference companyemail comes from contact_us.email, or from a top-level email.
     */
    public static void updateContactEmail(int version, JSONObject data, SharedPreferences prefs){
        updateNestedString(version, data, prefs, "contact_us", "companyemail", "email");
    }

    public static void updateContactPhone(int version, JSONObject data, SharedPreferences prefs){
        updateNestedString(version, data, prefs, "contact_us", "phone", "phone");
    }

    public static void updateAppId(int version, JSONObject data, SharedPreferences prefs){
        updateNestedString(version, data, prefs, "android", "app_id", "app_id");
    }

    public static void updateProductIncrement(int version, JSONObject data, SharedPreferences prefs){
        updateInt(version, data, prefs, "product_listing_increment", "product_listing_increment");
    }

    public static void updateOfferIncrement(int version, JSONObject data, SharedPreferences prefs){
        updateInt(version, data, prefs, "offer_listing_increment", "offer_listing_increment");

        // A missing or zero offer size is replaced by the stored product size, or 20; e.g. offer 0
        // and product 30 leave the offer size at 30.
        if(prefs.getInt("offer_listing_increment", 0) == 0){
            prefs.edit().putInt("offer_listing_increment", prefs.getInt("product_listing_increment", 20)).commit();
        }
    }

    public static void updatePopularIncrement(int version, JSONObject data, SharedPreferences prefs){
        updateInt(version, data, prefs, "popular_listing_increment", "popular_listing_increment");

        // Same zero fallback as the offer size, here for the popular size.
        if(prefs.getInt("popular_listing_increment", 0) == 0){
            prefs.edit().putInt("popular_listing_increment", prefs.getInt("product_listing_increment", 20)).commit();
        }
    }

    public static void updateSearchIncrement(int version, JSONObject data, SharedPreferences prefs){
        updateInt(version, data, prefs, "search_listing_increment", "search_listing_increment");

        // Same zero fallback, for the search size.
        if(prefs.getInt("search_listing_increment", 0) == 0){
            prefs.edit().putInt("search_listing_increment", prefs.getInt("product_listing_increment", 20)).commit();
        }
    }



}
