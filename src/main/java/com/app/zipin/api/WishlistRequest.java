package com.app.zipin.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.zipin.data.ApiUtils;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;

import java.util.HashMap;

/**
 * Request codes 101 and 102 post the object map, 117 loads the home page and 152 posts the string
 * map; any other code sends nothing and returns an empty ApiResponse.
 */
public class WishlistRequest {

    /**
     * Static, so every instance shares one code: building a second request replaces it, while
     * fetch() uses the code each instance was built with.
     */
    public static int requestCode = -1;

    private final int requestType;

    private HashMap<String, Object> objectParams;

    private HashMap<String, String> stringParams;

    String cityId;

    private Context context;

    final String loginType = "login";

    final String mobileType = "mobile";

    final String secretKey = "YOUR_API_PASSWORD";

    public WishlistRequest(Context context, HashMap<String, Object> params, Integer code, String label, int index) {
        this.context = context;
        requestCode = code.intValue();
        this.requestType = requestCode;
        this.objectParams = params;
        // Codes 117 and 152 send the caller's entries as strings.
        this.stringParams = new HashMap<>();
        for (String key : params.keySet()) {
            this.stringParams.put(key, String.valueOf(params.get(key)));
        }
        // The stored wishlist products are added to the caller's map itself, so the caller sees
        // the "wishlistData" key afterwards; a null map throws.
        this.objectParams.put("wishlistData", CartHelper.loadWishListProducts(this.context));
    }

    private ApiResponse sendObjectParams(HashMap<String, Object> params){
        return new ApiClient(this.context).checkCustomer(params);
    }

    private ApiResponse sendStringParams(HashMap<String, String> params) {
        return new ApiClient(this.context).getCategoryTree(params);
    }

    public ApiResponse fetch() {
        ApiResponse response = new ApiResponse();
        // With no network, or if a send throws, the default empty ApiResponse is returned and no
        // error reaches the caller.
        if (ApiUtils.isNetworkAvailable(this.context)) {
            try {
                if(requestType == 102){
                    response = sendObjectParams(objectParams);
                }else if(requestType == 101){
                    response = sendObjectParams(objectParams);
                }else if (requestType == 117) {
                    // Customer and city ids come from the "ZIPIN" preferences, falling back to an
                    // empty string and to city "1", as on the home screen, when none is stored.
                    SharedPreferences prefs = context.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
                    String customerId = prefs.getString("customerid", "");
                    cityId = prefs.getString("cityId", "1");
                    response = new ApiClient(this.context).getHomePage(this.context, this.stringParams, cityId, customerId);
                }else if (this.requestType == 152) {
                    response = sendStringParams(this.stringParams);
                } else if ((this.requestCode != 103)
                        && (this.requestCode != 104)
                        && (this.requestCode != 105)
                        && (this.requestCode != 106)
                        && (this.requestCode != 107)
                        && (this.requestCode != 108)
                        && (this.requestCode != 109)
                        && (this.requestCode != 111)
                        && (this.requestCode != 112)
                        && (this.requestCode != 113)
                        && (this.requestCode != 114)
                        && (this.requestCode == 118)
                        ) {
                    // no request is sent for the remaining codes
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }
}
