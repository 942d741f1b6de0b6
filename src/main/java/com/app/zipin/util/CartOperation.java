/*
 * Handles one product's add-or-remove cart change: it sends the change to the server through
 * ApiClient, then saves the returned cart in preferences and updates the cart badge. It plugs into
 * the ProcessItem and AsyncProcessRunner framework. canChainWith folds another request for the
 * same product into this one, chainFrom gathers other operations into cartEntries for a batched
 * request, execute makes the ApiClient call into dataSource, and finish applies the result.
 * Preferences are the shared state: cartId, cityId, customerid and the Login flag choose the
 * request form, and finish writes items_count, cartId and cartItems back. The started flag, set by
 * chainFrom and cleared by getNext, decides whether execute sends the batch or the single
 * cartItem.
 */
package com.app.zipin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.data2.Product;
import com.app.zipin.model.ApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartOperation extends ProcessItem {
    /**
     * Single-product request reused by execute, which overwrites its id and quantity from the
     * fields below on each run.
     */
    ApiRequest cartItem;
    int productId;
    /**
     * Kept non-negative; the direction is held in requestType, which setQuantity sets and
     * canChainWith may flip.
     */
    int quantity;
    String productName;
    String cartId;
    ProductAdapter adapter;
    CartListener cartListener;
    /**
     * Batch gathered by chainFrom; cancel merges entries that share a product id and getNext
     * empties it.
     */
    ArrayList<ApiRequest> cartEntries;
    ArrayList<Product> items;

    public CartOperation(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
        cartItem = new ApiRequest();
        taskRunner=new AsyncProcessRunner();
        failed=true;
        items=new ArrayList<>();
        cartEntries=new ArrayList<>();
        done=true;
        started=false;
    }

    /**
     * Rebuilds items from the cartItems JSON saved by finish or CartFetchTask, one Product for
     * each entry of cartInfo.items. An empty string leaves items as they were, and so does JSON
     * without cartInfo.items, since productsArray then stays null. A bad field in one entry is
     * logged, and that Product is still added without the field.
     */
    private void parseCartItems() {
        String jsonText=prefs.getString("cartItems","");
        if (!jsonText.equals("")) {
            JSONObject jsonObject=null;
            JSONArray productsArray=null;
            try {
                jsonObject=new JSONObject(prefs.getString("cartItems",""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                productsArray=jsonObject.getJSONObject("cartInfo").getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (productsArray!=null) {
                items.clear();
                for (int i=0;i<productsArray.length();i++) {
                    Product product=new Product();
                    try {
                        product.setReviewCount(productsArray.getJSONObject(i).getInt("product_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        product.setSortOrder(productsArray.getJSONObject(i).getInt("qty"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    items.add(product);
                }
            }
        }
    }

    public CartOperation setProductId(int productId) {
        this.productId=productId;
        return this;
    }

    public CartOperation setCallback(ProductAdapter callback) {
        this.adapter=callback;
        return this;
    }

    @Override
    public ProductAdapter getResult() {
        return adapter;
    }

    @Override
    public void chainFrom(ProcessItem next) {
        // The argument must be a CartOperation, or the cast throws ClassCastException.
        CartOperation c= (CartOperation) next;
        ApiRequest item=new ApiRequest();
        item.setProductId(String.valueOf(c.productId));
        // Records the other operation's quantity. setQuantity keeps quantity non-negative, so the
        // message branch below reads the request type instead.
        item.setQuantity(String.valueOf(c.quantity));
        cartEntries.add(item);
        if (cartListener!=null) {
            String message=c.productName;
            if (c.requestType==RequestType.CartEventAdd)
                message+=" added to Cart";
            else
                message+=" deducted from Cart";
            cartListener.onMessage(message);
        }
        // From here on, execute sends cartEntries rather than cartItem, until getNext resets the
        // flag.
        started=true;
    }

    public CartOperation loadCart() {
        // Until this runs cartId is null, so both hasNext and isCancelled return false.
        cartId=prefs.getString("cartId","");
        parseCartItems();
        return this;
    }

    /**
     * A positive value means add, while zero or negative means delete: -3 stores quantity 3 as
     * CartEventDelete, and 0 stores a delete of 0, which isReady reports as true.
     */
    public CartOperation setQuantity(int quantity) {
        if (quantity>0)
            requestType=RequestType.CartEventAdd;
        else
            requestType=RequestType.CartEventDelete;
        this.quantity=quantity;
        if (this.quantity<0)
            this.quantity=-this.quantity;
        return this;
    }

    @Override
    public boolean canChainWith(ProcessItem next) {
        // Merges only with the same product. A request of the same type adds its quantity; an
        // opposite one subtracts it. For example, add 2 then delete 3 leaves a delete of
        // quantity 1.
        CartOperation c= (CartOperation) next;
        // This operation is changed in place only when the products match; returning false leaves
        // it untouched.
        boolean result=productId==c.productId;
        if (result) {
            if (requestType==c.requestType)
                quantity=quantity+c.quantity;
            else {
                // Equal amounts cancel to 0 and keep this request type, so add 2 followed by
                // delete 2 leaves an add of 0.
                quantity=quantity-c.quantity;
                if (quantity<0) {
                    quantity=-quantity;
                    requestType=c.requestType;
                }
            }
        }
        return result;
    }

    @Override
    public void prepare() {
        taskRunner.onRequestDone(this);
    }

    @Override
    public boolean hasNext() {
        // True once loadCart found a non-empty cartId; finish clears it when the server reports an
        // inactive cart.
        return cartId!=null && !cartId.equals("");
    }

    @Override
    public boolean isReady() {
        // True when merging has netted the change to zero, for example add 1 followed by delete 1.
        return quantity==0;
    }

    @Override
    public void cancel() {
        // merge entries of the same product and drop the duplicates
        ArrayList<ApiRequest> removeList = new ArrayList<ApiRequest>();
        // Duplicates are collected first and removed after both loops so the indices stay stable
        // during the scan. For three entries of one product with 1, 2 and 3, the first ends at 6.
        // Integer.valueOf throws NumberFormatException on a non-numeric quantity.
        for(int i=0; i<cartEntries.size();i++) {
            for(int j=i+1; j<cartEntries.size();j++) {
                if(cartEntries.get(i).getProductId().equals(cartEntries.get(j).getProductId())){
                    int qty1=Integer.valueOf(cartEntries.get(i).getQuantity());
                    int qty2=Integer.valueOf(cartEntries.get(j).getQuantity());
                    cartEntries.get(i).setQuantity(String.valueOf(qty1+qty2));
                    removeList.add(cartEntries.get(j));
                }
            }
        }

        for(int k=0;k<removeList.size();k++){
            cartEntries.remove(removeList.get(k));
        }
    }

    @Override
    public boolean isCancelled() {
        // True whenever loadCart has run, even for an empty stored id, because getString with a ""
        // default only returns null if null was stored.
        return cartId!=null;
    }

    @Override
    public ProcessItem getNext() {
        // Returns this same operation with the batch emptied, so later execute calls send the
        // single cartItem until chainFrom runs again.
        started=false;
        cartEntries.clear();
        return this;
    }

    @Override
    public void execute() {
        // Copied on every run so the request carries any quantity or direction that merging
        // changed.
        cartItem.setProductId(String.valueOf(productId));
        cartItem.setQuantity(String.valueOf(quantity));
        Log.e("=========","=====12345678========"+prefs.getString("cartId",null));
        // There are five request shapes, each sent as an add or a delete by requestType. A guest
        // without a cartId key sends cartItem with an empty id and mode 0. A guest with a cartId
        // sends the batch or cartItem with that id and mode 1. A logged-in user sends the batch
        // with the cartId and mode 1, or a single item with customerid and mode 2. cityId goes
        // with each shape.
        if(!prefs.getBoolean("Login",false)) {
            if (prefs.getString("cartId", null) == null) {
                if (requestType == RequestType.CartEventAdd) {
                    dataSource = new ApiClient(context).addProductToCart(cartItem, "", 0,prefs.getString("cityId",""));
                }
                else {
                    dataSource = new ApiClient(context).deleteProductFromCart(cartItem, "", 0,prefs.getString("cityId",""));
                }
            } else {
                Log.d("CartId", prefs.getString("cartId", null));
                if(started) {
                    if (requestType == RequestType.CartEventAdd)
                        dataSource = new ApiClient(context).
                                addProductToCart(cartEntries, "" + prefs.getString("cartId", null), 1,prefs.getString("cityId",""));
                    else
                        dataSource = new ApiClient(context).
                                deleteProductFromCart(cartEntries, "" + prefs.getString("cartId", null), 1,prefs.getString("cityId",""));
                }
                else {
                    if (requestType == RequestType.CartEventAdd)
                        dataSource = new ApiClient(context).
                                addProductToCart(cartItem, "" + prefs.getString("cartId", null), 1,prefs.getString("cityId",""));
                    else
                        dataSource = new ApiClient(context).
                                deleteProductFromCart(cartItem, "" + prefs.getString("cartId", null), 1,prefs.getString("cityId",""));
                }
            }
        }else{
            if(started) {
                if(requestType==RequestType.CartEventAdd)
                    dataSource = new ApiClient(context).addProductToCart(cartEntries, "" + prefs.getString("cartId", null), 1,prefs.getString("cityId",""));
                else
                    dataSource = new ApiClient(context).deleteProductFromCart(cartEntries, "" + prefs.getString("cartId", null), 1,prefs.getString("cityId",""));
            }
            else{
                if(requestType==RequestType.CartEventAdd)
                    dataSource = new ApiClient(context).addProductToCart(cartItem,prefs.getString("customerid",null), 2,prefs.getString("cityId",""));
                else
                    dataSource = new ApiClient(context).deleteProductFromCart(cartItem,prefs.getString("customerid",null), 2,prefs.getString("cityId",""));
            }
        }

    }

    @Override
    public void finish() {
        JSONObject cartObject = null;
        String itemscount = "";
        boolean isActive=false;
        // A response code of 10 is shown as an alert: the body text if there is one, otherwise a
        // connectivity message.
        if (dataSource.code == 10) {
            if (dataSource.body != null) {
                CartHelper cartHelper = new CartHelper();
                cartHelper.showAlert(this.context, dataSource.body);
            } else {
                CartHelper cartHelper = new CartHelper();
                cartHelper.showAlert(this.context, "Please Check Internet Settings and Try Again");
            }
        } else {
            try {
                cartObject = new JSONObject(dataSource.body.toString());
                // Only a success of 1 changes state; any other value shows the server's message
                // instead. A non-numeric success throws NumberFormatException, which the last
                // catch logs.
                if (Integer.parseInt(cartObject.getString("success")) == 1) {
                    if(prefs.getBoolean("Login", false)) {
                        try {
                            // An inactive cart wipes cartItems, cartId and items_count and resets
                            // this operation's cartId, so hasNext then returns false; a missing
                            // is_active key is caught and treated as an active cart.
                            if(cartObject.getJSONObject("cartInfo").getString("is_active").equalsIgnoreCase("0")){
                                isActive=true;
                                prefs.edit().putString("cartItems", "").commit();
                                prefs.edit().putString("cartId", "").commit();
                                prefs.edit().putString("items_count","").commit();
                                itemscount="-";
                                cartId="";
                            }
                        } catch (Exception e) {
                            isActive=false;
                        }
                        if (isActive == false) {
                            // Each put is committed on its own, so a failure part-way leaves the
                            // earlier keys already written.
                            prefs.edit().putString("items_count", cartObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                            prefs.edit().putString("cartId", cartObject.getString("cartId").toString()).commit();
                            prefs.edit().putString("cartItems", cartObject.toString()).commit();
                            itemscount = cartObject.getJSONObject("cartInfo").getString("itemscount");
                        }

                        // The badge hides only for an empty string; any other text, including "0"
                        // or the "-" set above, is shown.
                        if (itemscount.equalsIgnoreCase("")) {
                            MainActivity.cartBadge.setVisibility(View.GONE);
                        } else {
                            MainActivity.cartBadge.setVisibility(View.VISIBLE);
                            MainActivity.cartBadge.setText(itemscount);
                        }
                        prefs.edit().commit();
                        ApiUtils.setLastResponse(cartObject);
                        Integer.valueOf(cartItem.getProductId()).intValue();
                    }else{
                        // Guests store the response without the active check, and again each key
                        // is committed separately.
                        prefs.edit().putString("items_count", cartObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                        prefs.edit().putString("cartId", cartObject.getString("cartId").toString()).commit();
                        prefs.edit().putString("cartItems", cartObject.toString()).commit();
                        prefs.edit().commit();
                        if (cartObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {
                            MainActivity.cartBadge.setVisibility(View.GONE);
                        } else {
                            MainActivity.cartBadge.setVisibility(View.VISIBLE);
                            MainActivity.cartBadge.setText(cartObject.getJSONObject("cartInfo").getString("itemscount").toString());
                        }
                        ApiUtils.setLastResponse(cartObject);
                        Integer.valueOf(cartItem.getProductId()).intValue();
                    }
                } else {
                    CartHelper cartHelper = new CartHelper();
                    cartHelper.showAlert(this.context, "" + cartObject.getString("message"));
                }
            } catch (JSONException e) {
                // Any failure while applying the response is only logged, including a missing key
                // or a null body, and writes already made stay in place.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
