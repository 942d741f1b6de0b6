/*
 * Shows one past order with two tabs: a summary filled from the fragment arguments, and an item
 * list parsed from the "wishList" JSON argument. Its main job is to let the user put those
 * products back in the cart. The bottom button adds in-stock items directly when the stored cart
 * is empty; otherwise it opens a dialog to merge with or replace the stored cart. Each row can
 * also add, increase or decrease one product. Bulk changes go through CartTask, which saves the
 * returned cart JSON to the "ZIPIN" preferences and updates the main cart badge. CartTask reads
 * the shared fields replaceCart, fromStoredCart and selectedProducts when it runs, so callers set
 * them first.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CircularTextView;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.data2.Product;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ProductAdapter;
import com.app.zipin.util.RequestManager;
import com.app.zipin.util.ScreenStack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for one order, keyed on the screen stack by its order number, so several orders can
 * sit on the stack as separate entries.
 */
public class PreviousOrderFragment extends Fragment {
    /**
     * replaceCart makes CartTask call the delete endpoint instead of the add endpoint.
     * fromStoredCart marks a replace flow: after a successful delete, the order's items are
     * re-added in a second task.
     */
    boolean replaceCart=false,fromStoredCart=false;
    /**
     * Parsed from the "wishList" argument in onCreateView and read only there to build orderItems.
     */
    JSONArray wishListArray;
    LinearLayout summaryLayout, itemsLayout, totalLayout;
    Button summaryButton, itemsButton;
    OrderItemAdapter itemAdapter;
    ListView productsList;
    ImageLoader imageLoader;
    Bundle orderArgs;
    /**
     * Both contexts hold the hosting activity. dialogContext is the one used for dialogs, API
     * clients and colour lookups inside the adapter and task.
     */
    Context hostContext,dialogContext;
    Button addToCartButton;
    /**
     * The request payload for CartTask. Each map holds a "qty" string and an "id" string (the
     * product id), and every click path clears and rebuilds the list before use.
     */
    ArrayList<android.support.v4.util.ArrayMap> selectedProducts = new ArrayList<>();
    /**
     * One CartItem per product of the viewed order, in the order of the JSON array. The adapter
     * rows and the bulk add buttons both read this list.
     */
    ArrayList<CartItem> orderItems = new ArrayList<>();
    ProgressDialog progressDialog;
    Activity activity;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String customerId, cityId;

    TextView orderView, orderValue, itemsView, itemsValue;
    TextView deliveryView, deliveryValue, addressView, addressValue;
    TextView paymentView, paymentValue;
    TextView totalView, totalValue;
    TextView statusView, statusValue;
    TextView cashBackView;
    /**
     * Cart contents rebuilt from the "cartItems" preference. Each Product carries the product id
     * in its review-count field and the cart quantity in its sort-order field, and rows are
     * matched to cart lines through these two fields.
     */
    public ArrayList<Product> cartProducts = new ArrayList<>();
    /**
     * A shared singleton. It gets this screen's context and preferences in onCreateView before any
     * row click can call loadProducts on it.
     */
    RequestManager cartManager = RequestManager.getInstance();
    Typeface typeface;
    String wishListJson;
    Dialog cartDialog;

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout holds both the summary and the items sections, and the two tab buttons below
        // toggle between them without any reload.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.previousordersummery, null);
        hostContext = getActivity();
        dialogContext = getActivity();
        activity = getActivity();
        typeface = new FontProvider().loadDisplayFont(hostContext);
        orderArgs = getArguments();

        // Every cart key used here ("items_count", "cartId", "cartItems", "Login", "customerid",
        // "cityId") lives in this one preference file, which CartTask writes back to.
        prefs = hostContext.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        customerId = prefs.getString("customerid","");
        cityId = prefs.getString("cityId","");

        productsList = (ListView) view.findViewById(R.id.productsList);
        addToCartButton = (Button) view.findViewById(R.id.addtoCart);
        CartHelper cartHelper = new CartHelper();
        // Starts the helper's database sync with a screen label string; the rest of this fragment
        // does not depend on its result.
        cartHelper.startDatabaseSync(hostContext, "My Order Products Screen - Android");

        addToCartButton.setTypeface(typeface);

        totalLayout = (LinearLayout) view.findViewById(R.id.totalID);
        totalLayout.setVisibility(View.VISIBLE);
        cartManager.setContext(hostContext);
        cartManager.setPreferences(prefs);

        imageLoader = new ImageLoader(getActivity());

        summaryLayout = (LinearLayout) view.findViewById(R.id.summerLayout);
        itemsLayout = (LinearLayout) view.findViewById(R.id.itemsLayout);

        summaryButton = (Button) view.findViewById(R.id.summeryButton);
        itemsButton = (Button) view.findViewById(R.id.itemsButton);

        // The summary tab is the default; the selected tab's button is shown yellow and the other
        // white, matching the two click listeners below.
        itemsLayout.setVisibility(View.GONE);
        summaryLayout.setVisibility(View.VISIBLE);

        summaryButton.setTextColor(this.getResources().getColor(R.color.yellow));
        itemsButton.setTextColor(this.getResources().getColor(R.color.white));

        orderView = (TextView) view.findViewById(R.id.order_view);
        orderValue = (TextView) view.findViewById(R.id.order_value);

        itemsView = (TextView) view.findViewById(R.id.items_view);
        itemsValue = (TextView) view.findViewById(R.id.items_value);

        deliveryView = (TextView) view.findViewById(R.id.Delivery_view);
        deliveryValue = (TextView) view.findViewById(R.id.Delivery_value);

        addressView = (TextView) view.findViewById(R.id.address_view);
        addressValue = (TextView) view.findViewById(R.id.address_value);

        paymentView = (TextView) view.findViewById(R.id.payment_view);
        paymentValue = (TextView) view.findViewById(R.id.payment_value);

        totalView = (TextView) view.findViewById(R.id.total_view);
        totalValue = (TextView) view.findViewById(R.id.total_value);

        statusView = (TextView) view.findViewById(R.id.status_view);
        statusValue = (TextView) view.findViewById(R.id.status_value);

        cashBackView = (TextView) view.findViewById(R.id.cashBack);

        String orderNumber, itemCount, deliverySlot, address, paymentMode, total, status;

        // All summary values come straight from the arguments bundle as strings and are shown
        // without reformatting; only the total gets an "Rs. " prefix.
        orderNumber = orderArgs.getString("OrderNumber");
        itemCount = orderArgs.getString("NoItems");
        deliverySlot = orderArgs.getString("Slot");
        address = orderArgs.getString("Address");
        paymentMode = orderArgs.getString("PaymentMode");
        total = orderArgs.getString("amount");
        status = orderArgs.getString("status");

        orderValue.setText(orderNumber);
        itemsValue.setText(itemCount);
        deliveryValue.setText(deliverySlot);
        addressValue.setText(address);
        paymentValue.setText(paymentMode);
        totalValue.setText("Rs. " + total);
        statusValue.setText(status);
        // walletUsed takes priority: the cash-back line shows wallet money spent when that
        // argument is non-empty. Otherwise it shows wallet money to be credited from walletAdded,
        // and if both are empty the line is hidden.
        if(!orderArgs.getString("walletUsed").equalsIgnoreCase("")){
            cashBackView.setText("- Rs. " + orderArgs.getString("walletUsed")+ " used from your wallet for this trasaction");
            cashBackView.setVisibility(View.VISIBLE);
        }else{
            if(!orderArgs.getString("walletAdded").equalsIgnoreCase("")){
                cashBackView.setText("- Rs. " + orderArgs.getString("walletAdded")+ " will added to your wallet for this trasaction");
                cashBackView.setVisibility(View.VISIBLE);
            }else {
                cashBackView.setVisibility(View.GONE);
            }
        }
        // Defaults to an empty string, so an order without a "wishList" argument skips parsing and
        // leaves the list without an adapter.
        wishListJson = orderArgs.getString("wishList", "");

        if (!wishListJson.equalsIgnoreCase("")) {

            try {
                wishListArray = new JSONArray(wishListJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Cleared before parsing so orderItems holds only this order's products. If one entry
            // lacks a key, the catch ends the loop and keeps only the entries parsed before it.
            orderItems.clear();
            if (wishListArray.length() >= 0) {
                try {
                    for (int i = 0; i < wishListArray.length(); i++) {
                        CartItem cartItem = new CartItem();
                        // Every field is read with getString, so numeric JSON values become their
                        // text form. For example, a qty of 2 is stored as "2" and later shown as
                        // "Qty : 2".
                        String unitPrice = wishListArray.getJSONObject(i).getString("unitprice");
                        String reg = wishListArray.getJSONObject(i).getString("regular_price");
                        String prodId = wishListArray.getJSONObject(i).getString("product_id");
                        String name = wishListArray.getJSONObject(i).getString("name");
                        String pstatus = wishListArray.getJSONObject(i).getString("is_stock");
                        String qty=wishListArray.getJSONObject(i).getString("qty");
                        String image=wishListArray.getJSONObject(i).getString("img");
                        String delTime = wishListArray.getJSONObject(i).getString("delivery_time");
                        cartItem.setDeliveryTime(delTime);
                        cartItem.setUnitPrice(unitPrice);
                        cartItem.setActualPrice(reg);
                        cartItem.setProductId(prodId);
                        cartItem.setName(name);
                        cartItem.setStock(pstatus);
                        cartItem.setQty(qty);
                        cartItem.setThumbnail(image);

                        orderItems.add(cartItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The adapter is created only when at least one item parsed. With zero items the
            // ListView stays without an adapter.
            if (orderItems.size() > 0) {
                itemAdapter = new OrderItemAdapter();
                productsList.setAdapter(itemAdapter);
            }
        }
        summaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                itemsLayout.setVisibility(View.GONE);
                summaryLayout.setVisibility(View.VISIBLE);

                summaryButton.setTextColor(getResources().getColor(R.color.yellow));
                itemsButton.setTextColor(getResources().getColor(R.color.white));

            }
        });

        itemsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                itemsLayout.setVisibility(View.VISIBLE);
                summaryLayout.setVisibility(View.GONE);

                summaryButton.setTextColor(getResources().getColor(R.color.white));
                itemsButton.setTextColor(getResources().getColor(R.color.yellow));

            }
        });

        orderView.setTypeface(typeface);
        orderValue.setTypeface(typeface);
        itemsView.setTypeface(typeface);
        itemsValue.setTypeface(typeface);
        deliveryView.setTypeface(typeface);
        deliveryValue.setTypeface(typeface);
        addressView.setTypeface(typeface);
        addressValue.setTypeface(typeface);
        paymentView.setTypeface(typeface);
        paymentValue.setTypeface(typeface);
        totalView.setTypeface(typeface);
        totalValue.setTypeface(typeface);
        statusValue.setTypeface(typeface);
        statusView.setTypeface(typeface);

        cashBackView.setTypeface(typeface);

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored cart counts as empty when "items_count" is missing or "0". In that
                // case the order's items are added straight away; any other count asks the user to
                // merge or replace.
                if (prefs.getString("items_count", "").equals("") || prefs.getString("items_count", "").equalsIgnoreCase("0")) {
                    replaceCart = false;
                    if (orderItems.size() > 0) {
                        selectedProducts.clear();
                        for (int i = 0; i < orderItems.size(); i++) {
                            // Only items whose stock string is "InStock" (any case) go into this
                            // bulk add, each with quantity 1. The dialog's OK path, by contrast,
                            // sends every order item.
                            if (orderItems.get(i).getStock()!=null&&orderItems.get(i).getStock().equalsIgnoreCase("InStock")) {

                                android.support.v4.util.ArrayMap<String,String> product = new android.support.v4.util.ArrayMap<String,String>();
                                product.put("qty", "1");
                                product.put("id", orderItems.get(i).getProductId().toString());

                                selectedProducts.add(product);
                        }
                        }
                        // Starts the task even if no item was in stock, in which case it sends an
                        // empty selectedProducts list.
                        CartTask cartTask = new CartTask();
                        cartTask.execute();
                    }
                } else {
                    showCartDialog();
                }
            }
        });

        // Clears the "current_fragmet" preference on every creation of this view.
        prefsEditor.remove("current_fragmet").commit();

        // Registers this fragment on the current tab of the shared screen stack. The key is the
        // class name plus "_" plus the order number, so two different orders get distinct keys.
        ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, PreviousOrderFragment.class.getName() + "_" + orderArgs.getString("OrderNumber"));
        return view;
    }

    /**
     * Renders one row per order item. For each row it compares the item with the stored cart to
     * choose between a single add icon and plus/minus controls with the current cart quantity. The
     * ProductAdapter callbacks are empty, so row changes update the UI locally through
     * updateQuantity.
     */
    class OrderItemAdapter extends BaseAdapter implements ProductAdapter {

        @Override
        public View getView(int position, View convertertView, ViewGroup parent) {

            // A fresh row is inflated on every call, with no view recycling. Each row's listeners
            // therefore capture only their own views and position.
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.previous_orderdetails, null);

            ImageView itemPhoto = (ImageView) row.findViewById(R.id.itemPic);
            TextView itemName = (TextView) row.findViewById(R.id.productName);
            ImageView delete = (ImageView) row.findViewById(R.id.addToDeleteIV);
            ImageView addToCartIV = (ImageView) row.findViewById(R.id.addItem);
            ImageView plus = (ImageView) row.findViewById(R.id.plusIV);
            ImageView minus = (ImageView) row.findViewById(R.id.minusIV);
            LinearLayout plusMinusLL = (LinearLayout) row.findViewById(R.id.minusPlusLL);
            TextView cNumberTV = (TextView) row.findViewById(R.id.cNumber);
            TextView regularPrice = (TextView) row.findViewById(R.id.regularPrice);
            TextView currentPrice = (TextView) row.findViewById(R.id.currentPrice);
            TextView daysView = (TextView) row.findViewById(R.id.days);
            TextView qtyView = (TextView) row.findViewById(R.id.qty);


            LinearLayout deliverystatuslayout = (LinearLayout) row.findViewById(R.id.deliveryStatus);


            // Rows never offer deletion, so the delete icon is always hidden.
            delete.setVisibility(View.GONE);
            itemName.setText(orderItems.get(position).getName());
            imageLoader.display(orderItems.get(position).getThumbnail(), itemPhoto, getActivity());

            currentPrice.setText("Rs. " + orderItems.get(position).getUnitPrice());
            regularPrice.setText("Rs. " + orderItems.get(position).getActualPrice());

            // When the item has no delivery time, the delivery-time block is hidden instead of
            // showing an empty value.
            if(orderItems.get(position).getDeliveryTime()==null){
                deliverystatuslayout.setVisibility(View.GONE);

            }else{
                deliverystatuslayout.setVisibility(View.VISIBLE);
                daysView.setText(orderItems.get(position).getDeliveryTime());
            }
            qtyView.setText("Qty : "+orderItems.get(position).getQty());
            Log.e("1234567890-=", "234567890--------------"+orderItems.get(position).getQty());
            // The cart is re-parsed from preferences for every row, so a row drawn after a
            // CartTask completes reflects the saved server cart. If "cartItems" is empty, the
            // whole matching step is skipped and the add/plus/minus views keep their layout
            // defaults.
            if (!prefs.getString("cartItems", "").equals("")) {
                JSONObject items = null;
                JSONArray jArray = null;
                try {
                    items = new JSONObject(prefs.getString("cartItems", ""));
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                try {
                    jArray = items.getJSONObject("cartInfo").getJSONArray("items");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                // Rebuilt from scratch each time, so cartProducts always mirrors the last saved
                // cart JSON rather than adding to it. A failed key read leaves that Product's
                // field at its default but still adds it.
                cartProducts.clear();
                if (jArray != null) {
                    for (int i = 0; i < jArray.length(); i++) {

                        Product productObj = new Product();
                        try {
                            productObj.setReviewCount(jArray.getJSONObject(i).getInt("product_id"));

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            // qty is read as a string and parsed. A server value of "3" becomes
                            // cart quantity 3.
                            productObj.setSortOrder(Integer.parseInt((jArray.getJSONObject(i).getString("qty"))));

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        cartProducts.add(productObj);
                    }
                }

                // Finds this row's product among the cart lines. Every non-matching line writes
                // the default state (add icon if in stock, controls hidden), and a matching line
                // overwrites it and stops the loop. So the row ends either in the matched line's
                // state or in the default when no cart line has this product id.
                if (cartProducts.size() > 0) {
                    for (int i = 0; i < cartProducts.size(); i++) {
                        if (cartProducts.get(i).getReviewCount() == Integer.parseInt(orderItems.get(position).getProductId())) {
                            // A cart line with quantity 0 is treated like an absent line. A
                            // positive quantity shows the plus/minus controls with that number;
                            // for example, cart qty 2 shows "2".
                            if (cartProducts.get(i).getSortOrder() == 0) {
                                if (orderItems.get(position).getStock().equalsIgnoreCase("InStock")) {
                                    addToCartIV.setVisibility(View.VISIBLE);
                                } else {
                                    addToCartIV.setVisibility(View.GONE);
                                }
                                plusMinusLL.setVisibility(View.GONE);
                                plus.setVisibility(View.GONE);
                                minus.setVisibility(View.GONE);
                            } else {
                                addToCartIV.setVisibility(View.GONE);
                                plusMinusLL.setVisibility(View.VISIBLE);
                                plus.setVisibility(View.VISIBLE);
                                minus.setVisibility(View.VISIBLE);
                                cNumberTV.setText("" + cartProducts.get(i).getSortOrder());
                            }
                            break;
                        }
                        if (orderItems.get(position).getStock().equalsIgnoreCase("InStock")) {
                            addToCartIV.setVisibility(View.VISIBLE);
                        } else {
                            addToCartIV.setVisibility(View.GONE);
                        }
                        plusMinusLL.setVisibility(View.GONE);
                        plus.setVisibility(View.GONE);
                        minus.setVisibility(View.GONE);

                    }
                }
            }

            // Runs after the cart matching, so a non-"InStock" or missing stock status always
            // hides every cart control. The price text is replaced by the stock string, or "Out of
            // Stock" when it is null, shown in orange.
            if(orderItems.get(position).getStock()==null||!orderItems.get(position).getStock().equalsIgnoreCase("InStock")){

                    addToCartIV.setVisibility(View.GONE);
                    plusMinusLL.setVisibility(View.GONE);
                    plus.setVisibility(View.GONE);
                    minus.setVisibility(View.GONE);

                if (orderItems.get(position).getStock() != null) {
                    currentPrice.setText(orderItems.get(position).getStock());
                } else {
                    currentPrice.setText("Out of Stock");
                }

                currentPrice.setTextColor(dialogContext.getResources().getColor(R.color.orange));
            }

            // Captured so the click handlers can pass this adapter as the callback for
            // cartManager.loadProducts.
            final ProductAdapter adapter = this;
            addToCartIV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The add icon means the product is not yet in the cart, so the UI moves it
                    // from 0 to 1 and sends a +1 change through the request manager.
                    selectedProducts.clear();
                    android.support.v4.util.ArrayMap<String,String> product = new android.support.v4.util.ArrayMap<String,String>();
                    product.put("qty", "1");
                    product.put("id", orderItems.get(position).getProductId().toString());

                    selectedProducts.add(product);
                    replaceCart = false;

                    updateQuantity(position, 0, 1, row);

                    cartManager.loadProducts(Integer.valueOf(orderItems.get(position).getProductId()), 1, adapter);
                }
            });

            plus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    selectedProducts.clear();
                    android.support.v4.util.ArrayMap<String,String>  products = new android.support.v4.util.ArrayMap<String,String>();
                    products.put("qty", "1");
                    products.put("id", orderItems.get(position).getProductId().toString());

                    selectedProducts.add(products);
                    replaceCart = false;

                    // The current quantity is read back from the row's counter text, which
                    // updateQuantity keeps in step. For example, "2" leads to
                    // updateQuantity(position, 2, 3, row) and a +1 request.
                    int quantity = Integer.valueOf(cNumberTV.getText().toString());
                    updateQuantity(position, quantity, quantity + 1, row);

                    cartManager.loadProducts(Integer.valueOf(orderItems.get(position).getProductId()), 1, adapter);

                }
            });

            minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    selectedProducts.clear();
                    android.support.v4.util.ArrayMap<String,String>  product = new android.support.v4.util.ArrayMap<String,String> ();
                    product.put("qty", "1");
                    product.put("id", orderItems.get(position).getProductId().toString());

                    selectedProducts.add(product);
                    // Sets replaceCart so any later CartTask deletes, and clears fromStoredCart so
                    // that task would not start a re-add chain. The change itself goes out as a -1
                    // through loadProducts.
                    fromStoredCart = false;
                    replaceCart = true;

                    // A counter at 1 becomes 0 here. updateQuantity then lowers the badge count
                    // and switches the row back to the add icon.
                    int quantity = Integer.valueOf(cNumberTV.getText().toString());
                    updateQuantity(position, quantity, quantity - 1, row);

                    cartManager.loadProducts(Integer.valueOf(orderItems.get(position).getProductId()), -1, adapter);

                }
            });

            return row;
        }

        @Override
        public void onRangeChanged(int index, int range) {

        }

        @Override
        public void onLoaded() {

        }

        @Override
        public void setProducts(ArrayList<Product> products) {

        }

        /**
         * The row count is always the size of orderItems, and both item and id come from the
         * position.
         */
        @Override
        public int getCount() {
            return orderItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return orderItems.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Updates the row, cartProducts and the toolbar counter for a quantity change, without any
         * network call. The badge count changes only when a product enters or leaves the cart:
         * prev 0 to cur 1 adds one, prev 1 to cur 0 subtracts one, and prev 3 to cur 4 leaves it
         * unchanged. Negative targets are clamped to 0.
         */
        void updateQuantity(int index, int prevQuantity, int currentQuantity, View row) {
            if (currentQuantity < 0) {
                currentQuantity = 0;
            }

            // Starts from the main activity's badge text, which must hold an integer; a blank or
            // non-numeric badge makes this parse throw.
            int cartCounter = Integer.valueOf(MainActivity.cartBadge.getText().toString());

            if (currentQuantity <= 0 && prevQuantity > currentQuantity) {
                cartCounter = cartCounter - 1;
            } else if (currentQuantity == 1 && prevQuantity < currentQuantity) {
                cartCounter = cartCounter + 1;
            }

            // Keeps cartProducts consistent with the row so the next redraw of this row shows the
            // new quantity.
            setCartQuantity(Integer.valueOf(orderItems.get(index).getProductId()), currentQuantity);

            // The toolbar counter is updated only if both the toolbar and its counter view exist
            // in the activity's layout. MainActivity.cartBadge itself is left unchanged here.
            Toolbar headerBar = (Toolbar) getActivity().findViewById(R.id.toolbar);

            if (headerBar != null) {

                CircularTextView cartCounterTV = (CircularTextView) headerBar.findViewById(R.id.hotlist_hot);
                if (cartCounterTV != null) {
                    cartCounterTV.setText(String.valueOf(cartCounter));
                }

            }

            TextView countTextView = (TextView) row.findViewById(R.id.cNumber);
            countTextView.setText(String.valueOf(currentQuantity));

            ImageView addToCart = (ImageView) row.findViewById(R.id.addItem);
            ImageView plus = (ImageView) row.findViewById(R.id.plusIV);
            ImageView minus = (ImageView) row.findViewById(R.id.minusIV);
            LinearLayout plusMinus = (LinearLayout) row.findViewById(R.id.minusPlusLL);

            // Quantity 0 shows the add icon; anything above 0 shows the plus/minus controls.
            if (currentQuantity == 0) {
                addToCart.setVisibility(View.VISIBLE);
                plusMinus.setVisibility(View.GONE);
                plus.setVisibility(View.GONE);
                minus.setVisibility(View.GONE);
            } else {
                addToCart.setVisibility(View.GONE);
                plusMinus.setVisibility(View.VISIBLE);
                plus.setVisibility(View.VISIBLE);
                minus.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Sets the quantity on every cart line whose stored product id matches; a product absent
         * from cartProducts is left untouched.
         */
        void setCartQuantity(int productId, int quantity) {
            for (int i = 0; i < cartProducts.size(); i++) {
                if (cartProducts.get(i).getReviewCount() == productId) {
                    cartProducts.get(i).setSortOrder(quantity);
                }
            }

        }
    }

    /**
     * Sends selectedProducts to the server in the background and applies the returned cart.
     * replaceCart chooses delete or add. For a replace started from the dialog (fromStoredCart), a
     * successful delete is followed by a second task that adds every order item with quantity 1.
     */
    class CartTask extends AsyncTask<Void, Void, Void> {
        private ApiResponse response;

        @Override
        protected void onPreExecute() {
            // The modal progress dialog cannot be cancelled and stays up until onPostExecute
            // dismisses it, whatever the outcome.
            progressDialog = new ProgressDialog(dialogContext);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Picks the cart owner and a mode number for the API. A guest with no "cartId" sends
            // "" and mode 0, a guest with a cart sends its cartId and mode 1, and a logged-in user
            // sends "customerid" and mode 2. Each case then calls add or delete according to
            // replaceCart.
            if (!prefs.getBoolean("Login", false)) {
                if (prefs.getString("cartId", null) == null) {
                    if (!replaceCart){
                        response = new ApiClient(dialogContext).addProductToCart(selectedProducts, "", 0,prefs.getString("cityId",""));
                    }else{
                        response = new ApiClient(dialogContext).deleteProductFromCart(selectedProducts, "", 0,prefs.getString("cityId",""));
                    }
                } else {
                    if (!replaceCart) {
                        response = new ApiClient(dialogContext).addProductToCart(selectedProducts, prefs.getString("cartId", null), 1,prefs.getString("cityId",""));
                    } else {
                        response = new ApiClient(dialogContext).deleteProductFromCart(selectedProducts, prefs.getString("cartId", null), 1,prefs.getString("cityId",""));
                    }
                }
            } else {
                if (!replaceCart) {
                    response = new ApiClient(dialogContext).addProductToCart(selectedProducts, prefs.getString("customerid", null), 2,prefs.getString("cityId",""));
                } else {
                    response = new ApiClient(dialogContext).deleteProductFromCart(selectedProducts, prefs.getString("customerid", null), 2,prefs.getString("cityId",""));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // Response code 10 is handled as a failed request: the body is shown as an alert, or a
            // connectivity message when the body is null, and no cart state is saved.
            if (response.code == 10) {
                if (response.body != null) {
                    CartHelper cartHelper = new CartHelper();
                    cartHelper.showAlert(dialogContext, response.body);
                } else {
                    CartHelper cartHelper = new CartHelper();
                    cartHelper.showAlert(dialogContext, "Please Check Internet Settings and Try Again");
                }
            } else {

                try {
                    JSONObject responseJson = new JSONObject(response.body.toString());
                    // Only "success" equal to 1 updates the saved cart. Any other value shows the
                    // server's "message" instead.
                    if (Integer.parseInt(responseJson.getString("success")) == 1) {
                        if (replaceCart) {

                            // Second step of the replace flow started by the dialog's "Dont"
                            // button. The stored cart has just been deleted, so selectedProducts
                            // is refilled with every order item at quantity 1 and replaceCart is
                            // cleared, making the chained task below an add.
                            if(fromStoredCart) {
                                replaceCart = false;

                                if(orderItems.size()>0){
                                    selectedProducts.clear();
                                    for(int i=0;i<orderItems.size();i++){
                                        android.support.v4.util.ArrayMap<String,String>  currentProducts = new android.support.v4.util.ArrayMap<String,String> ();
                                        currentProducts.put("qty", "1");
                                        currentProducts.put("id", orderItems.get(i).getProductId().toString());

                                        selectedProducts.add(currentProducts);
                                    }
                                }

                                if (!prefs.getBoolean("Login", false)) {
                                    // Saves the item count, cart id and full response JSON. The
                                    // adapter re-parses "cartItems" from here, and the add button
                                    // checks "items_count". The guest and logged-in branches write
                                    // the same keys and make the same badge update.
                                    prefsEditor.putString("items_count", responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    prefsEditor.putString("cartId", responseJson.getString("cartId").toString());
                                    prefsEditor.putString("cartItems", responseJson.toString()).commit();

                                    // The main badge is shown with the server's count only when
                                    // that count is neither "0" nor empty; otherwise it is hidden.
                                    if (!responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0") && !responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {

                                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                        MainActivity.cartBadge.setText(responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    } else {
                                        MainActivity.cartBadge.setVisibility(View.GONE);
                                    }
                                    ApiUtils.setLastResponse(responseJson);
                                } else {
                                    prefsEditor.putString("items_count", responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    prefsEditor.putString("cartId", responseJson.getString("cartId").toString());
                                    prefsEditor.putString("cartItems", responseJson.toString()).commit();

                                    if (!responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0") && !responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {

                                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                        MainActivity.cartBadge.setText(responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    } else {
                                        MainActivity.cartBadge.setVisibility(View.GONE);
                                    }

                                    ApiUtils.setLastResponse(responseJson);
                                }
                                // Starts the add step only when there are order items to send.
                                // fromStoredCart stays true, but the new task skips this branch
                                // because replaceCart is now false.
                                if(selectedProducts.size()>0)
                                    new CartTask().execute();
                            }else{
                                if (!prefs.getBoolean("Login", false)) {
                                    prefsEditor.putString("items_count", responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    prefsEditor.putString("cartId", responseJson.getString("cartId").toString());
                                    prefsEditor.putString("cartItems", responseJson.toString()).commit();

                                    if (!responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0") && !responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {

                                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                        MainActivity.cartBadge.setText(responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    } else {
                                        MainActivity.cartBadge.setVisibility(View.GONE);
                                    }
                                    ApiUtils.setLastResponse(responseJson);
                                } else {
                                    prefsEditor.putString("items_count", responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    prefsEditor.putString("cartId", responseJson.getString("cartId").toString());
                                    prefsEditor.putString("cartItems", responseJson.toString()).commit();

                                    if (!responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0") && !responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {

                                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                        MainActivity.cartBadge.setText(responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    } else {
                                        MainActivity.cartBadge.setVisibility(View.GONE);
                                    }

                                    ApiUtils.setLastResponse(responseJson);
                                }
                            }



                        } else {
                            // For an add, a non-empty "message" counts as applied and the cart is
                            // saved as above. An empty message means nothing was applied, and the
                            // "error_products" text is shown instead.
                            if (!responseJson.getString("message").equals("")) {
                                if (!prefs.getBoolean("Login", false)) {
                                    prefsEditor.putString("items_count", responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    prefsEditor.putString("cartId", responseJson.getString("cartId").toString());
                                    prefsEditor.putString("cartItems", responseJson.toString()).commit();

                                    if (!responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0") && !responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {

                                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                        MainActivity.cartBadge.setText(responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    } else {
                                        MainActivity.cartBadge.setVisibility(View.GONE);
                                    }
                                    ApiUtils.setLastResponse(responseJson);
                                } else {
                                    prefsEditor.putString("items_count", responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    prefsEditor.putString("cartId", responseJson.getString("cartId").toString());
                                    prefsEditor.putString("cartItems", responseJson.toString()).commit();

                                    if (!responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0") && !responseJson.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {

                                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                        MainActivity.cartBadge.setText(responseJson.getJSONObject("cartInfo").getString("itemscount").toString());
                                    } else {
                                        MainActivity.cartBadge.setVisibility(View.GONE);
                                    }

                                    ApiUtils.setLastResponse(responseJson);
                                }
                            } else {
                                Log.e("=====================","===================Jordan Sample------------------------");
                                CartHelper cartHelper = new CartHelper();
                                cartHelper.showAlert(dialogContext, "" +responseJson.getString("error_products"));
                            }
                        }
                        // Redraws the rows so each row re-reads the freshly saved "cartItems" and
                        // shows the new quantities.
                        itemAdapter.notifyDataSetChanged();
                    } else {
                        CartHelper cartHelper = new CartHelper();
                        cartHelper.showAlert(dialogContext,""+responseJson.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Restores the main toolbar for this screen: title and title text "My Orders", no logo, search
     * and filter hidden, and the primary colour background.
     */
    void setToolbarTitle() {
        MainActivity.toolbar.setTitle("My Orders");
        MainActivity.toolbar.setLogo(null);
        MainActivity.titleText.setText("My Orders");
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.filterIcon.setVisibility(View.GONE);
        MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Shown when the stored cart already has items. OK merges by adding every order item with
     * quantity 1. "Dont" replaces by deleting the stored cart's lines, then adding the order items
     * through the chained CartTask. The skip icon just closes the dialog.
     */
    void showCartDialog() {
        cartDialog = new Dialog(dialogContext);
        cartDialog.setCancelable(false);
        cartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cartDialog.getWindow().setBackgroundDrawable(new ColorDrawable(dialogContext.getResources().getColor(android.R.color.transparent)));
        cartDialog.setContentView(R.layout.merge_cart);

        Button ok = (Button) cartDialog.findViewById(R.id.OK);
        Button dont = (Button) cartDialog.findViewById(R.id.Dont);
        ImageView skip = (ImageView) cartDialog.findViewById(R.id.LoginSkip);
        TextView qwerty = (TextView) cartDialog.findViewById(R.id.qwerty);
        TextView textName = (TextView) cartDialog.findViewById(R.id.textName);

        ok.setTypeface(typeface);
        dont.setTypeface(typeface);
        qwerty.setTypeface(typeface);
        textName.setTypeface(typeface);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                cartDialog.dismiss();

                // Unlike the direct add button, this path sends every order item regardless of
                // stock status.
                if (orderItems.size() > 0) {
                    selectedProducts.clear();
                    for (int i = 0; i < orderItems.size(); i++) {
                        android.support.v4.util.ArrayMap<String,String>  currentProducts = new android.support.v4.util.ArrayMap<String,String> ();
                        currentProducts.put("qty", "1");
                        currentProducts.put("id", orderItems.get(i).getProductId().toString());

                        selectedProducts.add(currentProducts);
                    }
                }
                // The merge task runs only when there is at least one item; an order with no items
                // just closes the dialog.
                if (selectedProducts.size() > 0) {
                    Log.e("------------","=========="+selectedProducts.toString());
                    // Set to false so the task calls the add endpoint and keeps its single-step
                    // path.
                    replaceCart = false;
                    CartTask cartTask = new CartTask();
                    cartTask.execute();
                }
            }
        });

        dont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                cartDialog.dismiss();

                // The replace path needs the stored cart's lines to delete them. If "cartItems" is
                // empty, nothing is sent and the dialog simply closes.
                if (!prefs.getString("cartItems", "").equals("")) {
                    JSONObject items = null;
                    JSONArray jArray = null;
                    try {
                        items = new JSONObject(prefs.getString("cartItems", ""));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    try {
                        jArray = items.getJSONObject("cartInfo").getJSONArray("items");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    cartProducts.clear();
                    if (jArray != null) {
                        for (int i = 0; i < jArray.length(); i++) {

                            Product productObj = new Product();
                            try {
                                productObj.setReviewCount(jArray.getJSONObject(i).getInt("product_id"));

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            try {
                                // Here qty is read with getInt rather than parsed from a string.
                                // Either way a cart quantity of 2 becomes 2.
                                productObj.setSortOrder(jArray.getJSONObject(i).getInt("qty"));

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            cartProducts.add(productObj);
                        }
                    }

                    // Builds a delete request for every stored cart line with its current
                    // quantity. For example, a cart holding product 7 with qty 2 sends
                    // {"qty":"2","id":"7"}. The two flags then make CartTask delete and afterwards
                    // re-add the order items.
                    if (cartProducts.size() > 0) {
                        selectedProducts.clear();
                        for (int i = 0; i < cartProducts.size(); i++) {
                            android.support.v4.util.ArrayMap<String,String> product = new android.support.v4.util.ArrayMap<String,String> ();
                            product.put("qty", "" + cartProducts.get(i).getSortOrder());
                            product.put("id", "" + cartProducts.get(i).getReviewCount());

                            selectedProducts.add(product);
                        }
                        fromStoredCart = true;
                        replaceCart = true;
                        CartTask cartTask = new CartTask();
                        cartTask.execute();
                    }
                }
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                cartDialog.dismiss();

            }
        });

        // Shows the freshly built dialog unless it is already visible.
        if (!cartDialog.isShowing()) {
            cartDialog.show();
        }
    }

    /**
     * The parameter is the fragment's hidden state, so the body runs when the fragment becomes
     * shown again.
     */
    @Override
    public void onHiddenChanged(boolean isFragmentVisible_) {
        super.onHiddenChanged(isFragmentVisible_);
        if (!isFragmentVisible_) {

            // Re-registers this order on the current tab of the screen stack with the same key as
            // in onCreateView, then restores this screen's toolbar.
            ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, PreviousOrderFragment.class.getName() + "_" + orderArgs.getString("OrderNumber"));
            setToolbarTitle();
        }
    }
}
