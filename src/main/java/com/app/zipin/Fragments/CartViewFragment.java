/*
 * Shows the cart as a list, lets the user change quantities or remove lines, and hands the cart
 * totals to the delivery screen at checkout. On resume it either shows the empty layout, based on
 * the stored item count, or fetches the cart with LoadCartTask. The row buttons start
 * AddToCartTask or DeleteCartTask. Every path parses the same cart JSON shape into cartProducts
 * and the totals fields, which CartAdapter and the proceed button read. The "ZIPIN" preferences
 * carry the cart id, item count and last cart JSON between screens, and MainActivity's static
 * toolbar and badge views are updated from here.
 */
package com.app.zipin.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.app.zipin.Activities.DeliveryDetailsActivity;
import com.app.zipin.Activities.LoginActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.data2.Product;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.OnCartResultListener;
import com.app.zipin.util.RequestManager;
import com.app.zipin.util.ScreenStack;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartViewFragment extends Fragment implements OnCartResultListener {
    // items (qty and product id) sent with the cart delete request
    public static ArrayList<android.support.v4.util.ArrayMap> cartUpdateParams = new ArrayList<>();
    private static int instanceCount = 0;
    ListView cartListView;
    Context appContext;
    TextView updateMessage;
    /**
     * Holds only the most recent loader, because CartAdapter.getView creates a new one for every
     * row it binds.
     */
    ImageLoader imageLoader;
    CartAdapter cartAdapter;
    /**
     * Created in AddToCartTask.onPreExecute and dismissed in its onPostExecute. It is not
     * cancelable, so it blocks the screen until the add response arrives.
     */
    ProgressDialog addDialog;
    /**
     * Created in DeleteCartTask.onPreExecute and dismissed in its onPostExecute. It follows the
     * same non-cancelable pattern as addDialog.
     */
    ProgressDialog deleteDialog;
    LinearLayout noProductsLayout;
    /**
     * Opened in onCreate. It holds the Login flag, cartId, customerid, cityId, items_count and
     * cartItems keys, which the lifecycle methods and tasks below read and write.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String cityId;
    /**
     * The host activity, captured in onCreateView and passed to every ImageLoader that CartAdapter
     * creates.
     */
    Context hostContext;
    Button proceedButton;
    /**
     * Loaded once in onCreateView and applied to the proceed button and to the text views of every
     * bound row.
     */
    Typeface typeface;
    /**
     * Scratch reference used while CartAdapter.getView builds a row. It ends up pointing at
     * whichever row was bound last, not at any particular one.
     */
    private View currentRowView = null;
    /**
     * Rebuilt from scratch by every parsed cart response. CartAdapter reads it by position, so
     * each change is followed by a visibility update and notifyDataSetChanged on the main thread.
     */
    ArrayList<Product> cartProducts = new ArrayList();
    /**
     * Totals from the last parsed response. Each resets to 0 when its key is missing, and all are
     * sent as extras to the delivery screen.
     */
    double totalAmount = 0;
    double subTotal = 0;
    int deliveryCharge = 0;
    /**
     * Kept as text exactly as the server sends credit_total, and reset to an empty string when the
     * wallet object or key is absent.
     */
    String walletCredit = "";
    String couponCode = "";
    String totalSavings = "";
    /**
     * A non-empty value blocks checkout: the proceed button shows it as an alert instead of
     * opening the delivery screen.
     */
    String cartError = "";
    /**
     * Filled only when a coupon is present. It holds the cashback message or the discount text,
     * depending on cashbackTotal.
     */
    String couponMessage = "";

    /**
     * Unlike the other totals, it is not reset when deliveryText is missing, so it keeps the value
     * from an earlier response.
     */
    String deliveryMessage = "";
    double appliedWalletAmount = 0;
    /**
     * Posts hideMessageRunnable 3000 ms after an add succeeds. DeleteCartTask posts the same
     * runnable through its own Handler.
     */
    Handler handler = new Handler();
    /**
     * Hides the short-lived update banner. The isShown check lets a late run do nothing when a
     * button click has already hidden the banner.
     */
    Runnable hideMessageRunnable = new Runnable() {
        @Override
        public void run() {
            if (updateMessage != null && updateMessage.isShown())
                updateMessage.setVisibility(View.GONE);
        }
    };

    /**
     * Runs after onCreate and onCreateView, so prefs and the views exist here. The stored item
     * count decides whether a server call is made at all, and connectivity is checked first so an
     * offline user sees the empty layout and an alert.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (CartHelper.isNetworkConnected(getActivity())) {
            // A missing key falls back to "0", so a fresh install shows the empty cart without a
            // request. Any other stored count, for example "3" or "-", starts a load.
            if (prefs.getString("items_count", "0").equalsIgnoreCase("0")) {
                cartListView.setVisibility(View.GONE);
                noProductsLayout.setVisibility(View.VISIBLE);
                proceedButton.setVisibility(View.GONE);
            } else {

                // The HashMap[] argument matters. doInBackground casts its Object[] to HashMap[],
                // which only succeeds because the array passed here has that runtime type.
                new LoadCartTask().execute(new HashMap[0]);

            }
        } else {

            // Offline, nothing is fetched and the screen switches to the empty layout even when
            // the stored count is non-zero.
            new CartHelper().showAlert(appContext, "Please Check Internet Settings and Try Again");
            cartListView.setVisibility(View.GONE);
            noProductsLayout.setVisibility(View.VISIBLE);
            proceedButton.setVisibility(View.GONE);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Inflates the cart layout, wires the proceed button and registers the screen, then returns
     * before any cart data exists, because loading happens in onResume. It reads prefs, which
     * onCreate has already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layView = LayoutInflater.from(getActivity()).inflate(R.layout.cartview, null);

        cartListView = (ListView) layView.findViewById(R.id.productsList);
        noProductsLayout = (LinearLayout) layView.findViewById(R.id.noProLayout);
        proceedButton = (Button) layView.findViewById(R.id.proceedpayment);
        updateMessage = (TextView) layView.findViewById(R.id.CartViewProductsUpdate);

        // The banner starts hidden and is shown only after a successful add or delete.
        updateMessage.setVisibility(View.GONE);


        // Applied to the proceed button here and to each row's text in CartAdapter.getView.
        typeface = new FontProvider().loadDisplayFont(getActivity());
        proceedButton.setTypeface(typeface);
        // Read from prefs at view creation. The tasks read cityId from prefs again when they build
        // their requests.
        cityId = prefs.getString("cityId", "");
        hostContext = getActivity();



        // Passes the host activity and this screen's label to CartHelper's database sync.
        new CartHelper().startDatabaseSync(hostContext, "Cart Products Screen - Android");


        // Other screens change the same static MainActivity views, so onHiddenChanged calls this
        // again whenever the cart is shown.
        setupCartToolbar();
        // Registers this fragment under the current tab index with the tag "cartView".
        // onHiddenChanged pushes it again each time the fragment is shown.
        ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, "cartView");

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checkout needs a logged-in user. The "Login" flag in prefs decides this and
                // defaults to false.
                if (prefs.getBoolean("Login", false)) {
                    // An empty cartError means the last parsed response reported no cart problem.
                    // Any text routes the click to the alert below.
                    if (cartError.equalsIgnoreCase("")) {

                        new CartHelper().sendCheckoutEvent(1, "Checkout", appContext, "Cart View");
                        // The extras carry the totals from the last parsed response, and their
                        // types differ. total, subTotal and applied_walletamount are doubles,
                        // charges is an int, and the wallet, coupon, saving and message values are
                        // strings, so the delivery screen must read each with the matching getter.
                        Intent in = new Intent(getActivity(), DeliveryDetailsActivity.class);
                        in.putExtra("total", totalAmount);
                        in.putExtra("charges", deliveryCharge);
                        in.putExtra("subTotal", subTotal);
                        in.putExtra("wallet_Amount", walletCredit);
                        in.putExtra("CouponCode", couponCode);
                        in.putExtra("SavingAmount", totalSavings);
                        in.putExtra("couponMessage", couponMessage);
                        in.putExtra("DeliveryMessage", deliveryMessage);
                        in.putExtra("applied_walletamount", appliedWalletAmount);
                        getActivity().startActivity(in);

                    } else {
                        new CartHelper().showAlert(appContext, cartError);
                    }
                } else {
                    // Guests go to the login screen with request code 15. onActivityResult does
                    // not inspect the result, so the cart is refreshed by onResume when this
                    // screen resumes.
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    i.putExtra("fromStarting", false);
                    startActivityForResult(i, 15);
                }
            }
        });

        // Assigned after the click listener is set. The listener only reads it when clicked, and
        // by then onCreateView has finished.
        appContext = getActivity();
        // Removes the "current_fragmet" key and writes the change synchronously with commit.
        prefsEditor.remove("current_fragmet").commit();

        // Reports checkout step 1 with this screen's label, alongside the checkout event sent on
        // proceed.
        new CartHelper().sendCheckoutStep(1, "CheckOut", "CartView Page - Android", appContext);


        return layView;
    }

    /**
     * Depends on MainActivity having created its static toolbar, search, title, filter and app bar
     * views before this fragment's view is built. It drops the logo, hides search and filter, and
     * titles the bar "Cart".
     */
    public void setupCartToolbar() {
        MainActivity.toolbar.setLogo(null);

        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("Cart");
        MainActivity.filterIcon.setVisibility(View.GONE);
        MainActivity.appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

    }

    /**
     * Only forwards to the base class. The login result sent with request code 15 is not read
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Called by LoadCartTask for every response whose code is not 10. This fragment is also given
     * to RequestManager.startRefreshTimer as the listener in onCreate. The body is parsed with the
     * same routine used for stored cart JSON.
     */
    @Override
    public void onCartResult(ApiResponse response) {

        Log.e("--------", "--------" + response.body.toString());
        parseCartResponse(response.body.toString());


    }

    /**
     * Runs before onCreateView, so prefs and prefsEditor are ready for view setup and onResume.
     * The same prefs, the activity and this fragment as listener are handed to RequestManager
     * before its refresh timer starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        RequestManager.getInstance().setContext(getActivity()).setActivity(getActivity()).setPreferences(prefs).startRefreshTimer(this);
    }

    /**
     * Turns a cart response string into the totals fields, cartProducts and the list's visibility,
     * then stores the count, cart id and JSON in prefs and updates MainActivity's badge. Invalid
     * JSON returns with nothing changed. Each field has its own try block, so a missing key resets
     * only that value, usually to 0 or an empty string. onCartResult uses it for fresh data and
     * onHiddenChanged for the stored copy.
     */
    void parseCartResponse(String response) {
        JSONObject respObject = null;
        try {
            respObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            // A success value of "-1" shows the server message and stops before anything is stored
            // or displayed. Any other value, including "0", goes on to be parsed.
            if (respObject.getString("success").equals("-1")) {
                new CartHelper().showAlert(appContext, respObject.getString("message"));
                return;
            }

            // The raw response is stored first. When the items array is present, it is stored
            // again further down as respObject.toString(). Either copy is what onHiddenChanged() re-parses when
            // the fragment is shown again.
            prefs.edit().putString("cartItems", response).commit();


            try {
                // Here the error is read from the top level of the response. The add and delete
                // handlers read it from cartInfo instead.
                cartError = respObject.getString("error");

            } catch (JSONException e) {
                e.printStackTrace();
                cartError = "";
            }

            try {

                totalSavings = respObject.getJSONObject("cartInfo").getString("totalSavings");

            } catch (JSONException e) {
                e.printStackTrace();
                totalSavings = "";
            }

            try {

                // The amount also becomes the button label, so 245.5 gives "PAYABLE AMOUNT Rs :
                // 245.5" above "PROCEED TO DELIVERY". When the key is missing the amount resets to
                // 0 but the label keeps its previous text.
                totalAmount = respObject.getJSONObject("cartInfo").getJSONObject("totals").getDouble("totalAmount");
                proceedButton.setText("PAYABLE AMOUNT Rs : " + totalAmount + "\n PROCEED TO DELIVERY");

            } catch (JSONException e) {
                e.printStackTrace();
                totalAmount = 0;
            }


            try {

                subTotal = respObject.getJSONObject("cartInfo").getJSONObject("totals").getDouble("subTotal");

            } catch (JSONException e) {
                e.printStackTrace();
                subTotal = 0;
            }

            try {

                // getInt accepts a number or a numeric string and drops any fraction, so a
                // deliveryCharge of 40.9 is stored as 40.
                deliveryCharge = respObject.getJSONObject("cartInfo").getJSONObject("totals").getInt("deliveryCharge");

            } catch (JSONException e) {
                e.printStackTrace();
                deliveryCharge = 0;
            }
            try {

                // The wallet credit sits in a nested customerWallet object, while the applied
                // wallet amount below sits directly under cartInfo.
                walletCredit = respObject.getJSONObject("cartInfo").getJSONObject("customerWallet").getString("credit_total");

            } catch (JSONException e) {
                e.printStackTrace();
                walletCredit = "";
            }
            try {

                appliedWalletAmount = respObject.getJSONObject("cartInfo").getDouble("wallet_amount");

            } catch (JSONException e) {
                e.printStackTrace();
                appliedWalletAmount = 0;
            }


            try {

                // No reset in the catch: a response without deliveryText keeps the previous
                // delivery message.
                deliveryMessage = respObject.getJSONObject("cartInfo").getJSONObject("totals").getString("deliveryText");

            } catch (JSONException e) {
                e.printStackTrace();

            }


            try {

                // The coupon is read first. If it is missing, the cashback block is skipped
                // entirely, couponCode becomes empty and couponMessage keeps its earlier value.
                couponCode = respObject.getJSONObject("cartInfo").getString("coupon");

                try {
                    // A non-zero cashbackTotal selects cashback_message and zero selects
                    // discountText. For example, 50 shows the cashback message and 0 shows the
                    // discount text. A missing cashback object empties the message.
                    if (respObject.getJSONObject("cartInfo").getJSONObject("cashback").getDouble("cashbackTotal") != 0) {
                        couponMessage = respObject.getJSONObject("cartInfo").getJSONObject("cashback").getString("cashback_message");
                    } else {
                        couponMessage = respObject.getJSONObject("cartInfo").getJSONObject("cashback").getString("discountText");
                    }

                } catch (JSONException ef) {
                    ef.printStackTrace();

                    couponMessage = "";

                }


            } catch (JSONException e) {
                e.printStackTrace();
                couponCode = "";
            }
            JSONArray cartArray = null;
            try {
                cartArray = respObject.getJSONObject("cartInfo").getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The list is emptied even when items is absent, so the adapter then reports zero
            // rows. The visibility changes below run only when the array exists.
            cartProducts.clear();
            if (cartArray != null) {
                for (int index = 0; index < cartArray.length(); index++) {


                    // Product's setters are reused for different keys. brand goes to subCategory,
                    // name to shortDescription, regular_price to category, unitprice to sku and
                    // price, category_ids to thumbnail and tagsJson, category_names to url,
                    // is_available to description, img to entityId, product_id to reviewCount,
                    // delivery_time to imageUrl, qty to sortOrder, is_stock to label, savings to
                    // rating, and is_discounted to index. CartAdapter reads them back under the
                    // same names.
                    Product product = new Product();

                    try {
                        product.setSubCategory(cartArray.getJSONObject(index).getString("brand"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        product.setShortDescription(cartArray.getJSONObject(index).getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        product.setCategory(cartArray.getJSONObject(index).getString("regular_price"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        product.setSku(cartArray.getJSONObject(index).getString("unitprice"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // unitprice is parsed from its string form. A non-numeric value is logged
                        // and leaves the price unset for this product.
                        product.setPrice(new Double(cartArray.getJSONObject(index).getString("unitprice")).doubleValue());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The discount is first parsed from its string form. A number that cannot
                        // be parsed is logged and skipped.
                        product.setSpecialPrice(new Double(cartArray.getJSONObject(index).getString("offer_discount")).doubleValue());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // getString on an array value returns its JSON text, so when category_ids
                        // is an array, thumbnail and tagsJson receive the same text.
                        product.setThumbnail(cartArray.getJSONObject(index).getString("category_ids"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        product.setTagsJson(cartArray.getJSONObject(index).getJSONArray("category_ids").toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The category names travel as JSON array text. The analytics calls in the
                        // row buttons pass them on, and a missing key stores an empty string.
                        product.setUrl(cartArray.getJSONObject(index).getJSONArray("category_names").toString());

                    } catch (JSONException e) {
                        product.setUrl("");
                        e.printStackTrace();
                    }

                    try {
                        // The discount is read a second time as a number. When both reads succeed
                        // this one wins, and when the string parse above failed this one can still
                        // set the value.
                        product.setSpecialPrice(cartArray.getJSONObject(index).getDouble("offer_discount"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        product.setDescription(cartArray.getJSONObject(index).getString("is_available"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        product.setEntityId(cartArray.getJSONObject(index).getString("img"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The product id is stored as an int. The plus, minus and delete buttons
                        // send it to the server as the item to change.
                        product.setReviewCount(Integer.parseInt(cartArray.getJSONObject(index).getString("product_id")));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // A missing delivery_time stores an empty string rather than leaving the
                        // field unset.
                        product.setImageUrl(cartArray.getJSONObject(index).getString("delivery_time"));
                    } catch (JSONException e) {
                        product.setImageUrl("");
                        e.printStackTrace();
                    }

                    try {
                        // The quantity drives the row layout: 0 shows the add icon, and any other
                        // value shows the counter with that number.
                        product.setSortOrder(cartArray.getJSONObject(index).getInt("qty"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The stock status is compared with "InStock", ignoring case, when rows
                        // are drawn and when plus is tapped.
                        product.setLabel(cartArray.getJSONObject(index).getString("is_stock"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // savings and is_discounted together decide whether a row shows a
                        // struck-through regular price and a savings line.
                        product.setRating(cartArray.getJSONObject(index).getDouble("savings"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        product.setIndex(cartArray.getJSONObject(index).getInt("is_discounted"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    cartProducts.add(product);
                }

                // A cart error is shown as soon as the items are parsed. It also stays in
                // cartError, so the proceed button refuses checkout.
                if (!cartError.equalsIgnoreCase("")) {
                    new CartHelper().showAlert(appContext, cartError);
                }

                if (cartProducts.size() > 0) {

                    cartListView.setVisibility(View.VISIBLE);
                    noProductsLayout.setVisibility(View.GONE);
                    proceedButton.setVisibility(View.VISIBLE);

                    // The adapter is created once, on the first response with items, and later
                    // responses refresh it. The add and delete tasks rely on this and call
                    // notifyDataSetChanged directly, because they start only from rows of this
                    // adapter.
                    if (cartAdapter == null && cartListView.getAdapter() == null) {
                        cartAdapter = new CartAdapter();
                        cartListView.setAdapter(cartAdapter);
                    } else {
                        cartAdapter.notifyDataSetChanged();
                    }
                } else {
                    cartListView.setVisibility(View.GONE);
                    noProductsLayout.setVisibility(View.VISIBLE);
                    proceedButton.setVisibility(View.GONE);
                }
            }

            try {
                // Both branches store the count, cart id and JSON. items_count is what onResume
                // later compares with "0". For a logged-in user the badge is hidden when the count
                // is "-", while the guest branch hides it for "0".
                if (prefs.getBoolean("Login", false)) {

                    // Each key is committed synchronously on its own editor, so the values are on
                    // disk before the badge is updated.
                    prefs.edit().putString("items_count", respObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                    prefs.edit().putString("cartId", respObject.getString("cartId").toString()).commit();
                    prefs.edit().putString("cartItems", respObject.toString()).commit();
                    if (respObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("-")) {
                        MainActivity.cartBadge.setVisibility(View.GONE);
                    } else {
                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                        MainActivity.cartBadge.setText(respObject.getJSONObject("cartInfo").getString("itemscount").toString());
                    }

                    prefs.edit().commit();
                    // The parsed object is also handed to ApiUtils as the latest cart response.
                    ApiUtils.setLastResponse(respObject);


                } else {
                    prefs.edit().putString("items_count", respObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                    prefs.edit().putString("cartId", respObject.getString("cartId").toString()).commit();
                    prefs.edit().putString("cartItems", respObject.toString()).commit();
                    prefs.edit().commit();

                    if (respObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                        MainActivity.cartBadge.setVisibility(View.GONE);
                    } else {
                        MainActivity.cartBadge.setVisibility(View.VISIBLE);
                        MainActivity.cartBadge.setText(respObject.getJSONObject("cartInfo").getString("itemscount").toString());
                    }

                    ApiUtils.setLastResponse(respObject);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a fragment transaction shows or hides this fragment without recreating it, which
     * onResume does not cover. On show it re-registers with ScreenStack, restores the toolbar and
     * re-parses the cart JSON stored in prefs, which the add and delete tasks keep current. The
     * re-parse happens only once cartAdapter exists and some JSON is stored.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, "cartView");
            setupCartToolbar();
            if (cartAdapter != null) {
                String response = prefs.getString("cartItems", "");
                if (!response.equalsIgnoreCase("")) {
                    parseCartResponse(response);
                    // parseCartResponse already refreshes the adapter when items are present. This
                    // call also redraws rows when the stored JSON lacked items or failed to parse.
                    cartAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches one row's child views so that recycled rows skip findViewById. getView stores it as
     * the row's tag and reads it back.
     */
    private class ViewHolder {
        public TextView productName;
        public TextView currentPrice;
        public TextView regularPrice;
        public TextView savings;
        public ImageView itemPic;
        public ImageView addItem;
        public ImageView plusIV;
        public ImageView minusIV;
        public LinearLayout minusPlusLL;
        public LinearLayout productSpinner;
        public TextView selectedChildProduct;
        public TextView cNumber;
        public LinearLayout deliveryStatus;
        public TextView days;
        public ImageView addToDeleteIV;


    }

    /**
     * Fetches the cart on a background thread behind a non-cancelable progress dialog, then
     * forwards the response to onCartResult unless it failed. The class is raw-typed, so
     * doInBackground receives Object[] and casts it.
     */
    class LoadCartTask extends AsyncTask {
        ApiResponse response;
        ProgressDialog progressDialog;

        /**
         * Runs on the background thread. The passed maps are ignored, and cartId and cityId come
         * from prefs, with missing keys sent as empty strings. The response is kept in the field
         * as well as returned.
         */
        protected ApiResponse requestCart(HashMap... parms) {
            HashMap<String, String> params = new HashMap<>();
            params.put("cartId", prefs.getString("cartId", ""));
            params.put("cityId", prefs.getString("cityId", ""));
            response = new ApiClient(getActivity()).getCartInfo(params);
            return response;

        }

        /**
         * Runs on the main thread from onPostExecute. The super call reaches AsyncTask's own
         * onPostExecute hook. The dialog is dismissed first, so it closes on both the failure and
         * the success path.
         */
        protected void handleCartResponse(ApiResponse response) {
            super.onPostExecute(response);
            progressDialog.dismiss();

            // status 10 marks a failed request
            if (response.code == 10) {
                // The failure body, when present, is shown as the alert text. Otherwise a generic
                // connectivity message is shown.
                if (response.body != null) {
                    new CartHelper().showAlert(appContext, response.body);
                } else {
                    new CartHelper().showAlert(appContext, "Please Check Internet Settings and Try Again");
                }
            } else {
                // On success the response goes through the same listener entry point as other cart
                // results.
                onCartResult(response);
            }
        }

        /**
         * The cast succeeds only because onResume passes a HashMap[]. Plain Object arguments would
         * throw ClassCastException here.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return requestCart((HashMap[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            handleCartResponse((ApiResponse) response);
        }

        /**
         * Shows the dialog on the main thread before the request starts. It cannot be cancelled,
         * so the user waits for the response.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

    }

    /**
     * Adds one product to the cart on a background thread, then re-parses the returned cart into
     * this fragment's fields and list, stores it in prefs and refreshes the badge. Only the plus
     * button starts it, with an ApiRequest carrying the product id and quantity "1".
     */
    class AddToCartTask extends AsyncTask {
        /**
         * The third argument tells the server how the cart is identified. A guest without a stored
         * cartId sends an empty id and 0, a guest with one sends that id and 1, and a logged-in
         * user sends customerid and 2. Only params[0] is sent.
         */
        protected ApiResponse requestAddToCart(ApiRequest... params) {
            if (!prefs.getBoolean("Login", false)) {
                if (prefs.getString("cartId", null) == null)
                    return new ApiClient(appContext).addProductToCart(params[0], "", 0, prefs.getString("cityId", ""));
                else {
                    return new ApiClient(appContext).addProductToCart(params[0], prefs.getString("cartId", null) + "", 1, prefs.getString("cityId", ""));
                }
            } else {
                return new ApiClient(appContext).addProductToCart(params[0], prefs.getString("customerid", null), 2, prefs.getString("cityId", ""));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The cast relies on the plus button passing an ApiRequest[].
            return requestAddToCart((ApiRequest[]) params);

        }

        /**
         * The outer catch takes any exception. An unparseable body or a non-numeric success value
         * is logged, and the screen is left as it was once the dialog closes.
         */
        protected void handleAddResponse(ApiResponse response) {
            super.onPostExecute(response);

            addDialog.dismiss();
            if (response.code == 10) {
                if (response.body != null) {
                    new CartHelper().showAlert(appContext, response.body);
                } else {
                    new CartHelper().showAlert(appContext, "Please Check Internet Settings and Try Again");
                }
            } else {

                try {

                    JSONObject jsonObject = new JSONObject(response.body.toString());

                    // success is read as a string and parsed. 1 updates the screen, and any other
                    // number shows the server message.
                    if (Integer.parseInt(jsonObject.getString("success")) == 1) {

                        try {

                            // The banner shows the server message, and hideMessageRunnable hides
                            // it 3000 ms later. Earlier posts are not removed, so a banner shown
                            // one second after another is hidden after only 2 seconds, by the
                            // first post.
                            updateMessage.setText(jsonObject.getString("message"));
                            updateMessage.setVisibility(View.VISIBLE);
                            handler.postDelayed(hideMessageRunnable, 3000);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONArray cartArray = null;
                        try {
                            cartArray = jsonObject.getJSONObject("cartInfo").getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        try {

                            totalSavings = jsonObject.getJSONObject("cartInfo").getString("totalSavings");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            totalSavings = "";
                        }

                        try {

                            // Unlike parseCartResponse, this handler reads the error from
                            // cartInfo.error.
                            cartError = jsonObject.getJSONObject("cartInfo").getString("error");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            cartError = "";
                        }
                        try {

                            totalAmount = jsonObject.getJSONObject("cartInfo").getJSONObject("totals").getDouble("totalAmount");
                            // The label is refreshed from the new total in the same way as in
                            // parseCartResponse. A missing total leaves the old label and a total
                            // of 0.
                            proceedButton.setText("PAYABLE AMOUNT Rs : " + totalAmount + "\n PROCEED TO DELIVERY");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            totalAmount = 0;
                        }

                        try {

                            subTotal = jsonObject.getJSONObject("cartInfo").getJSONObject("totals").getDouble("subTotal");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            subTotal = 0;
                        }
                        try {

                            deliveryCharge = jsonObject.getJSONObject("cartInfo").getJSONObject("totals").getInt("deliveryCharge");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            deliveryCharge = 0;
                        }

                        try {

                            walletCredit = jsonObject.getJSONObject("cartInfo").getJSONObject("customerWallet").getString("credit_total");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            walletCredit = "";
                        }

                        try {

                            appliedWalletAmount = jsonObject.getJSONObject("cartInfo").getDouble("wallet_amount");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            appliedWalletAmount = 0;
                        }


                        try {

                            // As in parseCartResponse, a missing deliveryText keeps the previous
                            // message.
                            deliveryMessage = jsonObject.getJSONObject("cartInfo").getJSONObject("totals").getString("deliveryText");

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }


                        try {

                            couponCode = jsonObject.getJSONObject("cartInfo").getString("coupon");

                            try {
                                // Same rule as parseCartResponse: a non-zero cashbackTotal shows
                                // cashback_message, and zero shows discountText.
                                if (jsonObject.getJSONObject("cartInfo").getJSONObject("cashback").getDouble("cashbackTotal") != 0) {
                                    couponMessage = jsonObject.getJSONObject("cartInfo").getJSONObject("cashback").getString("cashback_message");
                                } else {
                                    couponMessage = jsonObject.getJSONObject("cartInfo").getJSONObject("cashback").getString("discountText");
                                }

                            } catch (JSONException ef) {
                                ef.printStackTrace();

                                couponMessage = "";

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            couponCode = "";
                        }

                        try {
                            cartArray = jsonObject.getJSONObject("cartInfo").getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The list is emptied before the rebuild. When items is absent, the list
                        // stays empty and the views keep their current visibility.
                        cartProducts.clear();
                        if (cartArray != null) {
                            for (int index = 0; index < cartArray.length(); index++) {


                                // Same key mapping as parseCartResponse, except that
                                // category_names and is_available are not read, so url and
                                // description are not set on these products.
                                Product product = new Product();

                                try {
                                    product.setSubCategory(cartArray.getJSONObject(index).getString("brand"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setShortDescription(cartArray.getJSONObject(index).getString("name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setCategory(cartArray.getJSONObject(index).getString("regular_price"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                try {
                                    product.setSku(cartArray.getJSONObject(index).getString("unitprice"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setPrice(new Double(cartArray.getJSONObject(index).getString("unitprice")).doubleValue());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setSpecialPrice(new Double(cartArray.getJSONObject(index).getString("offer_discount")).doubleValue());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setThumbnail(cartArray.getJSONObject(index).getString("category_ids"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setTagsJson(cartArray.getJSONObject(index).getJSONArray("category_ids").toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setSpecialPrice(cartArray.getJSONObject(index).getDouble("offer_discount"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setIndex(cartArray.getJSONObject(index).getInt("is_discounted"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setEntityId(cartArray.getJSONObject(index).getString("img"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // This int becomes the product id sent by the row buttons.
                                    product.setReviewCount(Integer.parseInt(cartArray.getJSONObject(index).getString("product_id")));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    product.setImageUrl(cartArray.getJSONObject(index).getString("delivery_time"));
                                } catch (JSONException e) {
                                    product.setImageUrl("");
                                    e.printStackTrace();
                                }

                                try {
                                    // The updated quantity appears in the row counter after
                                    // notifyDataSetChanged. A quantity of 0 switches the row to
                                    // the add icon.
                                    product.setSortOrder(cartArray.getJSONObject(index).getInt("qty"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setLabel(cartArray.getJSONObject(index).getString("is_stock"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setRating(cartArray.getJSONObject(index).getDouble("savings"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                cartProducts.add(product);

                            }

                            // The adapter already exists here, because this task starts only from
                            // one of its rows.
                            if (cartProducts.size() > 0) {
                                Log.e("---------", "----cartview Size------" + cartProducts.size());
                                cartListView.setVisibility(View.VISIBLE);
                                noProductsLayout.setVisibility(View.GONE);
                                proceedButton.setVisibility(View.VISIBLE);
                                cartAdapter.notifyDataSetChanged();
                            } else {
                                cartListView.setVisibility(View.GONE);
                                noProductsLayout.setVisibility(View.VISIBLE);
                                proceedButton.setVisibility(View.GONE);
                            }
                        }

                        try {
                            // Both branches here hide the badge for a count of "0" and show the
                            // count text otherwise, and store the same three keys that onResume
                            // and onHiddenChanged read.
                            if (prefs.getBoolean("Login", false)) {

                                prefs.edit().putString("items_count", jsonObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                                prefs.edit().putString("cartId", jsonObject.getString("cartId").toString()).commit();
                                prefs.edit().putString("cartItems", jsonObject.toString()).commit();
                                if (jsonObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                                    MainActivity.cartBadge.setVisibility(View.GONE);
                                } else {
                                    MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                    MainActivity.cartBadge.setText(jsonObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                }

                                prefs.edit().commit();
                                ApiUtils.setLastResponse(jsonObject);


                            } else {
                                prefs.edit().putString("items_count", jsonObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                                prefs.edit().putString("cartId", jsonObject.getString("cartId").toString()).commit();
                                prefs.edit().putString("cartItems", jsonObject.toString()).commit();
                                prefs.edit().commit();
                                if (jsonObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                                    MainActivity.cartBadge.setVisibility(View.GONE);
                                } else {
                                    MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                    MainActivity.cartBadge.setText(jsonObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                }

                                ApiUtils.setLastResponse(jsonObject);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // A success value other than 1 shows the server message. The "" prefix
                        // makes the argument a plain string.
                        new CartHelper().showAlert(appContext, "" + jsonObject.getString("message"));

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        @Override
        protected void onPostExecute(Object response) {
            // Runs on the main thread and casts the worker's result back to ApiResponse.
            handleAddResponse((ApiResponse) response);
        }

        @Override
        protected void onPreExecute() {
            // Built with appContext, the activity captured in onCreateView. It is not cancelable,
            // so row buttons cannot start another add while it is shown.
            addDialog = new ProgressDialog(appContext);
            addDialog.setMessage("Loading...");
            addDialog.setCancelable(false);
            addDialog.show();
        }

    }

    /**
     * Binds cartProducts to the list rows and wires each row's plus, minus and delete buttons to
     * the add and delete tasks. It reads the list directly, so every change to cartProducts is
     * followed by notifyDataSetChanged.
     */
    class CartAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // The row count tracks cartProducts, so an emptied list produces no rows.
            return cartProducts.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position boxed as an Integer. Rows look their products up in
            // cartProducts by position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Reuses convertView when one is given and takes its ViewHolder from the tag. Otherwise it
         * inflates the row layout and builds a holder. Every visible property is set on each call,
         * because a recycled row still carries the state of the product it showed before.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            currentRowView = convertView;
            ViewHolder viewHolder = null;
            if (currentRowView == null) {
                currentRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wishlistproducts_list, null);
                viewHolder = new ViewHolder();
                viewHolder.productName = (TextView) currentRowView.findViewById(R.id.productName);
                viewHolder.currentPrice = (TextView) currentRowView.findViewById(R.id.currentPrice);
                viewHolder.regularPrice = (TextView) currentRowView.findViewById(R.id.regularPrice);
                viewHolder.savings = (TextView) currentRowView.findViewById(R.id.savings);
                viewHolder.itemPic = (ImageView) currentRowView.findViewById(R.id.itemPic);
                viewHolder.addItem = (ImageView) currentRowView.findViewById(R.id.addItem);
                viewHolder.minusPlusLL = (LinearLayout) currentRowView.findViewById(R.id.minusPlusLL);

                viewHolder.productSpinner = (LinearLayout) currentRowView.findViewById(R.id.productSpinner);
                viewHolder.selectedChildProduct = (TextView) currentRowView.findViewById(R.id.selectedChildProduct);

                viewHolder.cNumber = (TextView) currentRowView.findViewById(R.id.cNumber);
                viewHolder.plusIV = (ImageView) currentRowView.findViewById(R.id.plusIV);
                viewHolder.minusIV = (ImageView) currentRowView.findViewById(R.id.minusIV);
                viewHolder.deliveryStatus = (LinearLayout) currentRowView.findViewById(R.id.deliveryStatus);
                viewHolder.days = (TextView) currentRowView.findViewById(R.id.days);
                viewHolder.addToDeleteIV = (ImageView) currentRowView.findViewById(R.id.addToDeleteIV);


                currentRowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) currentRowView.getTag();
            }
            // The spinner area is hidden but keeps its space, since INVISIBLE is used rather than
            // GONE.
            viewHolder.productSpinner.setVisibility(View.INVISIBLE);
            viewHolder.currentPrice.setTypeface(typeface);
            viewHolder.regularPrice.setTypeface(typeface);
            viewHolder.productName.setTypeface(typeface);
            viewHolder.selectedChildProduct.setTypeface(typeface);
            viewHolder.cNumber.setTypeface(typeface);
            viewHolder.days.setTypeface(typeface);


            viewHolder.productName.setText(cartProducts.get(position).getShortDescription());
            // An "InStock" label shows the unit price, for example "Rs. 99.0", with active plus
            // and minus icons. Any other label, such as "OutOfStock", is shown in orange in place
            // of the price, and the plus icon switches to its disabled image.
            if (cartProducts.get(position).getLabel().equalsIgnoreCase("InStock")) {
                viewHolder.currentPrice.setText("Rs. " + cartProducts.get(position).getPrice());
                viewHolder.currentPrice.setTextColor(getResources().getColor(R.color.button_background_disabled_start));
                viewHolder.plusIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus_sel));
                viewHolder.minusIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_minus_sel));
            } else {
                viewHolder.currentPrice.setText(cartProducts.get(position).getLabel());
                viewHolder.currentPrice.setTextColor(getResources().getColor(R.color.orange));
                viewHolder.plusIV.setImageDrawable(getResources().getDrawable(R.drawable.plus_diabled));
                viewHolder.minusIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_minus_sel));
            }

            // The regular price is shown as the raw string from regular_price, so "120" becomes
            // "Rs. 120". It is made visible only in the discount case below.
            viewHolder.regularPrice.setText("Rs. " + cartProducts.get(position).getCategory());

            // A new loader is created for each bound row, and the img value stored in entityId is
            // loaded into the row's picture.
            imageLoader = new ImageLoader(hostContext);
            imageLoader.display(cartProducts.get(position).getEntityId(), viewHolder.itemPic, getActivity());


            // A quantity of 0 shows the add icon and hides the counter and buttons. A quantity of
            // 2 hides the add icon and shows the counter reading "2".
            if (cartProducts.get(position).getSortOrder() == 0) {
                viewHolder.addItem.setVisibility(View.VISIBLE);
                viewHolder.minusPlusLL.setVisibility(View.GONE);
                viewHolder.plusIV.setVisibility(View.GONE);
                viewHolder.minusIV.setVisibility(View.GONE);

            } else {
                viewHolder.addItem.setVisibility(View.GONE);
                viewHolder.minusPlusLL.setVisibility(View.VISIBLE);
                viewHolder.plusIV.setVisibility(View.VISIBLE);
                viewHolder.minusIV.setVisibility(View.VISIBLE);
                viewHolder.cNumber.setText(cartProducts.get(position).getSortOrder() + "");
            }
            // The delivery status area is hidden on every row, whatever delivery_time held.
            viewHolder.deliveryStatus.setVisibility(View.GONE);

            // Both values must be positive. With is_discounted 1 and savings 20.0, the regular
            // price is struck through and "You saved Rs. 20.0" appears. If either is 0, both views
            // are hidden.
            if (cartProducts.get(position).getIndex() > 0 && cartProducts.get(position).getRating() > 0) {
                viewHolder.regularPrice.setVisibility(View.VISIBLE);
                // The strike-through flag is combined into the existing paint flags and is never
                // cleared. It only shows when the regular price view is visible.
                viewHolder.regularPrice.setPaintFlags(viewHolder.regularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.savings.setText(" You saved Rs. " + cartProducts.get(position).getRating());
                viewHolder.savings.setVisibility(View.VISIBLE);
            } else {
                viewHolder.regularPrice.setVisibility(View.GONE);
                viewHolder.savings.setVisibility(View.GONE);
            }

            // Listeners are set again on every bind, so a recycled row's buttons act on the
            // position the row now shows.
            viewHolder.plusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The static delete list is cleared here too, so entries from an earlier minus
                    // or delete click are not carried over.
                    cartUpdateParams.clear();
                    if (updateMessage.isShown())
                        updateMessage.setVisibility(View.GONE);
                    // Only in-stock products can be increased. Tapping plus on any other row only
                    // clears the list and hides the banner.
                    if (cartProducts.get(position).getLabel().equalsIgnoreCase("InStock")) {
                        new CartHelper().sendAddToCart(appContext, cartProducts.get(position).getReviewCount() + "", cartProducts.get(position).getShortDescription(), cartProducts.get(position).getUrl(), cartProducts.get(position).getSubCategory(), Double.valueOf(cartProducts.get(position).getPrice()), cartProducts.get(position).getSortOrder(), "Product Listing - Android");


                        // The product id comes from reviewCount, where parsing stored product_id,
                        // and the request always adds a single unit.
                        ApiRequest request = new ApiRequest();
                        request.setProductId(cartProducts.get(position).getReviewCount() + "");
                        request.setQuantity("1");
                        // The ApiRequest[] type is what lets AddToCartTask.doInBackground cast its
                        // parameters.
                        new AddToCartTask().execute(new ApiRequest[]{request});
                    }
                }
            });

            // Minus has no stock check. It works on any row and asks the server to remove one
            // unit.
            viewHolder.minusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cartUpdateParams.clear();
                    if (updateMessage.isShown())
                        updateMessage.setVisibility(View.GONE);
                    new CartHelper().sendRemoveFromCart(appContext, cartProducts.get(position).getReviewCount() + "", cartProducts.get(position).getShortDescription(), cartProducts.get(position).getUrl(), cartProducts.get(position).getSubCategory(), Double.valueOf(cartProducts.get(position).getPrice()), cartProducts.get(position).getSortOrder(), "Product Listing - Android");

                    // Each entry names the quantity to remove and the product id. Here the
                    // quantity is always "1".
                    android.support.v4.util.ArrayMap<String, String> param = new android.support.v4.util.ArrayMap<>();
                    param.put("qty", "1");
                    param.put("id", cartProducts.get(position).getReviewCount() + "");

                    // cartUpdateParams is static and is read by DeleteCartTask on the background
                    // thread, so it holds exactly this entry when the task starts.
                    cartUpdateParams.add(param);
                    // The empty ApiRequest[] satisfies the cast in doInBackground. The request
                    // data itself travels in cartUpdateParams.
                    new DeleteCartTask().execute(new ApiRequest[0]);

                }
            });
            // Removes the whole line by sending the row's full quantity. A row with quantity 3
            // sends qty "3".
            viewHolder.addToDeleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cartUpdateParams.clear();
                    if (updateMessage.isShown())
                        updateMessage.setVisibility(View.GONE);
                    android.support.v4.util.ArrayMap<String, String> param = new android.support.v4.util.ArrayMap<>();
                    param.put("qty", cartProducts.get(position).getSortOrder() + "");
                    param.put("id", cartProducts.get(position).getReviewCount() + "");

                    cartUpdateParams.add(param);

                    new DeleteCartTask().execute(new ApiRequest[0]);


                }


            });


            // The returned row is the recycled or newly inflated view, now bound to this
            // position's product.
            return currentRowView;
        }
    }


    /**
     * Sends the entries in cartUpdateParams to the server's delete call, then handles the returned
     * cart like AddToCartTask: banner, totals, product list, prefs and badge. The minus and delete
     * buttons start it.
     */
    class DeleteCartTask extends AsyncTask {
        /**
         * The task has its own Handler, created on the thread that builds the task. That is the
         * main thread, because the click listeners construct the task. It posts the fragment's
         * hideMessageRunnable.
         */
        Handler handler = new Handler();

        /**
         * Uses the same three ways of identifying the cart as AddToCartTask: a guest without a
         * cartId sends 0, a guest with one sends 1, and a logged-in user sends customerid with 2.
         * The params array is ignored and the items come from cartUpdateParams.
         */
        protected ApiResponse requestCartUpdate(ApiRequest... params) {
            if (!prefs.getBoolean("Login", false)) {
                if (prefs.getString("cartId", null) == null) {
                    return new ApiClient(appContext).deleteProductFromCart(cartUpdateParams, "", 0, prefs.getString("cityId", ""));
                } else {
                    return new ApiClient(appContext).deleteProductFromCart(cartUpdateParams, "" + prefs.getString("cartId", null), 1, prefs.getString("cityId", ""));
                }
            } else {
                return new ApiClient(appContext).deleteProductFromCart(cartUpdateParams, prefs.getString("customerid", null), 2, prefs.getString("cityId", ""));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The cast relies on the row buttons passing an ApiRequest[], even an empty one.
            return requestCartUpdate((ApiRequest[]) params);

        }

        /**
         * The outer catch takes any exception, so a malformed body is logged and nothing on screen
         * changes after the dialog closes.
         */
        protected void handleUpdateResponse(ApiResponse response) {
            super.onPostExecute(response);
            deleteDialog.dismiss();
            if (response.code == 10) {
                if (response.body != null) {
                    new CartHelper().showAlert(appContext, response.body);
                } else {
                    new CartHelper().showAlert(appContext, "Please Check Internet Settings and Try Again");
                }
            } else {
                try {
                    Log.e("---------", "===Delete==========" + response.body.toString());
                    JSONObject jsonObject = new JSONObject(response.body.toString());

                    // As with adding, only a parsed success of 1 refreshes the screen.
                    if (Integer.parseInt(jsonObject.getString("success")) == 1) {

                        try {

                            updateMessage.setText(jsonObject.getString("message"));
                            updateMessage.setVisibility(View.VISIBLE);
                            // The banner hides 3000 ms after each successful delete. Earlier posts
                            // from adds or deletes still run and may hide it sooner.
                            handler.postDelayed(hideMessageRunnable, 3000);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONArray cartArray = null;
                        try {
                            cartArray = jsonObject.getJSONObject("cartInfo").getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {

                            // The error is read from cartInfo, as in the add handler.
                            cartError = jsonObject.getJSONObject("cartInfo").getString("error");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            cartError = "";
                        }
                        try {

                            totalSavings = jsonObject.getJSONObject("cartInfo").getString("totalSavings");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            totalSavings = "";
                        }
                        try {

                            totalAmount = jsonObject.getJSONObject("cartInfo").getJSONObject("totals").getDouble("totalAmount");
                            // The new total replaces the button label. When the total is missing,
                            // the label keeps its previous text.
                            proceedButton.setText("PAYABLE AMOUNT Rs : " + totalAmount + "\n PROCEED TO DELIVERY");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            totalAmount = 0;
                        }

                        try {

                            subTotal = jsonObject.getJSONObject("cartInfo").getJSONObject("totals").getDouble("subTotal");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            subTotal = 0;
                        }
                        try {

                            deliveryCharge = jsonObject.getJSONObject("cartInfo").getJSONObject("totals").getInt("deliveryCharge");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            deliveryCharge = 0;
                        }

                        try {

                            walletCredit = jsonObject.getJSONObject("cartInfo").getJSONObject("customerWallet").getString("credit_total");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            walletCredit = "";
                        }

                        try {

                            appliedWalletAmount = jsonObject.getJSONObject("cartInfo").getDouble("wallet_amount");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            appliedWalletAmount = 0;
                        }

                        try {

                            deliveryMessage = jsonObject.getJSONObject("cartInfo").getJSONObject("totals").getString("deliveryText");

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                        try {

                            couponCode = jsonObject.getJSONObject("cartInfo").getString("coupon");

                            try {
                                if (jsonObject.getJSONObject("cartInfo").getJSONObject("cashback").getDouble("cashbackTotal") != 0) {
                                    couponMessage = jsonObject.getJSONObject("cartInfo").getJSONObject("cashback").getString("cashback_message");
                                } else {
                                    couponMessage = jsonObject.getJSONObject("cartInfo").getJSONObject("cashback").getString("discountText");
                                }

                            } catch (JSONException ef) {
                                ef.printStackTrace();

                                couponMessage = "";
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            couponCode = "";
                        }

                        try {
                            cartArray = jsonObject.getJSONObject("cartInfo").getJSONArray("items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Emptying the list before the rebuild means a response whose items array
                        // is empty switches to the empty layout below.
                        cartProducts.clear();
                        if (cartArray != null) {
                            for (int index = 0; index < cartArray.length(); index++) {


                                // Same key mapping as the add handler: category_names and
                                // is_available are not read here.
                                Product product = new Product();

                                try {
                                    product.setSubCategory(cartArray.getJSONObject(index).getString("brand"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setShortDescription(cartArray.getJSONObject(index).getString("name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setCategory(cartArray.getJSONObject(index).getString("regular_price"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                try {
                                    product.setSku(cartArray.getJSONObject(index).getString("unitprice"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setPrice(new Double(cartArray.getJSONObject(index).getString("unitprice")).doubleValue());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setSpecialPrice(new Double(cartArray.getJSONObject(index).getString("offer_discount")).doubleValue());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setThumbnail(cartArray.getJSONObject(index).getString("category_ids"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setTagsJson(cartArray.getJSONObject(index).getJSONArray("category_ids").toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setSpecialPrice(cartArray.getJSONObject(index).getDouble("offer_discount"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setIndex(cartArray.getJSONObject(index).getInt("is_discounted"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setEntityId(cartArray.getJSONObject(index).getString("img"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // The parsed id is what later minus and delete clicks send
                                    // back.
                                    product.setReviewCount(Integer.parseInt(cartArray.getJSONObject(index).getString("product_id")));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    product.setImageUrl(cartArray.getJSONObject(index).getString("delivery_time"));
                                } catch (JSONException e) {
                                    product.setImageUrl("");
                                    e.printStackTrace();
                                }

                                try {
                                    product.setSortOrder(cartArray.getJSONObject(index).getInt("qty"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setLabel(cartArray.getJSONObject(index).getString("is_stock"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    product.setRating(cartArray.getJSONObject(index).getDouble("savings"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                cartProducts.add(product);
                            }

                            // After deleting the last unit of the last product, the items array is
                            // empty and the empty layout with no proceed button is shown.
                            if (cartProducts.size() > 0) {
                                Log.e("---------", "----cartview Size------" + cartProducts.size());
                                cartListView.setVisibility(View.VISIBLE);
                                noProductsLayout.setVisibility(View.GONE);
                                proceedButton.setVisibility(View.VISIBLE);
                                cartAdapter.notifyDataSetChanged();
                            } else {
                                cartListView.setVisibility(View.GONE);
                                noProductsLayout.setVisibility(View.VISIBLE);
                                proceedButton.setVisibility(View.GONE);
                            }
                        }

                        // The count, cart id and full response are stored on every successful
                        // delete, so onResume() and onHiddenChanged() see the updated cart.
                        try {
                            if (prefs.getBoolean("Login", false)) {
                                Log.e("----nag--------", "----------------" + jsonObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                prefs.edit().putString("items_count", jsonObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                                prefs.edit().putString("cartId", jsonObject.getString("cartId").toString()).commit();
                                prefs.edit().putString("cartItems", jsonObject.toString()).commit();
                                // A count of "0" hides the badge, and any other count is shown as
                                // its text.
                                if (jsonObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                                    MainActivity.cartBadge.setVisibility(View.GONE);
                                } else {
                                    MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                    MainActivity.cartBadge.setText(jsonObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                }

                                prefs.edit().commit();
                                ApiUtils.setLastResponse(jsonObject);


                            } else {
                                Log.e("----nag--------", "-----12-----------" + jsonObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                prefs.edit().putString("items_count", jsonObject.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                                prefs.edit().putString("cartId", jsonObject.getString("cartId").toString()).commit();
                                prefs.edit().putString("cartItems", jsonObject.toString()).commit();
                                prefs.edit().commit();
                                if (jsonObject.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0")) {
                                    MainActivity.cartBadge.setVisibility(View.GONE);
                                } else {
                                    MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                    MainActivity.cartBadge.setText(jsonObject.getJSONObject("cartInfo").getString("itemscount").toString());
                                }

                                ApiUtils.setLastResponse(jsonObject);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A non-success response shows the server message and leaves the list as
                        // it was.
                        new CartHelper().showAlert(appContext, "" + jsonObject.getString("message"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        @Override
        protected void onPostExecute(Object response) {
            // Runs on the main thread and casts the worker's result back to ApiResponse.
            handleUpdateResponse((ApiResponse) response);
        }

        @Override
        protected void onPreExecute() {
            // Built with appContext and made non-cancelable, so no other row button can start a
            // change while the delete runs.
            deleteDialog = new ProgressDialog(appContext);
            deleteDialog.setMessage("Loading...");
            deleteDialog.setCancelable(false);
            deleteDialog.show();
        }

    }

}
