/*
 * Shows the customer's past orders for the selected city in a paged list, and lets the user open
 * an order or put its items back in the cart. Orders come first from a cached response and then
 * from the server through OrdersLoadTask. parseOrders turns each JSON order into a ContactDetails
 * row whose generic fields hold order values, and copies every line item into orderItems tagged
 * with its order id. OrdersAdapter draws rows from the shared orders list. Its reorder button
 * builds cartParams from orderItems and runs CartSubmitTask, either at once or, when the cart is
 * not empty, after a dialog that merges or replaces. Stopping at the end of the list requests the
 * next ten orders while totalCount shows more exist.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.imageloader.CacheEntry;
import com.app.zipin.imageloader.CacheManager;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.data2.Product;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.ContactDetails;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.ProfileData;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ScreenStack;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersListFragment extends Fragment {

    public ArrayList<ProfileData> orderSummaries = new ArrayList<ProfileData>();
    /**
     * One row per order. ContactDetails serves as a holder: name is created_at, phone the order
     * id, title the state, email the status text, company the item count, address the grand total
     * and website the raw orderItems JSON, with the remaining fields filled as in parseOrders.
     */
    public ArrayList<ContactDetails> orders = new ArrayList<ContactDetails>();
    public ListView ordersList;
    /**
     * Shared by OrdersLoadTask and CartSubmitTask. Each task's onPreExecute may replace it, and
     * CartSubmitTask's onPostExecute dismisses whichever dialog is stored here.
     */
    ProgressDialog progressDialog;
    Context context;
    public HashMap<String,String> requestParams=new HashMap<String,String>();
    Activity activity;
    OrdersAdapter ordersAdapter=null;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String customerId;
    CacheManager cacheManager;
    Typeface typeface;
    /**
     * Reassigned in every getView call to the order being bound to a row.
     */
    ContactDetails currentOrder;
    String orderId="";
    /**
     * Entries read back from the stored cart JSON when the user chooses to replace the cart; the
     * product id is kept in reviewCount and the quantity in sortOrder.
     */
    public ArrayList<Product> cartProducts=new ArrayList<Product>();
    LinearLayout noOrdersLayout;
    LinearLayout ordersLayout;
    Button addAddressButton;
    /**
     * Line items of every loaded order in one list. Each item's favourite field holds the id of
     * the order it came from, and that is how the reorder paths pick out one order's items.
     */
    ArrayList<CartItem> orderItems=new ArrayList<>();
    Dialog reorderDialog;
    /**
     * Request body for CartSubmitTask: one map per product with "qty" and "id" strings, rebuilt
     * before each submit.
     */
    ArrayList<android.support.v4.util.ArrayMap> cartParams=new ArrayList<android.support.v4.util.ArrayMap>();
    ContactDetails reorderOrder;
    /**
     * Id of the order whose reorder button was pressed; it is compared against each line item's
     * favourite field.
     */
    String reorderOrderId="";
    /**
     * Chooses what CartSubmitTask sends: false sends cartParams to the add call, true sends them
     * to the delete call. After a successful delete it is reset, and the order's items are added
     * by a second task.
     */
    boolean reorderMode=false;
    String cityId;
    boolean loading=false;
    String selectedCityId="";
    boolean ready=false;
    /**
     * Total order count the server reports in orders.totalCount. The scroll listener stops
     * requesting pages once endIndex reaches it.
     */
    int totalCount=0;
    /**
     * Window of orders requested next. It starts at 0 to 10 and each page moves it on by ten.
     */
    int startIndex=0;
    int endIndex=10;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.address_listview, null);

        ordersList = (ListView) root.findViewById(R.id.addressList);
        addAddressButton=(Button) root.findViewById(R.id.AddnewAddress);
        context = getActivity();
        this.activity = getActivity();
        prefs = context
                .getSharedPreferences("ZIPIN",
                        context.MODE_PRIVATE);
        // orderId stays "" when there are no arguments; Bundle.getString gives null if the key is
        // absent.
        Bundle bundle=getArguments();
        if(bundle!=null)
            orderId=bundle.getString("order_id");
        noOrdersLayout= (LinearLayout) root.findViewById(R.id.noOrdersLayout);
        ordersLayout= (LinearLayout) root.findViewById(R.id.AddressLayout);
        cacheManager = CacheManager.getInstance(activity);

        prefsEditor = prefs.edit();

        customerId = prefs.getString("customerid", "");
        // Defaults to "1" when no city is stored; onActivityResult rereads it with "" as the
        // default.
        selectedCityId = prefs.getString("cityId", "1");

        // Set custom font
        typeface = new FontProvider().loadDisplayFont(context);
        addAddressButton.setVisibility(View.GONE);

        ready=true;
        // Cached rows appear at once, and the network task is already started before the toolbar
        // is restyled.
        loadOrders();
        setupToolbar();
        // Starts CartHelper's sync, passing a label that names this screen.
        new CartHelper().startDatabaseSync(context,"My Orders Screen - Android");
        // The shared city icon in MainActivity now opens the city picker for this fragment. The
        // drawer is closed first if it is open, and request code 114 is matched in
        // onActivityResult.
        MainActivity.editCityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
                    MainActivity.drawerLayout.closeDrawer(Gravity.START);
                }
                Intent intent = new Intent(activity, CitiesActivity.class);
                intent.putExtra("fromMainActivity", false);
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(intent, 114);
            }
        });
        ordersList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // Loads the next page only when scrolling has come to rest (state 0 is idle), the
                // last visible data row is the adapter's last row, and the server reported more
                // orders than endIndex. Example: with 10 rows, no header or footer and totalCount
                // 25, resting on position 9 gives 9 >= 9 and 10 < 25, so a load starts.
                if (scrollState == 0
                        && ordersList.getLastVisiblePosition()
                        - ordersList.getHeaderViewsCount()
                        - ordersList.getFooterViewsCount() >= (ordersAdapter
                        .getCount() - 1)
                        && endIndex < totalCount ) {
                    // Trace: endIndex 10 gives startIndex 11 and endIndex 20; the next page gives
                    // 21 and 30.
                    startIndex = endIndex + 1;
                    endIndex = endIndex + 10;
                    // false keeps the current rows, so parseOrders appends the new page to them.
                    new OrdersLoadTask(false).execute();

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        // Removes the "current_fragmet" key; commit writes it synchronously.
        prefsEditor.remove("current_fragmet").commit();
        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Restyles MainActivity's static toolbar views for this screen: sets the title, removes the
     * logo, hides search and filter, and applies the primary colour. It runs on creation and each
     * time the fragment is shown again.
     */
    void setupToolbar() {
        MainActivity.toolbar.setTitle("My Orders");
        MainActivity.toolbar.setLogo(null);
        MainActivity.titleText.setText("My Orders");
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.filterIcon.setVisibility(View.GONE);
        MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the city picker's request code with RESULT_OK reloads; any other result leaves the
        // list as it is.
        if(requestCode==114){
            if(resultCode==Activity.RESULT_OK){
                // The lists are emptied and the adapter notified first, so the previous city's
                // rows disappear before the new city's cached or fetched orders arrive.
                if(orderItems!=null){
                    orderItems.clear();
                }
                if(orders!=null) {
                    orders.clear();
                }
                if(ordersAdapter!=null){
                    ordersAdapter.notifyDataSetChanged();
                }
                selectedCityId = prefs.getString("cityId", "");
                loadOrders();
            }
        }
    }
    /**
     * Adapter over the shared orders list. getItem and getItemId both return the position, so
     * callers get an index rather than the order object.
     */
    class OrdersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return orders.size();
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
            OrderViewHolder holder;
            // Rows are recycled. A row is inflated and its views and font stored in an
            // OrderViewHolder tag only when convertView is null; otherwise the stored holder is
            // reused.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.orders_view, parent, false);
                holder = new OrderViewHolder();
                holder.createdDateView = (TextView) convertView.findViewById(R.id.createdDate);
                holder.orderIdView = (TextView) convertView.findViewById(R.id.orderId);
                holder.countView = (TextView) convertView.findViewById(R.id.count);
                holder.costView = (TextView) convertView.findViewById(R.id.cost);
                holder.statusButton = (Button) convertView.findViewById(R.id.status);
                holder.reorderButton = (Button) convertView.findViewById(R.id.reorder);
                holder.moreButton = (ImageView) convertView.findViewById(R.id.more);
                // Set custom font
                holder.createdDateView.setTypeface(typeface);
                holder.orderIdView.setTypeface(typeface);
                holder.costView.setTypeface(typeface);
                holder.countView.setTypeface(typeface);
                holder.statusButton.setTypeface(typeface);
                holder.reorderButton.setTypeface(typeface);

                convertView.setTag(holder);
            } else {
                holder = (OrderViewHolder) convertView.getTag();
            }

            // Set external attributes to order view
            currentOrder = orders.get(position);
            holder.createdDateView.setText(currentOrder.getName());
            holder.orderIdView.setText(currentOrder.getPhone());
            // company holds the item count as text, so "3" shows as "3 Items". address holds the
            // grand total, shown after "Rs. ".
            holder.countView.setText(currentOrder.getCompany()+" Items");
            holder.costView.setText("Rs. "+currentOrder.getAddress());
            Log.e("12345678----","098754321----"+currentOrder.getTitle());
            // title holds the order state, which picks the badge background; the status text from
            // the email field is shown in every branch. "dortarix_pending" and any state not
            // listed share rounded_corners, while "delivered" and "cancelled" get their own
            // backgrounds. All matches ignore case.
            if(currentOrder.getTitle().equalsIgnoreCase("dortarix_pending")){
                holder.statusButton.setText(currentOrder.getEmail());
                holder.statusButton.setBackgroundResource(R.drawable.rounded_corners);
            }else if(currentOrder.getTitle().equalsIgnoreCase("delivered")){
                holder.statusButton.setText(currentOrder.getEmail());
                holder.statusButton.setBackgroundResource(R.drawable.rounded_delivered);
            }else if(currentOrder.getTitle().equalsIgnoreCase("cancelled")){
                holder.statusButton.setBackgroundResource(R.drawable.rounded_canceled);
                holder.statusButton.setText(currentOrder.getEmail());
            }else{
                holder.statusButton.setBackgroundResource(R.drawable.rounded_corners);
                holder.statusButton.setText(currentOrder.getEmail());
            }

               // Listeners are set again on every bind, replacing the ones from the row's previous
               // position, so a click reads orders.get(position) for the row now shown.
               convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the order to PreviousOrderFragment: the raw items JSON, the order id
                    // (under both wishListName and OrderNumber), the item count, slot, address,
                    // payment method, grand total, status, and wallet used and added.
                    Bundle bundle = new Bundle();
                    bundle.putString("wishList", orders.get(position).getWebsite());
                    bundle.putString("wishListName", orders.get(position).getPhone());
                    bundle.putString("OrderNumber", orders.get(position).getPhone());
                    bundle.putString("NoItems", orders.get(position).getCompany());
                    bundle.putString("Slot", orders.get(position).getDepartment());
                    bundle.putString("Address", orders.get(position).getRegion());
                    bundle.putString("PaymentMode", orders.get(position).getPostalCode());
                    bundle.putString("amount", orders.get(position).getAddress());
                    bundle.putString("status", orders.get(position).getEmail());
                    bundle.putString("walletUsed", orders.get(position).getCountry());
                    bundle.putString("walletAdded", orders.get(position).getNotes());

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // The tag is built from the class name and the order id, so each order's
                    // detail screen has its own tag. CartHelper.keyWithSuffix turns it into the
                    // tag actually used.
                    String key = PreviousOrderFragment.class.getName() + "_" + orders.get(position).getPhone();
                    String tag = CartHelper.keyWithSuffix(key, fm);
                    FragmentTransaction ft = fm.beginTransaction();

                    // A fragment already holding that tag is reused and only shown; otherwise a
                    // new one is created and added to realtabcontent2.
                    Fragment fragment = fm.findFragmentByTag(tag);
                    if (fragment == null) {
                        fragment = new PreviousOrderFragment();
                        fragment.setArguments(bundle);
                        ft.add(R.id.realtabcontent2, fragment, tag);
                    }
                    ft.show(fragment);

                    // CartHelper.removeTopFragment works on the same transaction before it is
                    // added to the back stack and committed.
                    CartHelper.removeTopFragment(fm,ft);

                    ft.addToBackStack(tag);
                    ft.commit();
                }
            });
            holder.reorderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reorderOrder=currentOrder;
                    // The order id comes from the clicked position and selects which line items
                    // are reordered.
                    reorderOrderId=orders.get(position).getPhone();
                    // An items_count of "0", or no stored value, means the stored cart is empty,
                    // so the order's items are added straight away. Otherwise the user chooses in
                    // the dialog.
                    if(!prefs.getString("items_count","0").equals("0")){
                        showReorderDialog();
                    }
                    else {
                        // Collects the line items whose favourite field equals this order's id,
                        // keeping their original quantities. Example: order A with p1 ×2 and p2 ×1
                        // gives the maps {qty=2, id=p1} and {qty=1, id=p2}.
                        if(orderItems.size()>0){
                            cartParams.clear();
                            for(int k=0;k<orderItems.size();k++){
                                if(orderItems.get(k).getFavourite().equals(reorderOrderId)){
                                    android.support.v4.util.ArrayMap map=new android.support.v4.util.ArrayMap<>();
                                    map.put("qty",orderItems.get(k).getQty());
                                    map.put("id",orderItems.get(k).getProductId().toString());
                                    cartParams.add(map);
                                }
                            }
                        }
                        // An order with no matching line items sends no request.
                        if(cartParams.size()>0){
                            reorderMode=false;
                            new CartSubmitTask().execute();
                        }
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches a row's views so a recycled row is not searched again by id.
         */
        class OrderViewHolder {
            TextView createdDateView;
            TextView orderIdView;
            TextView countView;
            TextView costView;
            Button statusButton;
            Button reorderButton;
            ImageView moreButton;
        }
    }
    /**
     * Dialog for reordering into a cart that is not empty. It cannot be cancelled, so only OK,
     * Dont or LoginSkip close it.
     */
    void showReorderDialog(){
        reorderDialog=new Dialog(context);
        reorderDialog.setCancelable(false);
        reorderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reorderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        reorderDialog.setContentView(R.layout.merge_cart);
        Button okButton=(Button)reorderDialog.findViewById(R.id.OK);
        Button dontButton=(Button)reorderDialog.findViewById(R.id.Dont);
        ImageView loginSkipView=(ImageView)reorderDialog.findViewById(R.id.LoginSkip);
        TextView qwertyView=(TextView)reorderDialog.findViewById(R.id.qwerty);
        TextView textNameView=(TextView)reorderDialog.findViewById(R.id.textName);
        okButton.setTypeface(typeface);
        dontButton.setTypeface(typeface);
        qwertyView.setTypeface(typeface);
        textNameView.setTypeface(typeface);
        // OK keeps the current cart and adds the chosen order's items, with their original
        // quantities, in a single add request.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reorderDialog.dismiss();
                if(orderItems.size()>0){
                    cartParams.clear();
                    for(int k=0;k<orderItems.size();k++){
                        if(orderItems.get(k).getFavourite().equals(reorderOrderId)){
                            android.support.v4.util.ArrayMap map=new android.support.v4.util.ArrayMap<>();
                            map.put("qty",orderItems.get(k).getQty());
                            map.put("id",orderItems.get(k).getProductId().toString());
                            cartParams.add(map);
                        }
                    }
                }
                if(cartParams.size()>0){
                    reorderMode=false;
                    new CartSubmitTask().execute();
                }
            }
        });

        // Dont replaces the cart. Every product in the stored cart JSON is sent to the delete call
        // with reorderMode true, and CartSubmitTask then adds the order's items itself once that
        // succeeds.
        dontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reorderDialog.dismiss();

                // With no stored cart JSON nothing is sent, so the dialog just closes.
                if(!prefs.getString("cartItems","").equals("")){
                    JSONObject cart = null;
                    try {
                        cart = new JSONObject(prefs.getString("cartItems",""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray cartItems=null;
                    try {
                        cartItems = cart.getJSONObject("cartInfo").getJSONArray("items");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cartProducts.clear();
                    if(cartItems!=null) {
                        // Each cart entry's product_id and qty are read in separate try blocks, so
                        // a missing key leaves only that field unset on the Product.
                        for (int k = 0; k < cartItems.length(); k++) {
                            Product p = new Product();
                            try {
                                p.setReviewCount(cartItems.getJSONObject(k).getInt("product_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                p.setSortOrder(cartItems.getJSONObject(k).getInt("qty"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            cartProducts.add(p);
                        }
                    }
                    if(cartProducts.size()>0){
                        cartParams.clear();
                        // Example: a stored entry with product 5 and qty 2 becomes the map
                        // {qty="2", id="5"}.
                        for(int k=0;k<cartProducts.size();k++){
                            android.support.v4.util.ArrayMap map=new android.support.v4.util.ArrayMap<>();
                            map.put("qty",cartProducts.get(k).getSortOrder()+"");
                            map.put("id",cartProducts.get(k).getReviewCount()+"");
                            cartParams.add(map);
                        }
                        reorderMode=true;
                        new CartSubmitTask().execute();
                    }
                }
            }
        });
        // LoginSkip only closes the dialog and sends nothing.
        loginSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reorderDialog.dismiss();
            }
        });
        // Shows the dialog unless it is already showing.
        if(!reorderDialog.isShowing())
            reorderDialog.show();
    }
    /**
     * Turns one orders response into rows. pullToRefresh true replaces the lists, and false
     * appends a page to them. A missing orders object or totalCount ends the parse in the outer
     * catch, while a missing single field only leaves that field unset on its row.
     */
    void parseOrders(JSONObject response,boolean pullToRefresh){
        try {
            // totalCount is replaced from each response, so the scroll limit follows the latest
            // server count.
            int oldCount=totalCount;
            totalCount=response.getJSONObject("orders").getInt("totalCount");
            if(oldCount!=totalCount){
            }
            // Starts as an empty array, so a response without orderItems adds no rows; with
            // pullToRefresh the existing lists are still cleared.
            JSONArray orderResponseHistory = new JSONArray();
            try {
                orderResponseHistory = response.getJSONObject("orders").getJSONArray("orderItems");
                // The raw orders array of this response is stored under "My_Orders", overwriting
                // the copy from the previous parse.
                prefs.edit().putString("My_Orders", orderResponseHistory.toString()).commit();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Clearing happens only after totalCount has been read, so a response without it
            // leaves the old rows in place.
            if(pullToRefresh){
                orderItems.clear();
                orders.clear();
            }
            for (int i = 0; i < orderResponseHistory.length(); i++) {

                ContactDetails contact=new ContactDetails();
                // Each field is read in its own try block, so a missing key skips only that setter
                // and the row is still added.
                try {
                    contact.setName(orderResponseHistory.getJSONObject(i).getString("created_at"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setPhone(orderResponseHistory.getJSONObject(i).getString("orderId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setTitle (orderResponseHistory.getJSONObject(i).getString("state"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setEmail( orderResponseHistory.getJSONObject(i).getString("status"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setDepartment(orderResponseHistory.getJSONObject(i).getString("slot"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setRegion(orderResponseHistory.getJSONObject(i).getString("address"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setPostalCode(orderResponseHistory.getJSONObject(i).getString("payment_method"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setCountry(orderResponseHistory.getJSONObject(i).getString("wallet_used"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setNotes(orderResponseHistory.getJSONObject(i).getString("wallet_added"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The order's items as raw JSON text, passed on unchanged to the detail
                    // screen.
                    contact.setWebsite(orderResponseHistory.getJSONObject(i).getJSONArray("orderItems").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray array = null;
                // Every line item is copied into orderItems and tagged with this order's id
                // through setFavourite. An exception inside this block stops the remaining items
                // of this order but keeps the ones already added.
                try {
                    array = orderResponseHistory.getJSONObject(i).getJSONArray("orderItems");
                    for (int k = 0; k < array.length(); k++) {
                        CartItem cartItem = new CartItem();
                        String unitPrice = null;
                        try {
                            unitPrice = array.getJSONObject(k).getString("subtotal");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String productId = null;
                        try {
                            productId = array.getJSONObject(k).getString("product_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String name = null;
                        try {
                            name = array.getJSONObject(k).getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String qty = null;
                        try {
                            qty = array.getJSONObject(k).getString("qty");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String thumbnail = null;
                        try {
                            thumbnail = array.getJSONObject(k).getString("img");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cartItem.setUnitPrice(unitPrice);
                        cartItem.setProductId(productId);
                        cartItem.setName(name);
                        cartItem.setQty(qty);
                        cartItem.setThumbnail(thumbnail);
                        cartItem.setFavourite(orderResponseHistory.getJSONObject(i).getString("orderId"));
                        orderItems.add(cartItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The item count is the length of the orderItems array, so three items give
                    // "3".
                    contact.setCompany(orderResponseHistory.getJSONObject(i).getJSONArray("orderItems").length()+"");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setAddress(orderResponseHistory.getJSONObject(i).getJSONObject("totals").getString("grandtotal"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    contact.setFax(orderResponseHistory.getJSONObject(i).getString("delivered_at"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                orders.add(contact);
            }
            // The whole list built so far is handed to CartHelper, not just this page.
            CartHelper.setProductList(orders);
            // The adapter is created the first time there are rows and only notified after that.
            // An exception while doing so falls back to the empty layout.
            if (orders.size() > 0) {
                try{
                    noOrdersLayout.setVisibility(View.GONE);
                    ordersLayout.setVisibility(View.VISIBLE);
                    if(ordersAdapter!=null){
                        ordersAdapter.notifyDataSetChanged();
                    }else{
                        ordersAdapter = new OrdersAdapter();
                        ordersList.setAdapter(ordersAdapter);
                    }
                }catch(Exception e){
                    noOrdersLayout.setVisibility(View.VISIBLE);
                    ordersLayout.setVisibility(View.GONE);
                }
            }else{
                noOrdersLayout.setVisibility(View.VISIBLE);
                ordersLayout.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A response without orders or totalCount dismisses any progress dialog and shows the
            // empty layout, leaving the lists as they were.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            e.printStackTrace();
            noOrdersLayout.setVisibility(View.VISIBLE);
            ordersLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Fetches one page of orders for the stored customer and selected city. clearExisting true
     * replaces the current rows, and false appends to them.
     */
    public class OrdersLoadTask extends AsyncTask<HashMap, Void, ApiResponse >{
        boolean clearExisting=true;

        public OrdersLoadTask(boolean clearExisting) {
            this.clearExisting=clearExisting;
        }

        @Override
        protected ApiResponse doInBackground(HashMap... params) {
            // Arguments passed to execute are ignored. The request is built from the fields as
            // they are when the background work runs, including the current startIndex and
            // endIndex.
            HashMap param=new HashMap();
            param.put("customerid",customerId);
            param.put("flag","orders");
            param.put("cityId",selectedCityId);
            param.put("startIndex",startIndex+"");
            param.put("endIndex",endIndex+"");
            ApiClient client=new ApiClient(context);
            ApiResponse response=client.getOrderResponse(context, param);
            return response;
        }

        @Override
        protected void onPreExecute() {
            // A blocking dialog appears only while the list is empty, so pages loaded on scroll
            // and reloads over cached rows do not block the screen.
            if (orders.size() < 1) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Loading...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        @Override
        protected  void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Code 10 is treated as a failure: the body is shown as an alert, or a fixed message
            // if the body is null.
            if(response.code== 10){
                if(response.body!=null)
                    new CartHelper().showAlert(context,response.body);
                else
                    new CartHelper().showAlert(context,"Please Check Internet Settings and Try Again");
            }else{
                Log.e("===========","================"+response.body.toString());
                try {
                    // The body must be JSON with a "success" key. Otherwise the exception is
                    // swallowed, the response is dropped and the rows stay unchanged; the value of
                    // success is not checked here.
                    JSONObject ordersResponse=new JSONObject(response.body.toString());
                    ordersResponse.getString("success");
                    parseOrders(ordersResponse,clearExisting);

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends cartParams to the cart API and applies the returned cart. Each task makes one request,
     * and the replace path chains a second task from onPostExecute.
     */
    class CartSubmitTask extends AsyncTask<Void, Void, Void> {
        ApiResponse response;

        @Override
        protected Void doInBackground(Void... voids) {
            // Picks the cart owner. A guest with no cartId sends "" with mode 0, a guest with a
            // stored cartId sends that id with mode 1, and a logged-in user sends the customer id
            // with mode 2. reorderMode then chooses the delete call over the add call.
            if (!prefs.getBoolean("Login", false)) {
                if (prefs.getString("cartId", null) == null) {
                    if (!reorderMode) {
                        response = new ApiClient(context).addProductToCart(cartParams, "", 0, prefs.getString("cityId", ""));
                    } else {
                        response = new ApiClient(context).deleteProductFromCart(cartParams, "", 0, prefs.getString("cityId", ""));
                    }
                } else {
                    Log.d("CartId", prefs.getString("cartId", null));
                    if (!reorderMode) {
                        response = new ApiClient(context).addProductToCart(cartParams, "" + prefs.getString("cartId", null), 1, prefs.getString("cityId", ""));
                    } else {
                        response = new ApiClient(context).deleteProductFromCart(cartParams, "" + prefs.getString("cartId", null), 1, prefs.getString("cityId", ""));
                    }
                }
            } else {
                if (!reorderMode) {
                    response = new ApiClient(context).addProductToCart(cartParams, prefs.getString("customerid", null), 2, prefs.getString("cityId", ""));
                } else {
                    response = new ApiClient(context).deleteProductFromCart(cartParams, prefs.getString("customerid", null), 2, prefs.getString("cityId", ""));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // Dismisses the dialog that onPreExecute stored in the shared field.
            progressDialog.dismiss();

            if (response.code == 10) {
                if (response.body != null)
                    new CartHelper().showAlert(context, response.body);
                else
                    new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");
            } else {
                try {
                    Log.e("-----------"+reorderMode, "==============" + response.body.toString());
                    JSONObject cart = new JSONObject(response.body.toString());
                    Log.e("-------","========"+cart.getString("success"));
                    // success is parsed as an integer and only 1 counts. Other numbers show the
                    // error_products text; a value that is not a number lands in the generic catch
                    // and nothing is shown.
                    if (Integer.parseInt(cart.getString("success")) == 1) {
                       // This is the delete step of Dont. The order's items are rebuilt with qty
                       // "1" each, the cart state is saved, and a second task, now with
                       // reorderMode false, adds them and opens the cart. Example: order A with p1
                       // ×2 and p2 ×1 empties the cart, then adds p1 and p2 once each.
                       if(reorderMode){
                           reorderMode=false;
                           if(orderItems.size()>0){
                               cartParams.clear();
                               for(int k=0;k<orderItems.size();k++){
                                   if(orderItems.get(k).getFavourite().equals(reorderOrderId)){
                                       android.support.v4.util.ArrayMap map=new android.support.v4.util.ArrayMap<>();
                                       map.put("qty","1");
                                       map.put("id",orderItems.get(k).getProductId().toString());
                                       cartParams.add(map);
                                   }
                               }
                           }
                           // Guest and logged-in branches store the same three values and badge
                           // state; items_count later drives the reorder button's empty-cart
                           // check.
                           if(!prefs.getBoolean("Login", false)){
                               prefsEditor.putString("items_count",cart.getJSONObject("cartInfo").getString("itemscount").toString());
                               prefsEditor.putString("cartId", cart.getString("cartId").toString());
                               prefsEditor.putString("cartItems",cart.toString());
                               prefsEditor.commit();
                               // The badge is hidden when itemscount is "0" and otherwise shows
                               // the count.
                               if ((cart.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0"))){
                                   MainActivity.cartBadge.setVisibility(View.GONE);
                               } else {
                                   MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                   MainActivity.cartBadge.setText(cart.getJSONObject("cartInfo").getString("itemscount").toString());
                               }

                               ApiUtils.setLastResponse(cart) ;


                           }else{
                               prefsEditor.putString("items_count",cart.getJSONObject("cartInfo").getString("itemscount").toString());
                               prefsEditor.putString("cartId", cart.getString("cartId").toString());
                               prefsEditor.putString("cartItems", cart.toString());
                               prefsEditor.commit();
                               if ((cart.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0"))){
                                   MainActivity.cartBadge.setVisibility(View.GONE);
                               } else {
                                   MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                   MainActivity.cartBadge.setText(cart.getJSONObject("cartInfo").getString("itemscount").toString());
                               }
                               ApiUtils.setLastResponse(cart) ;
                           }
                           // The second task runs only when the order has line items; otherwise
                           // the cart stays emptied with nothing added.
                           if(cartParams.size()>0){
                               new CartSubmitTask().execute();
                           }
                       }else{
                           // Plain add path: save the cart, update the badge, record the response,
                           // then open the cart screen.
                           if(!prefs.getBoolean("Login", false)){
                               prefsEditor.putString("items_count",cart.getJSONObject("cartInfo").getString("itemscount").toString());
                               prefsEditor.putString("cartId", cart.getString("cartId").toString());
                               prefsEditor.putString("cartItems",cart.toString());
                               prefsEditor.commit();
                               if ((cart.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0"))){
                                   MainActivity.cartBadge.setVisibility(View.GONE);
                               } else {
                                   MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                   MainActivity.cartBadge.setText(cart.getJSONObject("cartInfo").getString("itemscount").toString());
                               }

                               ApiUtils.setLastResponse(cart) ;

                               FragmentManager fm = getActivity()
                                       .getSupportFragmentManager();
                               FragmentTransaction ft = fm.beginTransaction();
                               // The cart screen is reused when a fragment with this tag exists;
                               // otherwise it is added to realtabcontent2, and the transaction
                               // goes on the back stack.
                               String tag = CartHelper.keyWithSuffix("cartView", fm);

                               Fragment fragment = fm.findFragmentByTag(tag);
                               if (fragment == null) {
                                   fragment = new CartViewFragment();
                                   ft.add(R.id.realtabcontent2, fragment, tag);
                               }
                               ft.show(fragment);
                               ft.addToBackStack(tag);
                               CartHelper.removeTopFragment(fm,ft);
                               ft.commit();
                           }else{
                               prefsEditor.putString("items_count",cart.getJSONObject("cartInfo").getString("itemscount").toString());
                               prefsEditor.putString("cartId", cart.getString("cartId").toString());
                               prefsEditor.putString("cartItems", cart.toString());
                               prefsEditor.commit();
                               if ((cart.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0"))){
                                   MainActivity.cartBadge.setVisibility(View.GONE);
                               } else {
                                   MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                   MainActivity.cartBadge.setText(cart.getJSONObject("cartInfo").getString("itemscount").toString());
                               }

                               // Same steps as the guest branch, except that
                               // ApiUtils.setLastResponse is called after the transaction is
                               // committed.
                               FragmentManager fm = getActivity()
                                       .getSupportFragmentManager();
                               FragmentTransaction ft = fm.beginTransaction();
                               String tag = CartHelper.keyWithSuffix("cartView", fm);

                               Fragment fragment = fm.findFragmentByTag(tag);
                               if (fragment == null) {
                                   fragment = new CartViewFragment();
                                   ft.add(R.id.realtabcontent2, fragment, tag);
                               }
                               ft.show(fragment);
                               ft.addToBackStack(tag);
                               CartHelper.removeTopFragment(fm,ft);
                               ft.commit();

                               ApiUtils.setLastResponse(cart) ;
                           }
                       }
                    } else{
                        // The server's error_products text is shown when success is not 1.
                        new CartHelper().showAlert(context,cart.getString("error_products"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }


        @Override
        protected void onPreExecute() {
            // Each run creates a new blocking dialog in the shared field. A chained second task
            // replaces the first task's dialog, which has already been dismissed by then.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }





    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with ScreenStack under the current tab index and the class name.
        ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, OrdersListFragment.class.getName());
    }

    @Override
    public void onHiddenChanged(boolean menuVisible) {
        super.onHiddenChanged(menuVisible);
        if(!menuVisible) {
            ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, OrdersListFragment.class.getName());
            setupToolbar();
            loadOrders();
            if(ordersAdapter!=null)
                ordersAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Shows the cached orders for the current city, then requests orders from the first index
     * again.
     */
    void loadOrders(){
        // The key ApiClient.getOrderResponse stores the orders under.
        String key="order_response_" + prefs.getString("cityId", "");
        // With no cache entry the cached step is skipped and only the network load runs.
        CacheEntry entry = cacheManager.getEntry(key);
        // cityId is refreshed on every load from the stored city.
        cityId = prefs.getString("cityId", "");
        if(entry!=null) {
            try {
                JSONObject cachedOrderHistory = new JSONObject(entry.getData());
                if(cachedOrderHistory!=null) {
                    parseOrders(cachedOrderHistory,true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The cached copy is parsed first, replacing the lists, so something shows at once. The
        // network load then runs with clearing on and replaces the lists when it succeeds. If it
        // fails, the cached rows stay on screen.
        startIndex=0; // every page shown so far, from the first
        new OrdersLoadTask(true).execute();
    }
}
