/*
 * Groups static cart, wish-list and navigation helpers with instance methods that report cart and
 * checkout activity to Google Analytics. Most cart logic reads a JSON string stored under the
 * "cartItems" preference, whose "cartInfo" object holds an "items" array and a "totals" object.
 * computePrice, loadCartItems and the checkout and purchase reporters each parse that string on
 * their own. loadCartItems fills the shared static cartItems list, which getCartQuantity then
 * searches, so it must run first for quantities to match the stored cart. Other static fields hold
 * shared app state, such as the application context that showNoInternetToast needs and the custom
 * dimension indices used by the analytics events.
 */
package com.app.zipin.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.dao.AnalyticsManager;
import com.app.zipin.dao.ContactDetails;
import com.app.zipin.dao.ProfileData;
import com.app.zipin.data2.Product;
import com.app.zipin.data2.WishListDbHelper;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartHelper {

    /**
     * Starts at "0" and changes through setSelectedCategoryId or by direct assignment, since the
     * field is public.
     */
    public static String selectedCategoryId = "0";
    /**
     * Returned as is by getCartKey; no method in this class assigns it.
     */
    public static String cartKey;
    public static ArrayList<ContactDetails> productList;
    public static ArrayList<ProfileData> itemList;
    /**
     * Event categories: productScreen is used for the add and remove cart events, checkoutScreen
     * for the event sent after a checkout step.
     */
    public static String productScreen = "mobile-product";
    public static String checkoutScreen = "mobile-checkout";
    /**
     * Custom dimension indices passed to setCustomDimension. Index 3 always carries
     * getCurrentTimestamp(), 4 the product name and 5 the price text. In sendAddToCart, 6, 7 and 8
     * carry the first three category ids; otherwise 6 alone carries the raw capacity text.
     */
    public static int timestampDimension = 3;
    public static int nameDimension = 4;
    public static int priceDimension = 5;
    public static int stepDimension = 6;
    public static int failureStep = 7;
    public static int brandDimension = 8;
    /**
     * Action names chosen by the switch in sendCheckoutEvent: steps 3, 4 and 5 map to these three,
     * 6 to successLabel and 7 to failureLabel.
     */
    public static String addressStep = "addressSelect";
    public static String slotStep = "slotSelect";
    public static String paymentStep = "paymentSelect";
    public static String failureLabel = "failure";
    public static String successLabel = "success";
    public static String homeFragmentTag = "HomeFragment";
    /**
     * Read by showNoInternetToast through getAppContext; no method here assigns it, so it must be
     * set before a toast is shown.
     */
    public static Context appContext;
    /**
     * Shared cart snapshot rebuilt by loadCartItems. Each Product holds the product id in
     * reviewCount and the quantity in sortOrder, and getCartQuantity reads them back.
     */
    public static ArrayList<Product> cartItems = new ArrayList<Product>();
    public static String lastScreenName;
    /**
     * Holds the dialog last created by showAlert; the OK button's listener reads this field when
     * it is clicked.
     */
    public Dialog alertDialog;
    /**
     * Assigned on the background thread started by startDatabaseSync.
     */
    AnalyticsManager analyticsManager;

    /**
     * Returns a unit price for the item after the quantity offers and cart-level discounts defined
     * in its JSON. The cart subtotal is read only when qty is zero or less and a cart is stored.
     * So a positive qty never gets the cart discount, because cart_payable then stays 0.
     */
    public static double computePrice(Product item, SharedPreferences cartPreferences, int qty) {

        // Fallback result is getPrice(); it is replaced only when a matching offer or the cart
        // rule applies.
        double offer_payable = item.getPrice();

        double cart_payable = 0;
        String itemsFromCurrentCart = cartPreferences
                .getString("cartItems", "");
        JSONObject cartInfo;

        // any parsing error leaves the item's base price
        try {
            // When the product is absent from the items array, qty keeps the value passed in, so a
            // negative qty later skips the offer table.
            if (qty <= 0 && itemsFromCurrentCart != null
                    && !itemsFromCurrentCart.equals("")) {

                cartInfo = new JSONObject(itemsFromCurrentCart);
                cart_payable = cartInfo.getJSONObject("cartInfo")
                        .getJSONObject("totals").getDouble("subTotal");

                JSONArray list = cartInfo.getJSONObject("cartInfo")
                        .getJSONArray("items");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        // Entries match when their product_id string parses to the same int as
                        // item.getReviewCount(); a non-numeric id throws into the catch below.
                        if (Integer.parseInt(list.getJSONObject(i).getString(
                                "product_id")) == item.getReviewCount()) {

                            qty = list.getJSONObject(i).getInt("qty");
                            break;
                        }
                    }
                }
            }

            JSONObject jsonObject = item.getJson();

            double mrp = jsonObject.getDouble("mrp");

            // Discount percentages are taken of mrp minus getDistance() but subtracted from the
            // full mrp; for example, mrp 100 and distance 20 give a base of 80.
            double unitprice_to_consider = mrp - item.getDistance();
            double consecutive_discount = 0;

            JSONObject businessRule = jsonObject.getJSONObject("business_rule");

            // The offer table applies only when qty is at least 0 and getDistance() is positive. A
            // qty above max_offer_qty is lowered to it, so qty 5 with max_offer_qty 3 looks up the
            // qty 3 offer.
            if (qty >= 0 && item.getDistance() > 0 && jsonObject != null) {

                JSONArray offers = jsonObject.getJSONArray("offers");
                double max_offer_qty = businessRule.getDouble("max_offer_qty");
                if (qty > max_offer_qty) {
                    qty = (int) max_offer_qty;
                }
                // Only the first offer whose qty equals the capped quantity is used. With mrp 100,
                // base 80 and offer 10, the price becomes 100 - 10 * 80 / 100 = 92. If none
                // matches, consecutive_discount stays 0 and the price is unchanged.
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offerObj = offers.getJSONObject(i);
                    if (offerObj.getInt("qty") == qty) {
                        consecutive_discount = offerObj.getDouble("offer");
                        offer_payable = mrp - consecutive_discount * unitprice_to_consider / 100;
                        break;
                    }

                }

            }

            double min_cart_offer_value = businessRule
                    .getDouble("min_cart_offer_value");

            // The cart rule applies only when min_cart_offer_value is positive and the subtotal
            // exceeds it. Its price replaces any offer price set above, though the offer percent
            // is added into its discount.
            if (min_cart_offer_value > 0 && cart_payable > min_cart_offer_value) {
                double initial_cart_discount = businessRule
                        .getDouble("min_cart_offer_percent");
                double max_cart_offer_value = businessRule
                        .getDouble("max_cart_offer_value");
                double max_cart_offer_percent = businessRule
                        .getDouble("max_cart_offer_percent");

                // Subtotals above max_cart_offer_value use max_cart_offer_percent, others
                // min_cart_offer_percent. For example, subtotal 600 with min 500, max 1000, min
                // percent 5 and offer 10 gives 15 percent, so 100 - 80 * 15 / 100 = 88.
                if (cart_payable > max_cart_offer_value) {
                    initial_cart_discount = consecutive_discount
                            + max_cart_offer_percent;
                } else {
                    initial_cart_discount = consecutive_discount
                            + initial_cart_discount;
                }

                offer_payable = mrp - unitprice_to_consider
                        * initial_cart_discount / 100;
            }

        } catch (Exception e) {
        }
        return offer_payable;
    }

    /**
     * Groups the product ids of all favourites by wish-list name, in cursor row order; a product
     * repeated within a list is kept twice. The result is an empty map when there are no rows.
     */
    public static HashMap<String, ArrayList> loadWishListProducts(
            Context context) {
        WishListDbHelper dbHelper = new WishListDbHelper(context);
        Cursor cs = dbHelper.getAllFavourites("");
        HashMap<String, ArrayList> wishListCollection = new HashMap<String, ArrayList>();

        if (cs.getCount() > 0 && cs.moveToFirst()) {
            do {
                String wishListName = cs.getString(cs.getColumnIndex("wishListName"));
                if (!wishListCollection.containsKey(wishListName)) {
                    wishListCollection.put(wishListName, new ArrayList<String>());
                }
                wishListCollection.get(wishListName).add(cs.getString(cs.getColumnIndex("product_id")));
            } while (cs.moveToNext());
        }
        return wishListCollection;
    }

    /**
     * Gathers each distinct wish-list name from all favourites. For each one it deletes the list
     * and, only when that delete reports success, removes its favourites; both calls pass "1" as
     * the first argument.
     */
    public static void removeWishLists(Context context) {
        WishListDbHelper dbHelper = new WishListDbHelper(context);
        Cursor cs = dbHelper.getAllFavourites("");
        ArrayList<String> wishListNames = new ArrayList<String>();

        if (cs.getCount() > 0 && cs.moveToFirst()) {
            do {
                String wishListName = cs.getString(cs.getColumnIndex("wishListName"));
                if (!wishListNames.contains(wishListName)) {
                    wishListNames.add(wishListName);
                }
            } while (cs.moveToNext());
        }

        // Each database call here uses a fresh WishListDbHelper instance.
        for (int i = 0; i < wishListNames.size(); i++) {
            if (new WishListDbHelper(context).deleteWishList("1", wishListNames.get(i))) {
                new WishListDbHelper(context).removeFavourite("1", wishListNames.get(i));
            }
        }
    }

    public static String getCartKey() {
        return cartKey;
    }

    /**
     * Builds key plus "_" plus fm.getBackStackEntryCount(), for example "cart" with a result of 2 gives "cart_2".
     */
    public static String keyWithSuffix(String key, FragmentManager fm) {

        return key + "_" + fm.getBackStackEntryCount();
    }

    /**
     * Rebuilds cartItems from the stored cart JSON. When the preference is empty it does nothing,
     * leaving the previous list as it was.
     */
    public static void loadCartItems(SharedPreferences cartSharedPref) {

        if (!cartSharedPref.getString("cartItems", "").equals("")) {
            JSONObject cartInfo = null;
            try {

                cartInfo = new JSONObject(
                        cartSharedPref.getString("cartItems", ""));


            } catch (JSONException e1) {

                e1.printStackTrace();
            }
            JSONArray list = null;
            try {

                list = cartInfo.getJSONObject("cartInfo").getJSONArray("items");

            } catch (JSONException e) {

                e.printStackTrace();
            }
            // Cleared before refilling, so a stored cart with no items array leaves the list
            // empty.
            cartItems.clear();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    Product item = new Product();

                    // Each field is read in its own try, so an entry lacking product_id or qty is
                    // still added, with that field left at the Product default.
                    try {
                        item.setReviewCount(list.getJSONObject(i).getInt("product_id"));

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setSortOrder(list.getJSONObject(i).getInt("qty"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    cartItems.add(item);

                }
            }
        }

    }

    /**
     * Only acts on the top entry of fm; nothing happens when fm.getBackStackEntryCount() is 0, since the count minus
     * one is then -1.
     */
    public static void removeTopFragment(FragmentManager fm, FragmentTransaction fragmentTransaction) {
        int fragmentCount = fm.getBackStackEntryCount() - 1;
        if (fragmentCount > -1) {
            Fragment currentFragment = fm.findFragmentByTag(fm.getBackStackEntryAt(fragmentCount)
                    .getName());
            // The lookup uses the back-stack entry name as a fragment tag, so it finds a fragment
            // only if that fragment was added with a tag equal to its back-stack name. The hide
            // takes effect only when the caller commits the transaction.
            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment);
            }
        }
    }

    public static void setSelectedCategoryId(String selectedCategoryId) {
        CartHelper.selectedCategoryId = selectedCategoryId;
    }


    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * itemList.
     */
    public static void setItemList(ArrayList<ProfileData> addresses) {
        itemList = addresses;
    }

    /**
     * Returns true as soon as any network reported by the ConnectivityManager is in the CONNECTED
     * state. Returns false when the service or its network list is null.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;

        ConnectivityManager _cm = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        if (_cm != null) {
            NetworkInfo[] netInfo = _cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        connected = true;
                        break;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Returns 0 when no cart entry has the product; the argument must parse as an int or
     * parseInt throws.
     */
    public static int getCartQuantity(String productId) {
        int qty = 0;

        // The loop does not stop at a match, so if cartItems holds the same product twice, the
        // last entry's quantity wins. Values come from the latest loadCartItems call.
        for (int i = 0; i < cartItems.size(); i++) {

            if (cartItems.get(i).getReviewCount() == Integer
                    .parseInt(productId)) {

                qty = cartItems.get(i).getSortOrder();
            }
        }

        return qty;
    }

    /**
     * Uses the static appContext, so that field must be assigned beforehand.
     */
    public static void showNoInternetToast() {
        Toast.makeText(getAppContext(), "Please Check your internet connection", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy.
     */
    public static void setProductList(ArrayList<ContactDetails> orders) {
        productList = orders;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Formats the device's current local time on a 24-hour clock as year-month-day
     * hours:minutes:seconds. The analytics events here send it as custom dimension 3.
     */
    public static String getCurrentTimestamp() {
        String result = "";
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        result = sdf.format(cal.getTime());
        return result;
    }

    /**
     * Reports a checkout step in two hits. The first is a screen view carrying every stored cart
     * item plus a checkout action with the given step and option. The second is an event whose
     * action name comes from the step. If the stored cart in the "ZIPIN" preferences is empty or
     * not valid JSON, the outer catch skips both hits.
     */
    public void sendCheckoutEvent(int step, String option, Context context, String pageName) {

        String itemsFromCurrentCart = context.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE)
                .getString("cartItems", "");
        try {

            JSONArray fulfill_details = new JSONObject(itemsFromCurrentCart).getJSONObject("cartInfo").getJSONArray("items");
            ScreenViewBuilder builder = new ScreenViewBuilder();

            if (fulfill_details != null) {

                // Each field is read in its own try, so a missing field keeps its Product default
                // while the rest are still read. Only the id, name, breadcrumb category, brand,
                // price and quantity reach the analytics product.
                for (int i = 0; i < fulfill_details.length(); i++) {

                    Product item = new Product();

                    try {
                        item.setSubCategory(fulfill_details.getJSONObject(i)
                                .getString("brand"));
                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                    try {
                        item.setShortDescription(fulfill_details.getJSONObject(i)
                                .getString("name"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setCategory(fulfill_details.getJSONObject(i)
                                .getString("regular_price"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }


                    try {
                        item.setSku(fulfill_details.getJSONObject(i)
                                .getString("unitprice"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {

                        // The price is the "unitprice" string parsed as a double; a non-numeric
                        // value leaves the Product's default price.
                        item.setPrice(new Double(fulfill_details.getJSONObject(i).getString("unitprice"))
                                .doubleValue());
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setSpecialPrice((new Double(fulfill_details.getJSONObject(i).getString("offer_discount")))
                                .doubleValue());
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setThumbnail(fulfill_details.getJSONObject(i).getString(
                                "category_ids"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setTagsJson(fulfill_details.getJSONObject(i).
                                getJSONArray("category_ids").toString());
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.buildBreadcrumb(fulfill_details.getJSONObject(i).
                                getJSONArray("category_names"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    // This second read of offer_discount overwrites the special price set from the
                    // string parse above whenever it succeeds.
                    try {
                        item.setSpecialPrice(fulfill_details.getJSONObject(i).
                                getDouble("offer_discount"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setIndex(fulfill_details.getJSONObject(i).
                                getInt("is_discounted"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setEntityId(fulfill_details.getJSONObject(i).getString(
                                "img"));

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setReviewCount(Integer.parseInt(fulfill_details.getJSONObject(i).getString(
                                "product_id")));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setImageUrl(fulfill_details.getJSONObject(i).getString(
                                "delivery_time"));
                    } catch (JSONException e) {
                        // A missing delivery_time leaves an empty string rather than the Product
                        // default.
                        item.setImageUrl("");

                        e.printStackTrace();
                    }

                    try {
                        item.setSortOrder(fulfill_details.getJSONObject(i).getInt(
                                "qty"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setLabel(fulfill_details.getJSONObject(i).getString(
                                "is_stock"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    // The id is sent as text, so product id 42 becomes "42"; the category is the
                    // breadcrumb built from category_names.
                    builder.addProduct(new com.google.android.gms.analytics.ecommerce.Product()
                            .setId((item.getReviewCount() + ""))
                            .setName(item.getShortDescription()).setCategory(item.getBreadcrumb().toString())
                            .setBrand(item.getSubCategory())
                            .setVariant(null).setPrice(item.getPrice()).setQuantity(item.getSortOrder()));
                }
            }

            // The checkout action is attached even when the items array is empty, so a step is
            // still reported with no products.
            builder.setProductAction(new ProductAction("checkout").setCheckoutStep(step).setCheckoutOptions(option));

            // A new tracker is created on each call, and its screen name is set before sending so
            // the hit is attributed to pageName.
            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
            tracker.setScreenName(pageName);
            tracker.send(builder.build());

            String step2 = "";
            // Steps 3 to 7 choose the event action. Any other step leaves the action as the empty
            // string, and the event is still sent.
            switch (step) {
                case 3:
                    step2 = addressStep;
                    break;
                case 4:
                    step2 = slotStep;
                    break;
                case 5:
                    step2 = paymentStep;
                    break;
                case 6:
                    step2 = successLabel;
                    break;
                case 7:
                    step2 = failureLabel;
                    break;
                default:

                    break;
            }

            // The event label repeats option, and dimension 3 carries the time of sending.
            tracker.send(new HitBuilders.EventBuilder().setCategory(checkoutScreen).setAction(step2)
                    .setLabel(option).setCustomDimension(timestampDimension, getCurrentTimestamp()).build());

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }


    /**
     * Products and the purchase action are sent only when the items array exists; the tax value
     * is always 0.0, and the delivery charges are sent as the shipping.
     */
    public void sendPurchaseEvent(int step, String option, Context context, String pageName, String orderId,
                                  double amount, double deliveryCharges, String couponCode) {

        // Reads the same stored cart as sendCheckoutEvent; an empty or invalid cart string makes
        // the outer catch skip all sending.
        String itemsFromCurrentCart = context.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE)
                .getString("cartItems", "");
        try {

            JSONArray fulfill_details = new JSONObject(itemsFromCurrentCart).getJSONObject("cartInfo").getJSONArray("items");
            ScreenViewBuilder builder = new ScreenViewBuilder();

            if (fulfill_details != null) {

                // Items are converted into analytics products field by field, exactly as in
                // sendCheckoutEvent.
                for (int i = 0; i < fulfill_details.length(); i++) {

                    Product item = new Product();

                    try {
                        item.setSubCategory(fulfill_details.getJSONObject(i)
                                .getString("brand"));
                    } catch (Exception e) {

                        e.printStackTrace();
                    }


                    try {
                        item.setShortDescription(fulfill_details.getJSONObject(i)
                                .getString("name"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setCategory(fulfill_details.getJSONObject(i)
                                .getString("regular_price"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }


                    try {
                        item.setSku(fulfill_details.getJSONObject(i)
                                .getString("unitprice"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {

                        item.setPrice(new Double(fulfill_details.getJSONObject(i).getString("unitprice"))
                                .doubleValue());
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setSpecialPrice((new Double(fulfill_details.getJSONObject(i).getString("offer_discount")))
                                .doubleValue());
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setThumbnail(fulfill_details.getJSONObject(i).getString(
                                "category_ids"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setTagsJson(fulfill_details.getJSONObject(i).
                                getJSONArray("category_ids").toString());
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.buildBreadcrumb(fulfill_details.getJSONObject(i).
                                getJSONArray("category_names"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setSpecialPrice(fulfill_details.getJSONObject(i).
                                getDouble("offer_discount"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setIndex(fulfill_details.getJSONObject(i).
                                getInt("is_discounted"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setEntityId(fulfill_details.getJSONObject(i).getString(
                                "img"));

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setReviewCount(Integer.parseInt(fulfill_details.getJSONObject(i).getString(
                                "product_id")));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setImageUrl(fulfill_details.getJSONObject(i).getString(
                                "delivery_time"));
                    } catch (JSONException e) {
                        item.setImageUrl("");

                        e.printStackTrace();
                    }

                    try {
                        item.setSortOrder(fulfill_details.getJSONObject(i).getInt(
                                "qty"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    try {
                        item.setLabel(fulfill_details.getJSONObject(i).getString(
                                "is_stock"));
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    builder.addProduct(new com.google.android.gms.analytics.ecommerce.Product()
                            .setId((item.getReviewCount() + ""))
                            .setName(item.getShortDescription()).setCategory(item.getBreadcrumb().toString())
                            .setBrand(item.getSubCategory())
                            .setVariant(null).setPrice(item.getPrice()).setQuantity(item.getSortOrder()));
                }

                // Revenue is the amount passed in, not a sum over the items, and the coupon code
                // is passed through as given.
                builder.setProductAction(new ProductAction("purchase")
                        .setTransactionId(orderId)
                        .setTransactionAffiliation("Example Shop App")
                        .setTransactionRevenue(amount)
                        .setTransactionTax(0.0)
                        .setTransactionShipping(deliveryCharges)
                        .setTransactionCouponCode(couponCode));

                // Unlike sendCheckoutEvent, no follow-up event hit is sent after the screen view.
                Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
                tracker.setScreenName(pageName);
                tracker.send(builder.build());
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Sends only a checkout action for the step and option, with no products, and reads no stored
     * cart, so it sends even when no cart exists.
     */
    public void sendCheckoutStep(int step, String option, String pageName, Context context) {

        ProductAction checkOutStepBuilder = new ProductAction("checkout")
                .setCheckoutStep(step).setCheckoutOptions(option);

        ScreenViewBuilder builder = new ScreenViewBuilder().setProductAction(checkOutStepBuilder);

        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
        tracker.setScreenName(pageName);
        tracker.send(builder.build());
    }

    /**
     * Builds a fresh untitled dialog from R.layout.alert on every call and puts the message into
     * the qwerty text view. The OK button closes it, and because it is cancelable, the back key
     * closes it too.
     */
    public void showAlert(Context context, String mesage) {

        alertDialog = new Dialog(context);
        alertDialog.setCancelable(true);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is made transparent, so only what the layout draws is visible.
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(context.getResources().getColor(
                        android.R.color.transparent)));
        alertDialog.setContentView(R.layout.alert);
        TextView txt = (TextView) alertDialog.findViewById(R.id.qwerty);
        txt.setText(mesage);
        Button btn = (Button) alertDialog.findViewById(R.id.OK);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Sends an "add" event under productScreen with the label "update cart". capacity is read as a
     * JSON array of category ids. With at least three entries, the first three go to dimensions 6,
     * 7 and 8; otherwise the raw capacity text goes to dimension 6.
     */
    public void sendAddToCart(Context context, String productId, String productName,
                              String capacity, String brandName, Double mrp,
                              int quantity, String couponName) {
        Log.e("------", "----" + productId + "====" + productName + "=====" + capacity
                + "=====" + brandName + "-----" + mrp + "------" + quantity);

        ArrayList<String> catlist = new ArrayList<String>();

        boolean check = false;
        // Empty text and "[]" skip parsing and take the raw-text branch.
        if (capacity.equalsIgnoreCase("")) {
            check = false;
        } else if (capacity.equalsIgnoreCase("[]")) {
            check = false;
        } else {

            Log.e("============", "=======================" + capacity.substring(1, capacity.length() - 1).toString());

            String[] list = capacity.substring(0, capacity.length() - 1).split(
                    ",");
            JSONArray cat_id_json = null;
            try {

                cat_id_json = new JSONArray(capacity);

            } catch (JSONException e) {

                e.printStackTrace();
            }

            // If capacity is not valid JSON, catlist stays empty and check stays false.
            if (cat_id_json != null) {
                for (int j = 0; j < cat_id_json.length(); j++) {

                    try {
                        catlist.add(cat_id_json.get(j).toString());
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }
            }
            // For example, "[12,34,56]" yields "12", "34" and "56" and selects the split branch;
            // "[12,34]" yields two entries, so the raw text is sent instead.
            check = catlist.size() >= 3;
        }

        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
        if (check) {

            // check is set only when catlist holds at least three entries, so get(1) and get(2)
            // are safe.
            Log.e("============", "=======================" + catlist.get(0).toString() + "====" + catlist.get(1).toString() +
                    "=====" + catlist.get(2).toString());
            // mrp is sent through String.valueOf, so 99.5 becomes "99.5" and a null Double becomes
            // "null".
            tracker.send(new HitBuilders.EventBuilder().setCategory(productScreen).setAction("add")
                    .setLabel("update cart").setCustomDimension(timestampDimension, getCurrentTimestamp())
                    .setCustomDimension(nameDimension, productName).setCustomDimension(priceDimension, String.valueOf(mrp)).setCustomDimension(stepDimension, catlist.get(0).toString())
                    .setCustomDimension(failureStep, catlist.get(1).toString()).setCustomDimension(brandDimension, catlist.get(2).toString()).build());
        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory(productScreen).setAction("add")
                    .setLabel("update cart").setCustomDimension(timestampDimension, getCurrentTimestamp())
                    .setCustomDimension(nameDimension, productName).setCustomDimension(priceDimension, String.valueOf(mrp))
                    .setCustomDimension(stepDimension, capacity).build());
        }
    }

    /**
     * Starts a background thread that tracks screenname through the AnalyticsManager instance
     * obtained with the application context. Without waiting for it, the method then creates a
     * tracker on the calling thread with exception reporting, advertising id collection and
     * automatic activity tracking turned on. The two parts run in no fixed order.
     */
    public void startDatabaseSync(final Context context, final String screenname) {

        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The instance field is assigned on the background thread, possibly after
                        // startDatabaseSync has returned.
                        analyticsManager =
                                AnalyticsManager.getInstance(context.getApplicationContext());

                        analyticsManager.trackScreen(screenname);
                    }
                }
        ).start();

        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");

        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

    }

    /**
     * Mirrors the raw-text branch of sendAddToCart with the action "remove". capacity is always
     * sent unsplit as dimension 6, and the price goes out as String.valueOf(mrp).
     */
    public void sendRemoveFromCart(Context context, String productId, String productName,
                                   String capacity, String brandName, Double mrp,
                                   int quantity, String couponName) {
        Log.e("------", "----" + productId + "====" + productName + "=====" + capacity
                + "=====" + brandName + "-----" + mrp + "------" + quantity);
        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");


        tracker.send(new HitBuilders.EventBuilder().setCategory(productScreen).setAction("remove")
                .setLabel("update cart").setCustomDimension(timestampDimension, getCurrentTimestamp())
                .setCustomDimension(nameDimension, productName).setCustomDimension(priceDimension, String.valueOf(mrp))
                .setCustomDimension(stepDimension, capacity).build());

    }

}
