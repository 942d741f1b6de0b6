/*
 * Shows the products of one wish list, chosen through the fragment arguments "wishListID",
 * "wishListName", "wishList" and "custId", and lets the user delete them or move them into the
 * cart. When the "Login" preference is true, rows are parsed from the JSON passed in the arguments
 * and deletions go to the server. Otherwise rows come from the local WishListDbHelper database and
 * deletions are made there. The items list is shared by the adapter, the dialogs and both async
 * task classes, and each of them rebuilds it and then notifies the adapter. Adding to the cart
 * fills cartRequestParams and runs AddToCartTask, which can chain a second request after the first
 * one succeeds.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.api.ApiClient;
import com.app.zipin.api.WishlistUpdateTask;
import com.app.zipin.dao.CircularTextView;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.CartItem;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.data2.Product;
import com.app.zipin.data2.WishListDbHelper;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ItemListener;
import com.app.zipin.util.ProductAdapter;
import com.app.zipin.util.RequestManager;
import com.app.zipin.util.ScreenStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListProductsFragment extends Fragment implements ItemListener {

    ListView listView;
    Button deleteAllButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Activity activity;
    Typeface typeface;
    LinearLayout productsLayout;
    LinearLayout noProductsLayout;
    Dialog dialog;
    Context context;
    ProgressDialog addToCartProgress;
    ProgressDialog loadingProgress;
    /**
     * Raw wish list JSON taken from the "wishList" argument. Only loadProducts parses it, and only
     * on the logged-in path.
     */
    String wishListJson;
    Bundle arguments;
    WishListAdapter adapter;
    String wishListId;
    JSONArray wishListItemsJson;
    public ImageLoader imageLoader;


    Button addToCartButton;
    /**
     * Rows shown by WishListAdapter. Every rebuild path clears this list first and then refills
     * it, so entries never carry over from an earlier load.
     */
    ArrayList<CartItem> items = new ArrayList<>();
    // Set while the stored cart items are sent first; the wish list items follow once that request succeeds
    boolean useCartItems = false;
    /**
     * Body of the next cart request. Each entry is an ArrayMap holding the string keys "qty" and
     * "id". It must be filled before AddToCartTask starts, because sendCartRequest reads it on the
     * background thread.
     */
    ArrayList<android.support.v4.util.ArrayMap> cartRequestParams = new ArrayList<>();
    /**
     * Collects the id of every shown item when the user confirms delete-all. It is then passed to
     * the server under the "products" key of requestParams.
     */
    ArrayList<String> productIds = new ArrayList<>();
    /**
     * Parameters for WishListUpdateTask: customerId, wishlistId, cityId and the products list.
     * They are built in the delete-all handler just before the task is executed.
     */
    Map<String, Object> requestParams = new HashMap<>();
    /**
     * Position of the row whose delete icon was last tapped while logged in. The click handler
     * uses it to pick the product and to remove the row.
     */
    int selectedPosition = -1;
    Handler handler = new Handler();
    ArrayList<String> deletedProductIds = new ArrayList<>();
    ArrayList<Product> tempCartItems = new ArrayList<>();
    /**
     * Local copy of the stored cart, parsed from the "cartItems" preference. Product is reused as
     * a holder here: reviewCount carries the product id and sortOrder carries the quantity.
     */
    public ArrayList<Product> cartItems = new ArrayList<Product>();
    /**
     * Shared RequestManager instance. onCreateView gives it the context and preferences before any
     * row button can call it.
     */
    RequestManager cartManager = RequestManager.getInstance();

    @Override
    public void onResume() {
        super.onResume();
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
     * Builds the view, reads the arguments, wires the add-to-cart and delete-all buttons, loads
     * the rows, registers the screen with ScreenStack and sets the toolbar title. The adapter is
     * attached before loadProducts runs, because every load path ends by notifying the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inputInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflates through the activity's inflater with no parent, so the container passed in is
        // not used and the root layout parameters are not resolved against it.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.wishlist_data, null);
        listView = (ListView) rootView.findViewById(R.id.MyListView);
        arguments = getArguments();
        context = getActivity();
        activity = getActivity();
        addToCartButton = (Button) rootView.findViewById(R.id.addtoCart);
        deleteAllButton = (Button) rootView.findViewById(R.id.deleteall);
        // The private "ZIPIN" preferences file holds everything this class reads and writes: the
        // login flag, cart id, item count, city id and cached cart and wish list JSON.
        prefs = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        new CartHelper().startDatabaseSync(getActivity(), "My List Products Screen - Android");

        productsLayout = (LinearLayout) rootView.findViewById(R.id.productsUi);
        noProductsLayout = (LinearLayout) rootView.findViewById(R.id.NoproductsUi);

        // Read once here. It is later used only to build the ScreenStack tag.
        wishListId = arguments.getString("wishListID");

        cartManager.setContext(context);
        cartManager.setPreferences(prefs);


        imageLoader = new ImageLoader(getActivity());

        typeface = new FontProvider().loadTextFont(getActivity());
        deleteAllButton.setTypeface(typeface);

        adapter = new WishListAdapter(this);
        listView.setAdapter(adapter);
        // Runs before loadProducts, which reads each product's quantity through
        // CartHelper.getCartQuantity.
        CartHelper.loadCartItems(prefs);
        loadProducts();

        addToCartButton.setTypeface(typeface);
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item count that is neither empty nor "0" means the cart already holds
                // something, so the user is asked first. For example, "3" opens the dialog, while
                // "" or "0" sends the wish list items at once.
                if (!prefs.getString("items_count", "").equals("") && !prefs.getString("items_count", "").equalsIgnoreCase("0")) {
                    showAddToCartDialog();
                } else {
                    // Only items whose stock is "InStock" (case-insensitive) are sent, each with
                    // quantity "1". Items with a null stock are skipped.
                    cartRequestParams.clear();
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getStock() != null && items.get(i).getStock().equalsIgnoreCase("InStock")) {
                            android.support.v4.util.ArrayMap params = new android.support.v4.util.ArrayMap<>();
                            params.put("qty", "1");
                            params.put("id", items.get(i).getProductId().toString());
                            cartRequestParams.add(params);
                        }
                    }
                    new AddToCartTask().execute();
                }
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation for delete-all. It reuses the merge_cart layout, relabels its
                // buttons Yes and No and hides the close icon.
                dialog = new Dialog(context);
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                dialog.setContentView(R.layout.merge_cart);
                Button ok = (Button) dialog.findViewById(R.id.OK);
                Button dont = (Button) dialog.findViewById(R.id.Dont);
                ImageView skip = (ImageView) dialog.findViewById(R.id.LoginSkip);
                TextView text = (TextView) dialog.findViewById(R.id.qwerty);
                TextView textName = (TextView) dialog.findViewById(R.id.textName);
                skip.setVisibility(View.GONE);
                textName.setText("ZipIn");
                // Uses the "wishListName" argument in the prompt. If that argument is missing, the
                // text reads "null".
                text.setText("Do you want to delete all Products from " + arguments.getString("wishListName") + "?");
                ok.setText("Yes");
                dont.setText("No");

                ok.setTypeface(typeface);
                dont.setTypeface(typeface);
                textName.setTypeface(typeface);
                text.setTypeface(typeface);

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        dialog.cancel();
                        // Logged-in users delete on the server through WishListUpdateTask. Guests
                        // delete each row from the local database, and the remaining rows are then
                        // re-read from it.
                        if (prefs.getBoolean("Login", false)) {
                            // Ids are appended to productIds, which this handler does not clear
                            // first.
                            for (int i = 0; i < items.size(); i++) {
                                productIds.add(items.get(i).getProductId());
                            }
                            requestParams.put("customerId", arguments.getString("custId"));
                            requestParams.put("wishlistId", arguments.getString("wishListID"));
                            requestParams.put("cityId", prefs.getString("cityId", ""));
                            requestParams.put("products", productIds);
                            Log.e("==========", "=============" + requestParams.toString());
                            // Runs after requestParams is fully built, because the task reads it
                            // from the background thread.
                            new WishListUpdateTask().execute();
                        } else {
                            // Deletes each product by id from the list named by "wishListName". A
                            // new helper object is created for each row.
                            for (int i = 0; i < items.size(); i++) {
                                new WishListDbHelper(getActivity()).removeFavouriteProduct(items.get(i).getProductId(), arguments.getString("wishListName"));
                            }
                            // Re-reads what is left of the list after the deletions. Unlike
                            // loadProducts, this rebuild takes the quantity straight from the
                            // "qty" column rather than from CartHelper.
                            Cursor cursor = new WishListDbHelper(getActivity()).getFavouritesByWishList(arguments.getString("wishListName"));
                            items.clear();
                            if (cursor.getCount() > 0) {
                                if (cursor.moveToFirst()) {
                                    do {
                                        CartItem item = new CartItem();
                                        item.setUnitPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                                        item.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
                                        item.setName(cursor.getString(cursor.getColumnIndex("name")));
                                        item.setFinalPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                                        // This second setFinalPrice call replaces the first, so
                                        // the final price ends up holding the actualPrice column.
                                        item.setFinalPrice(cursor.getString(cursor.getColumnIndex("actualPrice")));
                                        item.setManufacturer(cursor.getString(cursor.getColumnIndex("manfacturer")));
                                        item.setQty(cursor.getString(cursor.getColumnIndex("qty")));
                                        item.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                                        // getColumnIndex returns -1 for a missing column, so the
                                        // stock then stays null and the row later shows "Out of
                                        // Stock".
                                        if (cursor.getColumnIndex("stock") > 0) {
                                            item.setStock(cursor.getString(cursor.getColumnIndex("stock")));
                                        }
                                        item.setWishListName(cursor.getString(cursor.getColumnIndex("wishListName")));
                                        items.add(item);
                                    } while (cursor.moveToNext());
                                    if (items.size() > 0) {
                                        noProductsLayout.setVisibility(View.GONE);
                                        productsLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        noProductsLayout.setVisibility(View.VISIBLE);
                                        productsLayout.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                noProductsLayout.setVisibility(View.VISIBLE);
                                productsLayout.setVisibility(View.GONE);
                            }
                            // Refreshes the list in every guest case, including when the cursor is
                            // empty.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                dont.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        // Removes the "current_fragmet" preference key and commits the change synchronously.
        prefsEditor.remove("current_fragmet").commit();
        // Registers this screen under a tag made of the class name, an underscore and the wish
        // list id, for example "com.app.zipin.Fragments.WishListProductsFragment_12".
        // onHiddenChanged pushes the same tag again each time the fragment becomes visible.
        ScreenStack.getInstance().push(this, 1, null, false, WishListProductsFragment.class.getName() + "_" + wishListId);
        updateHeader();
        // A wish list id of "0" hides delete-all. getView applies the same check to hide each
        // row's delete icon.
        if (arguments.getString("wishListID", "").equalsIgnoreCase("0")) {
            deleteAllButton.setVisibility(View.GONE);
        } else {
            deleteAllButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Rebuilds items for the current mode and switches between the product layout and the empty
     * layout. Logged-in users get rows from the "wishList" argument JSON, and guests get them from
     * the local database by wish list name. Both paths take the quantity from
     * CartHelper.getCartQuantity.
     */
    public void loadProducts() {


        if (prefs.getBoolean("Login", false)) {
            // If the argument is empty while logged in, nothing is touched: items, the layouts and
            // the adapter stay as they were.
            wishListJson = arguments.getString("wishList", "");
            if (!wishListJson.equalsIgnoreCase("")) {
                try {
                    wishListItemsJson = new JSONArray(wishListJson);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                if (wishListItemsJson.length() >= 0) {
                    try {
                        items.clear();
                        // getString throws JSONException when a key is missing. That ends the loop
                        // and keeps the rows added so far, and the empty-or-not check below still
                        // runs.
                        for (int j = 0; j < wishListItemsJson.length(); j++) {
                            CartItem item = new CartItem();
                            String unitPrice = wishListItemsJson.getJSONObject(j).getString("unitprice");
                            String regularPrice = wishListItemsJson.getJSONObject(j).getString("regular_price");
                            String productId = wishListItemsJson.getJSONObject(j).getString("product_id");
                            String name = wishListItemsJson.getJSONObject(j).getString("name");
                            String isStock = wishListItemsJson.getJSONObject(j).getString("is_stock");
                            // The quantity comes from the cart, not from the wish list JSON.
                            // Adding "" turns the number into a string.
                            String qty = CartHelper.getCartQuantity(wishListItemsJson.getJSONObject(j).getString("product_id")) + "";
                            String image = wishListItemsJson.getJSONObject(j).getString("img");
                            item.setUnitPrice(unitPrice);
                            item.setFinalPrice(regularPrice);
                            item.setProductId(productId);
                            item.setStock(isStock);
                            // The delivery_time value is stored in the manufacturer field. getView
                            // shows it in the row's days text.
                            item.setManufacturer(wishListItemsJson.getJSONObject(j).getString("delivery_time"));
                            item.setName(name);
                            item.setQty(qty);
                            item.setThumbnail(image);
                            item.setWishListName(arguments.getString("wishListName"));
                            items.add(item);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // With one or more rows the product layout is shown; with none, the "no products"
                // layout is shown.
                if (items.size() > 0) {
                    noProductsLayout.setVisibility(View.GONE);
                    productsLayout.setVisibility(View.VISIBLE);
                } else {
                    noProductsLayout.setVisibility(View.VISIBLE);
                    productsLayout.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            // Guest rows are looked up by the wish list name, not by its id.
            Cursor cursor = new WishListDbHelper(getActivity()).getFavouritesByWishList(arguments.getString("wishListName"));
            items.clear();
            // An empty cursor goes straight to the "no products" layout.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        CartItem item = new CartItem();
                        // The unit price, which getView formats as the row price, comes from the
                        // final_price column.
                        item.setUnitPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                        item.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
                        item.setName(cursor.getString(cursor.getColumnIndex("name")));
                        item.setFinalPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                        // This second setFinalPrice call overwrites the value set just above.
                        item.setFinalPrice(cursor.getString(cursor.getColumnIndex("actualPrice")));
                        item.setManufacturer(cursor.getString(cursor.getColumnIndex("manfacturer")));
                        item.setQty(CartHelper.getCartQuantity(cursor.getString(cursor.getColumnIndex("product_id"))) + "");
                        item.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                        // A missing stock column leaves the stock null, so getView shows "Out of
                        // Stock" in orange.
                        if (cursor.getColumnIndex("stock") > 0) {
                            item.setStock(cursor.getString(cursor.getColumnIndex("stock")));
                        }
                        item.setWishListName(cursor.getString(cursor.getColumnIndex("wishListName")));
                        items.add(item);
                    } while (cursor.moveToNext());
                    if (items.size() > 0) {
                        noProductsLayout.setVisibility(View.GONE);
                        productsLayout.setVisibility(View.VISIBLE);
                    } else {
                        noProductsLayout.setVisibility(View.VISIBLE);
                        productsLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                noProductsLayout.setVisibility(View.VISIBLE);
                productsLayout.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemSelected(int index, Product item) {

    }


    /**
     * Removes the products in requestParams from the server-side wish list, with a blocking
     * progress dialog. It then rebuilds the rows from the wish list JSON that comes back.
     */
    public class WishListUpdateTask extends AsyncTask<Void, Void, Void> {
        ApiResponse response;

        @Override
        protected Void doInBackground(Void... voids) {
            deleteWishListProducts(voids);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleDeleteResult(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request starts. handleDeleteResult dismisses it on
            // every branch, including failures.
            loadingProgress = new ProgressDialog(context);
            loadingProgress.setMessage("Loading...");
            loadingProgress.setCancelable(false);
            loadingProgress.show();
        }

        protected Void deleteWishListProducts(Void... values) {
            // Runs on the background thread. The response field is read afterwards in
            // onPostExecute, which AsyncTask runs on the main thread after this method returns.
            response = new ApiClient(context).removeProductsFromWishlist(requestParams, context);
            return null;
        }

        /**
         * Calls the base onPostExecute directly because this method is reached from onPostExecute.
         * Code 10 is treated as a failure with an alert; the loading dialog is dismissed on that
         * branch as well as on the parse path.
         */
        protected void handleDeleteResult(Void aVoid) {
            super.onPostExecute(aVoid);
            if (response.code == 10) {
                loadingProgress.dismiss();
                if (response.body != null) {
                    new CartHelper().showAlert(context, response.body);
                } else {
                    new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");
                }
            } else {
                try {
                    Log.e("=========", "==============" + response.body);
                    // A null body on a non-10 code throws here. The catch below then only
                    // dismisses the dialog, and items keeps its previous contents.
                    JSONObject object = new JSONObject(response.body.toString());
                    JSONArray jsonArray = object.getJSONArray("wishlistInfo");
                    // Caches the returned JSON under "WishList" so that reloadFromPrefs can
                    // rebuild the same rows later.
                    prefs.edit().putString("WishList", response.body.toString()).commit();
                    prefs.edit().putBoolean("Delete", true).commit();
                    deletedProductIds.clear();
                    // Cleared before the match loop. If no entry in wishlistInfo matches this
                    // list's id, the list stays empty, but the layouts are not switched and the
                    // adapter is not notified.
                    items.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The response covers several wish lists; only the entry whose wishlistId
                        // equals the "wishListID" argument (case-insensitive) is used.
                        if (arguments.getString("wishListID").equalsIgnoreCase(jsonArray.getJSONObject(i).getString("wishlistId"))) {
                            // Unlike loadProducts, the quantity here is taken from the response's
                            // "qty" field.
                            JSONArray items2 = jsonArray.getJSONObject(i).getJSONArray("items");
                            for (int j = 0; j < items2.length(); j++) {
                                CartItem item = new CartItem();
                                String unitPrice = items2.getJSONObject(j).getString("unitprice");
                                String regularPrice = items2.getJSONObject(j).getString("regular_price");
                                String productId = items2.getJSONObject(j).getString("product_id");
                                String name = items2.getJSONObject(j).getString("name");
                                String isStock = items2.getJSONObject(j).getString("is_stock");
                                String qty = items2.getJSONObject(j).getString("qty");
                                String image = items2.getJSONObject(j).getString("img");
                                item.setUnitPrice(unitPrice);
                                item.setProductId(productId);
                                item.setManufacturer(items2.getJSONObject(j).getString("delivery_time"));
                                item.setName(name);
                                item.setStock(isStock);
                                item.setFinalPrice(regularPrice);
                                // The server unit price is stored as the special price too.
                                item.setSpecialPrice(unitPrice);
                                item.setQty(qty);
                                item.setThumbnail(image);
                                items.add(item);
                            }
                            // The adapter is notified only when rows remain. When the list
                            // empties, only the layouts are switched.
                            if (items.size() > 0) {
                                adapter.notifyDataSetChanged();
                                noProductsLayout.setVisibility(View.GONE);
                                productsLayout.setVisibility(View.VISIBLE);
                            } else {
                                noProductsLayout.setVisibility(View.VISIBLE);
                                productsLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                    loadingProgress.dismiss();
                } catch (Exception ex) {
                    // Any exception, whether a JSON error or a null body, only dismisses the
                    // progress dialog. No alert is shown.
                    loadingProgress.dismiss();

                }
            }
        }

    }

    /**
     * Asks how to merge the wish list into a cart that is already non-empty. The OK button adds
     * only the in-stock wish list items. The Dont button first resends the stored cart with
     * useCartItems set, and the wish list items follow in a chained request. The skip icon just
     * closes the dialog.
     */
    void showAddToCartDialog() {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        dialog.setContentView(R.layout.merge_cart);
        Button ok = (Button) dialog.findViewById(R.id.OK);
        Button dont = (Button) dialog.findViewById(R.id.Dont);
        ImageView skip = (ImageView) dialog.findViewById(R.id.LoginSkip);
        TextView text = (TextView) dialog.findViewById(R.id.qwerty);
        TextView textName = (TextView) dialog.findViewById(R.id.textName);

        ok.setTypeface(typeface);
        dont.setTypeface(typeface);
        text.setTypeface(typeface);
        textName.setTypeface(typeface);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Rebuilds the request from the current rows. It uses the same in-stock filter and
                // fixed quantity of 1 as the direct add path in onCreateView.
                if (items.size() > 0) {
                    cartRequestParams.clear();
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getStock() != null && items.get(i).getStock().equalsIgnoreCase("InStock")) {
                            android.support.v4.util.ArrayMap params = new android.support.v4.util.ArrayMap<>();
                            params.put("qty", "1");
                            params.put("id", items.get(i).getProductId().toString());
                            cartRequestParams.add(params);
                        }
                    }
                }

                // Nothing is sent when no item is in stock. The dialog is already closed at this
                // point.
                if (cartRequestParams.size() > 0) {
                    Log.e("------------", "==========" + cartRequestParams.toString());
                    // Cleared so that sendCartRequest uses addProductToCart, and so that
                    // handleCartResponse takes its single-request branch.
                    useCartItems = false;
                    new AddToCartTask().execute();
                }
            }
        });

        dont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                JSONArray jsonArray = null;
                // Runs only when a stored cart exists. With no stored cart, this button just
                // closes the dialog.
                if (!prefs.getString("cartItems", "").equals("")) {
                    JSONObject cartItemsResponse = null;
                    try {
                        cartItemsResponse = new JSONObject(prefs.getString("cartItems", ""));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // Cart entries are expected under cartInfo.items. A JSONException there
                        // leaves jsonArray null, so no request is made.
                        jsonArray = cartItemsResponse.getJSONObject("cartInfo").getJSONArray("items");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    cartItems.clear();
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Product product = new Product();
                            try {
                                // Each field is parsed separately. A missing "qty" leaves
                                // sortOrder at its default while the product id is still kept.
                                product.setReviewCount(jsonArray.getJSONObject(i).getInt("product_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                product.setSortOrder(jsonArray.getJSONObject(i).getInt("qty"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            cartItems.add(product);
                        }
                    }

                    // The request carries each stored cart entry with its current quantity, for
                    // example product 42 with qty 3 becomes {"qty":"3","id":"42"}.
                    if (cartItems.size() > 0) {
                        cartRequestParams.clear();
                        for (int i = 0; i < cartItems.size(); i++) {
                            android.support.v4.util.ArrayMap params = new android.support.v4.util.ArrayMap<>();
                            params.put("qty", cartItems.get(i).getSortOrder() + "");
                            params.put("id", cartItems.get(i).getReviewCount() + "");
                            cartRequestParams.add(params);
                        }
                        // Set just before execute. This routes the request to
                        // deleteProductFromCart and makes the response handler queue the wish list
                        // items next.
                        useCartItems = true;
                        new AddToCartTask().execute();
                    }
                }
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Checks isShowing so that show is not called on a dialog that is already visible.
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Sends cartRequestParams to the cart API behind a progress dialog and handles the reply. When
     * useCartItems is set, a successful reply starts a second task for the wish list items.
     */
    class AddToCartTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written by sendCartRequest on the background thread and read by handleCartResponse on
         * the main thread.
         */
        ApiResponse response;

        @Override
        protected Void doInBackground(Void... voids) {
            sendCartRequest(voids);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handleCartResponse(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // Each task replaces this shared field. A chained task creates its dialog only after
            // the previous one has been dismissed in handleCartResponse.
            addToCartProgress = new ProgressDialog(context);
            addToCartProgress.setMessage("Loading...");
            addToCartProgress.setCancelable(false);
            addToCartProgress.show();
        }

        /**
         * Picks the owner id and the mode number passed to ApiClient. A guest with no cartId sends
         * "" and 0, a guest with a cartId sends that id and 1, and a logged-in user sends
         * "customerid" and 2. useCartItems then selects addProductToCart or deleteProductFromCart.
         */
        protected Void sendCartRequest(Void... values) {
            if (!prefs.getBoolean("Login", false)) {
                if (prefs.getString("cartId", null) == null) {
                    if (!useCartItems) {
                        response = new ApiClient(context).addProductToCart(cartRequestParams, "", 0, prefs.getString("cityId", ""));
                    } else {
                        response = new ApiClient(context).deleteProductFromCart(cartRequestParams, "", 0, prefs.getString("cityId", ""));
                    }
                } else {
                    Log.d("CartId", prefs.getString("cartId", null));

                    if (!useCartItems) {
                        // Adding "" to the stored cart id turns a null into the text "null". That
                        // case cannot occur here, because this branch runs only when a cartId is
                        // stored.
                        response = new ApiClient(context).addProductToCart(cartRequestParams, "" + prefs.getString("cartId", null), 1, prefs.getString("cityId", ""));
                    } else {
                        response = new ApiClient(context).deleteProductFromCart(cartRequestParams, "" + prefs.getString("cartId", null), 1, prefs.getString("cityId", ""));
                    }

                }
            } else {

                if (!useCartItems) {
                    response = new ApiClient(context).addProductToCart(cartRequestParams, prefs.getString("customerid", null), 2, prefs.getString("cityId", ""));
                } else {
                    response = new ApiClient(context).deleteProductFromCart(cartRequestParams, prefs.getString("customerid", null), 2, prefs.getString("cityId", ""));
                }
            }
            return null;
        }

        /**
         * Handles the cart reply on the main thread. The progress dialog is closed first so that
         * it closes on every path, including the caught exceptions below.
         */
        protected void handleCartResponse(Void aVoid) {
            super.onPostExecute(aVoid);
            addToCartProgress.dismiss();
            // Code 10 shows the body as an alert, or a connection message when the body is null.
            // Nothing is persisted in that case.
            if (response.code == 10) {
                if (response.body != null) {
                    new CartHelper().showAlert(getActivity(), response.body);
                } else {
                    new CartHelper().showAlert(getActivity(), "Please Check Internet Settings and Try Again");
                }
            } else {
                try {
                    JSONObject cartObject = new JSONObject(response.body.toString());
                    // "success" is read as a string and parsed. A non-numeric value throws
                    // NumberFormatException, which the generic catch swallows with no alert.
                    int success = Integer.parseInt(cartObject.getString("success"));
                    if (success == 1) {
                        // useCartItems is true only when this reply answers the stored-cart
                        // request started from the Dont button.
                        if (useCartItems) {
                            // The stored cart went through; queue the wish list items for the next request
                            useCartItems = false;
                            // Queues every wish list item with quantity 1. This builder has no
                            // stock filter, unlike the ones in onCreateView and
                            // showAddToCartDialog.
                            if (items.size() > 0) {
                                cartRequestParams.clear();
                                for (int i = 0; i < items.size(); i++) {
                                    android.support.v4.util.ArrayMap params = new android.support.v4.util.ArrayMap<>();
                                    params.put("qty", "1");
                                    params.put("id", items.get(i).getProductId().toString());
                                    cartRequestParams.add(params);
                                }
                            }

                            // Both branches persist the same three values: the item count, the
                            // cart id and the full reply as "cartItems". The next getView rebuilds
                            // row quantities from that reply.
                            if (!prefs.getBoolean("Login", false)) {
                                prefsEditor.putString("items_count", cartObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                prefsEditor.putString("cartId", cartObject.getString("cartId").toString());
                                prefsEditor.putString("cartItems", cartObject.toString());
                                prefsEditor.commit();

                                // An item count of "0" hides the shared badge in MainActivity. Any
                                // other value is shown as its text, for example "5".
                                if (cartObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                                    MainActivity.cartBadge.setVisibility(View.GONE);
                                } else {
                                    MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                    MainActivity.cartBadge.setText(cartObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                }

                                ApiUtils.setLastResponse(cartObject);


                            } else {
                                prefsEditor.putString("items_count", cartObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                prefsEditor.putString("cartId", cartObject.getString("cartId").toString());
                                prefsEditor.putString("cartItems", cartObject.toString());
                                prefsEditor.commit();

                                if (cartObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                                    MainActivity.cartBadge.setVisibility(View.GONE);
                                } else {
                                    MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                    MainActivity.cartBadge.setText(cartObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                }
                                ApiUtils.setLastResponse(cartObject);
                            }

                            // useCartItems is already false at this point, so the chained task
                            // adds the queued wish list items. With an empty wish list, no second
                            // request is made.
                            if (cartRequestParams.size() > 0) {
                                new AddToCartTask().execute();
                            }
                        } else {
                            // An empty "message" is treated as a partial failure, and
                            // "error_products" is shown instead. A non-empty message leads to the
                            // reply being stored.
                            if (!cartObject.getString("message").equals("")) {
                                // Stored under "cartItems" here and then again just below as
                                // cartObject.toString(), which holds the same data.
                                prefs.edit().putString("cartItems", response.body.toString()).commit();
                                adapter.notifyDataSetChanged();

                                if (!prefs.getBoolean("Login", false)) {
                                    prefs.edit().putString("items_count", cartObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                                    prefs.edit().putString("cartId", cartObject.getString("cartId").toString()).commit();
                                    prefs.edit().putString("cartItems", cartObject.toString()).commit();

                                    adapter.notifyDataSetChanged();
                                    if (cartObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                                        MainActivity.cartBadge.setVisibility(View.GONE);
                                    } else {
                                        Log.e("--------" + cartObject.getString("cartId").toString(), "=======" + prefs.getString("cartItems", ""));
                                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                        MainActivity.cartBadge.setText(cartObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                    }

                                    ApiUtils.setLastResponse(cartObject);
                                } else {
                                    prefs.edit().putString("items_count", cartObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                                    prefs.edit().putString("cartId", cartObject.getString("cartId").toString()).commit();
                                    prefs.edit().putString("cartItems", cartObject.toString()).commit();
                                    adapter.notifyDataSetChanged();


                                    if (cartObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                                        MainActivity.cartBadge.setVisibility(View.GONE);
                                    } else {
                                        Log.e("--------" + cartObject.getString("cartId").toString(), "=======" + prefs.getString("cartItems", ""));
                                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                        MainActivity.cartBadge.setText(cartObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                    }
                                    ApiUtils.setLastResponse(cartObject);
                                }
                            } else {
                                // Shows the server's error_products text. Cart preferences and the
                                // badge are left as they were.
                                new CartHelper().showAlert(getActivity(), cartObject.getString("error_products"));
                            }
                        }
                    } else {
                        // Any success value other than 1 shows the server message as an alert.
                        new CartHelper().showAlert(getActivity(), cartObject.getString("message"));
                    }

                } catch (JSONException ex) {
                    // JSON errors, including a missing cartInfo or cartId key, are only logged.
                    // Preferences written before the failing line stay written.
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void applyFilter() {

    }

    /**
     * Sets up the shared toolbar views held as static fields on MainActivity. It titles the screen
     * with the wish list name and hides the logo, search and filter views. It is called both on
     * creation and whenever the fragment is shown again.
     */
    public void updateHeader() {
        MainActivity.toolbar.setLogo(null);

        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText(arguments.getString("wishListName"));
        MainActivity.filterIcon.setVisibility(View.GONE);
        // getActivity() must be non-null, so this works only while the fragment is attached.
        MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
        Log.e("UpdateHeader", this.getClass().getName() + "," + arguments.getString("wishListName"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Rebuilds the rows from the cached "WishList" JSON and then refreshes the list. The query
     * text itself is not used.
     */
    @Override
    public void onQueryChanged(String query) {
        reloadFromPrefs();
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs when the fragment is shown again, for example after returning from another screen. It
     * reloads cart data, restores the header and re-registers with ScreenStack before refreshing
     * the rows.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            CartHelper.loadCartItems(prefs);
            updateHeader();
            ScreenStack.getInstance().push(this, 1, null, false, WishListProductsFragment.class.getName() + "_" + wishListId);
            // A non-null adapter means onCreateView has already run, so the views and arguments
            // that loadProducts touches exist.
            if (adapter != null) {
                loadProducts();
            }
        }
    }

    /**
     * Rebuilds items from the wish list JSON cached under "WishList" by handleDeleteResult, using
     * the same parsing. With no cached JSON, items is simply left empty. A JSONException stops
     * parsing silently and keeps the rows added so far.
     */
    public void reloadFromPrefs() {
        // Sets the "Delete" flag in the same way as a successful server deletion.
        prefs.edit().putBoolean("Delete", true).commit();
        deletedProductIds.clear();
        items.clear();
        String json = prefs.getString("WishList", null);
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                if (object != null) {
                    JSONArray jsonArray = object.getJSONArray("wishlistInfo");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Matches the cached entry by the "wishListID" argument, comparing
                        // case-insensitively.
                        if (arguments.getString("wishListID").equalsIgnoreCase(jsonArray.getJSONObject(i).getString("wishlistId"))) {
                            JSONArray items2 = jsonArray.getJSONObject(i).getJSONArray("items");
                            for (int j = 0; j < items2.length(); j++) {
                                CartItem item = new CartItem();
                                String unitPrice = items2.getJSONObject(j).getString("unitprice");
                                String regularPrice = items2.getJSONObject(j).getString("regular_price");
                                String productId = items2.getJSONObject(j).getString("product_id");
                                String name = items2.getJSONObject(j).getString("name");
                                String isStock = items2.getJSONObject(j).getString("is_stock");
                                String qty = items2.getJSONObject(j).getString("qty");
                                String image = items2.getJSONObject(j).getString("img");
                                item.setUnitPrice(unitPrice);
                                item.setProductId(productId);
                                item.setManufacturer(items2.getJSONObject(j).getString("delivery_time"));
                                item.setName(name);
                                item.setStock(isStock);
                                item.setFinalPrice(regularPrice);
                                item.setSpecialPrice(unitPrice);
                                item.setQty(qty);
                                item.setThumbnail(image);
                                items.add(item);
                            }

                            // As in handleDeleteResult, the adapter is notified only when at least
                            // one row remains.
                            if (items.size() > 0) {
                                adapter.notifyDataSetChanged();
                                noProductsLayout.setVisibility(View.GONE);
                                productsLayout.setVisibility(View.VISIBLE);
                            } else {
                                noProductsLayout.setVisibility(View.VISIBLE);
                                productsLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } catch (JSONException ex) {

            }
        }
    }

    /**
     * Renders the outer items list and the cart stepper for each row. It has no data of its own:
     * every count and row comes from the fragment's fields, so each change to items needs
     * notifyDataSetChanged.
     */
    class WishListAdapter extends BaseAdapter implements ProductAdapter {

        /**
         * The fragment itself, as passed from onCreateView. It is handed to WishlistUpdateTask as
         * the callback for single-row deletes.
         */
        ItemListener listener;

        public WishListAdapter(ItemListener listener) {
            this.listener = listener;
        }

        /**
         * The ProductAdapter callbacks are empty here. Rows come only from the fragment's items
         * list.
         */
        @Override
        public void setProducts(ArrayList<Product> items) {

        }

        @Override
        public void onLoaded() {

        }

        @Override
        public void onRangeChanged(int startIndex, int count) {

        }

        @Override
        public int getCount() {
            // Reads the outer list live, so any change to items must be followed by
            // notifyDataSetChanged before the ListView lays out again.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position as a boxed Integer, not the CartItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one row. It inflates a new view on every call instead of reusing convertView. Its
         * click handlers capture this position and this row view, so a handler always acts on the
         * item at that index in items.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View row;
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // A new row is inflated on every call, so visibility set in an earlier pass never
            // leaks into this one.
            row = inflater.inflate(R.layout.wishlistproducts_list, null);
            final ImageView itemImage = (ImageView) row.findViewById(R.id.itemPic);
            TextView itemName = (TextView) row.findViewById(R.id.productName);
            ImageView addToDelete = (ImageView) row.findViewById(R.id.addToDeleteIV);
            ImageView addItem = (ImageView) row.findViewById(R.id.addItem);
            ImageView plusIV = (ImageView) row.findViewById(R.id.plusIV);
            ImageView minusIV = (ImageView) row.findViewById(R.id.minusIV);
            LinearLayout minusPlusLL = (LinearLayout) row.findViewById(R.id.minusPlusLL);
            final TextView number = (TextView) row.findViewById(R.id.cNumber);
            TextView oldPrice = (TextView) row.findViewById(R.id.regularPrice);
            TextView mrp = (TextView) row.findViewById(R.id.currentPrice);
            TextView time = (TextView) row.findViewById(R.id.days);

            itemName.setTypeface(typeface);
            number.setTypeface(typeface);
            oldPrice.setTypeface(typeface);
            mrp.setTypeface(typeface);
            time.setTypeface(typeface);

            itemName.setText(items.get(position).getName());

            // Passes the thumbnail URL, the target view and the activity to ImageLoader.display.
            imageLoader.display(items.get(position).getThumbnail(), itemImage, getActivity());
            LinearLayout deliveryStatus = (LinearLayout) row.findViewById(R.id.deliveryStatus);
            time.setText(items.get(position).getManufacturer());

            // The unit price, which every load path sets, is parsed as a Double with two decimals,
            // for example "45.5" gives "Rs. 45.50". A non-numeric price throws.
            mrp.setText("Rs. " + String.format("%.2f", new Double(items.get(position).getUnitPrice())));

            // Same rule as the delete-all button: a wish list with id "0" offers no delete.
            if (arguments.getString("wishListID", "").equalsIgnoreCase("0")) {
                addToDelete.setVisibility(View.GONE);
            } else {
                addToDelete.setVisibility(View.VISIBLE);
            }

            // Deletes one row. When logged in, the request goes to the server and the row is
            // removed locally at once. A guest's row is deleted from the local database and the
            // list is re-read from it.
            addToDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.getBoolean("Login", false)) {
                        selectedPosition = position;
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("customerId", arguments.getString("custId"));
                        params.put("wishlistId", arguments.getString("wishListID"));
                        // A single-element array holding the product id. Delete-all sends an
                        // ArrayList instead.
                        params.put("products", new Object[]{items.get(selectedPosition).getProductId()});
                        params.put("cityId", prefs.getString("cityId", ""));
                        // The task receives the row position through setProductId, and the
                        // fragment as its callback.
                        new WishlistUpdateTask(activity)
                                .setPrefs(prefs)
                                .setCallback(listener)
                                .setProductId(selectedPosition)
                                .setParams(params)
                                .setAddToList(false)
                                .execute(new ApiRequest[0]);
                        // The row is removed right after execute, without waiting for the server
                        // reply.
                        items.remove(selectedPosition);
                        notifyDataSetChanged();
                    } else {
                        // Deletes by product id within the list named by "wishListName". The whole
                        // list is then re-read, as in the delete-all guest path.
                        new WishListDbHelper(getActivity()).removeFavouriteProduct(items.get(position).getProductId(), arguments.getString("wishListName"));
                        Cursor cursor = new WishListDbHelper(getActivity()).getFavouritesByWishList(arguments.getString("wishListName"));
                        items.clear();
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                do {
                                    CartItem item = new CartItem();
                                    item.setUnitPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                                    item.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
                                    item.setName(cursor.getString(cursor.getColumnIndex("name")));
                                    item.setFinalPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                                    item.setFinalPrice(cursor.getString(cursor.getColumnIndex("actualPrice")));
                                    item.setManufacturer(cursor.getString(cursor.getColumnIndex("manfacturer")));
                                    item.setQty(CartHelper.getCartQuantity(cursor.getString(cursor.getColumnIndex("product_id"))) + "");
                                    item.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                                    if (cursor.getColumnIndex("stock") > 0) {
                                        item.setStock(cursor.getString(cursor.getColumnIndex("stock")));
                                    }
                                    item.setWishListName(cursor.getString(cursor.getColumnIndex("wishListName")));
                                    items.add(item);
                                } while (cursor.moveToNext());
                                if (items.size() > 0) {
                                    noProductsLayout.setVisibility(View.GONE);
                                    productsLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noProductsLayout.setVisibility(View.VISIBLE);
                                    productsLayout.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            noProductsLayout.setVisibility(View.VISIBLE);
                            productsLayout.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // Re-parses the whole stored cart on every getView. This replaces cartItems, so any
            // quantity set through setCartQuantity since the last write to the "cartItems"
            // preference is lost.
            if (!prefs.getString("cartItems", "").equals("")) {
                JSONObject cartItemsResponse = null;
                try {
                    cartItemsResponse = new JSONObject(prefs.getString("cartItems", ""));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                JSONArray jsonArray = null;
                try {
                    // A stored value that is not valid JSON leaves cartItemsResponse null. This
                    // line then throws a NullPointerException, which the JSONException catch does
                    // not handle.
                    jsonArray = cartItemsResponse.getJSONObject("cartInfo").getJSONArray("items");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Cleared only when a stored cart exists. With no "cartItems" preference, the list
                // from the previous call is kept.
                cartItems.clear();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Product product = new Product();
                        try {
                            product.setReviewCount(jsonArray.getJSONObject(i).getInt("product_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            product.setSortOrder(jsonArray.getJSONObject(i).getInt("qty"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        cartItems.add(product);
                    }
                }
            }

            // Searches the cart for this row's product and stops at the first match. A match with
            // quantity 0 shows the add button if the item is in stock. A match with a higher
            // quantity shows the stepper with that number. Entries checked before the match show
            // the add state.
            if (cartItems.size() > 0) {
                for (int i = 0; i < cartItems.size(); i++) {
                    // The row's product id is parsed as an int. A non-numeric id throws
                    // NumberFormatException.
                    if (cartItems.get(i).getReviewCount() == Integer.parseInt(items.get(position).getProductId())) {
                        if (cartItems.get(i).getSortOrder() == 0) {
                            if (items.get(position).getStock() != null && items.get(position).getStock().equalsIgnoreCase("InStock")) {
                                addItem.setVisibility(View.VISIBLE);
                            } else {
                                addItem.setVisibility(View.GONE);
                            }
                            minusPlusLL.setVisibility(View.GONE);
                            plusIV.setVisibility(View.GONE);
                            minusIV.setVisibility(View.GONE);
                        } else {
                            addItem.setVisibility(View.GONE);
                            minusPlusLL.setVisibility(View.VISIBLE);
                            plusIV.setVisibility(View.VISIBLE);
                            minusIV.setVisibility(View.VISIBLE);
                            number.setText(cartItems.get(i).getSortOrder() + "");
                        }
                        break;
                    } else {
                        // A non-matching entry sets the add state. A later matching entry
                        // overrides it, because the loop only breaks on a match.
                        if (items.get(position).getStock() != null && items.get(position).getStock().equalsIgnoreCase("InStock")) {
                            addItem.setVisibility(View.VISIBLE);
                        } else {
                            addItem.setVisibility(View.GONE);
                        }
                        minusPlusLL.setVisibility(View.GONE);
                        plusIV.setVisibility(View.GONE);
                        minusIV.setVisibility(View.GONE);
                    }
                }
            } else {
                // With no cart entries, the add button shows regardless of stock. The out-of-stock
                // block below then hides it again.
                addItem.setVisibility(View.VISIBLE);
                minusPlusLL.setVisibility(View.GONE);
                plusIV.setVisibility(View.GONE);
                minusIV.setVisibility(View.GONE);
            }

            // A null stock, or any stock other than "InStock", replaces the price with the stock
            // text, or with "Out of Stock" when it is null, drawn in orange. It also hides the add
            // and plus buttons, while the minus button keeps the visibility set above.
            if (items.get(position).getStock() == null || !items.get(position).getStock().equalsIgnoreCase("InStock")) {
                if (items.get(position).getStock() != null) {
                    mrp.setText(items.get(position).getStock());
                } else {
                    mrp.setText("Out of Stock");
                }

                mrp.setTextColor(context.getResources().getColor(R.color.orange));
                addItem.setVisibility(View.GONE);
                plusIV.setVisibility(View.GONE);

            }


            // Raises the quantity by one. The new count is first drawn on this row, and then the
            // product id and a delta of 1 are passed to cartManager.loadProducts with this
            // adapter.
            plusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("--------", "-----" + items.get(position).getProductId());
                    ApiRequest request = new ApiRequest();
                    request.setProductId(items.get(position).getProductId());
                    request.setQty("1");
                    int quantity = Integer.valueOf(number.getText().toString());

                    // The current quantity is read from the row's number text, so the stepper has
                    // to be showing a number. For example, "2" becomes 3.
                    updateQuantity(position, quantity, quantity + 1, row);
                    cartManager.loadProducts(Integer.valueOf(items.get(position).getProductId()), 1, WishListAdapter.this);
                }
            });

            // Moves a product that is not in the cart to quantity 1. This raises the toolbar count
            // by one and switches the row to the stepper.
            addItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("--------", "-----" + items.get(position).getProductId());
                    ApiRequest request = new ApiRequest();
                    request.setProductId(items.get(position).getProductId());
                    request.setQty("1");
                    updateQuantity(position, 0, 1, row);
                    cartManager.loadProducts(Integer.valueOf(items.get(position).getProductId()), 1, WishListAdapter.this);
                }
            });

            // Lowers the quantity by one and passes a delta of -1 to cartManager. updateQuantity
            // keeps the displayed value from going below 0.
            minusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApiRequest request = new ApiRequest();
                    request.setProductId(items.get(position).getProductId());

                    request.setQty("1");
                    int quantity = Integer.valueOf(number.getText().toString());

                    updateQuantity(position, quantity, quantity - 1, row);
                    cartManager.loadProducts(Integer.valueOf(items.get(position).getProductId()), -1, WishListAdapter.this);

                }
            });

            return row;
        }

        /**
         * Updates one row and the local cart copy after a stepper tap. The toolbar count changes
         * only when an item enters or leaves the cart.
         */
        void updateQuantity(int position, int previousQuantity, int quantity, View row) {
            // Clamps the quantity so that it never goes below 0. For example, minus at 0 gives -1,
            // which becomes 0. Since the previous 0 is not above 0, the count stays the same.
            if (quantity < 0) quantity = 0;

            // The starting count is read from MainActivity.cartBadge, whose text must parse as an
            // int.
            int count = Integer.valueOf(MainActivity.cartBadge.getText().toString());
            // Worked cases: going from 1 to 0 lowers the count, going from 0 to 1 raises it, and
            // going from 2 to 3 or from 3 to 2 leaves it unchanged.
            if (quantity <= 0 && previousQuantity > quantity) {
                --count;
            } else if (quantity == 1 && previousQuantity < quantity) {
                ++count;
            }
            TextView number = (TextView) row.findViewById(R.id.cNumber);
            // Updates only the in-memory cart copy. The next getView re-reads the stored
            // "cartItems" JSON over it.
            setCartQuantity(Integer.valueOf(items.get(position).getProductId()), quantity);
            // The new count is written to the hotlist_hot view inside the activity's toolbar. If
            // either view is missing, the count is not written.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                CircularTextView hotList = (CircularTextView) toolbar.findViewById(R.id.hotlist_hot);
                if (hotList != null) {
                    hotList.setText(String.valueOf(count));
                }
            }
            // Shown on this row right away, before any reply from cartManager.
            number.setText(String.valueOf(quantity));

            ImageView addItem = (ImageView) row.findViewById(R.id.addItem);
            ImageView plusIV = (ImageView) row.findViewById(R.id.plusIV);
            ImageView minusIV = (ImageView) row.findViewById(R.id.minusIV);
            LinearLayout minusPlusLL = (LinearLayout) row.findViewById(R.id.minusPlusLL);

            // A quantity of 0 brings back the add button. Anything higher shows the minus and plus
            // stepper.
            if (quantity == 0) {
                addItem.setVisibility(View.VISIBLE);
                minusPlusLL.setVisibility(View.GONE);
                plusIV.setVisibility(View.GONE);
                minusIV.setVisibility(View.GONE);
            } else {
                addItem.setVisibility(View.GONE);
                minusPlusLL.setVisibility(View.VISIBLE);
                plusIV.setVisibility(View.VISIBLE);
                minusIV.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets the quantity on every cart entry whose reviewCount equals the product id. If no
         * entry matches, nothing is added.
         */
        void setCartQuantity(int productId, int quantity) {
            for (int i = 0; i < cartItems.size(); i++) {
                if (cartItems.get(i).getReviewCount() == productId) {
                    cartItems.get(i).setSortOrder(quantity);
                }
            }
        }
    }
}
