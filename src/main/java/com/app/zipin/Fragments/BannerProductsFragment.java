/*
 * Lists one banner's or notification's products as category tabs, with per-row cart, variant and
 * wishlist controls. onCreate opens preferences. onCreateView stores the host activity in static
 * fields and starts ProductListTask, whose response fills the static products and categories
 * lists; each PlaceholderFragment tab filters those into its own ProductAdapter. Cart buttons run
 * CartAddTask or CartUpdateTask, which save the returned cart JSON and redraw every registered
 * adapter. The wishlist button uses the server tasks when logged in, or the local wishlist
 * database for guests, through the same two dialogs.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.Activities.ChildProductsActivity;
import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.FilterActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.dao.CategorySection.CategoryGroup.CategoryOption;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.data.ApiUtils;
import com.app.zipin.data2.Product;
import com.app.zipin.data2.WishListDbHelper;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold the paging, sort and brand choices that ProductListTask sends. Static
 * fields are shared with the nested static tasks, dialogs and adapters. onCreate and onCreateView
 * must run first, because those classes read prefs, the contexts, progressDialog, messageBanner
 * and productAdapters without creating them.
 */
public class BannerProductsFragment extends Fragment {

    /**
     * Filled from the BackGroundImage argument in onCreateView. An empty value keeps the default
     * app bar drawable; anything else is loaded as a bitmap and set as the app bar background.
     */
    String backgroundImage = "";
    private boolean firstLoad = true;
    /**
     * Sent as startIndex with every product request; nothing in this class changes it, so each
     * load asks from 0.
     */
    private int startIndex = 0;
    private int pageSize = 10;
    /**
     * Filled from the banner argument. ProductListTask sends it under the notification key when
     * the offers argument is true, and under banner otherwise.
     */
    public  String banner="";
    /**
     * -1 means no sort chosen. onActivityResult sets 0 to 4 from the filter screen's result, and
     * requestProducts turns the value into sortField, sortDirection and brands parameters.
     */
    int sortMode = -1;
    /**
     * Brand selection passed back by the filter screen; it is sent as brands only while sortMode
     * is 0 to 4 and the string is non-empty.
     */
    String brandFilter = "[]";
    Toolbar toolbar=null;
    private static final String logTag = ProductsFragment.class
            .getSimpleName();
   /**
    * Last totalCount from the product response. It is the endIndex fallback when the
    * product_listing_increment preference is absent, so the very first request then sends 0.
    */
   static  int totalProductCount=0;
    /**
     * All products of the latest response, parents with their children attached. Cleared whenever
     * a response is handled, filtered per tab by PlaceholderFragment, and re-flagged for wishlists
     * by refreshWishlistFlags and AddToWishlistTask.
     */
    private static ArrayList<Product> products = new ArrayList<Product>();
    private static int pageIndex=0;
    private static int pageLimit=0;
    /**
     * Set true just before a row opens ChildProductsActivity, so onPause leaves the toolbar as it
     * is; reset to false when request 2001 returns RESULT_OK.
     */
    public static boolean childSelectionPending=false;

    /**
     * Shown instead of the pager when a response contains no products.
     */
    public static LinearLayout emptyStateLayout;
    private ProductPagerAdapter pagerAdapter;
    private static ViewPager productPager;
    public static TabLayout tabLayout;

   private String firstParam;
    private String secondParam;
    private ProgressDialog loadingDialog;
    private PositionCallback listener;

    TextView cartCountView;

    public static ArrayList<CartItem> cartItems = new ArrayList<>();
    /**
     * Strip in this fragment's layout where the cart and wishlist tasks show the server message.
     * Each code path that shows it also posts a delayed runnable that hides it again if it is
     * still shown.
     */
    public static TextView messageBanner;
    /**
     * Items of every server wishlist, flattened by refreshWishlistFlags from the WishList
     * preference. Each item carries its list name, so a product kept in two lists appears twice.
     * Logged-in favourite flags are matched against these product ids.
     */
    public static ArrayList<CartItem> wishlistItems = new ArrayList<>();
    public static ArrayList<String> wishlistNames = new ArrayList<>();
    public static Typeface typeface;
    /**
     * Tab list, one entry per pager page and tab. It is rebuilt from layered_filters.categories on
     * every product response, with an All entry put first when more than one category arrives and
     * none is named All.
     */
    public static ArrayList<CategoryOption> categories = new ArrayList<CategoryOption>();
    static LinearLayout placeholderEmptyLayout;
    static ListView detailsList=null;
    private static int retryCount=0;
    /**
     * Holder of the row most recently bound by ProductAdapter.getView.
     */
    public static ProductViewHolder holder = null;
    /**
     * Row view being bound: getView stores the recycled view here, inflates a new one when there
     * is none, fills it and returns it.
     */
    private static View cachedRowView=null;
    /**
     * Dialog shown by the cart tasks and WishlistFetchTask in onPreExecute and dismissed when they
     * finish. It is created in onCreateView and replaced by a fresh one whenever
     * WishlistCreateTask or AddToWishlistTask starts.
     */
    static ProgressDialog progressDialog;
    /**
     * Lists offered in the chooser dialog. In each CartSummary, code holds the list name,
     * totalText the server wishlist id (or the list's index for guests), discount the customer id,
     * and selected whether the list already holds selectedProductId.
     */
    static ArrayList<CartSummary> wishlists = new ArrayList<CartSummary>();
    /**
     * customerid and wishlistName for WishlistCreateTask; the same name is used afterwards to find
     * the new list in the create response.
     */
    public static HashMap<String, String> wishlistCreateParams = new HashMap<String,String>();
    /**
     * Chooser row picked by the user, -1 when none. It is reset after add attempts so a reopened
     * chooser starts unpicked.
     */
    static int selectedWishlistIndex = -1;
    /**
     * Body for AddToWishlistTask: wishlist_id, customerid and a one-element products array holding
     * selectedProductId. It is rebuilt before every add.
     */
    static HashMap<String,Object> requestParams;
    static ImageLoader imageLoader;
    /**
     * Every ProductAdapter built by a tab since the last onCreateView. notifyProductAdapters walks
     * it after each cart change so all tabs redraw their quantity controls.
     */
    static List<ProductAdapter> productAdapters;
    /**
     * fragmentContext, appContext and hostActivity are all set to the host activity in
     * onCreateView.
     */
    static Context fragmentContext;
    /**
     * Adapter most recently created by a tab, or tapped through a variant chooser. The wishlist
     * paths redraw it, and onActivityResult changes its products for request 2001.
     */
    public static ProductAdapter productAdapter;
    static Context appContext;
    Bundle arguments;
    /**
     * Scratch list rebuilt in each cart-state check of getView from the cartItems preference.
     * Product ids go into ReviewCount and quantities into SortOrder, for matching against the
     * bound row.
     */
    public static ArrayList<Product> cartProducts = new ArrayList<Product>();
    /**
     * Guest wishlist rows read from the local database by loadLocalWishlistItems.
     */
    public static ArrayList<CartItem> localWishlistItems = new ArrayList<>();
    private String cityId;
    /**
     * Product, or chosen child, that the guest wishlist paths insert into the local database.
     */
    public static Product selectedProduct;
    /**
     * Id of the product or child the wishlist dialogs act on. It is set when a row's wishlist
     * button is tapped and compared against list contents to preselect lists.
     */
    static int selectedProductId;
    static WishlistAdapter wishlistListAdapter;
    public static String wishlistStatus;
    /**
     * Name from the last wishlist entry parsed, or the new guest list's name; set to NONAME when
     * wishlist JSON handling fails.
     */
    static String wishlistName;
    public static String wishlistMessage;
    static String customerId;
    static String wishlistId;
    static Dialog wishlistDialog;
    static Dialog addWishlistDialog;
    static EditText wishlistNameField;
    /**
     * Holder of the last bound row, or of the row whose variant chooser was tapped.
     */
    static ProductViewHolder currentHolder;

    /**
     * Opened in onCreate. The Login flag picks guest or customer paths, cartId and customerid
     * identify the cart, and cartItems and WishList cache the last server responses that rows and
     * flags are drawn from.
     */
    static SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    static Activity hostActivity;

    /**
     * Removes one unit of a product from the server cart, then saves the returned cart and redraws
     * the lists as CartAddTask does, except that its badge also hides on a count of 0.
     */
    static public class CartUpdateTask extends AsyncTask {


        /**
         * Created when the task is built in a click listener, so it posts hideMessageTask to the
         * main thread's looper.
         */
        Handler handler = new Handler();
        Runnable hideMessageTask = new Runnable() {
            public void run() {
                if (messageBanner!=null && messageBanner.isShown())
                    messageBanner.setVisibility(View.GONE);
            }
        };

        /**
         * Send an API request in the background
         *
         * @return ApiResponse
         */
        protected ApiResponse requestCart(ApiRequest... params) {
            ApiResponse response;
            // Request mode: a guest without a saved cart sends an empty id with mode 0, a guest
            // with a cart sends its cartId with mode 1, and a logged-in user sends customerid with
            // mode 2. Each mode also sends the saved cityId.
            if (!prefs.getBoolean("Login", false)) {
                if (prefs.getString("cartId", null) == null) {

                    response = new ApiClient(appContext).deleteProductFromCart(params[0], "", 0,prefs.getString("cityId", ""));
                } else {

                    response = new ApiClient(appContext).deleteProductFromCart(params[0], "" + prefs.getString("cartId", null), 1,prefs.getString("cityId", ""));

                }
            }else {
                response = new ApiClient(appContext).deleteProductFromCart(params[0], prefs.getString("customerid", null) ,2,prefs.getString("cityId", ""));
            }

            return response;

        }

        /**
         * Handle the cart response obtained from AsyncTask
         *
         * @param response ApiResponse
         */
        protected void handleCartResponse(ApiResponse response) {

            // The dialog is dismissed before any branch, so it also closes on errors and malformed
            // bodies.
            super.onPostExecute(response);
            progressDialog.dismiss();

            // A response code of 10 shows the body, or a fallback message when there is no body,
            // and skips parsing.
            if (response.code == 10) {
                if (response.body != null) {
                    new CartHelper().showAlert(fragmentContext, response.body);
                }else {
                    new CartHelper().showAlert(fragmentContext, "Please Check Internet Settings and Try Again");
                }

            } else {

                JSONObject object = null;
                try {
                    // Any exception here, including a missing cartInfo or cartId, is only printed,
                    // which leaves preferences, badge and banner as they were.
                    object = new JSONObject(response.body.toString());

                    // success is read as a string and parsed. A value of 1 saves the cart; any
                    // other number shows the server message.
                    if (Integer.parseInt(object.getString("success")) == 1) {
                        if (prefs.getBoolean("Login", false)) {
                            // The item count, cart id and whole response are saved before
                            // notifyProductAdapters runs, because each row's getView reads
                            // cartItems back to choose between the add button and the stepper.
                            prefs.edit().putString("items_count", object.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                            prefs.edit().putString("cartId", object.getString("cartId").toString()).commit();
                            prefs.edit().putString("cartItems", object.toString()).commit();
                            prefs.edit().commit();
                            notifyProductAdapters();
                            messageBanner.setVisibility(View.VISIBLE);
                            messageBanner.setText(object.getString("message"));
                            messageBanner.setBackgroundColor(appContext.getResources().getColor(R.color.colorPrimary));
                            // An empty count or 0, as after removing the last item, hides the
                            // toolbar badge; otherwise the badge shows the count, for example 3.
                            if (object.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("") || object.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0") ) {
                                MainActivity.cartBadge.setVisibility(View.GONE);
                            } else {
                                MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                MainActivity.cartBadge.setText(object.getJSONObject("cartInfo").getString("itemscount").toString());
                            }
                            // Hides the message after 3000 ms. The runnable checks isShown, so a
                            // banner that is already hidden is left alone.
                            handler.postDelayed(hideMessageTask, 3000);
                            ApiUtils.setLastResponse(object);
                        } else {
                            // Guest branch with the same saves: the returned cartId is kept, so
                            // the next guest request goes out in mode 1.
                            prefs.edit().putString("items_count", object.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                            prefs.edit().putString("cartId", object.getString("cartId").toString()).commit();
                            prefs.edit().putString("cartItems", object.toString()).commit();
                            prefs.edit().commit();
                            handler.postDelayed(hideMessageTask, 3000);

                            if (object.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("") || object.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("0") ) {
                                MainActivity.cartBadge.setVisibility(View.GONE);
                            } else {
                                MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                MainActivity.cartBadge.setText(object.getJSONObject("cartInfo").getString("itemscount").toString());
                            }

                            ApiUtils.setLastResponse(object);


                            messageBanner.setVisibility(View.VISIBLE);
                            messageBanner.setText(object.getString("message"));
                            messageBanner.setBackgroundColor(appContext.getResources().getColor(R.color.colorPrimary));
                            notifyProductAdapters();

                        }
                    } else {
                        new CartHelper().showAlert(fragmentContext,""+object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Callers pass an ApiRequest array as the whole varargs argument, so params arrives
            // with runtime type ApiRequest[] and this cast succeeds.
            return this.requestCart((ApiRequest[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleCartResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

            // onCreateView must have created the shared dialog before this task starts.
            progressDialog.show();

        }
    }

   /**
    * Adds one unit of a product to the server cart, choosing guest or customer mode as
    * CartUpdateTask does, then saves the cart and redraws the lists.
    */
   static public class CartAddTask extends AsyncTask {


        Handler handler = new Handler();
        Runnable hideMessageTask = new Runnable() {
            public void run() {
                if (messageBanner!=null && messageBanner.isShown())
                    messageBanner.setVisibility(View.GONE);
            }
        };

        /**
         * Send an API request in the background
         *
         * @return ApiResponse
         */
        protected ApiResponse requestCart(ApiRequest... params) {
            ApiResponse response;
            Log.e("=========","=====12345678========"+prefs.getString("cartId",null));
            // Same three request modes as the update task, this time against addProductToCart with
            // the ApiRequest in params[0].
            if (!prefs.getBoolean("Login", false)) {
            if (prefs.getString("cartId",null) == null) {
                 response = new ApiClient(appContext).addProductToCart(params[0], "", 0,prefs.getString("cityId", ""));
            } else {
                Log.d("CartId", prefs.getString("cartId", null));
                 response = new ApiClient(appContext).addProductToCart(params[0], "" + prefs.getString("cartId", null), 1,prefs.getString("cityId", ""));
            }}else {
                response = new ApiClient(appContext).addProductToCart(params[0], prefs.getString("customerid", null), 2,prefs.getString("cityId", ""));
            }

            return response;
        }

        /**
         * Handle the cart response obtained from AsyncTask
         *
         * @param response ApiResponse
         */
        protected void handleCartResponse(ApiResponse response) {

            super.onPostExecute(response);
            progressDialog.dismiss();

            if (response.code == 10) {
                if (response.body != null) {
                    new CartHelper().showAlert(fragmentContext, response.body);
                }else {
                    new CartHelper().showAlert(fragmentContext, "Please Check Internet Settings and Try Again");
                }

            } else {

                JSONObject object = null;
                try {
                    object = new JSONObject(response.body.toString());

                    if (Integer.parseInt(object.getString("success")) == 1) {
                        if (prefs.getBoolean("Login", false)) {
                            prefs.edit().putString("items_count", object.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                            prefs.edit().putString("cartId", object.getString("cartId").toString()).commit();
                            prefs.edit().putString("cartItems", object.toString()).commit();
                            // Unlike the update task, only an empty count hides the badge here; a
                            // count of 0 is shown as 0.
                            if (object.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {
                                MainActivity.cartBadge.setVisibility(View.GONE);
                            } else {
                                MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                MainActivity.cartBadge.setText(object.getJSONObject("cartInfo").getString("itemscount").toString());
                            }
                            prefs.edit().commit();
                            notifyProductAdapters();

                            messageBanner.setVisibility(View.VISIBLE);
                            messageBanner.setText(object.getString("message"));
                            messageBanner.setBackgroundColor(appContext.getResources().getColor(R.color.colorPrimary));

                            // A logged-in add keeps its message for 5000 ms; the guest add below
                            // keeps it for 3000 ms.
                            handler.postDelayed(hideMessageTask, 5000);
                            ApiUtils.setLastResponse(object);
                        } else {
                            prefs.edit().putString("items_count", object.getJSONObject("cartInfo").getString("itemscount").toString()).commit();
                            prefs.edit().putString("cartId", object.getString("cartId").toString()).commit();
                            prefs.edit().putString("cartItems", object.toString()).commit();


                            prefs.edit().commit();

                            if (object.getJSONObject("cartInfo").getString("itemscount").equalsIgnoreCase("")) {
                                MainActivity.cartBadge.setVisibility(View.GONE);
                            } else {
                                MainActivity.cartBadge.setVisibility(View.VISIBLE);
                                MainActivity.cartBadge.setText(object.getJSONObject("cartInfo").getString("itemscount").toString());
                            }

                            messageBanner.setVisibility(View.VISIBLE);
                            messageBanner.setText(object.getString("message"));
                            messageBanner.setBackgroundColor(appContext.getResources().getColor(R.color.colorPrimary));
                            handler.postDelayed(hideMessageTask, 3000);

                            notifyProductAdapters();

                            ApiUtils.setLastResponse(object);

                        }
                    } else {
                        new CartHelper().showAlert(fragmentContext,""+object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.requestCart((ApiRequest[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleCartResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

            progressDialog.show();

        }
    }

    /**
     * Redraws every tab's list. productAdapters is created in onCreateView, so this needs a view
     * to have been created.
     */
    private static void notifyProductAdapters() {
        for (ProductAdapter adapter : productAdapters) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes wishlist membership. When logged in, it rebuilds wishlistItems from the cached
     * WishList JSON and leaves the product flags to its caller. As a guest, it reloads the local
     * favourites and marks each product or child in products.
     */
    public static void refreshWishlistFlags(){


        if (prefs.getBoolean("Login", false)) {

            // With no cached WishList the rebuild is skipped, and wishlistItems keeps its previous
            // contents.
            if (!prefs.getString("WishList", "").equalsIgnoreCase("")){
        try {

            JSONObject Data = null;

            Data = new JSONObject(prefs.getString("WishList", ""));
            JSONArray WishListItems = null;
            WishListItems = Data.getJSONArray("wishlistInfo");

                    // Cleared once before the outer loop, so the items of all lists accumulate
                    // into one list.
                    wishlistItems.clear();
                for (int j = 0; j < WishListItems.length(); j++) {
                            wishlistName = WishListItems.getJSONObject(j).getString("wishlistName");
                            customerId = WishListItems.getJSONObject(j).getString("customerId");
                            wishlistId = WishListItems.getJSONObject(j).getString("wishlistId");
                            CartSummary cs = new CartSummary();
                            cs.setCode(wishlistName);
                            cs.setTotalText(wishlistId);
                            cs.setDiscount(customerId);
                            cs.setPageIndex(WishListItems.getJSONObject(j).getInt("is_name_editable"));
                            cs.setQuantity(WishListItems.getJSONObject(j).getInt("is_shown_in_popup"));
                            cs.setTotal(WishListItems.getJSONObject(j).getInt("is_deletable"));
                    cs.setTax("" + WishListItems.getJSONObject(j).getJSONArray("items").length());
                            JSONArray jsonarr = WishListItems.getJSONObject(j).getJSONArray("items");
                    cs.setName(jsonarr.toString());
                            // Every item of every list is copied into wishlistItems with the
                            // owning list's name; prices, quantity and image are kept as strings.
                            for(int k=0; k < jsonarr.length();k++){
                                String pid = jsonarr.getJSONObject(k).getString("product_id");

                        if (pid.equalsIgnoreCase("" + selectedProductId)) {
                                    cs.setSelected(true);

                                }
                                CartItem cartItem = new CartItem();
                                String unitPrice = jsonarr.getJSONObject(k).getString("unitprice");
                                String productId = jsonarr.getJSONObject(k).getString("product_id");
                                String name = jsonarr.getJSONObject(k).getString("name");
                                String finalPrice = jsonarr.getJSONObject(k).getString("final_price");
                                String actualPrice = jsonarr.getJSONObject(k).getString("regular_price");
                                String quantity = jsonarr.getJSONObject(k).getString("qty");
                                String thumbnail = jsonarr.getJSONObject(k).getString("img");
                                cartItem.setUnitPrice(unitPrice);
                                cartItem.setProductId(productId);
                                cartItem.setName(name);
                                cartItem.setActualPrice(actualPrice);
                                cartItem.setFinalPrice(finalPrice);
                                cartItem.setQty(quantity);
                                cartItem.setThumbnail(thumbnail);
                                cartItem.setWishListName(wishlistName);
                        wishlistItems.add(cartItem);

                            }


                }



        } catch (Exception e) {

            // A parse error stops the rebuild part way, leaving the items read so far in
            // wishlistItems.
            wishlistName = "NONAME";
        }
            }

        }else {
            // Guest branch: reads the local favourites first, then compares product ids as
            // strings, ignoring case.
            loadLocalWishlistItems();
            for (int i = 0; i < products.size(); i++) {
                // StockStatus holds the response's childCount: 0 or less flags the product itself,
                // and more flags each child. The inner loop sets false on each miss until a hit
                // sets true and breaks, so the flag ends true only if some item matches. For ids
                // [5, 7] and product 7 it goes false, then true. With no local items the flag is
                // left unchanged.
                if (products.get(i).getStockStatus() <= 0) {
                    for (int l = 0; l < localWishlistItems.size(); l++) {
                        if (localWishlistItems.get(l).getProductId().equalsIgnoreCase(""+products.get(i).getReviewCount())) {
                            products.get(i).setFavourite(true);
                            break;
                        } else {
                            products.get(i).setFavourite(false);
                        }
                    }
                } else {
                    // Walks the first childCount children, so the children list must be at least
                    // that long.
                    for (int j = 0; j < products.get(i).getStockStatus(); j++) {
                        for (int l = 0; l < localWishlistItems.size(); l++) {
                            if (localWishlistItems.get(l).getProductId().equalsIgnoreCase(""+products.get(i).getChildren().get(j).getReviewCount())) {
                                products.get(i).getChildren().get(j).setSelected(true);
                                break;
                            } else {
                                products.get(i).getChildren().get(j).setSelected(false);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Fetches the logged-in customer's wishlists and marks those that already hold
     * selectedProductId. It then opens the chooser, or the create dialog when no usable list comes
     * back.
     */
    static class WishlistFetchTask extends AsyncTask {

        /**
         * Send an API request in the background
         *
         * @return ApiResponse
         */
        protected ApiResponse requestWishlists(ApiRequest... params) {

            // This local map hides the static wishlistCreateParams, so only customerid is sent and
            // the create parameters are left untouched.
            HashMap<String,String>  wishlistCreateParams = new HashMap<String,String>();
            wishlistCreateParams.put("customerid", prefs.getString("customerid", ""));
            return  new ApiClient(fragmentContext).getCustomerWishlists(fragmentContext,wishlistCreateParams,prefs.getString("cityId", ""));



        }

        /**
         * Called when the response is returned from server
         *
         * @param response
         */
        protected void handleWishlists(ApiResponse response) {
            super.onPostExecute(response);
            progressDialog.dismiss();


            if (response.code == 10) {
                if (response.body != null) {
                    new CartHelper().showAlert(appContext, response.body);
                }else {
                    new CartHelper().showAlert(appContext, "Please Check Internet Settings and Try Again");
                }

            } else {
                JSONObject object = null;
                try {
                    object = new JSONObject(response.body.toString());

                    JSONArray jsonArray = object.getJSONArray("wishlistInfo");


                    // Rebuilt from this response; the chooser adapter reads it directly.
                    wishlists.clear();
                    for (int i = 0; i < object.getJSONArray("wishlistInfo").length(); i++) {

                        CartSummary cs = new CartSummary();
                        cs.setCode(jsonArray.getJSONObject(i).getString("wishlistName"));

                        cs.setTotalText(jsonArray.getJSONObject(i).getString("wishlistId"));

                        cs.setDiscount(jsonArray.getJSONObject(i).getString("customerId"));
                        JSONArray jsonItems = jsonArray.getJSONObject(i).getJSONArray("items");
                        cs.setName(jsonItems.toString());
                        for(int j=0;j<jsonItems.length();j++){


                            String pid = jsonItems.getJSONObject(j).getString("product_id");
                            if (pid.equalsIgnoreCase("" + selectedProductId)) {
                                cs.setSelected(true);

                            }
                        }
                        // Entries whose wishlistId is 0 are parsed but left out of the chooser.
                        if(!jsonArray.getJSONObject(i).getString("wishlistId").equalsIgnoreCase("0")) {
                            wishlists.add(cs);
                        }
                    }

                    // Preselection walks the lists in order. It stops at the first list already
                    // holding the product; before that point, any list named Favourites (ignoring
                    // case) is selected. For [Favourites, Weekly holding it] both end selected;
                    // for [Weekly holding it, Favourites] only Weekly does.
                    if(wishlists.size() > 0) {
                        for (int i=0; i < wishlists.size(); i++) {

                        if (!wishlists.get(i).isSelected()) {

                            if (wishlists.get(i).getCode().equalsIgnoreCase("Favourites")) {
                                wishlists.get(i).setSelected(true);
                            }

                        }else{
                            break;
                        }

                        }
                            // Reached only when at least one list survived the id filter above.
                            showWishlistDialog(wishlists);


                    }else{

                        showAddWishlistDialog();
                    }




                } catch (Exception e) {

                    // A parse failure sets NONAME and opens no dialog; the progress dialog was
                    // already dismissed above.
                    wishlistName = "NONAME";
                }


            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.requestWishlists((ApiRequest[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleWishlists((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

           progressDialog.show();

        }
    }

    /**
     * Builds and shows the chooser over the static wishlists list, which callers fill first. A row
     * tap adds the product at once: to the server when logged in, or to the local database as a
     * guest. Confirm repeats the server add for the picked row, and Create opens the name dialog.
     */
    static void showWishlistDialog(ArrayList<CartSummary> list){

        wishlistDialog = new Dialog(fragmentContext);
        wishlistDialog.setCancelable(true);
        wishlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the custom layout is drawn.
        wishlistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(hostActivity.getResources().getColor(android.R.color.transparent)));
        wishlistDialog.setContentView(R.layout.wishlsit_nameslist_dialog);

        ListView wishlistListView = (ListView) wishlistDialog.findViewById(R.id.quantity_list);

        TextView titleView = (TextView) wishlistDialog.findViewById(R.id.title);

        Button createWishList = (Button) wishlistDialog.findViewById(R.id.createWishLIst);

        Button confirm = (Button) wishlistDialog.findViewById(R.id.confirm);
        ImageView imageFirstArrow = (ImageView)wishlistDialog.findViewById(R.id.imageFirstArrow);
        wishlistListAdapter = new WishlistAdapter();

        imageFirstArrow.setVisibility(View.GONE);
        wishlistListView.setAdapter(wishlistListAdapter);
        wishlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Stores the pick; both the add below and the Confirm button read the list by this
                // index.
                selectedWishlistIndex = position;
                wishlistListAdapter.notifyDataSetChanged();
                if (prefs.getBoolean("Login", false)) {

                    requestParams = new HashMap<>();
                    requestParams.put("wishlist_id", wishlists.get(selectedWishlistIndex).getTotalText());
                    requestParams.put("customerid", wishlists.get(selectedWishlistIndex).getDiscount());
                    Log.d("Product Count",""+selectedProductId);
                    new ApiRequest().setProductId("" + selectedProductId);

                    // products goes out as a one-element array holding the id, for example [412].
                    requestParams.put("products", new Object[]{selectedProductId});

                    // The chooser closes before the request starts; AddToWishlistTask resets the
                    // pick when it finishes.
                    wishlistDialog.dismiss();
                    new AddToWishlistTask().execute(new ApiRequest[0]);
                }else{

                    // Guest path: scans the picked list's local favourites for the product id.
                    // productFound becomes 1 on a match, and the scan stops there.
                    int productFound = 0;
                    Cursor cursor = new WishListDbHelper(appContext).getFavouritesByWishList(wishlists.get(selectedWishlistIndex).getCode());
                    if (cursor.getCount() > 0) {

                        if (cursor.moveToFirst()) {
                            do {
                                String product_id = cursor.getString(cursor.getColumnIndex("product_id"));

                                if (product_id.equalsIgnoreCase("" + selectedProductId)) {
                                    productFound = 1;
                                    break;
                                } else {
                                    productFound = 0;
                                }

                            } while (cursor.moveToNext());

                        }
                    }

                    // Only a product not yet in the list is inserted. refreshWishlistFlags then
                    // re-marks the products, so the row's icon changes on the redraw below.
                    if (productFound == 0) {


                        WishListDbHelper wishListDbHelper = new WishListDbHelper(fragmentContext);

                        wishListDbHelper.insertFavourite(wishlists.get(selectedWishlistIndex).getCode(), "" +selectedProductId, selectedProduct.getShortDescription(), selectedProduct.getEntityId(), selectedProduct.getSku(), "", "" + selectedProduct.getImageUrl(), selectedProduct.getCategory(), ""+selectedProduct.getSortOrder(), selectedProduct.getLabel());
                        refreshWishlistFlags();
                        Handler handler=new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (messageBanner!=null && messageBanner.isShown())
                                messageBanner.setVisibility(View.GONE);
                            }
                        }, 500);

                        // The banner is made visible with a white background and no new text; the
                        // runnable posted above hides it 500 ms later.
                        messageBanner.setVisibility(View.VISIBLE);
                        messageBanner.setBackgroundColor(appContext.getResources().getColor(R.color.white));
                        wishlistDialog.dismiss();
                        productAdapter.notifyDataSetChanged();
                        selectedWishlistIndex = -1;
                    } else {

                        // A duplicate only shows a toast; the chooser stays open and the pick is
                        // cleared.
                        Toast.makeText(appContext, "Product Already Exist in " + wishlists.get(selectedWishlistIndex).getCode() + " WishList", Toast.LENGTH_LONG).show();
                        selectedWishlistIndex = -1;

                    }


                }

            }

        });


        // Switches to the name dialog; the product to add stays in selectedProductId and
        // selectedProduct.
        createWishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                wishlistDialog.dismiss();
                showAddWishlistDialog();
            }
        });

        createWishList.setTypeface(typeface);
        titleView.setTypeface(typeface);

        imageFirstArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wishlistDialog.dismiss();
            }
        });
        imageFirstArrow.setVisibility(View.GONE);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm with no pick (index -1) returns without closing the chooser.
                if (selectedWishlistIndex == -1) {
                    return;
                }
                wishlistDialog.dismiss();


                requestParams = new HashMap<>();
                requestParams.put("wishlist_id", wishlists.get(selectedWishlistIndex).getTotalText());
                requestParams.put("customerid", wishlists.get(selectedWishlistIndex).getDiscount());
                Log.d("Product Count",""+selectedProductId);
                new ApiRequest().setProductId("" + selectedProductId);

                requestParams.put("products", new Object[]{selectedProductId});


               new AddToWishlistTask().execute(new ApiRequest[0]);
            }
        });

        // Guards against showing the same dialog twice.
        if (!wishlistDialog.isShowing()) {
            wishlistDialog.show();
        }
    }

    /**
     * Clears localWishlistItems, then copies in every local favourite, passing an empty filter to
     * getAllFavourites. An empty cursor leaves the list empty.
     */
    public static void loadLocalWishlistItems() {

        Cursor cursor = new WishListDbHelper(fragmentContext).getAllFavourites("");
        localWishlistItems.clear();
        if (cursor.getCount() > 0) {

            if (cursor.moveToFirst()) {
                do {
                    CartItem item = new CartItem();
                    String unitPrice = cursor.getString(cursor.getColumnIndex("final_price"));
                    item.setUnitPrice(unitPrice);

                    String productId = cursor.getString(cursor.getColumnIndex("product_id"));
                    item.setProductId(productId);

                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    item.setName(name);

                    String finalPrice = cursor.getString(cursor.getColumnIndex("final_price"));
                    item.setActualPrice(finalPrice);

                    String actualPrice = cursor.getString(cursor.getColumnIndex("actualPrice"));
                    // setActualPrice is called with final_price above and then with the
                    // actualPrice column here, so the actualPrice column is the value that stays.
                    item.setActualPrice(actualPrice);

                    String manufacturer = cursor.getString(cursor.getColumnIndex("manfacturer"));
                    item.setManufacturer(manufacturer);

                    String qty = cursor.getString(cursor.getColumnIndex("qty"));
                    item.setQty(qty);

                    String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    item.setThumbnail(thumbnail);

                    String wishListName = cursor.getString(cursor.getColumnIndex("wishListName"));
                    item.setWishListName(wishListName);
                    localWishlistItems.add(item);


                } while (cursor.moveToNext());

            }
        }
    }

   /**
    * Creates a named server wishlist from wishlistCreateParams and reloads the customer's lists
    * from the response. It then finds the new list by name and queues AddToWishlistTask for
    * selectedProductId.
    */
   static public class WishlistCreateTask extends AsyncTask {

        /**
         * Send an API request in the background
         *
         * @return ApiResponse
         */
        protected ApiResponse requestWishlistCreate(String... params) {


            return  new ApiClient(appContext).getCustomWishlist(wishlistCreateParams,hostActivity,prefs.getString("cityId", ""));

        }

        /**
         * Called when the response is returned from server
         *
         * @param response
         */
        protected void handleWishlistCreate(ApiResponse response) {
            super.onPostExecute(response);

            JSONObject object = null;


            // The dialog is dismissed in each branch separately: here, on a -1 status, or after
            // the lists are parsed.
            if (response.code == 10) {
                progressDialog.dismiss();
                if (response.body != null) {
                    new CartHelper().showAlert(appContext, response.body);
                }else {
                    new CartHelper().showAlert(appContext, "Please Check Internet Settings and Try Again");
                }

            } else {

                try {
                    // If parsing fails, wishlistStatus and wishlistMessage keep whatever they held
                    // before, and the check below runs on those values.
                    object = new JSONObject(response.body.toString());

                    wishlistMessage = object.getString("message");
                    wishlistStatus = object.getString("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // A success value of -1 shows the server message and stops; any other value goes
                // on to read the lists.
                if (wishlistStatus.equals("-1")) {
                    progressDialog.dismiss();
                    new CartHelper().showAlert(appContext, wishlistMessage);
                } else {

                    try {
                        JSONArray jsonArray = object.getJSONArray("wishlistInfo");


                        // The lists in the create response replace wishlists; no selection flags
                        // are set here.
                        wishlists.clear();
                        for (int i = 0; i < object.getJSONArray("wishlistInfo").length(); i++) {

                            CartSummary cs = new CartSummary();
                            cs.setCode(jsonArray.getJSONObject(i).getString("wishlistName"));

                            cs.setTotalText(jsonArray.getJSONObject(i).getString("wishlistId"));

                            cs.setDiscount(jsonArray.getJSONObject(i).getString("customerId"));
                            wishlists.add(cs);


                        }

                        Log.e("1234567890------", "1234567890-----" + wishlists.size());
                        progressDialog.dismiss();



                        // The new list is found by name, ignoring case. The first match gets the
                        // product and the loop stops; with no match, nothing is added.
                        for (int i = 0; i < wishlists.size(); i++) {

                            if (wishlistCreateParams.get("wishlistName").equalsIgnoreCase(wishlists.get(i).getCode())) {

                                requestParams = new HashMap<>();
                                requestParams.put("wishlist_id", wishlists.get(i).getTotalText());
                                requestParams.put("customerid", wishlists.get(i).getDiscount());

                                new ApiRequest().setProductId("" + selectedProductId);

                                requestParams.put("products", new Object[]{selectedProductId});

                                new AddToWishlistTask().execute(new ApiRequest[0]);
                                break;
                            }
                        }

                    } catch (Exception e) {
                        try {
                            wishlistName = "NONAME";
                        } catch (Exception ex) {
                        ex.printStackTrace();

                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.requestWishlistCreate((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleWishlistCreate((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {

            // A fresh dialog replaces the shared one each time this task starts.
            progressDialog = new ProgressDialog(fragmentContext);
            progressDialog.setMessage("Loading...");
            progressDialog.show();

        }
    }

    /**
     * Asks for a new list name. When logged in, a non-blank name goes to WishlistCreateTask. As a
     * guest, a name not already in wishlists is stored locally, and the selected product is added
     * to it at once.
     */
    static void showAddWishlistDialog(){

        addWishlistDialog = new Dialog(fragmentContext);
        addWishlistDialog.setCancelable(true);
        addWishlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addWishlistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(fragmentContext.getResources().getColor(android.R.color.transparent)));
        // The chooser, if one exists, is closed so only this dialog is on screen.
        if (wishlistDialog!=null)
        wishlistDialog.dismiss();

        LayoutInflater inflater = LayoutInflater.from(fragmentContext);
        inflater.inflate(R.layout.add_to_wishlist,null);

        addWishlistDialog.setContentView(R.layout.add_to_wishlist);

        wishlistNameField = (EditText)addWishlistDialog.findViewById(R.id.ed_email);
        Button ok = (Button)addWishlistDialog.findViewById(R.id.OK);

        ImageView imageCross = (ImageView)addWishlistDialog.findViewById(R.id.LoginSkip);
        // The close icon is hidden; the dialog is cancelable, so Back still dismisses it.
        imageCross.setVisibility(View.GONE);
        wishlistNameField.setTypeface(typeface);
        ok.setTypeface(typeface);


        wishlistNameField.setFocusable(true);
        wishlistNameField.setEnabled(true);
        wishlistNameField.setFocusableInTouchMode(true);
        wishlistNameField.setFocusable(true);
        wishlistNameField.requestFocus();


        InputMethodManager imm = (InputMethodManager)fragmentContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the focused name field can be typed into at once; OK
        // hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


        wishlistNameField.requestFocus();

        wishlistNameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Show the length hint once the name reaches 20 characters
                if (wishlistNameField.getText().toString().length() >= 20) {

                    addWishlistDialog.findViewById(R.id.qwerty).setVisibility(View.VISIBLE);
                } else {
                    addWishlistDialog.findViewById(R.id.qwerty).setVisibility(View.GONE);

                }
            }


        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)fragmentContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(wishlistNameField.getWindowToken(), 0);

                if (prefs.getBoolean("Login", false)) {

                    // Only spaces are removed before the blank check, so a name of three spaces is
                    // rejected with a toast.
                    if (wishlistNameField.getText()
                            .toString().replace(" ", "").equalsIgnoreCase("")) {

                        Toast.makeText(fragmentContext, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                    } else {
                    
                        addWishlistDialog.dismiss();

                        // Both values go into the static map that WishlistCreateTask reads; the
                        // name is used again to find the new list in the response.
                        wishlistCreateParams.put("customerid", prefs.getString("customerid", ""));
                        wishlistCreateParams.put("wishlistName", wishlistNameField.getText().toString());
                        new WishlistCreateTask().execute(new String[0]);
                    }
                }else{
                    if (wishlistNameField.getText()
                            .toString().replace(" ", "").length() == 0){
                        Toast.makeText(fragmentContext, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                    }else{

                        // The guest duplicate check compares against wishlists, which was built
                        // from the local database when the row's wishlist button was tapped. It
                        // uses exact, case-sensitive equality, so Weekly and weekly count as
                        // different lists.
                        boolean nameFound = false;

                        if(wishlists.size() > 0) {

                            for(int i=0;i < wishlists.size(); i++) {
                                if (wishlistNameField.getText()
                                        .toString().equals(wishlists.get(i).getCode())) {
                                    nameFound = true;
                                    break;
                                } else {
                                    nameFound = false;
                                }
                            }
                        }
                        if(nameFound == false){
                            wishlistName = wishlistNameField.getText().toString();
                            addWishlistDialog.dismiss();


                            // The list is created first, then the selected product is inserted
                            // under its name, then the flags are refreshed before the current
                            // adapter redraws.
                            new WishListDbHelper(fragmentContext).insertWishList(1, wishlistNameField.getText().toString());
                            new WishListDbHelper(fragmentContext).insertFavourite(wishlistNameField.getText().toString(), "" +selectedProductId, selectedProduct.getShortDescription(), selectedProduct.getEntityId(), selectedProduct.getSku(), "", "" + selectedProduct.getImageUrl(), selectedProduct.getCategory(), ""+selectedProduct.getSortOrder(), selectedProduct.getLabel());
                            refreshWishlistFlags();


                            Handler handler=new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (messageBanner!=null && messageBanner.isShown())
                                    messageBanner.setVisibility(View.GONE);
                                    }
                            }, 500);

                            messageBanner.setVisibility(View.VISIBLE);
                                messageBanner.setBackgroundColor(appContext.getResources().getColor(R.color.white));

                            productAdapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(appContext,wishlistNameField
                                    .getText().toString() + " list already exist", Toast.LENGTH_LONG).show();
                        }



                    }

                }
            }
        });

        imageCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWishlistDialog.dismiss();

            }
        });

        if (!addWishlistDialog.isShowing()) {
            addWishlistDialog.show();
        }
    }

    /**
     * Adds selectedProductId to the server list named in requestParams, saves the returned
     * wishlists as the WishList preference, and re-flags the products so row icons update.
     */
    static class AddToWishlistTask extends AsyncTask {

        Handler handler = new Handler();
        Runnable hideMessageTask = new Runnable() {
            public void run() {
                if (messageBanner!=null && messageBanner.isShown())
                    messageBanner.setVisibility(View.GONE);
            }
        };

        /**
         * Send an API request in the background
         *
         * @return ApiResponse
         */
        protected ApiResponse requestAddToWishlist(ApiRequest... params) {

            return  new ApiClient(appContext).addProductsToWishlist(requestParams,hostActivity,prefs.getString("cityId", ""));
        }

        /**
         * Called when the response is returned from server
         *
         * @param response
         */
        protected void handleAddToWishlist(ApiResponse response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            // Cleared before the result is inspected, so every outcome leaves the chooser
            // unpicked.
            selectedWishlistIndex = -1;
            if (response.code == 10) {
                if (response.body != null) {
                    new CartHelper().showAlert(fragmentContext, response.body);
                }else {
                    new CartHelper().showAlert(fragmentContext, "Please Check Internet Settings and Try Again");
                }
            } else {
                try {
                    JSONObject responseJson = new JSONObject(response.body.toString());

                    // Saved before refreshWishlistFlags, which reads wishlistInfo from this
                    // preference to rebuild wishlistItems.
                    prefs.edit().putString("WishList", response.body.toString()).commit();
                    selectedWishlistIndex = -1;


                    String wishlistMessage = responseJson.getString("message");
                    refreshWishlistFlags();
                    // Same matching as the guest branch of refreshWishlistFlags, but against
                    // wishlistItems. Parents without children get the favourite flag and children
                    // get selected. Each flag ends true only if some item matches, and an empty
                    // list leaves the flags unchanged.
                    for (int i=0;i< products.size();i++){
                        if(products.get(i).getStockStatus() <= 0) {

                            for(int k=0; k < wishlistItems.size();k++){
                                if(wishlistItems.get(k).getProductId().equalsIgnoreCase(""+products.get(i).getReviewCount() )){
                                    products.get(i).setFavourite(true);
                                    break;
                                }else{
                                    products.get(i).setFavourite(false);
                                }
                            }
                        }else{
                            for (int j=0;j<products.get(i).getStockStatus();j++){
                                for(int k=0; k < wishlistItems.size();k++){
                                    if(wishlistItems.get(k).getProductId().equalsIgnoreCase(""+products.get(i).getChildren().get(j).getReviewCount() )){
                                        products.get(i).getChildren().get(j).setSelected(true);
                                        break;
                                    }else{
                                        products.get(i).getChildren().get(j).setSelected(false);
                                    }
                                }
                            }
                        }
                    }

                    // The banner shows the server message and is hidden again 500 ms later.
                    handler.postDelayed(hideMessageTask, 500);

                    messageBanner.setVisibility(View.VISIBLE);
                    messageBanner.setText(wishlistMessage);
                    messageBanner.setBackgroundColor(appContext.getResources().getColor(R.color.white));


                    // Only the current productAdapter redraws here, not every tab.
                    productAdapter.notifyDataSetChanged();


                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

        }


            @Override
        protected Object doInBackground(Object[] params) {
            return this.requestAddToWishlist((ApiRequest[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleAddToWishlist((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            // A fresh, non-cancelable dialog on the host activity replaces the shared one.
            progressDialog = new ProgressDialog(hostActivity);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }


    /**
     * Binds the static wishlists list into the chooser. A selected entry is drawn in the primary
     * colour with a checked box; others are drawn in black with an empty box.
     */
    static  class WishlistAdapter extends BaseAdapter {

        class WishlistHolder {
            TextView name;

            ImageView checked;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WishlistHolder holder;
            // Rows are recycled through a holder stored as the view tag.
            if (convertView == null) {
                convertView = hostActivity.getLayoutInflater().inflate(R.layout.mylist_view, parent, false);
            holder = new WishlistHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_searchTech);
                holder.checked = (ImageView) convertView.findViewById(R.id.imageFirstArrow);

            convertView.setTag(holder);
        } else {
            holder = (WishlistHolder) convertView.getTag();
        }

            if (wishlists.get(position).isSelected()) {
                holder.name.setTextColor(hostActivity.getResources().getColor(R.color.colorPrimary));
                Glide.with(appContext).load(Integer.valueOf(R.drawable.checked_check)).placeholder(R.drawable.unchecked_check).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.checked);


            }else{
                holder.name.setTextColor(hostActivity.getResources().getColor(R.color.black));
                Glide.with(appContext).load(Integer.valueOf(R.drawable.unchecked_check)).placeholder(R.drawable.unchecked_check).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.checked);

            }
            holder.name.setText(wishlists.get(position).getCode());

        return convertView;
    }

        @Override
        public int getCount() {
        return wishlists.size();
    }

        @Override
        public Object getItem(int position) {
        return position;
    }

        @Override
        public long getItemId(int position) {
        return position;
    }
}
    /**
     * Binds one tab's product rows. A product with no children shows its own price and cart state;
     * a parent shows its chosen child, or its first child, with a variant chooser. Cart state is
     * read back from the cartItems preference on every bind.
     */
    private static class ProductAdapter extends BaseAdapter {
        private Activity activity;
        private List<Product> products;

        public ProductAdapter(Activity a, List<Product> d) {
            activity = a;
            products = d;
            // Each new adapter replaces the shared imageLoader with one built on the application
            // context.
            imageLoader = new ImageLoader(a.getApplicationContext());
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            cachedRowView = convertView;

            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                cachedRowView = li.inflate(R.layout.detailslist,null);

                holder = new ProductViewHolder();
                holder.productNameView = (TextView) cachedRowView.findViewById(R.id.productName);
                holder.currentPriceView = (TextView) cachedRowView.findViewById(R.id.currentPrice);
                holder.regularPriceView = (TextView) cachedRowView.findViewById(R.id.regularPrice);
                holder.itemImageView = (ImageView) cachedRowView.findViewById(R.id.itemPic);
                holder.addItemView = (ImageView) cachedRowView.findViewById(R.id.addItem);
                holder.minusPlusLayout = (LinearLayout) cachedRowView.findViewById(R.id.minusPlusLL);
                holder.productSpinnerLayout = (LinearLayout) cachedRowView.findViewById(R.id.productSpinner);
                holder.selectedChildView = (TextView) cachedRowView.findViewById(R.id.selectedChildProduct);
                holder.quantityView = (TextView) cachedRowView.findViewById(R.id.cNumber);
                holder.plusView = (ImageView) cachedRowView.findViewById(R.id.plusIV);
                holder.minusView = (ImageView) cachedRowView.findViewById(R.id.minusIV);
                holder.deliveryLayout = (LinearLayout) cachedRowView.findViewById(R.id.deliveryStatus);
                holder.addToListView = (ImageView) cachedRowView.findViewById(R.id.addToListIV);
                holder.daysView = (TextView) cachedRowView.findViewById(R.id.days);
                holder.offerImageView =(ImageView)cachedRowView. findViewById(R.id.offerView);
                holder.rightArrowView = (ImageView)cachedRowView. findViewById(R.id.right_arrow);
                cachedRowView.setTag(holder);


            } else {

                holder = (ProductViewHolder) cachedRowView.getTag();

            }


            holder.productNameView.setTypeface(typeface);
            holder.currentPriceView.setTypeface(typeface);
            holder.regularPriceView.setTypeface(typeface);
            holder.selectedChildView.setTypeface(typeface);
            holder.quantityView.setTypeface(typeface);
            holder.daysView.setTypeface(typeface);
            currentHolder = holder;
            final Product product = products.get(position);

            // StockStatus holds the response's childCount. A value of 0 means a plain product
            // bound from its own fields; any other value means a parent shown through one of its
            // children.
            if(product.getStockStatus() == 0){

                holder.selectedChildView.setText(product.getStockText());
                // Prices are formatted to two decimals, so 45.5 becomes Rs. 45.50.
                holder.currentPriceView.setText("Rs. " + String.format("%.2f", new Double(product.getPrice())));
                // An offer_discount of 0 hides the offer badge and the regular price. Otherwise
                // the regular_price string, kept in Category, is parsed and shown struck through,
                // so it must be numeric.
                if (product.getSpecialPrice() == 0) {
                    holder.offerImageView.setVisibility(View.INVISIBLE);
                    holder.regularPriceView.setVisibility(View.GONE);
                }else {
                    holder.regularPriceView.setText("Rs. " + String.format("%.2f", new Double(product.getCategory())));
                    holder.regularPriceView.setVisibility(View.VISIBLE);
                    holder.regularPriceView.setPaintFlags(holder.regularPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    holder.offerImageView.setVisibility(View.VISIBLE);
                    holder.offerImageView.setImageDrawable(appContext.getResources().getDrawable(R.drawable.offer_banner));
                }


                // The delivery time, kept in ImageUrl, hides the delivery row when it is absent.
                if (product.getImageUrl() == null){

                    holder.deliveryLayout.setVisibility(View.GONE);

                }else {
                    holder.deliveryLayout.setVisibility(View.VISIBLE);
                    holder.daysView.setText(product.getImageUrl());
                }

                holder.productNameView.setText(product.getShortDescription());
                // Tags keyed by view ids hold the holder and the position; the listeners below use
                // the position they capture.
                holder.plusView.setTag(R.id.productName, holder);
                holder.plusView.setTag(R.id.currentPrice, Integer.valueOf(position));
                holder.plusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            // Plus adds one more unit through CartAddTask with quantity 1, then
                            // reports the add through CartHelper.sendAddToCart with the product's
                            // name, group, image URL and price.
                            ApiRequest params = new ApiRequest();
                            params.setProductId(""+products.get(position).getReviewCount());
                            params.setQuantity("1");

                            new CartAddTask().execute(new ApiRequest[]{params});


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new CartHelper().sendAddToCart(appContext, ""+products.get(position).getReviewCount(), products.get(position).getShortDescription(), products.get(position).getGroup(), products.get(position).getUrl(), Double.valueOf(products.get(position).getPrice()), products.get(position).getSortOrder(), "Product Listing - Android");

                    }
                });
                holder.minusView.setTag(R.id.productName, holder);
                holder.minusView.setTag(R.id.currentPrice, Integer.valueOf(position));
                holder.minusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            ApiRequest params = new ApiRequest();
                            params.setProductId(""+products.get(position).getReviewCount());
                            params.setQuantity("1");

                            // Minus goes through CartUpdateTask, which calls deleteProductFromCart
                            // with quantity 1.
                            new CartUpdateTask().execute(new ApiRequest[]{params});

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new CartHelper().sendRemoveFromCart(appContext, ""+products.get(position).getReviewCount(), products.get(position).getShortDescription(), products.get(position).getGroup(), products.get(position).getUrl(), Double.valueOf(products.get(position).getPrice()), products.get(position).getSortOrder(), "Product Listing - Android");

                    }
                });
                holder.addItemView.setTag(R.id.productName, holder);
                holder.addItemView.setTag(R.id.currentPrice, Integer.valueOf(position));
                holder.addItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            ApiRequest params = new ApiRequest();
                            params.setProductId(""+products.get(position).getReviewCount());
                            params.setQuantity("1");
                            new CartAddTask().execute(new ApiRequest[]{params});


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new CartHelper().sendAddToCart(appContext, ""+products.get(position).getReviewCount(), products.get(position).getShortDescription(), products.get(position).getGroup(), products.get(position).getUrl(), Double.valueOf(products.get(position).getPrice()), products.get(position).getSortOrder(), "Product Listing - Android");


                    }
                });






                // Plain products have no variants, so the chooser is hidden but keeps its space.
                holder.productSpinnerLayout.setVisibility(View.INVISIBLE);

                // Cart state for this row: the saved cart JSON is parsed into cartProducts as id
                // and quantity pairs, which are searched for this product. An empty preference
                // shows the add button.
                if (!prefs.getString("cartItems", "").equals("")) {


                    JSONObject Data = null;


                    try {
                        Data = new JSONObject(prefs.getString("cartItems", ""));

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    JSONArray cartItemsArray = null;

                    try {

                        cartItemsArray = Data.getJSONObject("cartInfo").getJSONArray("items");


                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    // Rebuilt on every bind, so the row reflects the latest saved cart.
                    cartProducts.clear();

                    if (cartItemsArray != null) {
                        for (int i = 0; i < cartItemsArray.length(); i++) {

                            Product product1 = new Product();

                            try {
                                product1.setReviewCount(cartItemsArray.getJSONObject(i).getInt("product_id"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                product1.setSortOrder(cartItemsArray.getJSONObject(i).getInt("qty"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            cartProducts.add(product1);

                        }

                    }

                    // Each non-matching entry resets the row to the add button; a match sets the
                    // final state and breaks. For cart [(12, 2), (30, 1)] and product 30, entry 12
                    // shows add, then entry 30 shows the stepper with 1. A quantity of 0 shows
                    // add.
                    if( cartProducts.size() > 0) {
                        for (int k = 0; k < cartProducts.size(); k++) {

                            if(cartProducts.get(k).getReviewCount() == products.get(position).getReviewCount() ){
                                if (cartProducts.get(k).getSortOrder() == 0) {
                                    holder.addItemView.setVisibility(View.VISIBLE);
                                    holder.minusPlusLayout.setVisibility(View.GONE);
                                    holder.plusView.setVisibility(View.GONE);
                                    holder.minusView.setVisibility(View.GONE);
                                    break;
                                } else {

                                    holder.addItemView.setVisibility(View.GONE);
                                    holder.minusPlusLayout.setVisibility(View.VISIBLE);
                                    holder.plusView.setVisibility(View.VISIBLE);
                                    holder.minusView.setVisibility(View.VISIBLE);

                                    holder.quantityView.setText(""+cartProducts.get(k).getSortOrder());

                                    break;
                                }

                            }else{
                                holder.addItemView.setVisibility(View.VISIBLE);
                                holder.minusPlusLayout.setVisibility(View.GONE);
                                holder.plusView.setVisibility(View.GONE);
                                holder.minusView.setVisibility(View.GONE);

                            }

                        }

                    }else{
                        holder.addItemView.setVisibility(View.VISIBLE);
                        holder.minusPlusLayout.setVisibility(View.GONE);
                        holder.plusView.setVisibility(View.GONE);
                        holder.minusView.setVisibility(View.GONE);
                    }
                } else {

                    holder.addItemView.setVisibility(View.VISIBLE);
                    holder.minusPlusLayout.setVisibility(View.GONE);
                    holder.plusView.setVisibility(View.GONE);
                    holder.minusView.setVisibility(View.GONE);
                }

                // The wishlist icon follows the favourite flag set by the product parse or by the
                // wishlist refreshes.
                if (product.isFavourite()){
                    holder.addToListView.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.ic_added_wishlist));

                }else{
                    holder.addToListView.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.ic_add_list));

                }

                imageLoader.display(product.getEntityId(), holder.itemImageView,activity);

            }else{

                Product childProduct;
                // A selectedIndex of -1 binds the first child and stores 0, so the tags and later
                // results see a concrete index.
                if(product.getSelectedIndex() == -1) {
                    childProduct = product.getChildren().get(0);
                }else{
                    childProduct = product.getChildren().get(product.getSelectedIndex());
                }
                if (product.getSelectedIndex() == -1){
                    product.setSelectedIndex(0);
                }

                if (childProduct.getImageUrl() == null){

                    holder.deliveryLayout.setVisibility(View.GONE);

                }else {
                    holder.deliveryLayout.setVisibility(View.VISIBLE);
                    holder.daysView.setText(childProduct.getImageUrl());
                }
                holder.selectedChildView.setText(childProduct.getStockText());
                holder.productNameView.setText(childProduct.getShortDescription());
                holder.currentPriceView.setText("Rs. " + String.format("%.2f", new Double(childProduct.getPrice())));

                if (childProduct.getSpecialPrice() == 0) {
                    holder.regularPriceView.setVisibility(View.GONE);
                    holder.offerImageView.setVisibility(View.GONE);

                }else {
                    holder.regularPriceView.setText("Rs. " + String.format("%.2f", new Double(childProduct.getCategory())));
                    holder.regularPriceView.setVisibility(View.VISIBLE);
                    holder.regularPriceView.setPaintFlags(holder.regularPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    holder.offerImageView.setVisibility(View.VISIBLE);
                    holder.offerImageView.setImageDrawable(appContext.getResources().getDrawable(R.drawable.offer_banner));

                }
                holder.plusView.setTag(R.id.productName, holder);
                holder.plusView.setTag(R.id.currentPrice, Integer.valueOf(position));
                holder.plusView.setTag(R.id.cNumber, Integer.valueOf(product.getSelectedIndex()));
                // The buttons capture the child shown at bind time; a new variant choice takes
                // effect on the next bind.
                final Product finalSelectedProduct = childProduct;
                holder.plusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Here the report is sent before the request, the reverse of the
                        // plain-product branch.
                        new CartHelper().sendAddToCart(appContext, ""+finalSelectedProduct.getReviewCount(), finalSelectedProduct.getShortDescription(), finalSelectedProduct.getGroup(), finalSelectedProduct.getUrl(), Double.valueOf(finalSelectedProduct.getPrice()), finalSelectedProduct.getSortOrder(), "Product Listing - Android");
                        try {

                            ApiRequest params = new ApiRequest();
                            params.setProductId(""+finalSelectedProduct.getReviewCount());
                            params.setQuantity("1");
                            new CartAddTask().execute(new ApiRequest[]{params});

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });
                holder.minusView.setTag(R.id.productName, holder);
                holder.minusView.setTag(R.id.currentPrice, Integer.valueOf(position));
                holder.minusView.setTag(R.id.cNumber, Integer.valueOf(product.getSelectedIndex()));
                holder.minusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            new CartHelper().sendRemoveFromCart(appContext, ""+finalSelectedProduct.getReviewCount(), finalSelectedProduct.getShortDescription(), finalSelectedProduct.getGroup(), finalSelectedProduct.getUrl(), Double.valueOf(finalSelectedProduct.getPrice()), finalSelectedProduct.getSortOrder(), "Product Listing - Android");

                            ApiRequest params = new ApiRequest();
                            params.setProductId(""+finalSelectedProduct.getReviewCount());
                            params.setQuantity("1");
                            new CartUpdateTask().execute(new ApiRequest[]{params});


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.addItemView.setTag(R.id.productName, holder);
                holder.addItemView.setTag(R.id.currentPrice, Integer.valueOf(position));
                holder.addItemView.setTag(R.id.cNumber, Integer.valueOf(product.getSelectedIndex()));
                holder.addItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new CartHelper().sendAddToCart(appContext, ""+finalSelectedProduct.getReviewCount(), finalSelectedProduct.getShortDescription(), finalSelectedProduct.getGroup(), finalSelectedProduct.getUrl(), Double.valueOf(finalSelectedProduct.getPrice()), finalSelectedProduct.getSortOrder(), "Product Listing - Android");
                        try {

                            ApiRequest params = new ApiRequest();
                            params.setProductId(""+finalSelectedProduct.getReviewCount());
                            params.setQuantity("1");
                            new CartAddTask().execute(new ApiRequest[]{params});


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // A parent with a childCount of 1 hides the variant chooser; any other count shows
                // it.
                if (product.getStockStatus() == 1){
                    holder.productSpinnerLayout.setVisibility(View.INVISIBLE);

                }else {
                    holder.productSpinnerLayout.setVisibility(View.VISIBLE);
                }



                holder.productSpinnerLayout.setTag(R.id.productName, holder);
                holder.productSpinnerLayout.setTag(R.id.currentPrice, Integer.valueOf(position));
                // The adapter itself is stored in the tag, so the click can tell onActivityResult
                // which tab's products to update.
                holder.productSpinnerLayout.setTag(R.id.cNumber, this);
                holder.productSpinnerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before launching, so onPause, which fires as the child screen opens,
                        // keeps the toolbar.
                        childSelectionPending = true;


                        try {
                            currentHolder = (ProductViewHolder) v.getTag(R.id.productName);
                            int pos = (Integer) v.getTag(R.id.currentPrice);
                            Product p = products.get(pos);
                            // The tapped tab's adapter becomes productAdapter; the 2001 result
                            // applies the returned child index to its product at pos.
                            productAdapter = (ProductAdapter) v.getTag(R.id.cNumber);
                            Intent intent = new Intent(hostActivity, ChildProductsActivity.class);

                            intent.putExtra("product", p);
                            intent.putExtra("position", pos);

                            // Launched with request code 2001 through the host activity, with the
                            // parent product and its list position as extras.
                            hostActivity.startActivityForResult(intent, 2001);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                if (!prefs.getString("cartItems", "").equals("")) {


                    JSONObject Data = null;


                    try {
                        Data = new JSONObject(prefs.getString("cartItems", ""));

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    JSONArray cartItemsArray = null;

                    try {

                        cartItemsArray = Data.getJSONObject("cartInfo").getJSONArray("items");


                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    cartProducts.clear();

                    if (cartItemsArray != null) {

                        for (int i = 0; i < cartItemsArray.length(); i++) {

                            Product product1 = new Product();

                            try {
                                product1.setReviewCount(cartItemsArray.getJSONObject(i).getInt("product_id"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                product1.setSortOrder(cartItemsArray.getJSONObject(i).getInt("qty"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            cartProducts.add(product1);

                        }

                    }

                    if( cartProducts.size() > 0) {
                        for (int k = 0; k < cartProducts.size(); k++) {

                            // Same cart matching as above, but against the chosen child's id.
                            if(cartProducts.get(k).getReviewCount() == childProduct.getReviewCount() ){
                                if (cartProducts.get(k).getSortOrder() == 0) {
                                    holder.addItemView.setVisibility(View.VISIBLE);
                                    holder.minusPlusLayout.setVisibility(View.GONE);
                                    holder.plusView.setVisibility(View.GONE);
                                    holder.minusView.setVisibility(View.GONE);
                                    break;
                                } else {

                                    holder.addItemView.setVisibility(View.GONE);
                                    holder.minusPlusLayout.setVisibility(View.VISIBLE);
                                    holder.plusView.setVisibility(View.VISIBLE);
                                    holder.minusView.setVisibility(View.VISIBLE);
                                    holder.quantityView.setText(""+cartProducts.get(k).getSortOrder());

                                    break;
                                }

                            }else{
                                holder.addItemView.setVisibility(View.VISIBLE);
                                holder.minusPlusLayout.setVisibility(View.GONE);
                                holder.plusView.setVisibility(View.GONE);
                                holder.minusView.setVisibility(View.GONE);

                            }

                        }

                    }else{
                        holder.addItemView.setVisibility(View.VISIBLE);
                        holder.minusPlusLayout.setVisibility(View.GONE);
                        holder.plusView.setVisibility(View.GONE);
                        holder.minusView.setVisibility(View.GONE);
                    }
                } else {

                    holder.addItemView.setVisibility(View.VISIBLE);
                    holder.minusPlusLayout.setVisibility(View.GONE);
                    holder.plusView.setVisibility(View.GONE);
                    holder.minusView.setVisibility(View.GONE);

                }

                // For a child, the selected flag carries wishlist membership.
                if (childProduct.isSelected()){
                    holder.addToListView.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.ic_added_wishlist));

                }else{
                    holder.addToListView.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.ic_add_list));

                }
                imageLoader.display(childProduct.getEntityId(), holder.itemImageView,activity);


            }
            // The wishlist button first resolves which id to act on: the product itself, or its
            // chosen child (the first child when none is chosen). When logged in, it fetches the
            // server lists. As a guest, it builds the lists from the local database and opens the
            // chooser, or the create dialog when no local list exists.
            holder.addToListView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (prefs.getBoolean("Login", false)) {

                        ApiRequest apiRequest = new ApiRequest();
                        apiRequest.setProductId(""+position);
                        if(products.get(position).getStockStatus() == 0) {
                            selectedProductId = products.get(position).getReviewCount();
                        }else{

                            if(products.get(position).getSelectedIndex() == -1){
                                selectedProductId = products.get(position).getChildren().get(0).getReviewCount();
                            }else {
                                selectedProductId = products.get(position).getChildren().get(products.get(position).getSelectedIndex()).getReviewCount();
                            }
                        }
                        new WishlistFetchTask().execute(new ApiRequest[]{apiRequest});
                    }else {

                        // This cursor only supplies the count; the names are read through a second
                        // cursor below.
                        Cursor cursor = new WishListDbHelper(fragmentContext).getAllWishLists();
                        wishlistNames.clear();
                        if(products.get(position).getStockStatus() == 0) {
                            selectedProduct = products.get(position);
                            selectedProductId = products.get(position).getReviewCount();



                        }else{

                            if(products.get(position).getSelectedIndex() == -1){
                                selectedProduct =  products.get(position).getChildren().get(0);
                                selectedProductId = products.get(position).getChildren().get(0).getReviewCount();
                            }else {
                                selectedProduct =  products.get(position).getChildren().get(products.get(position).getSelectedIndex());
                                selectedProductId = products.get(position).getChildren().get(products.get(position).getSelectedIndex()).getReviewCount();

                            }
                        }
                        if (cursor.getCount() > 0) {


                            Cursor cursor1 = new WishListDbHelper(fragmentContext).getAllWishLists();

                            if (cursor1.moveToFirst()) {
                                do {
                                    String wishList = cursor1.getString(cursor1.getColumnIndex("wishListName"));

                                    wishlistNames.add(wishList);

                                } while (cursor1.moveToNext());

                            }
                            wishlists.clear();
                            for(int j=0; j<wishlistNames.size(); j++){
                                CartSummary cs = new CartSummary();
                                cs.setCode(wishlistNames.get(j).toString());

                                // Guest lists have no server id, so totalText carries the list's
                                // index in local order.
                                cs.setTotalText(""+j);

                                Cursor cursor2 = new WishListDbHelper(appContext).getFavouritesByWishList(wishlistNames.get(j).toString());
                                boolean itemFound = false;
                                if (cursor2.getCount() > 0) {
                                    if (cursor2.moveToFirst()) {
                                        do {
                                            String product_id = cursor2.getString(cursor2.getColumnIndex("product_id"));
                                            if (product_id.equalsIgnoreCase("" + selectedProductId)) {
                                                itemFound = true;

                                                break;
                                            } else {
                                                itemFound = false;
                                            }

                                        } while (cursor2.moveToNext());

                                    }
                                }

                                // Marked when this list already holds the product, so the chooser
                                // shows its box checked.
                                cs.setSelected(itemFound);
                                wishlists.add(cs);


                            }

                            showWishlistDialog(wishlists);

                        }else {
                            showAddWishlistDialog();

                        }

                    }

                }
            });


            return cachedRowView;
        }
        }

    private static class ProductViewHolder {
        public TextView productNameView;
        public TextView currentPriceView;
        public TextView regularPriceView;
        public ImageView itemImageView;
        public ImageView addItemView;
        public ImageView plusView;
        public ImageView minusView;
        public LinearLayout minusPlusLayout;
        public LinearLayout productSpinnerLayout;
        public TextView selectedChildView;
        public TextView quantityView;
        public LinearLayout deliveryLayout;
        public ImageView addToListView;
        public TextView daysView;
        public ImageView offerImageView;
        public ImageView rightArrowView;
    }


    /**
     * One pager page: shows the products whose tags contain this page's category id, or every
     * product on the All page.
     */
    public static class PlaceholderFragment extends Fragment {

        private int sectionNumber;


        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }



        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            sectionNumber = getArguments().getInt("section_number");
            // section_number is 1-based, so page 1 reads categories[0].
            CategoryOption category = categories.get(sectionNumber - 1);
            ArrayList<Product> currentCategoryProducts = new ArrayList<Product>();
            for (Product product : products) {
                try {
                    // A hasTag error is printed and that product is skipped; the All page takes
                    // each product even when hasTag is false.
                    if (product.hasTag(category.getId())) {
                        currentCategoryProducts.add(product);

                    } else {
                        if (category.getName().equalsIgnoreCase("All")){

                            currentCategoryProducts.add(product);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            View rootView = inflater.inflate(R.layout.fragment_details, container, false);
            detailsList = (ListView) rootView.findViewById(R.id.detailsList);
            placeholderEmptyLayout = (LinearLayout) rootView.findViewById(R.id.prdtsavailable);



            if (currentCategoryProducts.size() > 0) {
                detailsList.setVisibility(View.VISIBLE);
                placeholderEmptyLayout.setVisibility(View.GONE);
                // Registering the adapter lets cart responses redraw this page; productAdapter
                // also points at the newest page's adapter.
                productAdapter = new ProductAdapter(getActivity(), currentCategoryProducts);
                productAdapters.add(productAdapter);
                detailsList.setAdapter(productAdapter);
            } else {
                detailsList.setVisibility(View.GONE);
                placeholderEmptyLayout.setVisibility(View.VISIBLE);

            }

            return rootView;
        }


    }


    /**
     * Pager adapter with one PlaceholderFragment per entry of categories, each titled with its
     * category name.
     */
    public class ProductPagerAdapter extends FragmentStatePagerAdapter {

        public ProductPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are 0-based, while newInstance takes a 1-based section number.
            return PlaceholderFragment.newInstance(position + 1);
        }


        @Override
        public int getCount() {
            return categories.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            CategoryOption category = categories.get(position);
            return category != null ? category.getName() : null;
        }

        /**
         * Create view for the tab item
         *
         * @param position int
         * @return View
         */
        public View createTabView(int position) {

            // Builds the custom view for a tab position. The selected tab shows the whole category
            // name, others are cut as described below, and every label uses the loaded text font.
            LayoutInflater li = LayoutInflater.from(appContext);
            View c = li.inflate(R.layout.a_tab_textview, null);

            TextView tv = (TextView) c.findViewById(R.id.textView);

            Log.e("-----------",""+tabLayout.getSelectedTabPosition()+"============="+position+"========="+c.getId());
            // Tab 0's view is marked selected as it is built.
            if (position == 0) {
                c.setSelected(true);
            }

            // Only the selected tab shows the full name; others are cut to 12 characters
            if (tabLayout.getSelectedTabPosition()==position){
                tv.setText(categories.get(position).getName());

            } else if (categories.get(position).getName().length() > 12){

                // For example, Fruits & Vegetables (19 characters) becomes Fruits & Veg...
                tv.setText(categories.get(position).getName().substring(0,12) + "...");
            } else {
                tv.setText(categories.get(position).getName());
            }


            tv.setTypeface(new FontProvider().loadTextFont(appContext));

            c.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            return c;


        }
    }


    /**
     * Loads the product list. It builds the paging, sort, brand and city parameters, then parses
     * products with their children, categories and filter data, and rebuilds the pager and tabs.
     * Each run clears the shared products and categories lists before refilling them.
     */
    public class ProductListTask extends AsyncTask {
        /**
         * Send an API request in the background
         *
         * @param search
         * @return ApiResponse
         */
        protected ApiResponse requestProducts(HashMap... search) {


            HashMap<String, String> params = new HashMap<>();
            // The offers argument decides which key banner is sent under.
            if(arguments.getBoolean("offers")) {
                params.put("notification", banner);
            }else{
                params.put("banner", banner);
            }
            params.put("startIndex", "" +startIndex);
            params.put("sortField", "price");
            params.put("sortDirection", "asc");
            // endIndex comes from the product_listing_increment preference, falling back to
            // totalProductCount, which is 0 before the first response.
            params.put("endIndex", "" + prefs.getInt("product_listing_increment",totalProductCount));

            // sortMode mapping: 0 is price descending, 1 price ascending, 2 popular, 3 offer, 4
            // brands only. Modes 2 and 3 keep the default asc direction, and 4 and -1 keep the
            // default price asc sort. brands is added only for modes 0 to 4 with a non-empty
            // filter.
            if (sortMode==0){
                params.put("sortDirection", "desc");
                params.put("sortField", "price");
                if (!brandFilter.equalsIgnoreCase("")){
                    params.put("brands", brandFilter);
                }
            }else if (sortMode==1){
                params.put("sortDirection","asc");
                params.put("sortField", "price");
                if (!brandFilter.equalsIgnoreCase("")){
                    params.put("brands", brandFilter);
                }
            }else if (sortMode==2) {
                params.put("sortField", "popular");

                if (!brandFilter.equalsIgnoreCase("")){
                    params.put("brands", brandFilter);
                }
            } else if (sortMode==3){
                params.put("sortField", "offer");

                if (!brandFilter.equalsIgnoreCase("")){
                    params.put("brands", brandFilter);
                }
            } else if (sortMode==4) {
                if (!brandFilter.equalsIgnoreCase("")){
                    params.put("brands", brandFilter);
                }
            }



            // cityId comes from preferences, read in onCreate or after a city change.
            return  new ApiClient(getActivity()).getProductList(params,cityId);


        }

        /**
         * Handles the response obtained from AsyncTask
         *
         * @param response
         */
        protected void handleProductsResponse(ApiResponse response) {
            if (response.code == 10) {

                if (response.body != null) {
                    new CartHelper().showAlert(appContext, response.body);
                }else {
                    new CartHelper().showAlert(appContext, "Please Check Internet Settings and Try Again");
                }

            } else {
                try {
                    Log.e("=============","==================="+response.body);
                    // Products are cleared before parsing, so a body that fails to parse leaves
                    // every tab without products.
                    products.clear();
                    JSONObject responseObject = new JSONObject(response.body.toString());
                    JSONArray productsArray = responseObject.getJSONArray("products");
                    try {

                        // A missing totalCount keeps the previous count.
                        totalProductCount = Integer.parseInt(responseObject.getString("totalCount"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                    try {
                        // When the brand filter data lists brands, the whole layered_filters
                        // object is stored as brandsData; otherwise an empty string is stored. A
                        // missing section keeps the previous value.
                        JSONObject layeredFilters = responseObject.getJSONObject("layered_filters");


                        JSONArray brandsArray = layeredFilters.getJSONArray("brands");
                        if (brandsArray.length() <=0){

                            prefs.edit().putString("brandsData","").commit();

                        } else {

                            prefs.edit().putString("brandsData",layeredFilters.toString()).commit();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {

                        // applied_filters is saved as appliedBrands, or cleared when the response
                        // has none.
                        JSONObject appliedFilters = responseObject.getJSONObject("applied_filters");



                        prefs.edit().putString("appliedBrands",appliedFilters.toString()).commit();



                    } catch (JSONException e) {
                        e.printStackTrace();
                        prefs.edit().putString("appliedBrands","").commit();
                    }



                    JSONArray jsonCategories = null;
                    try {
                        jsonCategories = responseObject.getJSONObject("layered_filters").getJSONArray("categories");
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }

                    // Cleared even when the response has no categories, in which case the pager
                    // gets no pages.
                    categories.clear();

                    if (jsonCategories != null) {
                        for (int i = 0; i < jsonCategories.length(); i++) {
                            CategoryOption category = new CategoryOption(jsonCategories.getJSONObject(i).getString("name"), jsonCategories.getJSONObject(i).getString("id"), 0);
                            categories.add(category);


                        }

                        // With more than one category and none named All, an All entry with an
                        // empty id goes first, so [Fruits, Dairy] becomes [All, Fruits, Dairy]. A
                        // single category gets no All tab.
                        if(categories.size() > 1) {
                            boolean containAllTab = false;
                            for (CategoryOption candidate : categories) {
                                if (candidate.getName().equalsIgnoreCase("All")) {
                                    containAllTab = true;
                                    break;
                                }
                            }

                            if (!containAllTab) {
                                CategoryOption allOption = new CategoryOption("All", "", 0);
                                categories.add(0, allOption);


                            }
                        }

                    }


                    // With no products, the pager is hidden and the empty-state layout is shown;
                    // the pager's adapter is not set on this path.
                    if (productsArray.length() <= 0) {
                        productPager.setVisibility(View.GONE);
                        emptyStateLayout.setVisibility(View.VISIBLE);

                        Log.e("==========","-------Dev Sample---");
                    } else {

                        JSONArray childArray = null;

                        for (int i = 0; i < productsArray.length(); i++) {

                            // Each field is read in its own try, so a missing or malformed field
                            // leaves only that property unset.
                            JSONObject object = productsArray.getJSONObject(i);

                            Product product = new Product();

                            try {
                                product.setSubCategory(object.getString("brand"));


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                product.setEntityId(object.getString("name"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                product.setCategory(object.getString("regular_price"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                // final_price is parsed from a string; a non-numeric value is
                                // printed and leaves Price unset.
                                product.setPrice(new Double(object.getString("final_price")).doubleValue());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                product.setSpecialPrice(new Double(object.getString("offer_discount")).doubleValue());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                product.setSku(object.getString("category_ids"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                product.setLabel(object.getJSONArray("category_names").toString());
                            } catch (JSONException e) {
                                product.setLabel("");
                                e.printStackTrace();
                            }
                            try {
                                product.setTagsJson(object.getJSONArray("category_ids").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                            try {

                                product.setGroup(object.getString("category_name").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                            try {
                                // offer_discount is read a second time with getDouble; when that
                                // succeeds, it overwrites the value set above.
                                product.setSpecialPrice(object.getDouble("offer_discount"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                product.setIndex(object.getInt("is_discounted"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                product.setUrl(object.getString("img"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                product.setReviewCount(object.getInt("product_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                product.setImageUrl(object.getString("delivery_time"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                // childCount becomes StockStatus, which getView and the wishlist
                                // flagging branch on.
                                product.setStockStatus(object.getInt("childCount"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // The favourite flag comes from the wishlist lists already in memory:
                            // wishlistItems when logged in, localWishlistItems for a guest. An
                            // empty list leaves the flag at its default.
                            if (prefs.getBoolean("Login", false)) {
                                if (wishlistItems.size() > 0) {
                                    for (int j = 0; j < wishlistItems.size(); j++) {
                                        String product_id = wishlistItems.get(j).getProductId();
                                        if (product_id.equalsIgnoreCase("" + object.getInt("product_id"))) {
                                            product.setFavourite(true);
                                            break;
                                        } else {
                                            product.setFavourite(false);
                                        }

                                    }
                                }
                            }else{
                                if (localWishlistItems.size() > 0) {
                                    for (int j = 0; j < localWishlistItems.size(); j++) {
                                        String product_id = localWishlistItems.get(j).getProductId();
                                        if (product_id.equalsIgnoreCase("" + object.getInt("product_id"))) {
                                            product.setFavourite(true);


                                            break;
                                        } else {
                                            product.setFavourite(false);
                                        }

                                    }
                                }
                            }


                            // This childCount read is outside any per-field try, so a product
                            // without it ends the parse in the outer catch. Products added so far
                            // stay, and the pager is not rebuilt.
                            if (object.getInt("childCount") > 0) {

                                try {
                                    childArray = object.getJSONArray("childs");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Children are parsed field by field like parents, plus a variant
                                // label from cweightvalue, and are flagged for wishlists through
                                // their selected flag.
                                ArrayList<Product> childProducts = new ArrayList<>();
                                Product product1 = new Product();
                                for (int k = 0; k < childArray.length(); k++) {

                                    product1 = new Product();
                                    JSONObject childObject = childArray.getJSONObject(k);


                                    try {
                                        product1.setSubCategory(childObject.getString("brand"));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        product1.setEntityId(childObject.getString("name"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        product1.setCategory(childObject.getString("regular_price"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        product1.setPrice(new Double(childObject.getString("final_price")).doubleValue());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        product1.setSpecialPrice(new Double(childObject.getString("offer_discount")).doubleValue());
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        product1.setSku(childObject.getString("category_ids"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {

                                        product1.setGroup(childObject.getString("category_name").toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                    }
                                    try {
                                        product1.setTagsJson(childObject.getJSONArray("category_ids").toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        product1.setLabel(childObject.getJSONArray("category_names").toString());

                                    } catch (JSONException e) {
                                        product1.setLabel("");
                                        e.printStackTrace();
                                    }
                                    try {

                                        product1.setSpecialPrice(childObject.getDouble("offer_discount"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        product1.setIndex(childObject.getInt("is_discounted"));

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {

                                        product1.setUrl(childObject.getString("img"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {

                                        product1.setReviewCount(childObject.getInt("product_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {

                                        // The variant label, kept in StockText, is what getView
                                        // shows as the selected variant.
                                        product1.setStockText(childObject.getString("cweightvalue"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        product1.setImageUrl(childObject.getString("delivery_time"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                    if (prefs.getBoolean("Login", false)) {
                                        if (wishlistItems.size() > 0) {
                                            for (int j = 0; j < wishlistItems.size(); j++) {
                                                String product_id = wishlistItems.get(j).getProductId();
                                                if (product_id.equalsIgnoreCase("" + childObject.getInt("product_id"))) {
                                                    product1.setSelected(true);
                                                    break;
                                                } else {
                                                    product1.setSelected(false);
                                                }

                                            }
                                        }
                                    }else{
                                        if (localWishlistItems.size() > 0) {
                                            for (int j = 0; j < localWishlistItems.size(); j++) {
                                                String product_id = localWishlistItems.get(j).getProductId();
                                                if (product_id.equalsIgnoreCase("" + childObject.getInt("product_id"))) {
                                                    product1.setSelected(true);


                                                    break;
                                                } else {
                                                    product1.setSelected(false);
                                                }

                                            }
                                        }
                                    }

                                    childProducts.add(product1);

                                }
                                try {
                                    product.setChildren(childProducts);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(logTag, "Childs: " + object.getString("name") + " : " + childProducts.size());
                            }


                            products.add(product);
                        }

                        // Order matters: the pager gets its adapter before setupWithViewPager
                        // creates the tabs, and setupTabs then gives each created tab its custom
                        // view.
                        productPager.setVisibility(View.VISIBLE);
                        emptyStateLayout.setVisibility(View.GONE);

                        productPager.setAdapter(pagerAdapter);
                        // Keeping up to categories.size() pages alive on each side keeps each
                        // created page, and the adapter it registered, from being destroyed while
                        // the user swipes; with 4 tabs, all 4 stay alive.
                        productPager.setOffscreenPageLimit(categories.size());
                        tabLayout.setupWithViewPager(productPager);
                        setupTabs(tabLayout);

                    }


                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            // Dismiss the progress dialog
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            super.onPostExecute(response);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.requestProducts((HashMap[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.handleProductsResponse((ApiResponse) result);
        }

        @Override
        protected void onPreExecute() {
            // A loading dialog is shown for each request and dismissed at the end of
            // handleProductsResponse.
            loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...");
            super.onPreExecute();
        }

    }

    @Override
    public void onResume() {
        Log.d(logTag, "Inside on Resume");

        super.onResume();
    }


    /**
     * Sets up the shared static state first: contexts, typeface, progress dialog, adapter registry
     * and message banner. It then configures the host toolbar and finally starts the product load.
     * onCreate must already have opened prefs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {


        fragmentContext=getActivity();
        View rootView =inflater.inflate(R.layout.fragment_products, container, false);
        arguments = getArguments();


        typeface = new FontProvider().loadTextFont(getActivity());

            // getArguments must be non-null here; banner is null if the argument is missing.
            banner = arguments.getString("banner");
        appContext = getActivity();
        hostActivity = getActivity();
        new CartHelper().startDatabaseSync(appContext, "ProductListing Screen - Android");
        // Wishlist flags are refreshed before ProductListTask starts, so parsed products can be
        // flagged from the lists in memory.
        refreshWishlistFlags();

        // The filter screen is started through the host activity with request code 5000.
        MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent filterIntent = new Intent(hostActivity, FilterActivity.class);
                filterIntent.putExtra("value", 5);
                hostActivity.startActivityForResult(filterIntent, 5000);



            }
        });

        // The city screen is started through this fragment with request code 104, so its result
        // arrives at this onActivityResult.
        MainActivity.editCityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)){
                    MainActivity.drawerLayout.closeDrawer(Gravity.START);
                }Intent intent = new Intent(hostActivity, CitiesActivity.class);
                intent.putExtra("fromMainActivity",false);
                try {
                    startActivityForResult(intent, 104);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Shared dialog used by the cart tasks and WishlistFetchTask.
        progressDialog = new ProgressDialog(fragmentContext);
        progressDialog.setMessage("Loading...");

        cartCountView=MainActivity.cartBadge;


        pagerAdapter = new ProductPagerAdapter(getActivity().getSupportFragmentManager());

        productPager = (ViewPager) rootView.findViewById(R.id.container);


        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs123456);

        emptyStateLayout = (LinearLayout)rootView.findViewById(R.id.productsavailable);
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabTextColors(Color.WHITE, 0xFFFFFF00);
        tabLayout.setSelectedTabIndicatorColor(appContext.getResources().getColor(R.color.colorPrimary));

        // A fresh registry: adapters from an earlier view are no longer redrawn.
        productAdapters = new ArrayList<>();
        messageBanner = (TextView)rootView.findViewById(R.id.cartLayout12r12);
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("");
        MainActivity.filterIcon.setVisibility(View.VISIBLE);
        Glide.with(fragmentContext).load(Integer.valueOf(R.drawable.unfilledfilter)).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);

        backgroundImage = arguments.getString("BackGroundImage");

        // BackGroundImage must be present, since equals is called on it. A non-empty value is
        // loaded as a 320 by 128 bitmap; from API 16 it becomes the app bar background, and below
        // that a bundled banner drawable is used.
        if (backgroundImage.equals("")) {
            MainActivity.appBarLayout.setBackgroundResource(R.drawable.bg_fruits_veg_old);
        } else {
            try {
                int height = 128;
                int width = 320;

                Glide.with(this)
                        .load(backgroundImage)
                        .asBitmap()

                        .placeholder(R.drawable.bg_fruits_veg_old)
                        .into(new SimpleTarget<Bitmap>(width, height) {

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                BitmapDrawable drawable = new BitmapDrawable(resource);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    MainActivity.appBarLayout.setBackground(drawable);
                                } else {
                                    MainActivity.appBarLayout.setBackgroundResource(R.drawable.banner);
                                }
                            }

                        });


            } catch (Exception e) {
                e.printStackTrace();
                MainActivity.appBarLayout.setBackgroundResource(R.drawable.banner);
            }
        }

        Log.e("==========","=========Sample Dev===6");
        // The current cityId is copied to DummyCityId before loading.
        prefs.edit().putString("DummyCityId", prefs.getString("cityId","")).commit();

        new ProductListTask().execute(new HashMap[0]);
        // prefsEditor was created in onCreate; this removes current_fragmet and commits.
        prefsEditor.remove("current_fragmet").commit();

        return rootView;
    }


    /**
     * Handles the three screens this fragment starts: 2001 for variant choice, 5000 for sort and
     * brand filter, and 104 for city change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2001) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {

                Product selectedProduct = (Product) data.getSerializableExtra("SelectedProduct");
                int pos = data.getIntExtra("position", -1);
                int selPos = data.getIntExtra("SelectedChildProductPosition", -1);
                // A returned child index is stored on the product at pos in the current
                // productAdapter, and the list then redraws to show that child; -1 keeps the
                // previous choice.
                if (selPos != -1) {
                    productAdapter.products.get(pos).setSelectedIndex(selPos);
                }
                productAdapter.notifyDataSetChanged();
                Log.e(logTag, "onActivityResult: " + pos + " : " + selectedProduct.getStockText() + " : " + selectedProduct.getReviewCount());
                MainActivity.toolbar.setLogo(null);
                MainActivity.searchEditText.setVisibility(View.GONE);
                MainActivity.searchContainer.setVisibility(View.GONE);
                MainActivity.titleText.setVisibility(View.VISIBLE);
                MainActivity.titleText.setText("");
                MainActivity.filterIcon.setVisibility(View.VISIBLE);
                childSelectionPending=false;
            }
        }else if (requestCode == 5000) {
            MainActivity.toolbar.setLogo(null);
            MainActivity.searchEditText.setVisibility(View.GONE);
            MainActivity.searchContainer.setVisibility(View.GONE);
            MainActivity.titleText.setVisibility(View.VISIBLE);
            MainActivity.titleText.setText("");
            MainActivity.filterIcon.setVisibility(View.VISIBLE);

            getActivity();

                // Result code 1 changes nothing; any other result must carry extras.
                if (resultCode == 1) {
                    Log.e("=========", "--------------------Dev Sample----123456789---");
                }else{
                    Log.e("=========","--------------------Dev Sample-------"+data.getExtras().getString("selectedSort"));
                    // Known sort labels map to modes 0 to 3 and take the brand list too; an
                    // unknown label keeps the previous sortMode and brandFilter.
                    if (data.getExtras().getString("selectedSort") != null){
                        if (data.getExtras().getString("selectedSort").equalsIgnoreCase("Price - High to Low")){
                            sortMode = 0;
                            brandFilter = data.getExtras().getString("selectedList");
                        } else if (data.getExtras().getString("selectedSort").equalsIgnoreCase("Price - Low to High")){
                            sortMode = 1;
                            brandFilter = data.getExtras().getString("selectedList");
                        } else if (data.getExtras().getString("selectedSort").equalsIgnoreCase("Popularity")){
                            sortMode = 2;
                            brandFilter = data.getExtras().getString("selectedList");
                        } else if (data.getExtras().getString("selectedSort").equalsIgnoreCase("Discount")){
                            sortMode = 3;
                            brandFilter = data.getExtras().getString("selectedList");
                        }
                        Log.e("==========",brandFilter+"=========Sample Dev===4-----"+sortMode);
                        if (sortMode != -1) {

                            // The filter icon stays unfilled only for Popularity with no brands;
                            // any other choice shows the filled icon.
                            if (sortMode == 2 && brandFilter.equalsIgnoreCase("")){
                                Glide.with(fragmentContext).load(Integer.valueOf(R.drawable.unfilledfilter)).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);

                            }else {


                                Glide.with(fragmentContext).load(Integer.valueOf(R.drawable.filter)).placeholder(R.drawable.filter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);

                            }
                            new ProductListTask().execute(new HashMap[0]);

                        }


                    }else if (!data.getExtras().getString("selectedList").equalsIgnoreCase("")){
                        sortMode = 4;
                        brandFilter = data.getExtras().getString("selectedList");
                        Log.e("==========", "=========Sample Dev===3");
                        Glide.with(fragmentContext).load(Integer.valueOf(R.drawable.filter)).placeholder(R.drawable.filter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
                        new ProductListTask().execute(new HashMap[0]);

                    } else {
                        sortMode = -1;
                        brandFilter = "";
                        Log.e("==========", "=========Sample Dev===2");
                        Glide.with(fragmentContext).load(Integer.valueOf(R.drawable.unfilledfilter)).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
                        new ProductListTask().execute(new HashMap[0]);
                    }
                }
        } else if(requestCode == 104 ) {


            // A changed city reloads the list with the new cityId. sortMode and brandFilter are
            // kept, but the icon is reset to unfilled.
            if (resultCode == Activity.RESULT_OK) {
                Log.e("==========", "=========Sample Dev===1");
                Glide.with(fragmentContext).load(Integer.valueOf(R.drawable.unfilledfilter)).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);

                cityId = prefs.getString("cityId","1");
                new ProductListTask().execute(new HashMap[0]);

            }
        }
    }



    /**
     * The host must implement PositionCallback, or attaching throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PositionCallback) {
            listener = (PositionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }



    }

    /**
     * Tabs are put in fixed, centred mode while the custom views are attached, then switched to
     * scrollable so long category lists can scroll.
     */
    public void setupTabs(TabLayout tabLayout) {
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }
        tabLayout.requestFocus();
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // cartCountView is rebound to the badge in the menu's cart action view.
        inflater.inflate(R.menu.menu_details, menu);
        cartCountView = ((TextView) menu.findItem(R.id.cart_products).getActionView().findViewById(R.id.hotlist_hot));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    /**
     * Runs before onCreateView, which relies on the prefs and prefsEditor opened here; cityId
     * defaults to 1 when none is saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }


        prefs = getActivity().getSharedPreferences("ZIPIN",getActivity().getApplicationContext().MODE_PRIVATE);
        prefsEditor = prefs.edit();
        cityId = prefs.getString("cityId","1");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Pops the back stack immediately on every pause. Unless a variant screen is opening, it
     * restores the home toolbar when MainActivity's first tab is current.
     */
    @Override
    public void onPause() {
        Log.e("========","===========Dev Sample-----++++++="+childSelectionPending);
        try {
            // Exceptions from popping are printed and ignored.
            getActivity().getSupportFragmentManager().popBackStackImmediate();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!childSelectionPending){
            if (MainActivity.tabHost.getCurrentTab() == 0) {

                ((MainActivity) getActivity()).refreshActionBar();
                MainActivity.toolbar.setLogo(R.drawable.launcher);
                MainActivity.searchEditText.setVisibility(View.GONE);
                MainActivity.searchContainer.setVisibility(View.GONE);
                MainActivity.titleText.setVisibility(View.GONE);
                MainActivity.filterIcon.setVisibility(View.GONE);
                MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
            } else {
                Log.e("1234567890", "===================================================================================");
            }
        }
        super.onPause();
    }
}
