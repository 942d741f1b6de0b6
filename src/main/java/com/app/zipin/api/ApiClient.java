/*
 * Wraps a JSON-RPC backend for the app. Nearly every public method builds or takes a parameter
 * map, stamps it with device fields read from the "ZIPIN" preferences, gets a session token
 * through getSessionId, and sends a "call" invocation naming a "restapi." method. Results come
 * back as an ApiResponse whose body holds the Gson-serialized reply with code 9, or the exception
 * text with code 10. The context field is shared mutable state: many methods overwrite it with
 * their activity argument, and later session lookups and cache writes use whichever context was
 * stored last. getHomePage and getCategoryTree clear the stored session on failure and retry once,
 * which forces a fresh login; a few methods also cache the reply body through CacheManager.
 */
package com.app.zipin.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.app.zipin.imageloader.CacheManager;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.data.SessionManager;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.rpc.JsonRpcClient;
import com.app.zipin.rpc.RpcException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each request method creates a new JsonRpcClient through RpcClientFactory and reports its outcome
 * only through ApiResponse.code, 9 for success and 10 for failure, so callers must check the code
 * rather than expect an exception for the types a method catches.
 */
public class ApiClient extends ApiConstants {
    /**
     * Many methods overwrite this with their activity argument (getHomePage, getUserData,
     * applyCoupon and others), so it holds the most recent such context; getSessionId,
     * saveSessionToken and getTopSearchTerms read it.
     */
    private Context context;
    /**
     * Opened once in the constructor and never reassigned, even when context changes later; it
     * supplies the stored "cityId" for cache keys and "InstanceID" and "Token" for device fields,
     * each read with "" as the default when absent.
     */
    public SharedPreferences prefs;

    public ApiClient(Context context){
        this.context = context;
        prefs = context.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
    }
    /**
     * Returns the stored token, logging in first when it is empty. Any exception, including a
     * NullPointerException if the stored value is null, makes it return null, and the request
     * methods pass that null token on without checking it.
     */
    public String getSessionId() {
        try {
            SessionManager sm = new SessionManager(context);
            String sessionToken = sm.getSessionId();
            // Log in when no session is stored yet
            if (sessionToken.length() == 0){
                JsonRpcClient client = RpcClientFactory.create();
                // The login reply is cast to String; a reply of another type raises
                // ClassCastException, which the generic catch below turns into a null return.
                sessionToken = (String) client.invoke("login", "mobile", "YOUR_API_PASSWORD");
                // Persisting the token lets later calls reuse it without another login until a
                // retry path stores "" again.
                saveSessionToken(sessionToken);
            }
            return sessionToken;
        } catch (RpcException rpcEx) {
            rpcEx.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public void saveSessionToken(String token){
        SessionManager sm = new SessionManager(context);
        sm.saveSessionId(token);
    }
    /**
     * Serializes the RPC reply with Gson, so callers get a JSON string whatever Java type the
     * client returned, and sets code 9. For example, a reply map holding status=ok becomes the
     * body text {"status":"ok"}, and a null reply becomes the text "null".
     */
    private ApiResponse toResponse(Object response){
        ApiResponse r = new ApiResponse();
        Gson gson = new Gson();
        String servierResponse = gson.toJson(response);
        r.body = servierResponse;
        r.code = 9;
        return r;
    }
    /**
     * Fetches the home page for a city and customer. params1 is mutated in place: cityId,
     * customerid and the three device keys are written into the caller's map. Only RpcException
     * triggers the clear-and-retry path; other exceptions leave this method uncaught.
     */
    public ApiResponse getHomePage(Context activity,HashMap<String, String> params1, String prefsCityId, String customerId) {
        ApiResponse r = new ApiResponse();
        // Replacing context here means the SessionManager inside getSessionId works on this
        // activity.
        context  = activity;
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            params1.put("cityId", prefsCityId);
            params1.put("customerid", customerId);
            addDeviceParams(params1);
            Log.e("----------","=========="+params1.toString());
            // The argument array holds the session token, the remote method name, then a
            // one-element array carrying the parameter map, the same shape other methods pass
            // inline.
            Object[] parms = new Object[]{sessionToken, "restapi.homePage", new Object[]{params1}};
            Log.e("print_params",parms.toString());
            System.out.println("print_params----"+parms.toString());
            Object response  = client.invoke("call", parms);
            r.body = new Gson().toJson(response);
            r.code = 9;
            // The cache key uses the city stored in prefs, not prefsCityId: with a stored cityId
            // of "5" the key is "home_json_response_5", and with nothing stored it is
            // "home_json_response_". Only a first-attempt success is cached; the retry path writes
            // nothing.
            saveToPreferences(activity, "home_json_response_" + prefs.getString("cityId", ""), r.body);
        }catch (RpcException rpcEx) {
            // The stored session may be stale: clear it and retry once
            saveSessionToken("");
            try {
                // customerid is not put again because params1 still holds it from the first
                // attempt, whose puts happened before the failing call.
                params1.put("cityId", prefsCityId);
                client = RpcClientFactory.create();
                // The session was just cleared to "", so this call makes getSessionId log in again
                // and store a new token.
                String sessionToken = getSessionId();
                addDeviceParams(params1);
                Object[] parms = new Object[]{sessionToken, "restapi.homePage", new Object[]{params1}};
                Log.e("print_params",parms.toString());
                System.out.println("print_params----"+parms.toString());
                Object response  = client.invoke("call", parms);
                r.body = new Gson().toJson(response);
                r.code = 9;
            } catch (RpcException rpcEx1) {
                // On a second failure the body reports the first exception, rpcEx, while the stack
                // trace printed is the retry's rpcEx1.
                System.out.println(" getHomePage Error "+rpcEx.toString());
                r.code = 10;
                r.body = rpcEx.toString();
                rpcEx1.printStackTrace();
            }
        }
        return r;
    }
    /**
     * Sends only the three device fields in a fresh map. Only RpcException is caught, so any other
     * exception reaches the caller.
     */
    public ApiResponse getMobileSettings() {
        ApiResponse r = new ApiResponse();
        try {
            String sessionToken = getSessionId();
            JsonRpcClient client = RpcClientFactory.create();
            HashMap<String, String> params1 = new HashMap<String, String>();
            addDeviceParams(params1);
            Object response  = client.invoke("call", sessionToken, "restapi.mobileSettings",new Object[]{params1});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        }catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    public ApiResponse getActivePaymentMethods() {
        ApiResponse r = new ApiResponse();
        try {
            String sessionToken = getSessionId();
            // No parameter array is passed, so the server receives just the token and the method
            // name.
            Object response  = RpcClientFactory.create().invoke("call", sessionToken, "restapi.getActivPaymentMethods");
            r.body = new Gson().toJson(response);
            r.code = 9;
        }catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * activity is not read; params1 gains the device keys in place before it is sent.
     */
    public ApiResponse getFeedbackSurvey(Context activity, HashMap<String, String> params1) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            String sessionToken = getSessionId();
            client = RpcClientFactory.create();
            addDeviceParams(params1);
            Log.e("===========","-============" + params1.toString());
            Object response  = client.invoke("call", sessionToken, "restapi.getFeedbackSurvey",new Object[]{params1});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * addDeviceInfo is used because this map is declared with Object values, so entries need not
     * be strings.
     */
    public ApiResponse updateFeedbackResponse(Context activity, HashMap<String, Object> params1) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            String sessionToken = getSessionId();
            client = RpcClientFactory.create();
            addDeviceInfo(params1);
            Log.e("===========","-============" + params1.toString());
            Object response  = client.invoke("call", sessionToken, "restapi.updateFeedbackResponse",new Object[]{params1});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }

    /**
     * Builds a fresh map, so nothing the caller owns is mutated. customerid, flag and cityId are
     * put after the device keys; none of the keys overlap, so the order has no effect. Every
     * Exception becomes code 10.
     */
    public ApiResponse getUserData(Context activity,String customerId, String flag, String city_id) {
        ApiResponse r = new ApiResponse();
        context = activity;
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            Map<String, String> params1 = new HashMap<String, String>();
            addDeviceParams(params1);
            params1.put("customerid", customerId);
            params1.put("flag", flag);
            params1.put("cityId", city_id);
            Log.e("=--------","=-=============" + params1.toString());
            Object[] parms = new Object[]{sessionToken, "restapi.getUserData", new Object[]{params1}};
            // Concatenating an Object[] prints the array's identity string, not its elements.
            Log.w(" Request>>>> ", "" + parms);
            Object response = client.invoke("call", parms);
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
            Log.w(" Error getCustomerInfo ", e.toString());
        }
        return r;
    }
    /**
     * Sends the order map to restapi.createOrderNew after adding device keys to the caller's map;
     * only RpcException is caught.
     */
    public ApiResponse createOrder(HashMap<String, String> params1, String carId) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            String sessionToken = getSessionId();
            client = RpcClientFactory.create();
            addDeviceParams(params1);
            Log.e("----------","------------" + params1.toString());
            Object response  = client.invoke("call", sessionToken, "restapi.createOrderNew",new Object[]{params1});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * Nests the caller's address fields under "addressdata" beside cityId and customerid, so the
     * server receives one outer map; device fields go only on the outer map, not inside the
     * address data.
     */
    public ApiResponse createCustomerAddress(HashMap<String, String> hashMap, String cities, String customer_id) {
        ApiResponse response = new ApiResponse();
        JsonRpcClient rpcClient = null;
        try {
            rpcClient = RpcClientFactory.create();
            String userKey = getSessionId();
            HashMap<String, Object> map = new HashMap<>();
            map.put("cityId",cities);
            map.put("customerid",customer_id);
            map.put("addressdata",hashMap);
            addDeviceInfo(map);
            System.out.println("User Address :"+map);
            System.out.println("User Address :"+new Gson().toJson(map));
            Object result = rpcClient.invoke("call", userKey, "restapi.createCustomerAddress", new Object[]{map});
            response = toResponse(result);
            response.code = 9;
        } catch (Exception e) {
            response.code = 10;
            response.body = e.toString();
        }
        return response;
    }
    /**
     * The map is sent as given plus device fields; customerId and addressId are not placed in the
     * request by this method.
     */
    public ApiResponse updateCustomerAddress(String customerId, String addressId, HashMap<String, Object> hashMap) {
        ApiResponse response = new ApiResponse();
        JsonRpcClient rpcClient = null;
        try {
            rpcClient = RpcClientFactory.create();
            String userKey = getSessionId();
            addDeviceInfo(hashMap);
            Object result = rpcClient.invoke("call", userKey, "restapi.updateCustomerAddress", new Object[]{hashMap});
            // result.toString() throws NullPointerException on a null reply; the generic catch
            // turns that into code 10.
            System.out.println(" Response>> " +result.toString());
            response = toResponse(result);
            response.code = 9;
        } catch (Exception e) {
            response.code = 10;
            response.body = e.toString();
        }
        return response;
    }
    /**
     * params1 is logged before device keys are added, so the log shows only the caller's own
     * entries.
     */
    public ApiResponse changeOrderState(HashMap<String, String> params1) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            Log.e("=in Connection=====","=====" + params1.toString());
            addDeviceParams(params1);
            Object response  = client.invoke("call", sessionToken, "restapi.changeOrderState",new Object[]{params1});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    public ApiResponse deleteCustomerAddress(HashMap<String, String> hashMap, String customer_id) {
        ApiResponse response = new ApiResponse();
        JsonRpcClient rpcClient = null;
        try {
            rpcClient = RpcClientFactory.create();
            String userKey = getSessionId();
            HashMap<String, Object> map = new HashMap<>();
            map.put("customerid",customer_id);
            // addressdata holds the map's toString text, not a nested map.
            map.put("addressdata",hashMap.toString());
            // The raw Map cast lets the String-typed addDeviceParams write into a map declared
            // with Object values.
            addDeviceParams((Map) map);
            System.out.println("User Address :"+map);
            System.out.println("User Address :"+new Gson().toJson(map));
            Object result = rpcClient.invoke("call", userKey, "restapi.deleteCustomerAddress", new Object[]{hashMap});
            System.out.println(" Response>> " +result.toString());
            response = toResponse(result);
            response.code = 9;
        } catch (Exception e) {
            response.code = 10;
            response.body = e.toString();
        }
        return response;
    }
    /**
     * The slot query comes entirely from params1, which gains device keys in place; only
     * RpcException is caught.
     */
    public ApiResponse getSlotsInfo(HashMap<String, String> params1, String city) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            String sessionToken = getSessionId();
            client = RpcClientFactory.create();
            addDeviceParams(params1);
            Object response  = client.invoke("call", sessionToken, "restapi.slotsInfo",new Object[]{params1});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * Sends params1 plus device keys to restapi.cartInfo; other exceptions than RpcException reach
     * the caller.
     */
    public ApiResponse getCartInfo(HashMap<String, String> params1) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;

        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceParams(params1);
            Object response  = client.invoke("call", sessionToken, "restapi.cartInfo",new Object[]{params1});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {
            Log.e("0000=---"," getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * Removes one product. anonymous_customer selects the identifier key: 0 or 2 send customer_id
     * as "customerid", and any other value (for example 1) sends it as "cartId". The token is
     * fetched inline as an argument, after the client is created.
     */
    public ApiResponse deleteProductFromCart(ApiRequest req, String customer_id, int anonymous_customer, String city_id) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            Map<String, Object> params1 = new HashMap<String, Object>();

            client = RpcClientFactory.create();
            if(anonymous_customer==0)
                params1.put("customerid", customer_id);
            else{ if(anonymous_customer==2){

                Log.d("Kai user :",customer_id);
                params1.put("customerid", customer_id);
            }else{
                Log.d("Kai cart :",customer_id);
                params1.put("cartId", customer_id);
            }}
            addDeviceInfo(params1);
            // The payload conversion runs after the device fields are added; any exception from
            // toPayload is caught as a generic Exception and becomes code 10.
            params1.put("products",ApiUtils.toPayload(req));
            params1.put("cityId",city_id);
            Object response = client.invoke("call", getSessionId(), "restapi.deleteProductFromCart", new Object[]{params1});
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * Same as the single-request overload, but the product maps are placed in the request
     * unchanged instead of being converted through ApiUtils.
     */
    public ApiResponse deleteProductFromCart(ArrayList<android.support.v4.util.ArrayMap> products, String customer_id, int anonymous_customer, String city_id) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        List<android.support.v4.util.ArrayMap> productsObj = new ArrayList<android.support.v4.util.ArrayMap>();
        try {
            Map<String, Object> params1 = new HashMap<String, Object>();

            client = RpcClientFactory.create();
            if(anonymous_customer==0)
                params1.put("customerid", customer_id);
            else{ if(anonymous_customer==2){

                Log.d("Kai user :",customer_id);
                params1.put("customerid", customer_id);
            }else{
                Log.d("Kai cart :",customer_id);
                params1.put("cartId", customer_id);
            }
            }
            params1.put("products",products);
            params1.put("cityId",city_id);
            // Here device fields are added after products and cityId; the keys do not overlap, so
            // the order has no effect on the payload.
            addDeviceInfo(params1);
            Object response = client.invoke("call", getSessionId(), "restapi.deleteProductFromCart", new Object[]{params1});
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * List form of the removal: every ApiRequest is converted by ApiUtils.toPayloads into a single
     * "products" entry.
     */
    public ApiResponse deleteProductFromCart(List<ApiRequest> req, String customer_id, int anonymous_customer, String city_id) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            Map<String, Object> params1 = new HashMap<String, Object>();

            client = RpcClientFactory.create();
            if(anonymous_customer==0)
                params1.put("customerid", customer_id);
            else{ if(anonymous_customer==2){

                Log.d("Kai user :",customer_id);
                params1.put("customerid", customer_id);
            }else{
                Log.d("Kai cart :",customer_id);
                params1.put("cartId", customer_id);
            }}
            params1.put("products",ApiUtils.toPayloads(req));
            params1.put("cityId",city_id);
            addDeviceInfo(params1);
            Object[] args = new Object[]{params1};
            // Token, method name and the one-element argument array are assembled first and handed
            // to invoke as the argument list.
            Object[] parms = new Object[]{getSessionId(), "restapi.deleteProductFromCart", args};
            System.out.println(" add pro "+args);
            // toPayloads runs a second time here just for printing, separate from the conversion
            // already stored in params1.
            System.out.println(" add pro "+ApiUtils.toPayloads(req));
            Object response = client.invoke("call", parms);
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * Adds one product. Identifier selection is the same as in deleteProductFromCart: 0 or 2 mean
     * "customerid", any other value means "cartId".
     */
    public ApiResponse addProductToCart(ApiRequest req, String customer_id, int anonymous_customer, String city_id) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            Map<String, Object> params1 = new HashMap<String, Object>();

            client = RpcClientFactory.create();
            if(anonymous_customer==0)
                params1.put("customerid", customer_id);
            else{ if(anonymous_customer==2){

                Log.d("Kai user :",customer_id);
            params1.put("customerid", customer_id);
            }else{
                    Log.d("Kai cart :",customer_id);
            params1.put("cartId", customer_id);
            }}
            params1.put("products",ApiUtils.toPayload(req));
            params1.put("cityId",city_id);
            addDeviceInfo(params1);
            Object[] args = new Object[]{params1};
            Object[] parms = new Object[]{getSessionId(), "restapi.addProductToCart", args};
            System.out.println(" add pro "+args);
            System.out.println(" add pro "+ ApiUtils.toPayload(req));
            Object response = client.invoke("call", parms);
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }
    /**
     * List form of the add: all requests become one "products" entry, and the same rule chooses
     * between customerid and cartId.
     */
    public ApiResponse addProductToCart(List<ApiRequest> req, String customer_id, int anonymous_customer, String city_id) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            Map<String, Object> params1 = new HashMap<String, Object>();

            client = RpcClientFactory.create();
            if(anonymous_customer==0)
                params1.put("customerid", customer_id);
            else{ if(anonymous_customer==2){

                Log.d("Kai user :",customer_id);
                params1.put("customerid", customer_id);
            }else{
                Log.d("Kai cart :",customer_id);
                params1.put("cartId", customer_id);
            }}
            params1.put("products",ApiUtils.toPayloads(req));
            params1.put("cityId",city_id);
            addDeviceInfo(params1);
            Object[] args = new Object[]{params1};
            Object[] parms = new Object[]{getSessionId(), "restapi.addProductToCart", args};
            System.out.println(" add pro "+args);
            System.out.println(" add pro "+ ApiUtils.toPayloads(req));
            Object response = client.invoke("call", parms);
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * Sends a coupon code for a customer. couponcode is put after the device fields, but the keys
     * differ, so the order has no effect. Every Exception becomes code 10.
     */
    public ApiResponse applyCoupon(Context activity,String customer_id,String flag, String coupon_code){
        ApiResponse r = new ApiResponse();
        context = activity;
        JsonRpcClient client;
        try {

            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            Map<String, String> params = new HashMap<String, String>();
            params.put("customerid", customer_id);
            params.put("flag", flag);
            addDeviceParams(params);
            params.put("couponcode",coupon_code);
            System.out.println("Coupon request"+params.toString());

            Object[] parms = new Object[]{
                    sessionToken, "restapi.applyCoupon", new Object[]{params}};
            Log.w(" Coupon Info>>>> ", "" + parms);
            Object response = client.invoke("call", parms);
            r = toResponse(response);
            r.code = 9;
        }catch (Exception e){
            Log.w(" Error getCustomerInfo ", e.toString());
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * This request names the customer with the key "customerId" (capital I), while the other
     * methods in this class use "customerid"; the amount is sent as the caller's string without
     * parsing.
     */
    public ApiResponse applyCancelWallet(Context activity,String customer_id,String amount, String flag, String city_id){
        ApiResponse r = new ApiResponse();
        context = activity;
        JsonRpcClient client;
        try {

            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            Map<String, String> params = new HashMap<String, String>();
            params.put("customerId", customer_id);
            params.put("flag",flag);
            params.put("amount", amount);
            params.put("cityId", city_id);
            addDeviceParams(params);
            Log.e("----------","========"+params.toString());

            Object[] parms = new Object[]{
                    sessionToken, "restapi.applyCancelWallet", new Object[]{params}};
            Log.e(" wallet Info>>>> ", "" + parms);
            Object response = client.invoke("call", parms);
            r = toResponse(response);
            r.code = 9;
        }catch (Exception e){
            e.printStackTrace();
            r.code = 10;
            Log.e(" Error getCustomerInfo ", e.toString());
            r.body = e.toString();
        }
        return r;
    }
    /**
     * cityId overwrites any cityId already in the caller's map, and device keys are then added in
     * place.
     */
    public ApiResponse getProductList(HashMap<String, String> params, String city_id) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            params.put("cityId", city_id);
            Log.e("=in Connection=====","=====" + params.toString());
            addDeviceParams(params);
            Object response  = client.invoke("call", sessionToken, "restapi.productList",new Object[]{params});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * No device fields are added, so the map is sent exactly as the caller built it.
     */
    public ApiResponse updateDeviceToken(HashMap<String, String> params1, Context context_) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        context = context_;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            Log.e("-------------","-------" + params1.toString());
            Object response  = client.invoke("call", sessionToken, "restapi.updateDeviceToken",new Object[]{params1});
            r = toResponse(response);
            // body cannot be null here, because toResponse always stores a Gson string, which is
            // "null" for a null reply.
            System.out.println("Response >>>" +r.body.toString());
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
            Log.w(" Error getCustomerInfo ", e.toString());
        }
        return r;
    }
    /**
     * Sends params1 plus device keys; every Exception becomes code 10.
     */
    public ApiResponse removeCustomWishlist(HashMap<String, String> params1) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceParams(params1);
            Object response  = client.invoke("call", sessionToken, "restapi.removeCustomWishlist",new Object[]{params1});
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
            Log.w(" Error getCustomerInfo ", e.toString());
        }
        return r;
    }

    /**
     * cityId is put after the device fields; only RpcException is caught, so other failures reach
     * the caller.
     */
    public ApiResponse addProductsToWishlist(HashMap<String, Object> params,Context activity, String cityId) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        context = activity;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceInfo(params);
            params.put("cityId", cityId);
            Object response = client.invoke("call", sessionToken, "restapi.addProductsToWishlist", new Object[]{params});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            System.out.println(" Response>> " + r.body);
            r.code = 9;
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error " + rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * Same remote method as removeWishlistProductsAndCache, but it accepts any Map and writes
     * nothing to the cache.
     */
    public ApiResponse removeProductsFromWishlist(Map<String, Object> params,Context activity) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        context = activity;
        try {
            String sessionToken = getSessionId();
            client = RpcClientFactory.create();
            addDeviceInfo(params);
            Object response = client.invoke("call", sessionToken, "restapi.removeProductsFromWishlist", new Object[]{params});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            System.out.println(" Response>> " + r.body);
            r.code = 9;
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error " + rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * After a success the reply is cached under "wishlist_customer_response", the same key
     * getCustomerWishlists writes, so whichever of the two ran last holds that entry.
     */
    public ApiResponse removeWishlistProductsAndCache(HashMap<String, Object> params, Context activity) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        context = activity;
        try {
            String sessionToken = getSessionId();
            client = RpcClientFactory.create();
            addDeviceInfo(params);
            Object response = client.invoke("call", sessionToken, "restapi.removeProductsFromWishlist", new Object[]{params});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            System.out.println(" Response>> " + r.body);
            r.code = 9;
            saveToPreferences(activity,"wishlist_customer_response",r.body);
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error " + rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }


    public ApiResponse getCity() {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            Log.d("Connection", "before session ....");
            String sessionToken = getSessionId();
            // Only whether the token is null is logged; its value stays out of the log.
            Log.d("Session Token", "sessionId is : " + (sessionToken == null ? "null" : "[hidden]"));
            client = RpcClientFactory.create();
            // The city list request sends no parameter array and no device fields.
            Object response  = client.invoke("call", sessionToken, "restapi.getCities");
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {

            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    public ApiResponse forgotPassword(HashMap<String, String> params1) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceParams(params1);
            Object response  = client.invoke("call", sessionToken, "restapi.forgotPassword",new Object[]{params1});
            // Code 9 comes from toResponse alone, since this method does not set it again.
            r = toResponse(response);
        } catch (Exception e) {
            Log.w(" Error getCustomerInfo ", e.toString());
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * Sends the caller's map, plus device keys, to restapi.getUserData and, on success, caches the
     * reply under "order_response_" followed by the city stored in prefs (for stored "5",
     * "order_response_5").
     */
    public ApiResponse getOrderResponse(Context activity,HashMap<String, String> hashMap) {

        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            context = activity;
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceParams(hashMap);
            Log.e("=--------","=-=============" + hashMap.toString());
            Object[] parms = new Object[]{sessionToken, "restapi.getUserData", new Object[]{hashMap}};
            Log.w(" Request>>>> ", "" + parms);
            Object response = client.invoke("call", parms);
            r = toResponse(response);
            r.code = 9;
            saveToPreferences(context, "order_response_" + prefs.getString("cityId", ""), r.body.toString());
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
            Log.w(" Error getCustomerInfo ", e.toString());
        }
        return r;

    }
    /**
     * cityId is put after the device fields and overwrites any cityId the caller supplied.
     */
    public ApiResponse getCustomWishlist(HashMap<String, String> params1, Context activity, String cityId) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            context = activity;
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceParams(params1);
            params1.put("cityId", cityId);
            Log.e("-------------","-------" + params1.toString());
            Object response  = client.invoke("call", sessionToken, "restapi.customWishlist",new Object[]{params1});
            r = toResponse(response);
            System.out.println("Response >>>" +r.body.toString());
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            Log.w(" Error getCustomerInfo ", e.toString());
            r.body = e.toString();
        }
        return r;
    }
    /**
     * Sends params1 plus device keys to restapi.editWishlist; every Exception becomes code 10.
     */
    public ApiResponse editWishlist(HashMap<String, String> params1, Context activity) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        context = activity;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceParams(params1);
            Log.e("-------------","-------" + params1.toString());
            Object response  = client.invoke("call", sessionToken, "restapi.editWishlist",new Object[]{params1});
            r = toResponse(response);
            System.out.println("Response >>>" +r.body.toString());
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            Log.w(" Error getCustomerInfo ", e.toString());
            r.body = e.toString();
        }
        return r;
    }

    /**
     * Unlike getHomePage, the clear-and-retry path runs on any Exception, not only RpcException.
     * Device keys are put into params1 again on the retry; put just overwrites them with the same
     * values.
     */
    public ApiResponse getCategoryTree(HashMap<String, String> params1) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            Log.d("session","sessionId: " + (sessionToken == null ? "null" : "[hidden]"));
            // Each entry of the caller's map is logged before device keys are added.
            for (Map.Entry<String, String> entry : params1.entrySet()) {
                Log.d("Iterate map: ",entry.getKey()+"/"+entry.getValue());
            }
            addDeviceParams(params1);
            Object response  = client.invoke("call", sessionToken, "restapi.categoryTree",new Object[]{params1});
            r = toResponse(response);
            Log.d("CATEGORYTREE LIST :",r.body.toString());
            r.code = 9;

        }catch (Exception e) {
            // The stored session may be stale: clear it and retry once
            saveSessionToken("");
            Log.w(" Error checkCustomer ", e.toString());
            try {
                client = RpcClientFactory.create();
                String sessionToken = getSessionId();
                addDeviceParams(params1);
                Object response  = client.invoke("call", sessionToken, "restapi.categoryTree",new Object[]{params1});
                r = toResponse(response);
                Log.d("CATEGORYTREE LIST :",r.body.toString());
                r.code = 9;

            }catch (Exception e1){
                r.code = 10;
                // On a second failure the body reports the first exception, e, while the log shows
                // the retry's e1.
                r.body = e.toString();
                Log.w(" Error checkCustomer ", e1.toString());
            }

        }
        return r;
    }
    /**
     * Calls restapi.authorize with a String-valued map; only RpcException is caught.
     */
    public ApiResponse authorize(HashMap<String, String> params) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceParams(params);
            Gson gson = new Gson();
            Object response  = client.invoke("call", sessionToken, "restapi.authorize",new Object[]{params});
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (RpcException rpcEx) {
            Log.e("0000=---"," getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * cityId overwrites any caller value after the device keys are added. On success the reply is
     * cached under "wishlist_customer_response".
     */
    public ApiResponse getCustomerWishlists(Context activity,HashMap<String, String> params, String cityId) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            context = activity;
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceParams(params);
            params.put("cityId", cityId);
            Object[] path = new Object[]{sessionToken, "restapi.getAllCustomerWishlists", new Object[]{params}};
            Object response = client.invoke("call",path);
            r = toResponse(response);
            Log.e("wish_responseeeeeee", path.toString() + r.body.toString() +"iiiiiiiiiiiiiiiiiiiii");
            System.out.println("Response All Wish>>" + path.toString() + r.body.toString());
            r.code = 9;
            saveToPreferences(activity,"wishlist_customer_response", r.body);
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
            Log.w(" Error getCustomerInfo ", e.toString());
        }
        return r;
    }

    /**
     * Only customerid, cityId and the device fields go into the request; appType and fcmToken are
     * not placed in it.
     */
    public ApiResponse getCustomerNotifications(Context activity, String cityId, String customerId, String appType, String fcmToken) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            context = activity;
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            Map<String, String> params = new HashMap<>();
            params.put("customerid", customerId);
            params.put("cityId", cityId);
            addDeviceParams(params);
            Log.e(" Request>>>> ", ""+params.toString());
            Object response = client.invoke("call", sessionToken, "restapi.getAllCustomerNotifications", new Object[]{params});
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            Log.w(" Error getCustomerInfo ", e.toString());
            r.body = e.toString();
        }
        return r;
    }

    /**
     * Builds a fresh map, so the caller owns nothing that is mutated; customerid is put after the
     * device fields, with no overlap.
     */
    public ApiResponse getCustomerCoupons(Context activity, String customerId) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            context = activity;
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            Map<String, String> params = new HashMap<String, String>();
            addDeviceParams(params);
            params.put("customerid", customerId);
            Object response = client.invoke("call", sessionToken, "restapi.getAllCustomerCoupons", new Object[]{params});
            r = toResponse(response);
            System.out.println("Response >>>" +r.body.toString());
            r.code = 9;
        } catch (Exception e) {
            Log.w(" Error getCustomerInfo ", e.toString());
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }
    /**
     * The reply is stored with saveToCache through the context field, which is the constructor's
     * context unless a later method replaced it.
     */
    public ApiResponse getTopSearchTerms(){
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            String sessionToken = getSessionId();
            client = RpcClientFactory.create();
            Object response  = client.invoke("call", sessionToken, "restapi.topSearchTerms");
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
            saveToCache(context,"top_search_response",r.body);
        } catch (RpcException rpcEx) {
            System.out.println(" getCategoryInfo Error "+rpcEx.toString());
            r.code = 10;
            r.body = rpcEx.toString();
        }
        return r;
    }
    /**
     * cityId is written into the caller's map before device keys, and every Exception becomes code
     * 10.
     */
    public ApiResponse getSearchTerms(HashMap<String, String> params1, String cityId) {
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            String sessionToken = getSessionId();
            params1.put("cityId", cityId);
            client = RpcClientFactory.create();
            addDeviceParams(params1);
            Log.e("-----","p------Searches------" + params1.toString());
            Object response  = client.invoke("call", sessionToken, "restapi.getSearchTerms",new Object[]{params1});
            r = toResponse(response);
            r.code = 9;

        } catch (Exception e) {
            Log.e("------"," getHomeProductsList Error "+e.toString());
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * ArrayMap form of the add: products go in unchanged, with the same 0-or-2 rule for customerid
     * versus cartId; reqObj is never filled.
     */
    public ApiResponse addProductToCart(ArrayList<android.support.v4.util.ArrayMap> products, String customer_id, int anonymous_customer, String city_id) {
        ArrayList<ApiRequest> reqObj= new ArrayList<ApiRequest>();
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            Map<String, Object> params1 = new HashMap<String, Object>();

            client = RpcClientFactory.create();
            if(anonymous_customer==0)
                params1.put("customerid", customer_id);
            else{ if(anonymous_customer==2){
                params1.put("customerid", customer_id);
            }else{
                params1.put("cartId", customer_id);
            }
            }
            params1.put("products",products);
            params1.put("cityId",city_id);
            addDeviceInfo(params1);
            Object response = client.invoke("call", getSessionId(), "restapi.addProductToCart", new Object[]{params1});
            r = toResponse(response);
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * Stores the body as JSON text through the CacheManager singleton's putJson, not through the
     * prefs field.
     */
    public void saveToPreferences(Context activity,String key,String value){
        CacheManager cache = CacheManager.getInstance(activity);
        cache.putJson(key,value);
    }
    /**
     * Like saveToPreferences but stores through putJsonArray; getTopSearchTerms is its only caller
     * here.
     */
    public void saveToCache(Context activity,String key,String value){
        CacheManager cache = CacheManager.getInstance(activity);
        cache.putJsonArray(key,value);
    }

    /**
     * Calls the same remote method as authorize, but takes an Object-valued map and turns every
     * Exception into code 10.
     */
    public ApiResponse checkCustomer(HashMap<String, Object> params1){
        ApiResponse r = new ApiResponse();
        JsonRpcClient client;
        try {
            client = RpcClientFactory.create();
            String sessionToken = getSessionId();
            addDeviceInfo(params1);
            Object response  = client.invoke("call", sessionToken, "restapi.authorize",new Object[]{params1});
            r = toResponse(response);
            Log.d("Response :",r.body.toString());
            r.code = 9;
        } catch (Exception e) {
            r.code = 10;
            r.body = e.toString();
            Log.w(" Error checkCustomer ", e.toString());
        }
        return r;
    }

 /**
  * Logs each caller entry, then sends the map to restapi.productList like getProductList, but
  * without setting cityId; every Exception becomes code 10.
  */
 public ApiResponse getProducts(HashMap<String, String> params){
     JsonRpcClient client;
     ApiResponse r = new ApiResponse();
     for (Map.Entry<String, String> entry : params.entrySet()) {
         Log.d("Nils", entry.getKey()+ " : " + entry.getValue());
     }
        try {
            String sessionToken = getSessionId();
            client = RpcClientFactory.create();
            addDeviceParams(params);
            Object response  = client.invoke("call", sessionToken, "restapi.productList",new Object[]{params});
            Gson gson = new Gson();
            r.body = gson.toJson(response);
            r.code = 9;
        } catch (Exception e) {
            System.out.println(" getHomeProductsList Error "+e.toString());
            r.code = 10;
            r.body = e.toString();
        }
        return r;
    }

    /**
     * Writes the same three device keys as addDeviceParams into an Object-valued map. put
     * overwrites any caller values under these keys, "os" is always "android", and missing
     * preferences yield "".
     */
    protected void addDeviceInfo(Map<String, Object> params){
        params.put("os" ,"android");
        params.put("UniqueID" ,prefs.getString("InstanceID",""));
        params.put("deviceToken" ,prefs.getString("Token",""));
    }
    /**
     * String-typed twin of addDeviceInfo with the same keys, sources and "" defaults; which one a
     * method calls depends only on the declared value type of its map.
     */
    protected void addDeviceParams(Map<String, String> params){
        params.put("os" ,"android");
        params.put("UniqueID" ,prefs.getString("InstanceID",""));
        params.put("deviceToken" ,prefs.getString("Token",""));
    }

}
