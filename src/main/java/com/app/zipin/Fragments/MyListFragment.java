/*
 * Shows the customer's wish lists, lets them create, rename and delete a list, and opens a tapped
 * list in WishListProductsFragment. When the "Login" preference is true, the lists come from the
 * server through the AsyncTask classes. Their JSON reply is cached in the "WishList" preference
 * and parsed into wishLists (one CartSummary per list) and products (one CartItem per item);
 * otherwise the lists are read from WishListDbHelper. WishListAdapter draws wishLists, and a row's
 * menu icon records selectedIndex before the popup offers rename or delete. onCreateView must run
 * first, since it assigns prefs, context, the views and the popup that every later path uses.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data2.Product;
import com.app.zipin.data2.WishListDbHelper;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ProductAdapter;
import com.app.zipin.util.ScreenStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListFragment extends Fragment {
    /**
     * Public and static, so the ListView found in onCreateView can be reached without a fragment
     * reference; each new view replaces it.
     */
    public static ListView wishListView;
    /**
     * Scratch values from the last list parsed in a JSON loop. After a loop they hold the final
     * entry's values, and wishListName becomes "NONAME" when parsing fails.
     */
    String       wishListId;
    String customerId;
    String       wishListName;
    /**
     * Name typed in the rename dialog, kept in a field so RenameWishListTask can send it as
     * newName from its background thread.
     */
    String       newListName;
    /**
     * Popup labels copied from popupLabels in onCreateView; index 0 is "Rename List" and index 1
     * is "Delete List", which PopupItemClickListener relies on.
     */
    String[] popupItems;
    Typeface typeface;
    /**
     * Row whose menu icon was tapped last. Rename, delete and the rename dialog's prefill all read
     * wishLists at this index, so it must be set before the popup is used.
     */
    int      selectedIndex ;
    /**
     * success and message hold the "success" and "message" strings of the latest parsed reply; a
     * "success" of "-1" makes the tasks show message in a toast instead of rebuilding the lists.
     */
    public String        success;
    String               message;

    /**
     * Accumulators used while summing one list; every loop resets them to 0 after storing a list's
     * totals, so nothing carries over from one list to the next.
     */
    float totalPrice = 0;
    int itemCount = 0;
    WishListAdapter wishListAdapter;
    /**
     * Shared by all loaders and the adapter. In each CartSummary, code holds the list name,
     * totalText the wishlist id, discount the customer id, tax the item count as text and name the
     * items JSON array. pageIndex, quantity and total hold the is_name_editable, is_shown_in_popup
     * and is_deletable flags.
     */
    ArrayList<CartSummary> wishLists = new ArrayList<>();
    /**
     * Every item of every loaded list, each tagged with its list name; loaders clear it before
     * refilling, and the per-list totals are summed from it by name.
     */
    ArrayList<CartItem>    products  = new ArrayList<>();
    PopupWindow            popupWindow;
    List<String> popupLabels = new ArrayList<>();

    Button createButton;
    /**
     * Exactly one of these is made visible at a time: noListLayout when there are no lists,
     * listAvailableLayout otherwise.
     */
    LinearLayout noListLayout, listAvailableLayout;
    JSONObject responseJson;
    Dialog dialog;
    /**
     * True when the name dialog was opened by createButton, false when it was opened from the
     * popup's rename row; showWishListDialog and its OK handler branch on it.
     */
    boolean createMode = false;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Read once in onCreateView with default "1"; the tasks read "cityId" from prefs again with an
     * empty-string default.
     */
    String cityId;
    /**
     * progressDialog belongs to the rename and delete tasks, and loadingDialog to the create and
     * fetch tasks. Each is created in that task's onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog progressDialog,loadingDialog;
    EditText nameInput;
    private String param1;
    private String param2;

    TextView titleText, subtitleText, hintText, footerText;
    Button createEmptyButton;

    /**
     * Request body for CreateWishListTask, filled by the create dialog's OK handler just before
     * execute; its keys are overwritten on each create, not cleared.
     */
    public HashMap<String, String> requestParams = new HashMap<>();
    /**
     * Host activity cast to PositionCallback, set in onAttach and cleared in onDetach; the
     * empty-state button calls onPosition(0) on it.
     */
    private PositionCallback listener;
    boolean initialized = false;
    Context context;

    public MyListFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the popup's adapter. getView makes a new TextView for every row instead of reusing
     * convertView, with white 12sp text, padding and the row index stored as its tag.
     */
    private ArrayAdapter<String> createPopupAdapter(String[] items) {
        return new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items) {

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // setting the ID and text for every items in the list
                String item = getItem(position);

                TextView tv = new TextView(getActivity());
                // visual settings for the list item
                tv.setText(item);
                tv.setTag(position);
                tv.setTextSize(12);
                tv.setPadding(15, 25, 15, 25);
                tv.setTextColor(Color.WHITE);

                return tv;

            }

        };
    }

    /**
     * Handles taps on the popup rows, matching the index against the label order set in
     * onCreateView: 0 opens the name dialog in rename mode and 1 opens the delete confirmation.
     * The popup is dismissed after either choice, and any other index only dismisses it.
     */
    public class PopupItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int position,
                                long id) {
            // Plays a 10 ms fade-in on the tapped row as touch feedback before the dialog opens.
            Animation rotation = AnimationUtils.loadAnimation(v.getContext(),
                    android.R.anim.fade_in);
            rotation.setDuration(10);
            v.startAnimation(rotation);
            if (position == 1) {
                showDeleteDialog();
            }else if(position == 0){
                // Both login states set createMode to false and open the same dialog; the dialog's
                // own OK handler checks the login state when Save is pressed.
                if(prefs.getBoolean("Login",false)) {
                    createMode = false;
                    showWishListDialog();
                }else{
                    createMode = false;
                    showWishListDialog();
                }
            }

            popupWindow.dismiss();
        }
    }

    /**
     * Guest path: rebuilds products from the favourites table and wishLists from the wish-list
     * table, then toggles the layouts and refreshes the adapter. A list's total sums final_price
     * over products whose wishListName matches the list name ignoring case, and its count is the
     * number of matches. Two favourites in "Gifts" priced "100" and "49.5" give totalPrice "149.5"
     * and tax "2"; a list with no favourites gets "0.0" and "0".
     */
    private void loadWishListsFromDb() {
        // getAllFavourites is called with an empty string; each row becomes a CartItem, with
        // final_price stored as both unit price and final price.
        Cursor wishCursor = new WishListDbHelper(context).getAllFavourites("");
        products.clear();

        // With favourites present, the headers are read inside this branch; if the header cursor
        // has no rows, the layouts and adapter are left as they were.
        if (wishCursor.getCount() > 0) {
            if (wishCursor.moveToFirst()) {
                do {
                    CartItem item = new CartItem();
                    item.setUnitPrice(wishCursor.getString(wishCursor.getColumnIndex("final_price")));
                    item.setProductId(wishCursor.getString(wishCursor.getColumnIndex("product_id")));
                    item.setName(wishCursor.getString(wishCursor.getColumnIndex("name")));
                    item.setFinalPrice(wishCursor.getString(wishCursor.getColumnIndex("final_price")));
                    item.setActualPrice(wishCursor.getString(wishCursor.getColumnIndex("actualPrice")));
                    item.setManufacturer(wishCursor.getString(wishCursor.getColumnIndex("manfacturer")));
                    item.setQty(wishCursor.getString(wishCursor.getColumnIndex("qty")));
                    item.setThumbnail(wishCursor.getString(wishCursor.getColumnIndex("thumbnail")));
                    item.setWishListName(wishCursor.getString(wishCursor.getColumnIndex("wishListName")));
                    products.add(item);
                } while (wishCursor.moveToNext());

                // Cleared only after the favourites were read, so wishLists is rebuilt entirely
                // from the header table.
                wishLists.clear();

                Cursor headerWishCursor = new WishListDbHelper(context).getAllWishLists();
                if (headerWishCursor.moveToFirst()) {
                    do {
                        CartSummary summary = new CartSummary();
                        summary.setCode(headerWishCursor.getString(headerWishCursor.getColumnIndex("wishListName")));
                        // Guest lists have no server id, so totalText is "0" and discount is
                        // empty; the item click therefore uses "0" as the id part of the fragment
                        // tag for every guest list.
                        summary.setTotalText(""+0);
                        summary.setDiscount("");
                        if (products.size() > 0) {
                            for (int x = 0; x < products.size(); x++) {
                                String prodWishListName = headerWishCursor.getString(headerWishCursor.getColumnIndex("wishListName"));
                                String headerWishListName = products.get(x).getWishListName();
                                if (prodWishListName.equalsIgnoreCase(headerWishListName)) {
                                    // Adds the item's final_price. Float.parseFloat throws on a
                                    // non-numeric price, and this method has no try around it.
                                    float temp = totalPrice;
                                    totalPrice = temp + Float.parseFloat(products.get(x).getFinalPrice());
                                    itemCount = itemCount + 1;
                                }
                            }
                        }
                        summary.setTotalPrice("" + totalPrice);
                        summary.setTax("" + itemCount);
                        wishLists.add(summary);
                        // Resets the accumulators so the next header starts from zero.
                        totalPrice = 0;
                        itemCount = 0;
                    } while (headerWishCursor.moveToNext());

                    // wishLists has at least one entry here, because the header cursor moved to a
                    // first row and the do-while added it, so the first branch is the one taken.
                    if (wishLists.size() > 0) {
                        noListLayout.setVisibility(View.GONE);
                        listAvailableLayout.setVisibility(View.VISIBLE);
                    } else {
                        noListLayout.setVisibility(View.VISIBLE);
                        listAvailableLayout.setVisibility(View.GONE);
                    }
                    wishListAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // No favourites: products is empty after the clear above, so every list gets total
            // "0.0" and count "0", and only the header rows decide what is shown.
            Cursor headerWishCursor = new WishListDbHelper(context).getAllWishLists();

            if (headerWishCursor.moveToFirst()) {
                // Cleared only when at least one header exists; when none exist, the old wishLists
                // entries stay in memory while the empty layout is shown.
                wishLists.clear();
                do {
                    CartSummary summary = new CartSummary();
                    summary.setCode(headerWishCursor.getString(headerWishCursor.getColumnIndex("wishListName")));
                    summary.setTotalText(""+0);
                    summary.setDiscount("");
                    if (products.size() > 0) {
                        for (int x = 0; x < products.size(); x++) {
                            String prodWishListName = headerWishCursor.getString(headerWishCursor.getColumnIndex("wishListName"));
                            String headerWishListName = products.get(x).getWishListName();
                            if (prodWishListName.equalsIgnoreCase(headerWishListName)) {
                                float temp = totalPrice;
                                totalPrice = temp + Float.parseFloat(products.get(x).getFinalPrice());
                                itemCount = itemCount + 1;
                            }
                        }
                    }
                    summary.setTotalPrice("" + totalPrice);
                    summary.setTax("" + itemCount);
                    wishLists.add(summary);
                    totalPrice = 0;
                    itemCount = 0;
                } while (headerWishCursor.moveToNext());

                if (wishLists.size() > 0) {
                    noListLayout.setVisibility(View.GONE);
                    listAvailableLayout.setVisibility(View.VISIBLE);
                } else {
                    noListLayout.setVisibility(View.VISIBLE);
                    listAvailableLayout.setVisibility(View.GONE);
                }
                wishListAdapter.notifyDataSetChanged();
            } else {
                // No headers: shows the empty-state layout without notifying the adapter.
                noListLayout.setVisibility(View.VISIBLE);
                listAvailableLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        Log.d("MyListFragment","On Resume");
        super.onResume();
    }

    /**
     * Inflates the screen, wires the shared toolbar, popup, adapter and listeners, then loads the
     * lists. When logged out, it reads the local database. When logged in and online, it uses the
     * "WishList" cache or fetches it if empty. When logged in but offline, it only shows an alert
     * and leaves the list empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        wishListView = (ListView) rootView.findViewById(R.id.MyListView);
        createButton = (Button) rootView.findViewById(R.id.createWishLIst);
        listAvailableLayout = (LinearLayout) rootView.findViewById(R.id.listAvailable);
        noListLayout = (LinearLayout) rootView.findViewById(R.id.noListAvailable);
        // Starts CartHelper's database sync with this screen's label as soon as the view is built.
        new CartHelper().startDatabaseSync(getActivity(), "MyList Screen - Android");
        titleText = (TextView)rootView.findViewById(R.id.text);
        subtitleText = (TextView)rootView.findViewById(R.id.text1);
        hintText = (TextView)rootView.findViewById(R.id.text2);
        footerText = (TextView)rootView.findViewById(R.id.text3);
        createEmptyButton = (Button) rootView.findViewById(R.id.createWishLIst_empty);
        // Stored before the listeners below are created, because they and the adapter read context
        // when they run.
        context = getActivity();
        popupLabels.clear();
        // Replaces the handler on the host's shared city icon: closes the drawer if it is open,
        // then opens CitiesActivity with request code 106, which onActivityResult handles.
        MainActivity.editCityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
                    MainActivity.drawerLayout.closeDrawer(Gravity.START);
                }
                Intent intent = new Intent(context, CitiesActivity.class);
                intent.putExtra("fromMainActivity",false);
                // The chooser is started only when isAdded() is true, so no activity is started for this
                // fragment otherwise.
                if (isAdded()) {
                    startActivityForResult(intent, 106);
                }
            }
        });
        // The order of these labels fixes the popup indexes that PopupItemClickListener checks: 0
        // for rename, 1 for delete.
        popupLabels.add("Rename List");
        popupLabels.add("Delete List");
        // popupItems must be filled before createPopupWindow, which hands this array to the
        // popup's adapter.
        popupItems = new String[popupLabels.size()];
        popupLabels.toArray(popupItems);

        popupWindow = createPopupWindow();

        ((MainActivity) context).refreshActionBar();
        setupActionBar();
        FragmentActivity activity = getActivity();
        getActivity().getApplicationContext();
        // prefs is assigned here, before the adapter is attached, since getView and the click
        // listeners read "Login" from it.
        prefs = activity.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        cityId = prefs.getString("cityId","1");

        // One display font from FontProvider is shared by the static texts, the row views and
        // createButton.
        typeface = new FontProvider().loadDisplayFont(getActivity());
        titleText.setTypeface(typeface);
        subtitleText.setTypeface(typeface);
        hintText.setTypeface(typeface);
        footerText.setTypeface(typeface);
        createEmptyButton.setTypeface(typeface);

        // Marks this screen as the current one in preferences and on ScreenStack. The same two
        // calls are repeated in onHiddenChanged(boolean) when the fragment becomes visible again.
        prefsEditor.putInt("current_fragmet", 1).commit();
        ScreenStack.getInstance().push(this, 1, null, false, "MyList");

        createEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the host's PositionCallback with position 0; what that position
                // shows is decided by the host.
                listener.onPosition(0);
            }
        });

        wishListAdapter = new WishListAdapter();
        wishListView.setAdapter(wishListAdapter);

        // Decision order: logged out reads the database regardless of network; logged in and
        // online uses the cached "WishList" JSON if it is non-empty and fetches it otherwise;
        // logged in and offline shows an alert only.
        boolean isNetwork = CartHelper.isNetworkConnected(getActivity());
        if(prefs.getBoolean("Login",false)) {
            if(isNetwork) {
                // Resets the "Delete" preference to false on each logged-in, online view creation.
                prefs.edit().putBoolean("Delete", false).commit();
                if (prefs.getString("WishList", "").equalsIgnoreCase("")) {
                    // Nothing is cached yet, so the lists are fetched, and FetchWishListsTask
                    // writes the cache on success.
                    new FetchWishListsTask().execute();
                } else {
                    // Any exception while parsing the cache, including a non-numeric price or a
                    // null parsed object, switches to the empty layout and sets wishListName to
                    // "NONAME".
                    try {
                        loadWishListsFromPrefs();
                    } catch (Exception e) {
                        noListLayout.setVisibility(View.VISIBLE);
                        listAvailableLayout.setVisibility(View.GONE);
                        wishListName = "NONAME";
                    }
                }
            }else{
                new CartHelper().showAlert(context,"Please Check Internet Settings and Try Again");
            }
        }else{
            loadWishListsFromDb();
        }
        createButton.setTypeface(typeface);


        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMode = true;
                showWishListDialog();
            }
        });

        // Opens the tapped list in WishListProductsFragment inside realtabcontent2. When logged
        // in, the bundle carries the items JSON, name, id and customer id from the CartSummary;
        // when logged out, it carries only the name.
        wishListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle bundle =new Bundle();
                if(prefs.getBoolean("Login",false)) {
                    bundle.putString("wishList", wishLists.get(position).getName());
                    bundle.putString("wishListName", wishLists.get(position).getCode());
                    bundle.putString("wishListID", wishLists.get(position).getTotalText());
                    bundle.putString("custId", wishLists.get(position).getDiscount());
                }else{
                    bundle.putString("wishListName", wishLists.get(position).getCode());
                }

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The tag base is the class name plus "_" plus the list id, passed through
                // CartHelper.keyWithSuffix with the manager; the same string is used as both
                // fragment tag and back-stack name.
                String name = CartHelper.keyWithSuffix(WishListProductsFragment.class.getName() + "_" + wishLists.get(position).getTotalText(), fm);
                Fragment enter = fm.findFragmentByTag(name);
                // A fragment already registered under this tag is reused and keeps its original
                // arguments; the new bundle is still pushed to ScreenStack below.
                if (enter == null) {
                    enter = new WishListProductsFragment();
                    enter.setArguments(bundle);
                    ft.add(R.id.realtabcontent2, enter, name);
                }
                ScreenStack.getInstance().pushBundle(bundle);

                // show, addToBackStack and CartHelper.removeTopFragment all act on the same
                // transaction, which is committed once at the end.
                ft.show(enter);
                ft.addToBackStack(name);
                CartHelper.removeTopFragment(fm, ft);
                ft.commit();
            }
        });

        return rootView;
    }

    /**
     * Sets the shared MainActivity toolbar for this screen: no logo, search and filter hidden,
     * title "My Lists", and a primary-colour background. Called from onCreateView and again from
     * onHiddenChanged when the fragment is shown.
     */
    public void setupActionBar() {
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("My Lists");
        MainActivity.filterIcon.setVisibility(View.GONE);
        MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Runs after CitiesActivity returns with request code 106 and RESULT_OK; any other code or
     * result does nothing. When logged in, it rebuilds the lists from the cached "WishList" JSON
     * and does nothing if the cache is empty. When logged out, it reloads from the database; no
     * network request is made.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 106 && resultCode == Activity.RESULT_OK) {
            JSONObject obj = null;
            if (prefs.getBoolean("Login", false)) {
                if (!prefs.getString("WishList", "").equalsIgnoreCase("")) {
                    try {
                        // A parse failure only logs; obj stays null, so the getJSONArray call
                        // below throws and the outer catch shows the empty layout.
                        obj = new JSONObject(prefs.getString("WishList", ""));
                        message = obj.getString("message");
                        success = obj.getString("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Parses each wishlistInfo entry into a CartSummary and its items into
                        // products. The total sums unitprice over products whose list name equals
                        // this one ignoring case: items priced "10.5" and "4" give "14.5", and tax
                        // is "2" from the items array length. Because products keeps earlier
                        // lists' items, a later list whose name matches an earlier one ignoring
                        // case also adds the earlier list's prices.
                        JSONArray wishListArray = obj.getJSONArray("wishlistInfo");
                        products.clear();
                        wishLists.clear();
                        for (int j = 0; j < wishListArray.length(); j++) {
                            wishListName = wishListArray.getJSONObject(j).getString("wishlistName");
                            customerId = wishListArray.getJSONObject(j).getString("customerId");
                            wishListId = wishListArray.getJSONObject(j).getString("wishlistId");
                            CartSummary summary = new CartSummary();
                            summary.setCode(wishListName);
                            summary.setTotalText(wishListId);
                            summary.setDiscount(customerId);

                            // The three flags are read with getInt, so a missing or non-integer
                            // flag throws and ends parsing in the catch below, keeping the
                            // summaries added so far.
                            summary.setPageIndex(wishListArray.getJSONObject(j).getInt("is_name_editable"));
                            summary.setQuantity(wishListArray.getJSONObject(j).getInt("is_shown_in_popup"));
                            summary.setTotal(wishListArray.getJSONObject(j).getInt("is_deletable"));
                            summary.setTax("" + wishListArray.getJSONObject(j).getJSONArray("items").length());

                            JSONArray productsArray = wishListArray.getJSONObject(j).getJSONArray("items");

                            // The raw items array is kept as text so the item click can pass it on
                            // as "wishList" without another request.
                            summary.setName(productsArray.toString());


                            for (int i = 0; i < productsArray.length(); i++) {
                                CartItem product = new CartItem();
                                String unitPrice = productsArray.getJSONObject(i).getString("unitprice");
                                String product_id = productsArray.getJSONObject(i).getString("product_id");
                                String name = productsArray.getJSONObject(i).getString("name");
                                String is_stock = productsArray.getJSONObject(i).getString("is_stock");
                                String final_price = productsArray.getJSONObject(i).getString("final_price");
                                String regular_price = productsArray.getJSONObject(i).getString("regular_price");
                                String qty = productsArray.getJSONObject(i).getString("qty");
                                String thumbnail = productsArray.getJSONObject(i).getString("img");
                                product.setUnitPrice(unitPrice);
                                product.setProductId(product_id);
                                product.setName(name);
                                product.setActualPrice(regular_price);
                                product.setFinalPrice(final_price);
                                product.setStock(is_stock);
                                product.setQty(qty);
                                product.setThumbnail(thumbnail);
                                product.setWishListName(wishListName);
                                products.add(product);
                            }
                            for (int k = 0; k < products.size(); k++) {
                                String a = wishListName;
                                String b = products.get(k).getWishListName();
                                if (a.equalsIgnoreCase(b)) {
                                    float temp = totalPrice;
                                    totalPrice = temp + Float.parseFloat(products.get(k).getUnitPrice());
                                }
                            }
                            summary.setTotalPrice("" + totalPrice);
                            totalPrice = 0;
                            wishLists.add(summary);
                            // Checked inside the loop, so the layouts switch and a new adapter is
                            // set after each list; wishLists is never empty here because a summary
                            // was just added.
                            if (wishLists.size() > 0) {
                                noListLayout.setVisibility(View.GONE);
                                listAvailableLayout.setVisibility(View.VISIBLE);
                                wishListAdapter = new WishListAdapter();
                                wishListView.setAdapter(wishListAdapter);
                            } else {
                                noListLayout.setVisibility(View.VISIBLE);
                                listAvailableLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        noListLayout.setVisibility(View.VISIBLE);
                        listAvailableLayout.setVisibility(View.GONE);
                        wishListName = "NONAME";
                    }
                }
            }else{
                loadWishListsFromDb();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PositionCallback. Any other host throws
        // when the fragment is attached.
        if (context instanceof PositionCallback) {
            listener = (PositionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Draws one row per wishLists entry, showing the list name, "N items" from tax and "Rs. " plus
     * totalPrice. The ProductAdapter callbacks at the end are implemented with empty bodies.
     */
    class WishListAdapter extends BaseAdapter implements ProductAdapter {

        @Override
        public int getCount() {
            return wishLists.size();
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
        public View getView(final int position, View v, ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing the recycled view passed in as
            // v.
            LayoutInflater mInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = mInflater.inflate(R.layout.wishlist_view, null);

            TextView wishListNameText = (TextView) convertView.findViewById(R.id.wishListName);
            TextView productsCount = (TextView) convertView.findViewById(R.id.total_Products);
            TextView totalPriceText = (TextView) convertView.findViewById(R.id.priceValue);
            ImageView moreDetails = (ImageView) convertView.findViewById(R.id.More_Details);
            wishListNameText.setText(wishLists.get(position).getCode());
            productsCount.setText(wishLists.get(position).getTax() + " items");
            totalPriceText.setText("Rs. " + wishLists.get(position).getTotalPrice());
            wishListNameText.setTypeface(typeface);
            productsCount.setTypeface(typeface);
            totalPriceText.setTypeface(typeface);

            String itemsJson = wishLists.get(position).getName();
            String listName = wishLists.get(position).getCode();
            // When logged in, the menu icon appears only when the list's is_shown_in_popup flag,
            // stored in quantity, is 1; when logged out, every list shows it.
            if(prefs.getBoolean("Login",false)) {
                if (wishLists.get(position).getQuantity() == 1)
                    moreDetails.setVisibility(View.VISIBLE);
                else
                    moreDetails.setVisibility(View.GONE);
            }else{
                moreDetails.setVisibility(View.VISIBLE);
            }

            // Opens the popup just below the icon, shifted 5 pixels left, and records this row as
            // selectedIndex, which the popup's rename and delete actions then read.
            moreDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.showAsDropDown(v, -5, 0);
                    selectedIndex = position;
                }
            });
            return convertView;
        }

        @Override
        public void setProducts(ArrayList<Product> products) {
        }

        @Override
        public void onRangeChanged(int startIndex, int endIndex) {
        }
        @Override
        public void onLoaded() {

        }

    }

    /**
     * Builds the focusable popup once per view creation: a ListView over popupItems, 250 pixels
     * wide and as tall as its content, with PopupItemClickListener handling taps.
     */
    public PopupWindow createPopupWindow() {
        PopupWindow popup = null;
        popup = new PopupWindow(getActivity());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(createPopupAdapter(popupItems));
        listView.setOnItemClickListener(new PopupItemClickListener());

        popup.setFocusable(true);
        popup.setWidth(250);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setContentView(listView);

        return popup;
    }

    /**
     * Sends a rename for the row at selectedIndex with newListName, then caches the reply and
     * rebuilds the lists from it. The request map is built in doInBackground from wishLists, so
     * selectedIndex and newListName must be set before execute.
     */
    class RenameWishListTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected ApiResponse doInBackground(Void... params) {
            // A local map, separate from the requestParams field used for creation.
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("wishlistId", wishLists.get(selectedIndex).getTotalText());
            requestParams.put("customerId", wishLists.get(selectedIndex).getDiscount());
            requestParams.put("cityId",prefs.getString("cityId",""));
            requestParams.put("newName", newListName);
            return new ApiClient(context).editWishlist(requestParams, context);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            super.onPostExecute(apiResponse);
            progressDialog.dismiss();
            // Code 10 shows the body as an alert, or a fixed connection message when the body is
            // null, and skips parsing.
            if (apiResponse.code == 10) {
                if(apiResponse.body != null) {
                    new CartHelper().showAlert(context,apiResponse.body);
                }else{
                    new CartHelper().showAlert(context,"Please Check Internet Settings and Try Again");
                }
            } else {
                Log.e("---------", "-----------------" + apiResponse.body.toString());
                try {
                    responseJson = new JSONObject(apiResponse.body.toString());
                    message = responseJson.getString("message");
                    success = responseJson.getString("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // success comes from the body just parsed; if that parse failed, it keeps the
                // value from an earlier reply. Any value other than "1" leaves the screen as it
                // was, with no message.
                if (success.equalsIgnoreCase("1")) {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(apiResponse.body.toString());
                        message = obj.getString("message");
                        success = obj.getString("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (success.equals("-1")) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            JSONArray wishListArray = obj.getJSONArray("wishlistInfo");
                            // The reply is cached as "WishList" so that onHiddenChanged and
                            // onActivityResult later rebuild the renamed lists from the cache.
                            prefs.edit().putString("WishList",apiResponse.body.toString()).commit();
                            products.clear();
                            wishLists.clear();
                            for (int j = 0; j < wishListArray.length(); j++) {
                                wishListName = wishListArray.getJSONObject(j).getString("wishlistName");
                                customerId = wishListArray.getJSONObject(j).getString("customerId");
                                wishListId = wishListArray.getJSONObject(j).getString("wishlistId");
                                CartSummary summary = new CartSummary();
                                summary.setCode(wishListName);
                                summary.setTotalText(wishListId);
                                summary.setDiscount(customerId);

                                summary.setPageIndex(wishListArray.getJSONObject(j).getInt("is_name_editable"));
                                summary.setQuantity(wishListArray.getJSONObject(j).getInt("is_shown_in_popup"));
                                summary.setTotal(wishListArray.getJSONObject(j).getInt("is_deletable"));
                                summary.setTax("" + wishListArray.getJSONObject(j).getJSONArray("items").length());

                                JSONArray productsArray = wishListArray.getJSONObject(j).getJSONArray("items");

                                summary.setName(productsArray.toString());


                                for (int i = 0; i < productsArray.length(); i++) {
                                    CartItem product = new CartItem();
                                    String unitPrice = productsArray.getJSONObject(i).getString("unitprice");
                                    String product_id = productsArray.getJSONObject(i).getString("product_id");
                                    String name = productsArray.getJSONObject(i).getString("name");
                                    String final_price = productsArray.getJSONObject(i).getString("final_price");
                                    String regular_price = productsArray.getJSONObject(i).getString("regular_price");
                                    String is_stock = productsArray.getJSONObject(i).getString("is_stock");
                                    String qty = productsArray.getJSONObject(i).getString("qty");
                                    String thumbnail = productsArray.getJSONObject(i).getString("img");
                                    product.setUnitPrice(unitPrice);
                                    product.setProductId(product_id);
                                    product.setName(name);
                                    product.setStock(is_stock);
                                    product.setActualPrice(regular_price);
                                    product.setFinalPrice(final_price);
                                    product.setQty(qty);
                                    product.setThumbnail(thumbnail);
                                    product.setWishListName(wishListName);
                                    products.add(product);
                                }
                                for (int k = 0; k < products.size(); k++) {
                                    String a = wishListName;
                                    String b = products.get(k).getWishListName();
                                    if (a.equalsIgnoreCase(b)) {
                                        float temp = totalPrice;
                                        totalPrice = temp + Float.parseFloat(products.get(k).getUnitPrice());
                                    }
                                }
                                summary.setTotalPrice("" + totalPrice);
                                totalPrice = 0;
                                wishLists.add(summary);
                                if (wishLists.size() > 0) {
                                    noListLayout.setVisibility(View.GONE);
                                    listAvailableLayout.setVisibility(View.VISIBLE);
                                    wishListAdapter = new WishListAdapter();
                                    wishListView.setAdapter(wishListAdapter);
                                } else {
                                    noListLayout.setVisibility(View.VISIBLE);
                                    listAvailableLayout.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            // A parse failure keeps the summaries added before it, and the layouts
                            // stay as they were last set.
                            wishListName = "NONAME";
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Not cancellable, so the user cannot interact until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Creates a list on the server from the requestParams field and the cityId preference, then
     * rebuilds the screen from the returned wishlistInfo. Unlike the rename, delete and fetch
     * tasks, it does not write the reply to the "WishList" preference.
     */
    public class CreateWishListTask extends AsyncTask<String, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(String... params) {
            // requestParams is read on the background thread; the create dialog's OK handler fills
            // it before calling execute.
            return new ApiClient(context).getCustomWishlist(requestParams,context,prefs.getString("cityId",""));
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            super.onPostExecute(apiResponse);

            // loadingDialog is dismissed on every path: on code 10, on a JSON failure, on a "-1"
            // reply, and before parsing the lists.
            if(apiResponse.code == 10){
                loadingDialog.dismiss();
                if(apiResponse.body != null) {
                    new CartHelper().showAlert(context,apiResponse.body);
                }else{
                    new CartHelper().showAlert(context,"Please Check Internet Settings and Try Again");
                }
            }else{
                JSONObject obj = null;
                try {
                    obj = new JSONObject(apiResponse.body.toString());
                    message = obj.getString("message");
                    success = obj.getString("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                    return;
                }
                if (success.equals("-1")) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    loadingDialog.dismiss();
                } else {
                    try {
                        loadingDialog.dismiss();
                        JSONArray wishListArray = obj.getJSONArray("wishlistInfo");
                        products.clear();
                        wishLists.clear();
                        for (int j = 0; j < wishListArray.length(); j++) {
                            wishListName = wishListArray.getJSONObject(j).getString("wishlistName");
                            customerId = wishListArray.getJSONObject(j).getString("customerId");
                            wishListId = wishListArray.getJSONObject(j).getString("wishlistId");
                            Log.e("------------" + wishListName, "----------" + wishListId);
                            CartSummary summary = new CartSummary();
                            summary.setCode(wishListName);
                            summary.setTotalText(wishListId);
                            summary.setDiscount(customerId);
                            summary.setPageIndex(wishListArray.getJSONObject(j).getInt("is_name_editable"));
                            summary.setQuantity(wishListArray.getJSONObject(j).getInt("is_shown_in_popup"));
                            summary.setTotal(wishListArray.getJSONObject(j).getInt("is_deletable"));
                            summary.setTax("" + wishListArray.getJSONObject(j).getJSONArray("items").length());

                            JSONArray productsArray = wishListArray.getJSONObject(j).getJSONArray("items");
                            summary.setName(productsArray.toString());

                            for (int i = 0; i < productsArray.length(); i++) {
                                Log.e("-===", "---Products====" + productsArray.getJSONObject(i).toString());
                                CartItem product = new CartItem();
                                String unitPrice = productsArray.getJSONObject(i).getString("unitprice");
                                String product_id = productsArray.getJSONObject(i).getString("product_id");
                                String name = productsArray.getJSONObject(i).getString("name");
                                String is_stock = productsArray.getJSONObject(i).getString("is_stock");
                                String final_price = productsArray.getJSONObject(i).getString("final_price");
                                String regular_price = productsArray.getJSONObject(i).getString("regular_price");
                                String qty = productsArray.getJSONObject(i).getString("qty");
                                String thumbnail = productsArray.getJSONObject(i).getString("img");
                                product.setUnitPrice(unitPrice);
                                product.setProductId(product_id);
                                product.setName(name);
                                product.setStock(is_stock);
                                product.setActualPrice(regular_price);
                                product.setFinalPrice(final_price);
                                product.setQty(qty);
                                product.setThumbnail(thumbnail);
                                product.setWishListName(wishListName);

                                products.add(product);
                            }

                            for (int k = 0; k < products.size(); k++) {
                                String a = wishListName;
                                String b = products.get(k).getWishListName();
                                if (a.equalsIgnoreCase(b)) {
                                    float temp = totalPrice;
                                    totalPrice = temp + Float.parseFloat(products.get(k).getUnitPrice());
                                }
                            }
                            summary.setTotalPrice("" + totalPrice);
                            totalPrice = 0;
                            wishLists.add(summary);
                            if (wishLists.size() > 0) {
                                noListLayout.setVisibility(View.GONE);
                                listAvailableLayout.setVisibility(View.VISIBLE);
                                wishListAdapter = new WishListAdapter();
                                wishListView.setAdapter(wishListAdapter);
                            } else {
                                noListLayout.setVisibility(View.VISIBLE);
                                listAvailableLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        // On a parse failure, the lists added so far remain and wishListName
                        // becomes "NONAME".
                        try {
                            wishListName = "NONAME";
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // setCancelable is not called here, so unlike the rename and delete dialogs, this one
            // keeps Dialog's default and can be cancelled by the user.
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
        }
    }

    /**
     * Confirms deletion of the list at selectedIndex, using the merge_cart layout with its texts
     * replaced; setCancelable(false) means only Delete or Cancel closes it. When logged in, Delete
     * runs DeleteWishListTask. When logged out, it removes the list's favourites and the list from
     * the database, then reloads.
     */
    void showDeleteDialog() {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(
                        android.R.color.transparent)));

        dialog.setContentView(R.layout.merge_cart);

        Button OKbutton = (Button) dialog.findViewById(R.id.OK);
        Button Dontbutton = (Button) dialog.findViewById(R.id.Dont);
        ImageView loginSkip = (ImageView) dialog.findViewById(R.id.LoginSkip);
        TextView text = (TextView) dialog.findViewById(R.id.qwerty);
        TextView textName = (TextView) dialog.findViewById(R.id.textName);
        loginSkip.setVisibility(View.GONE);
        textName.setText("Zipin");
        text.setText("Are you sure you want to delete this list?");
        OKbutton.setText("Delete");
        Dontbutton.setText("Cancel");
        OKbutton.setTypeface(new FontProvider().loadDisplayFont(context));
        Dontbutton.setTypeface(new FontProvider().loadDisplayFont(context));
        text.setTypeface(new FontProvider().loadDisplayFont(context));
        textName.setTypeface(new FontProvider().loadDisplayFont(context));
        OKbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (prefs.getBoolean("Login", false)) {
                    new DeleteWishListTask().execute();
                } else {
                    // The list row is deleted and the screen reloaded only when removeFavourite
                    // returns true; otherwise nothing changes and no message is shown.
                    boolean isDelete = new WishListDbHelper(context).removeFavourite("1", wishLists.get(selectedIndex).getCode());
                    if (isDelete) {
                        new WishListDbHelper(context).deleteWishList("1",wishLists.get(selectedIndex).getCode());
                        loadWishListsFromDb();
                    }
                }
            }

        });

        Dontbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (!dialog.isShowing())
            dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the optional "param1" and "param2" arguments when the fragment was created with a
        // bundle.
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    /**
     * Drops the host listener reference after super.onDetach().
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("1234567890--" +
                "Start--", "1234567890" + "oijbv ");

    }

    /**
     * Deletes the list at selectedIndex on the server, caches the reply as "WishList" and rebuilds
     * the screen from it. progressDialog is dismissed at the end of onPostExecute, after the
     * branches, so it also closes after the code 10 alert.
     */
    class DeleteWishListTask extends AsyncTask<Void, Void, ApiResponse> {
        @Override
        protected ApiResponse doInBackground(Void... params) {
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("wishlistId", wishLists.get(selectedIndex).getTotalText());
            requestParams.put("customerId", wishLists.get(selectedIndex).getDiscount());
            requestParams.put("cityId",prefs.getString("cityId",""));
            Log.e("--------","---------"+requestParams.toString());
            return new ApiClient(getActivity()).removeCustomWishlist(requestParams);
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            super.onPostExecute(apiResponse);
            if(apiResponse.code == 10){
                if(apiResponse.body != null) {
                    new CartHelper().showAlert(context,apiResponse.body);
                }else{
                    new CartHelper().showAlert(context,"Please Check Internet Settings and Try Again");
                }
            }else{
                JSONObject obj = null;
                try {
                    obj = new JSONObject(apiResponse.body.toString());
                    message = obj.getString("message");
                    success = obj.getString("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success.equals("-1")) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONArray wishListArray = obj.getJSONArray("wishlistInfo");
                        Log.e("=========","========"+apiResponse.body.toString());
                        prefs.edit().putString("WishList",apiResponse.body.toString()).commit();
                        products.clear();
                        wishLists.clear();
                        for (int j = 0; j < wishListArray.length(); j++) {
                            wishListName = wishListArray.getJSONObject(j).getString("wishlistName");
                            customerId = wishListArray.getJSONObject(j).getString("customerId");
                            wishListId = wishListArray.getJSONObject(j).getString("wishlistId");
                            Log.e("------------"+ wishListName, "----------" + wishListId);
                            CartSummary summary = new CartSummary();
                            try {
                                summary.setCode(wishListArray.getJSONObject(j).getString("wishlistName"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                summary.setDiscount(wishListArray.getJSONObject(j).getString("customerId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                summary.setTotalText(wishListArray.getJSONObject(j).getString("wishlistId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            summary.setPageIndex(wishListArray.getJSONObject(j).getInt("is_name_editable"));
                            summary.setQuantity(wishListArray.getJSONObject(j).getInt("is_shown_in_popup"));
                            summary.setTotal(wishListArray.getJSONObject(j).getInt("is_deletable"));
                            summary.setTax("" + wishListArray.getJSONObject(j).getJSONArray("items").length());

                            JSONArray productsArray = wishListArray.getJSONObject(j).getJSONArray("items");
                            summary.setName(productsArray.toString());
                            for (int i = 0; i < productsArray.length(); i++) {
                                Log.e("-===", "---Products====" + productsArray.getJSONObject(i).toString());
                                CartItem product = new CartItem();

                                // Each item field is read in its own try, so an item missing one
                                // of these keys is still added, with that field left at CartItem's
                                // default.
                                try {
                                    product.setUnitPrice(productsArray.getJSONObject(i).getString("unitprice"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setProductId(productsArray.getJSONObject(i).getString("product_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setName(productsArray.getJSONObject(i).getString("name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setActualPrice(productsArray.getJSONObject(i).getString("regular_price"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setStock(productsArray.getJSONObject(i).getString("is_stock"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setFinalPrice(productsArray.getJSONObject(i).getString("final_price"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setQty(productsArray.getJSONObject(i).getString("qty"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setThumbnail(productsArray.getJSONObject(i).getString("img"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                product.setWishListName(wishListArray.getJSONObject(j).getString("wishlistName"));
                                products.add(product);
                            }

                            for (int k = 0; k < products.size(); k++) {
                                String a = wishListName;
                                String b = products.get(k).getWishListName();
                                if (a.equalsIgnoreCase(b)) {
                                    float temp = totalPrice;
                                    totalPrice = temp + Float.parseFloat(products.get(k).getUnitPrice());
                                }
                            }
                            summary.setTotalPrice("" + totalPrice);
                            totalPrice = 0;
                            wishLists.add(summary);
                        }
                        // Here the layouts and a fresh adapter are set once, after all lists are
                        // parsed, so an empty wishlistInfo shows the empty layout. The other
                        // parsers update them inside the loop and leave them unchanged when the
                        // array is empty.
                        if (wishLists.size() > 0) {
                            noListLayout.setVisibility(View.GONE);
                            listAvailableLayout.setVisibility(View.VISIBLE);
                            wishListAdapter = new WishListAdapter();
                            wishListView.setAdapter(wishListAdapter);
                        } else {
                            noListLayout.setVisibility(View.VISIBLE);
                            listAvailableLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        wishListName = "NONAME";
                    }
                }
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Shows the name dialog both for creating (createMode true) and for renaming the list at
     * selectedIndex. When logged in, OK dismisses and runs CreateWishListTask or
     * RenameWishListTask without local checks. When logged out, it validates the name and writes
     * through WishListDbHelper directly.
     */
    void showWishListDialog() {
        dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(context.getResources().getColor(
                        android.R.color.transparent)));


        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.add_to_wishlist, null);
        dialog.setContentView(R.layout.add_to_wishlist);

        nameInput = (EditText) dialog.findViewById(R.id.ed_email);
        TextView textName = (TextView) dialog.findViewById(R.id.textName);
        Button OKbutton = (Button) dialog.findViewById(R.id.OK);
        ImageView loginSkip = (ImageView) dialog.findViewById(R.id.LoginSkip);
        loginSkip.setVisibility(View.GONE);
        if(createMode) {
            textName.setText("New List’s Name");
            OKbutton.setText("Create WishList");
        }else {

            textName.setText("Rename List");
            OKbutton.setText("Save");
            // selectedIndex must point at a current wishLists row; it is set when a row's menu
            // icon is tapped.
            nameInput.setText(wishLists.get(selectedIndex).getCode());
        }
        nameInput.setFocusable(true);
        nameInput.setEnabled(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.setFocusable(true);
        nameInput.requestFocus();
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard so it stays up until hidden explicitly, which the OK
        // handler does.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        nameInput.requestFocus();

        nameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Shows the qwerty view once the text reaches 20 characters and hides it below that,
            // so 19 characters hide it and 20 show it. It only toggles that view; the input itself
            // is not shortened.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                String input = nameInput.getText().toString();
                int length = input.length();
                if (length >= 20) {
                    dialog.findViewById(R.id.qwerty).setVisibility(View.VISIBLE);
                } else {
                    dialog.findViewById(R.id.qwerty).setVisibility(View.GONE);
                }

            }
        });

        OKbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                if(createMode) {
                    if(prefs.getBoolean("Login",false)) {
                        dialog.dismiss();
                        // When logged in, no emptiness or duplicate check is made before sending;
                        // the server reply decides the outcome.
                        requestParams.put("customerid", prefs.getString("customerid", ""));
                        requestParams.put("wishlistName", nameInput.getText().toString());
                        new CreateWishListTask().execute();
                    }else{
                        // Guest create rules: an empty name does nothing and keeps the dialog
                        // open. A name of only spaces, such as "   ", is empty once spaces are
                        // removed and shows a toast. A name equal to an existing one
                        // (case-sensitive) keeps the dialog open silently. Otherwise the list is
                        // inserted and the screen reloaded.
                        if (nameInput.getText().toString().length() != 0) {
                            if (nameInput.getText().toString().replace(" ", "").length() != 0) {

                                boolean isExist = false;
                                for (int i = 0; i < wishLists.size(); i++) {
                                    String newName = nameInput.getText().toString();
                                    String oldName = wishLists.get(i).getCode();
                                    if (newName.equals(oldName)) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (!isExist) {
                                    wishListName = nameInput.getText().toString();
                                    dialog.dismiss();
                                    new WishListDbHelper(context).insertWishList(1, nameInput.getText().toString());
                                    loadWishListsFromDb();
                                    wishListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(context, "Please Enter New WishList Name", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }else{
                    if (prefs.getBoolean("Login", false)) {
                        dialog.dismiss();
                        // Stored in the field because RenameWishListTask reads newListName on its
                        // background thread.
                        newListName = nameInput.getText().toString();
                        new RenameWishListTask().execute();
                    } else {
                        // Guest rename: an empty name is ignored. Favourites are moved to the new
                        // name only if renameWishList returns true, and the dialog closes either
                        // way.
                        if(nameInput.getText().toString().length() != 0){
                            Log.e("123456-------"+wishLists.get(selectedIndex).getCode(),"-------"+nameInput.getText().toString());
                            boolean isUpdate = new WishListDbHelper(context).renameWishList(1,wishLists.get(selectedIndex).getCode(),nameInput.getText().toString());
                            if(isUpdate){
                                new WishListDbHelper(context).renameWishListFavourites(wishLists.get(selectedIndex).getCode(), nameInput.getText().toString());
                                loadWishListsFromDb();
                                Log.e("1234567890----","0987654321269");
                            }
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        loginSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * When c is false, the fragment is visible again. Besides re-marking the screen, it restores
     * the toolbar and, when logged in and the adapter exists, rebuilds the lists from the cached
     * "WishList" JSON. Guest lists are not reloaded here, and when c is true only the superclass
     * runs.
     */
    @Override
    public void onHiddenChanged(boolean c) {
        super.onHiddenChanged(c);

        if (!c) {
            prefsEditor.putInt("current_fragmet", 1).commit();
            ScreenStack.getInstance().push(this, 1, null, false, "MyList");
            setupActionBar();
            if(wishListAdapter != null){
                if(prefs.getBoolean("Login",false)) {
                    loadWishListsFromPrefs();
                    wishListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Rebuilds wishLists and products from the cached "WishList" JSON without a request, using the
     * same per-list totals as the tasks; an empty cache leaves everything unchanged. It does not
     * notify the adapter, so callers such as onHiddenChanged do that.
     */
    void loadWishListsFromPrefs(){
        JSONObject obj = null;
        if (!prefs.getString("WishList", "").equalsIgnoreCase("")) {
            try {
                obj = new JSONObject(prefs.getString("WishList", ""));
                message = obj.getString("message");
                success = obj.getString("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only JSONException is caught here. A NullPointerException from a null obj, or a
            // NumberFormatException from a price, reaches the caller, and onCreateView catches it
            // to show the empty layout.
            try {
                JSONArray wishListArray = obj.getJSONArray("wishlistInfo");
                products.clear();
                wishLists.clear();
                for (int j = 0; j < wishListArray.length(); j++) {
                    wishListName = wishListArray.getJSONObject(j).getString("wishlistName");
                    customerId = wishListArray.getJSONObject(j).getString("customerId");
                    wishListId = wishListArray.getJSONObject(j).getString("wishlistId");
                    CartSummary summary = new CartSummary();
                    summary.setCode(wishListName);
                    summary.setTotalText(wishListId);
                    summary.setDiscount(customerId);

                    summary.setPageIndex(wishListArray.getJSONObject(j).getInt("is_name_editable"));
                    summary.setQuantity(wishListArray.getJSONObject(j).getInt("is_shown_in_popup"));
                    summary.setTotal(wishListArray.getJSONObject(j).getInt("is_deletable"));
                    summary.setTax("" + wishListArray.getJSONObject(j).getJSONArray("items").length());

                    JSONArray productsArray = wishListArray.getJSONObject(j).getJSONArray("items");

                    summary.setName(productsArray.toString());

                    for (int i = 0; i < productsArray.length(); i++) {
                        CartItem product = new CartItem();
                        String unitPrice = productsArray.getJSONObject(i).getString("unitprice");
                        String product_id = productsArray.getJSONObject(i).getString("product_id");
                        String name = productsArray.getJSONObject(i).getString("name");
                        String final_price = productsArray.getJSONObject(i).getString("final_price");
                        String regular_price = productsArray.getJSONObject(i).getString("regular_price");
                        String is_stock = productsArray.getJSONObject(i).getString("is_stock");
                        String qty = productsArray.getJSONObject(i).getString("qty");
                        String thumbnail = productsArray.getJSONObject(i).getString("img");
                        product.setUnitPrice(unitPrice);
                        product.setProductId(product_id);
                        product.setName(name);
                        product.setStock(is_stock);
                        product.setActualPrice(regular_price);
                        product.setFinalPrice(final_price);
                        product.setQty(qty);
                        product.setThumbnail(thumbnail);
                        product.setWishListName(wishListName);
                        products.add(product);
                    }
                    for (int k = 0; k < products.size(); k++) {
                        String a = wishListName;
                        String b = products.get(k).getWishListName();
                        if (a.equalsIgnoreCase(b)) {
                            float temp = totalPrice;
                            totalPrice = temp + Float.parseFloat(products.get(k).getUnitPrice());
                        }
                    }
                    summary.setTotalPrice("" + totalPrice);
                    totalPrice = 0;
                    wishLists.add(summary);
                    if (wishLists.size() > 0) {
                        noListLayout.setVisibility(View.GONE);
                        listAvailableLayout.setVisibility(View.VISIBLE);
                    } else {
                        noListLayout.setVisibility(View.VISIBLE);
                        listAvailableLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                // keep whatever was parsed before the malformed entry
            }
        }
    }

    /**
     * Loads all of the customer's lists from the server using the "customerid" and "cityId"
     * preferences, caches the reply as "WishList" and rebuilds the screen. onCreateView runs it
     * when that cache is empty.
     */
    class FetchWishListsTask extends AsyncTask<ApiRequest, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(ApiRequest... params) {
            HashMap<String,String> requestParams = new HashMap();
            requestParams.put("customerid",prefs.getString("customerid",""));
            Log.e("---------","========pkkkk pppp-----"+requestParams.toString());
            return new ApiClient(getActivity()).getCustomerWishlists(context,requestParams,prefs.getString("cityId",""));
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            super.onPostExecute(apiResponse);
            // On code 10 the alert is shown, and the loading dialog is still dismissed at the end
            // of this method.
            if(apiResponse.code == 10){
                if(apiResponse.body != null) {
                    new CartHelper().showAlert(context,apiResponse.body);
                }else{
                    new CartHelper().showAlert(context,"Please Check Internet Settings and Try Again");
                }
            }else {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(apiResponse.body.toString());
                    message = obj.getString("message");
                    success = obj.getString("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On unparseable JSON, it dismisses the loading dialog if shown and returns
                    // without touching the lists.
                    if(loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
                    return;
                }
                // A "-1" reply shows message in a toast and keeps the current lists.
                if (success.equals("-1")) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONArray wishListArray = obj.getJSONArray("wishlistInfo");
                        prefs.edit().putString("WishList", apiResponse.body.toString()).commit();
                        products.clear();
                        wishLists.clear();
                        for (int j = 0; j < wishListArray.length(); j++) {
                            wishListName = wishListArray.getJSONObject(j).getString("wishlistName");
                            customerId = wishListArray.getJSONObject(j).getString("customerId");
                            wishListId = wishListArray.getJSONObject(j).getString("wishlistId");
                            CartSummary summary = new CartSummary();
                            summary.setCode(wishListName);
                            summary.setTotalText(wishListId);
                            summary.setDiscount(customerId);
                            summary.setPageIndex(wishListArray.getJSONObject(j).getInt("is_name_editable"));
                            summary.setQuantity(wishListArray.getJSONObject(j).getInt("is_shown_in_popup"));
                            summary.setTotal(wishListArray.getJSONObject(j).getInt("is_deletable"));
                            summary.setTax("" + wishListArray.getJSONObject(j).getJSONArray("items").length());

                            JSONArray productsArray = wishListArray.getJSONObject(j).getJSONArray("items");
                            summary.setName(productsArray.toString());
                            for (int i = 0; i < productsArray.length(); i++) {
                                CartItem product = new CartItem();
                                String unitPrice = productsArray.getJSONObject(i).getString("unitprice");
                                String product_id = productsArray.getJSONObject(i).getString("product_id");
                                String is_stock = productsArray.getJSONObject(i).getString("is_stock");
                                String name = productsArray.getJSONObject(i).getString("name");
                                String final_price = productsArray.getJSONObject(i).getString("final_price");
                                String regular_price = productsArray.getJSONObject(i).getString("regular_price");
                                String qty = productsArray.getJSONObject(i).getString("qty");
                                String thumbnail = productsArray.getJSONObject(i).getString("img");
                                product.setUnitPrice(unitPrice);
                                product.setProductId(product_id);
                                product.setName(name);
                                product.setStock(is_stock);
                                product.setActualPrice(regular_price);
                                product.setFinalPrice(final_price);
                                product.setQty(qty);
                                product.setThumbnail(thumbnail);
                                product.setWishListName(wishListName);
                                products.add(product);
                            }
                            for (int k = 0; k < products.size(); k++) {
                                String a = wishListName;
                                String b = products.get(k).getWishListName();
                                if (a.equalsIgnoreCase(b)) {
                                    float temp = totalPrice;
                                    totalPrice = temp + Float.parseFloat(products.get(k).getUnitPrice());
                                }
                            }
                            summary.setTotalPrice("" + totalPrice);
                            totalPrice = 0;
                            wishLists.add(summary);
                            if (wishLists.size() > 0) {
                                noListLayout.setVisibility(View.GONE);
                                listAvailableLayout.setVisibility(View.VISIBLE);
                            } else {
                                noListLayout.setVisibility(View.VISIBLE);
                                listAvailableLayout.setVisibility(View.GONE);
                            }
                            // Notifies the existing adapter after each list rather than setting a
                            // new one as the other tasks do.
                            wishListAdapter.notifyDataSetChanged();

                        }
                    } catch (Exception e) {
                        wishListName = "NONAME";
                    }
                }
          }
            // The null and isShowing checks cover runs where onPreExecute did not show a dialog.
            if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // A loading dialog is shown only when products is empty, so a fetch over items already
            // loaded runs without one.
            if (products.size() < 1) {
                loadingDialog = new ProgressDialog(getActivity());
                loadingDialog.setMessage("Loading...");
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        }
    }
}
