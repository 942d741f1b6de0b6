/*
 * Lists the products of an earlier order and lets the user put them back into the cart.
 * onCreateView parses the JSON array passed in the "wishList" argument into CartItem rows, and
 * ProductAdapter draws each row. Each row reads the cart JSON cached in preferences under
 * "cartItems" to choose between an add button and a plus/minus counter. Every cart change fills
 * the shared cartParams list and removeMode flag and then starts SendCartTask, which reads both in
 * the background. On success the task stores the returned cart in preferences and refreshes the
 * list and the MainActivity cart badge, so rows show the new quantities.
 */
package com.app.zipin.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.data2.Product;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.util.CartHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviousOrderProductsList extends Fragment {
    Typeface typeface;
    Bundle myBundle;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String wishListJson;
    Button addToCartButton;
    JSONArray wishListArray;
    ProgressDialog progressDialog;
    ProductAdapter adapter;
    public ArrayList<Product> cartItems = new ArrayList<>();
    Context context;
    ArrayList<CartItem> products = new ArrayList<>();
    static ImageLoader imageLoader;
    ListView listView;
    /**
     * Chooses between ApiClient.deleteProductFromCart (true) and addProductToCart (false) in
     * SendCartTask; every click handler sets it before starting the task.
     */
    boolean removeMode = false;

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar title comes from the "wishListName" argument, so the fragment expects
        // getArguments() to be non-null.
        MainActivity.toolbar.setTitle(myBundle.getString("wishListName"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Request body for the next SendCartTask: one map per product, each holding "qty" and "id".
     * Handlers clear it before refilling, so a request never carries entries from an earlier
     * click.
     */
    ArrayList<android.support.v4.util.ArrayMap> cartParams = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.wishlist_products, null);
        listView = (ListView) view.findViewById(R.id.MyListView);
        myBundle = getArguments();
        context = getActivity();
        addToCartButton = (Button) view.findViewById(R.id.addtoCart);
        typeface = new FontProvider().loadDisplayFont(context);
        new CartHelper().startDatabaseSync(context, "My Order Products Screen - Android");
        addToCartButton.setTypeface(typeface);
        prefs = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // An absent key yields "", which skips parsing and leaves the list without an adapter.
        wishListJson = myBundle.getString("wishList", "");
        if (!wishListJson.equalsIgnoreCase("")) {
            try {
                wishListArray = new JSONArray(wishListJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each entry must hold every key read below. A missing key throws JSONException, which
            // ends the loop and keeps only the rows built so far.
            if (wishListArray.length() >= 0) {
                try {
                    for (int j = 0; j < wishListArray.length(); j++) {
                        CartItem item = new CartItem();
                        final String unitPrice = wishListArray.getJSONObject(j).getString("unitprice");
                        final String productPrice = wishListArray.getJSONObject(j).getString("regular_price");
                        final String productID = wishListArray.getJSONObject(j).getString("product_id");
                        final String productname = wishListArray.getJSONObject(j).getString("name");
                        final String productQty = wishListArray.getJSONObject(j).getString("qty");
                        final String productThumb = wishListArray.getJSONObject(j).getString("img");
                        final String delivery_time = wishListArray.getJSONObject(j).getString("delivery_time");
                        // The "delivery_time" value is kept in the actual-price field; getView
                        // reads it back from there into the days text.
                        item.setActualPrice(delivery_time);
                        item.setUnitPrice(unitPrice);
                        item.setFinalPrice(productPrice);
                        item.setProductId(productID);
                        item.setName(productname);
                        item.setQty(productQty);
                        item.setThumbnail(productThumb);
                        products.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The adapter is attached only when at least one row was parsed, so an empty order
            // shows an empty list.
            if (products.size() > 0) {
                adapter = new ProductAdapter();
                listView.setAdapter(adapter);

            }

        }
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMode = false;
                if (products.size() > 0) {
                    cartParams.clear();
                    for(int i=0;i<products.size();i++){
                        android.support.v4.util.ArrayMap<String,String> attributesMap = new android.support.v4.util.ArrayMap<>();
                        attributesMap.put("qty", "1");
                        attributesMap.put("id", products.get(i).getProductId().toString());
                        cartParams.add(attributesMap);
                    }

                    new SendCartTask().execute();

                }
            }
        });
        return view;
    }
    class ProductAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count follows the live products list; getItem and getItemId just echo the
            // position.
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call, so all visibility states below start from
            // the layout's defaults.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.previous_orderdetails, null);
            final ImageView img6 = (ImageView) v.findViewById(R.id.itemPic);
            TextView tv1 = (TextView) v.findViewById(R.id.productName);
            ImageView addToCartIV = (ImageView) v.findViewById(R.id.addToDeleteIV);
            ImageView addItem = (ImageView) v.findViewById(R.id.addItem);
            ImageView plusIV = (ImageView) v.findViewById(R.id.plusIV);
            ImageView minusIV = (ImageView) v.findViewById(R.id.minusIV);
            LinearLayout minusPlusLL = (LinearLayout) v.findViewById(R.id.minusPlusLL);
            TextView cNumber = (TextView) v.findViewById(R.id.cNumber);
            TextView regularPrice = (TextView) v.findViewById(R.id.regularPrice);
            TextView currentPrice = (TextView) v.findViewById(R.id.currentPrice);
            TextView days = (TextView) v.findViewById(R.id.days);
            TextView qty = (TextView) v.findViewById(R.id.qty);
            LinearLayout deliveryStatus = (LinearLayout) v.findViewById(R.id.deliveryStatus);
            addToCartIV.setVisibility(View.GONE);
            tv1.setText(products.get(position).getName());
            imageLoader = new ImageLoader(getActivity());
            imageLoader.display(products.get(position).getThumbnail(), img6, getActivity());
            // The unit price is shown as the current price and the final price as the regular
            // price, each with the "Rs. " prefix.
            currentPrice.setText("Rs. "+products.get(position).getUnitPrice());
            regularPrice.setText("Rs. "+products.get(position).getFinalPrice());
            // With no delivery time the whole delivery block is hidden rather than left empty.
            if (products.get(position).getActualPrice() == null) {
                deliveryStatus.setVisibility(View.GONE);
            } else {
                deliveryStatus.setVisibility(View.VISIBLE);
                days.setText(products.get(position).getActualPrice());
            }
            qty.setText("Qty : "+products.get(position).getQty());
            Log.e("1234567890-=", "234567890--------------"+products.get(position).getQty());
            // The cached cart JSON is re-parsed for every row drawn. When the key is empty, no
            // visibility is changed and the layout defaults stay.
            if (!prefs.getString("cartItems", "").equals("")) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(prefs.getString("cartItems", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray finalArray = null;
                try {
                    // The cart layout expected is {"cartInfo":{"items":[...]}}. If it is missing,
                    // finalArray stays null and cartItems ends up empty.
                    finalArray = obj.getJSONObject("cartInfo").getJSONArray("items");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // cartItems is rebuilt from scratch for each row, so it always mirrors the cache
                // at draw time.
                cartItems.clear();
                if (finalArray != null) {
                    for (int i = 0; i < finalArray.length(); i++) {
                        Product p = new Product();
                        try {
                            // The Product's review-count field holds the cart entry's product_id,
                            // and its sort-order field holds the quantity.
                            p.setReviewCount(finalArray.getJSONObject(i).getInt("product_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The quantity comes as a string and must parse as an integer, because
                            // NumberFormatException is not caught here.
                            p.setSortOrder(Integer.parseInt(finalArray.getJSONObject(i).getString("qty")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cartItems.add(p);
                    }

                }
                // Each non-matching cart entry puts the row into add mode; a match sets the final
                // state and stops. Example: cart ids [5, 9] with quantities [2, 0]. Product 5
                // shows the counter with "2"; product 9 is reset to add mode by entry 5 and then
                // matches with quantity 0, so it also shows add.
                if (cartItems.size() > 0) {
                    for (int i = 0; i < cartItems.size(); i++) {
                        // getProductId() must be a numeric string here, since parseInt is not
                        // wrapped in a try block.
                        if (cartItems.get(i).getReviewCount() == Integer.parseInt(products.get(position).getProductId())) {
                            if (cartItems.get(i).getSortOrder() == 0) {
                                addItem.setVisibility(View.VISIBLE);
                                minusPlusLL.setVisibility(View.GONE);
                                plusIV.setVisibility(View.GONE);
                                minusIV.setVisibility(View.GONE);
                            } else {
                                addItem.setVisibility(View.GONE);
                                minusPlusLL.setVisibility(View.VISIBLE);
                                plusIV.setVisibility(View.VISIBLE);
                                minusIV.setVisibility(View.VISIBLE);
                                cNumber.setText("" + cartItems.get(i).getSortOrder());
                            }
                            break;
                        } else {
                            addItem.setVisibility(View.VISIBLE);
                            minusPlusLL.setVisibility(View.GONE);
                            plusIV.setVisibility(View.GONE);
                            minusIV.setVisibility(View.GONE);
                        }
                    }
                }
            }
            addItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds a single unit of this row's product, as a fresh one-entry request.
                    cartParams.clear();
                    android.support.v4.util.ArrayMap<String,String> attributesMap = new android.support.v4.util.ArrayMap<>();
                    attributesMap.put("qty", "1");
                    attributesMap.put("id", products.get(position).getProductId().toString());
                    cartParams.add(attributesMap);
                    removeMode = false;
                    new SendCartTask().execute();


                }
            });
            plusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same request as the add button: the server is asked to add one more unit of
                    // the product.
                    cartParams.clear();
                    android.support.v4.util.ArrayMap<String,String> attributesMap = new android.support.v4.util.ArrayMap<>();
                    attributesMap.put("qty", "1");
                    attributesMap.put("id", products.get(position).getProductId().toString());
                    cartParams.add(attributesMap);
                    removeMode = false;
                    new SendCartTask().execute();

                }
            });
            minusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the same one-unit entry, but removeMode makes SendCartTask call
                    // deleteProductFromCart instead.
                    cartParams.clear();
                    android.support.v4.util.ArrayMap<String,String> attributesMap = new android.support.v4.util.ArrayMap<>();
                    attributesMap.put("qty", "1");
                    attributesMap.put("id", products.get(position).getProductId().toString());
                    cartParams.add(attributesMap);
                    removeMode = true;

                    new SendCartTask().execute();
                }
            });
            return v;
        }
    }
    /**
     * Sends cartParams to the cart API off the UI thread. A modal, non-cancelable progress dialog
     * covers the call from onPreExecute until onPostExecute.
     */
    class SendCartTask extends AsyncTask<Void,Void,Void> {
        ApiResponse response;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Picks the identity passed to ApiClient: a guest with no stored cartId sends "" with
            // mode 0; a guest with a cartId sends that id with mode 1; a logged-in user sends
            // customerid with mode 2. The city id always comes from the "cityId" preference.
            if (!prefs.getBoolean("Login", false)) {
                if (prefs.getString("cartId", null) == null) {
                    if(!removeMode)
                        response = new ApiClient(context).addProductToCart(cartParams, "", 0, prefs.getString("cityId", ""));
                    else
                        response = new ApiClient(context).deleteProductFromCart(cartParams, "", 0, prefs.getString("cityId", ""));
                } else {
                    if(!removeMode)
                        response = new ApiClient(context).addProductToCart(cartParams, "" + prefs.getString("cartId", null), 1, prefs.getString("cityId", ""));
                    else
                        response = new ApiClient(context).deleteProductFromCart(cartParams, "" + prefs.getString("cartId", null), 1, prefs.getString("cityId", ""));
                }
            } else {
                if(!removeMode)
                    response = new ApiClient(context).addProductToCart(cartParams, prefs.getString("customerid", null), 2, prefs.getString("cityId", ""));
                else
                    response = new ApiClient(context).deleteProductFromCart(cartParams, prefs.getString("customerid", null), 2,prefs.getString("cityId", ""));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            // Code 10 is treated as a failed call: the response body is shown if present,
            // otherwise a connectivity hint.
            if (response.code == 10) {
                if(response.body != null){
                    new CartHelper().showAlert(context,response.body);
                }else{
                    new CartHelper().showAlert(context,"Please Check Internet Settings and Try Again");
                }
            } else {
                JSONObject cartObj = null;
                try {
                    cartObj = new JSONObject(response.body.toString());


                    // "success" arrives as a string and is parsed to an integer. Any other value
                    // than 1 shows the server's "message" instead.
                    if(Integer.parseInt(cartObj.getString("success"))==1){
                        // A non-empty message counts as an applied change; an empty message means
                        // the server rejected products, listed in "error_products".
                        if(!cartObj.getString("message").equals("")){
                            // The guest and logged-in branches run identical steps: store the item
                            // count, cartId and full cart JSON, then refresh.
                            if (!prefs.getBoolean("Login", false)) {
                                prefsEditor.putString("items_count", cartObj.getJSONObject("cartInfo").getString("itemscount").toString());
                                prefsEditor.putString("cartId", cartObj.getString("cartId").toString());
                                prefsEditor.putString("cartItems", cartObj.toString());
                                // The cart is committed before notifyDataSetChanged, because
                                // getView re-reads "cartItems" from preferences to redraw the
                                // counters.
                                prefsEditor.commit();
                                adapter.notifyDataSetChanged();
                                // An empty item count hides the shared toolbar badge; any other
                                // value is shown as text.
                                if (!cartObj.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {
                                    MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                    MainActivity.cartBadge.setText(cartObj.getJSONObject("cartInfo").getString("itemscount").toString());

                                } else {
                                    MainActivity.cartBadge.setVisibility(View.GONE);
                                }
                                // Keeps the latest cart response in ApiUtils for other parts of
                                // the app.
                                ApiUtils.setLastResponse(cartObj);
                            }
                            else{
                                prefsEditor.putString("items_count", cartObj.getJSONObject("cartInfo").getString("itemscount").toString());
                                prefsEditor.putString("cartId", cartObj.getString("cartId").toString());
                                prefsEditor.putString("cartItems", cartObj.toString());
                                prefsEditor.commit();
                                adapter.notifyDataSetChanged();
                                if (!cartObj.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {
                                    MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                    MainActivity.cartBadge.setText(cartObj.getJSONObject("cartInfo").getString("itemscount").toString());

                                } else {
                                    MainActivity.cartBadge.setVisibility(View.GONE);
                                }
                                ApiUtils.setLastResponse(cartObj);
                            }
                        }else{
                            Log.e("=====================", "===================Jordan Avery------------------------");
                            new CartHelper().showAlert(context,""+cartObj.getString("error_products"));
                        }
                    }else{
                        new CartHelper().showAlert(context,""+cartObj.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
