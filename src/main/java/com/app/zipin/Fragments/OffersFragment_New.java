/*
 * Shows offer products in a tabbed ViewPager with three fixed categories and lets the user put a
 * product into a wishlist. onCreateView sets up the shared MainActivity toolbar, builds the
 * categories and the pager adapter, clears cached data and asks the RequestManager singleton for
 * the first page. Results come back through onItemsLoaded, which appends them to products, builds
 * the pager on the first batch and pushes later batches into the page fragments. Wishlist changes
 * go to background tasks when the "Login" preference is set, and to the local WishListDbHelper
 * database otherwise; loadWishlistState then re-marks the products. Results from the filter, city
 * and product-detail screens arrive in onActivityResult and trigger reloads.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.FilterActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.api.WishlistFetchTask;
import com.app.zipin.api.WishlistUpdateTask;
import com.app.zipin.dao.CategorySection;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.data2.Product;
import com.app.zipin.data2.WishListDbHelper;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.util.AppConstants;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.CartListener;
import com.app.zipin.util.FilterAdapter;
import com.app.zipin.util.FilterState;
import com.app.zipin.util.ItemListener;
import com.app.zipin.util.ListViewListener;
import com.app.zipin.util.ListingType;
import com.app.zipin.util.RequestManager;
import com.app.zipin.util.ScreenStack;
import com.app.zipin.util.SettingsUpdater;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment_New extends Fragment implements CartListener, ListViewListener, ItemListener {

    private static final String TAG = OffersFragment.class.getSimpleName();
    public static ArrayList<String> offerNames = new ArrayList<String>();
    public static ArrayList<Product> allProducts = new ArrayList<Product>();
    public static ArrayList<Product> filteredProducts = new ArrayList<Product>();
    public static Typeface typeface;
    public static SharedPreferences prefs;
    /**
     * Set by onItemSelected and read when a guest's favourite row is inserted, so it must be
     * assigned before either wishlist dialog inserts anything.
     */
    public static Product selectedProduct;
    /**
     * Bound to the R.id.cartLayout view, the same view as cartLabel. It is flashed briefly as a
     * confirmation banner after a local favourite is saved.
     */
    public static TextView cartBadge;
    public static boolean offersUpdated = false;
    public static ArrayList<android.support.v4.util.ArrayMap> filterOptions = new ArrayList();
    /**
     * Rebuilt for every wishlist update request with the keys wishlist_id, customerid and
     * products. The products value is a one-element array holding productId.
     */
    static HashMap<String, Object> wishlistParams;
    static ListView offersList = null;
    static Handler hideHandler = new Handler();
    /**
     * Hides the banner only if it is still on screen, so it does nothing when the view is already
     * gone or detached.
     */
    static Runnable hideCartRunnable = new Runnable() {
        @Override
        public void run() {
            if (cartBadge != null && cartBadge.isShown()) {
                cartBadge.setVisibility(View.GONE);
            }
        }
    };
    private static TabLayout tabLayout;
    private static TextView titleView = null;
    private static View emptyView = null;
    private static int selectedTabIndex = 0;
    /**
     * Every offer product received so far, in arrival order. The same list object is passed to
     * each page in getItem. reloadData(true) clears it in place and reloadData(false) can replace
     * it with the cached list.
     */
    public ArrayList<Product> products = new ArrayList<Product>();
    int offset = 0;
    /**
     * Starts as the configured offer increment. After each response, onItemsLoaded sets it to the
     * server's endIndex.
     */
    int pageSize = 20;
    /**
     * The server's totalCount from the latest response. It is passed back on the follow-up request
     * made in onHiddenChanged.
     */
    int totalCount = 0;
    boolean loaded = false;
    boolean refreshing = false;
    public String backgroundImage = "";
    /**
     * Index of the visible tab. onPageSelected updates it and resetCategories puts it back to 0.
     */
    public int currentTabIndex = 0;
    public int selectedPage = 0;
    /**
     * The RequestManager singleton. It carries the pending product request and reports results
     * back through onItemsLoaded.
     */
    public RequestManager productApi;
    public ArrayList<Product> offerProducts = new ArrayList<Product>();
    /**
     * Guest favourites read from the local database by loadLocalWishlistItems.
     */
    public ArrayList<CartItem> localWishlistItems = new ArrayList<>();
    /**
     * Items of every server wishlist, flattened from the "WishList" preference JSON for logged-in
     * users.
     */
    public ArrayList<CartItem> wishlistItems = new ArrayList<>();
    /**
     * Reused for every create-wishlist request. The keys customerid and wishlistName are
     * overwritten on each OK press.
     */
    public HashMap<String, String> wishlistRequestParams = new HashMap<>();
    public ProgressDialog progressDialog;
    public Context context;
    public Activity activity;
    /**
     * Image loader handed to every page fragment.
     */
    public ImageLoader cartManager;
    Bundle arguments;
    /**
     * Bound to the same R.id.cartLayout view as cartBadge. It shows messages from onMessage and
     * onQueryChanged.
     */
    TextView cartLabel;
    /**
     * City id recorded at the last loadProducts call. onHiddenChanged compares it with the stored
     * city to decide on a full reload.
     */
    String lastCityId;
    /**
     * Sort selection list returned by FilterActivity. Together with sortOrder it decides which
     * filter icon is drawn; "" and -1 mean nothing is applied.
     */
    String selectedSortList = "";
    /**
     * The "layered_filters" JSON from the first response after a reload, or "" when that response
     * had no brands. It is passed to FilterActivity.
     */
    String brandsData = "";
    String appliedBrands = "";
    int sortOrder = -1;
    /**
     * Server wishlists parsed from preferences, with id "0" skipped. The same list backs the
     * picker adapter and is handed to each page.
     */
    ArrayList<CartSummary> wishlists = new ArrayList<>();
    /**
     * Defines the tabs. The pager adapter's count and titles read this list directly, so it must
     * be filled before the pager is set up.
     */
    ArrayList<CategorySection.CategoryGroup.CategoryOption> offerCategories = new ArrayList<>();
    Dialog createWishlistDialog;
    String newWishlistName;
    String customerId;
    String wishlistId;
    SharedPreferences.Editor prefsEditor;
    Dialog wishlistPickerDialog;
    /**
     * Row last tapped in the wishlist picker, or -1 when none is picked. The confirm button
     * returns early on -1.
     */
    int selectedWishlistIndex = -1;
    EditText wishlistNameInput;
    FilterAdapter wishlistPickerAdapter;
    /**
     * First argument of onItemSelected. It is sent as the product id in wishlist requests and
     * database rows.
     */
    int productId;
    private String param1;
    private String param2;
    private String cityId;
    /**
     * These maps are created by initMaps and shared by reference with every page fragment, so they
     * must exist before any page is built or reloadData runs.
     */
    private HashMap<Integer, Product> productMap;
    private HashMap<Integer, FilterState> pageStates;
    private HashMap<String, FilterState> wishlistAdapters;
    private HashMap<String, FilterState> wishlistItemAdapters;
    private boolean initialized = false;
    private ViewPager viewPager;
    private OffersPagerAdapter pagerAdapter;
    /**
     * The host activity cast to PositionCallback in onAttach. It is cleared on detach.
     */
    private PositionCallback fragmentListener;
    private HashMap<String, ArrayList<Product>> productsByCategory = new HashMap<String, ArrayList<Product>>();

    public OffersFragment_New() {
        // Required empty public constructor
    }

    /**
     * Called from onItemsLoaded only when the first non-empty batch arrives. The offscreen limit
     * equals the category count, so all three pages stay alive once created. Custom tab views are
     * set after setupWithViewPager because that call rebuilds the tabs from the adapter's titles.
     * The tab mode ends up scrollable. A new page-change listener is added on each call.
     */
    private void setupViewPager() {
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(pagerAdapter); // add fragments
        viewPager.setOffscreenPageLimit(offerCategories.size());
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }
        tabLayout.requestFocus();
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                currentTabIndex = position;
                String categoryId = offerCategories.get(position).getValue();
                if (!pagerAdapter.getNamedPages().containsKey(categoryId) || pagerAdapter.getNamedPages().get(categoryId).getAdapter().getCount() == 0) {

                    if (productApi == null) {
                        productApi = RequestManager.getInstance();
                    }

                    if (!productApi.hasCart()) {
                        productApi.restoreCartRequest();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
                        progressDialog.setCancelable(true);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Pushes a newly arrived batch into every registered page, or only redraws when products is
     * null. The first pass restores the request for any page that is still empty. The "taking some
     * time" dialog appears only when real data is being delivered.
     */
    private void refreshProductPages(ArrayList<Product> products) {
        if (offerCategories.size() > 0) {
            ScreenStack s = ScreenStack.getInstance();
            String categoryId = offerCategories.get(currentTabIndex).getValue();
            for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getNamedPages().entrySet()) {

                if (entry.getValue().getAdapter().getCount() == 0) {
                    if (productApi == null) {
                        productApi = RequestManager.getInstance();
                    }
                    productApi.restoreCartRequest();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (products != null) {
                        progressDialog = ProgressDialog.show(getActivity(), "", "This seems to be taking some time. Please wait.");
                        progressDialog.setCancelable(true);
                    }
                }
            }
        }
        // The list given here is the batch that just arrived, not the accumulated products field.
        // A page shows its list only once its adapter holds at least one item.
        for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getNamedPages().entrySet()) {
            if (products != null) {
                entry.getValue().getAdapter().setProducts(products);
            }

            if (entry.getValue().getAdapter().getCount() > 0) {
                entry.getValue().showProducts();
            }
            entry.getValue().getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so this fragment does not hold on to a detached activity.
        fragmentListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        FragmentActivity fragmentActivity = getActivity();
        getActivity().getApplicationContext();
        prefs = fragmentActivity.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        cityId = prefs.getString("cityId", "1");
        productApi = RequestManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.offersfragment_new_2, container,
                false);

        context = getActivity();
        activity = getActivity();
        typeface = (new FontProvider()).loadTextFont(getActivity());
        arguments = getArguments();
        productApi.setContext(this.context);
        productApi.setPreferences(prefs);
        sortOrder = -1;

        initMaps();
        cartManager = new ImageLoader(this.activity.getApplicationContext());
        cartBadge = (TextView) view.findViewById(R.id.cartLayout);
        CartHelper cartHelper = new CartHelper();
        cartHelper.startDatabaseSync(getActivity(), "Offers Screen - Android");
        initCategories();
        loadWishlistState();
        // Started through the fragment's own startActivityForResult, so request 105 comes back to
        // this fragment's onActivityResult.
        MainActivity.editCityIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
                            MainActivity.drawerLayout.closeDrawer(Gravity.START);
                        }
                        Intent intent = new Intent(activity, CitiesActivity.class);
                        intent.putExtra("fromMainActivity", false);
                        startActivityForResult(intent, 105);
                    }
                });
        pagerAdapter = new OffersPagerAdapter(getChildFragmentManager(), this, this);

        // The pager stays hidden until setupViewPager makes it visible on the first batch of
        // products.
        viewPager = (ViewPager) view.findViewById(R.id.container1234567892345678);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs123456);

        tabLayout.removeAllTabs();
        // White is the normal tab text color; the second argument is the color of the selected
        // tab's text.
        tabLayout.setTabTextColors(Color.WHITE, 0xFFFFFF00);
        tabLayout.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.colorPrimary));

        cartLabel = (TextView) view.findViewById(R.id.cartLayout);
        pageSize = SettingsUpdater.getOfferIncrement(prefs);

        // Launched through the activity's startActivityForResult, so request 3000 is delivered to
        // the host activity's onActivityResult rather than directly to this fragment. It carries
        // the current sort order and brand filter data so the filter screen can show them.
        MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(activity, FilterActivity.class);
                intent.putExtra("value", 3);
                intent.putExtra("sortOrder", sortOrder);
                intent.putExtra("brandsData", brandsData);
                intent.putExtra("appliedBrands", appliedBrands);
                activity.startActivityForResult(intent, 3000);
            }
        });

        MainActivity.toolbar.setLogo(null);

        // Starts with the unfilled filter icon. onActivityResult switches to the filled icon once
        // a sort or list filter is applied.
        Glide
                .with(context)
                .load(Integer.valueOf(R.drawable.unfilledfilter))

                .placeholder(R.drawable.unfilledfilter)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(MainActivity.filterIcon);

        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("Offers");
        MainActivity.filterIcon.setVisibility(View.VISIBLE);
        // Key 3 and the ScreenStack push mark the offers screen as current. onHiddenChanged
        // repeats both when the fragment is shown again.
        prefsEditor.putInt("current_fragmet", 3).commit();
        ScreenStack.getInstance().push(this, 3, null, false, "Offers");

        initialized = true;
        reloadData(true);
        loadProducts();
        loadBackground();
        return view;
    }

    /**
     * Only redraws the page lists; no data is changed.
     */
    public void refreshAdapters() {
        for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getNamedPages().entrySet()) {
            entry.getValue().getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {
                Product product = (Product) data.getSerializableExtra("SelectedProduct");

                int currentParentPosition = data.getIntExtra("position", -1);
                int childPosition = data.getIntExtra("SelectedChildProductPosition", -1);

                // A child position of -1 means no variant was chosen, so the page is left
                // untouched. The parent and child positions go to the page of the tab now on
                // screen.
                if (childPosition != -1) {
                    int viewPagerIndex = viewPager.getCurrentItem();
                    String categoryId = offerCategories.get(viewPagerIndex).getValue();

                    if (pagerAdapter.getNamedPages().containsKey(categoryId)) {
                        pagerAdapter.getNamedPages().get(categoryId).getAdapter().onRangeChanged(currentParentPosition, childPosition);
                    }
                }
                updateHeader();
                loadBackground();

            }
        }

        // Runs for any result code. When data is null, the previous sort values are kept. For
        // example, sortOrder -1 with an empty list gives the unfilled icon, while sortOrder 2
        // gives the filled one.
        if (requestCode == 3000) {
            updateHeader();
            loadBackground();

            if (data != null) {
                sortOrder = data.getExtras().getInt("selectedSortValue", -1);
                selectedSortList = data.getExtras().getString("selectedList", "");
            }
            if (sortOrder != -1 || !selectedSortList.equalsIgnoreCase("")) {
                Glide
                        .with(context)
                        .load(Integer.valueOf(R.drawable.filter))

                        .placeholder(R.drawable.filter)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(MainActivity.filterIcon);


            } else {
                Glide
                        .with(context)
                        .load(Integer.valueOf(R.drawable.unfilledfilter))

                        .placeholder(R.drawable.unfilledfilter)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(MainActivity.filterIcon);
            }
            // A full reset. Products, the cache and brandsData are cleared so the next response
            // supplies fresh brand filters, tabs and pages are rebuilt, and the first page is
            // requested again.
            reloadData(true);
            resetCategories();
            loadProducts();
            loadBackground();
        }

        if (requestCode == 105) {
            // Only a successful city pick reloads. The new city id is read back from preferences.
            if (resultCode == Activity.RESULT_OK) {
                cityId = prefs.getString("cityId", "1");
                reloadData(true);
                resetCategories();
                loadProducts();
                loadBackground();
            }
        }

    }

    @Override
    public void onItemSelected(int index, Product product) {


        productId = index;
        selectedProduct = product;
        if (wishlists.size() > 0) {
            openWishlistPicker(wishlists);
        } else {
            showCreateWishlistDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PositionCallback) {
            fragmentListener = (PositionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onFirstLoad(ListView listView, String orderBy) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onReload(ListView listView, String orderBy) {
    }

    /**
     * A new picker dialog is built on every call, so the adapter always reflects the current
     * wishlists list.
     */
    void openWishlistPicker(ArrayList<CartSummary> wishlists) {
        showWishlistPicker();
        if (!wishlistPickerDialog.isShowing()) {
            wishlistPickerDialog.show();
        }
    }


    @Override
    public void onItemsLoaded(ArrayList<Product> products, ArrayList<CategorySection.CategoryGroup.CategoryOption> categoriesList, JSONObject response) {

        try {
            // Despite the field's name, pageSize becomes the server's endIndex. onHiddenChanged() later passes
            // it as the start of the next request, so this works as a paging cursor. A missing key
            // keeps the previous value.
            pageSize = Integer.parseInt(response.getString("endIndex"));
        } catch (JSONException e) {

        }

        // A missing or non-numeric value keeps the previous count. A non-numeric string would
        // throw NumberFormatException, which these catches do not handle.
        try {
            totalCount = Integer.parseInt(response.getString("totalCount"));
        } catch (JSONException e) {

        }

        // Brand options are captured only once after each reload, because reloadData resets
        // brandsData to "". Later pages of the same query therefore cannot overwrite them.
        if (brandsData.equalsIgnoreCase("")) {
            try {
                JSONObject filterObject = response.getJSONObject("layered_filters");
                JSONArray jArray = filterObject.getJSONArray("brands");
                if (jArray.length() > 0) {

                    brandsData = filterObject.toString();
                } else {
                    brandsData = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Replaced on every response; it falls back to "" when the response has no applied_filters
        // object.
        try {
            JSONObject filterObject = response.getJSONObject("applied_filters");
            appliedBrands = filterObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            appliedBrands = "";
        }

        // The pager is built only on the first non-empty batch. For example, if the first response
        // has 20 items, prevSize is 0 and setupViewPager runs. If the second has 20 more, prevSize
        // is 20 and just those 20 go to refreshProductPages. An empty response hides the pager
        // only when nothing has been loaded at all.
        int prevSize = this.products.size();
        if (products.size() > 0) {
            for (int i = 0; i < products.size(); i++) {
                this.products.add(products.get(i));
            }
            if (prevSize < 1) {
                setupViewPager();
            }
            if (prevSize > 0) {
                refreshProductPages(products);
            }
        } else if (this.products.size() < 1) {
            viewPager.setVisibility(View.GONE);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Caches the whole accumulated list and the categories under "offers". reloadData(false)
        // reads this back.
        ScreenStack s = ScreenStack.getInstance();
        s.cacheItems("offers", this.products);
        s.cacheOffers("offers", offerCategories);
    }

    /**
     * Turns the "wishlistInfo" array into CartSummary rows. Name goes to code, wishlistId to
     * totalText, customerId to discount, and the items JSON to name. Entries whose id is "0" are
     * left out.
     */
    public void parseWishlists(JSONObject response) {
        try {
            JSONArray wishlistArray = response.getJSONArray("wishlistInfo");

            // The array is fetched before clearing, so a response without "wishlistInfo" keeps the
            // previous list. An error partway through the loop keeps only the rows added before
            // it.
            wishlists.clear();
            for (int i = 0; i < response.getJSONArray("wishlistInfo").length(); i++) {
                CartSummary cartSummary = new CartSummary();
                cartSummary.setCode(wishlistArray.getJSONObject(i).getString("wishlistName"));
                cartSummary.setTotalText(wishlistArray.getJSONObject(i).getString("wishlistId"));
                cartSummary.setDiscount(wishlistArray.getJSONObject(i).getString("customerId"));
                cartSummary.setName(wishlistArray.getJSONObject(i).getJSONArray("items").toString());
                if (!wishlistArray.getJSONObject(i).getString("wishlistId").equalsIgnoreCase("0")) {
                    wishlists.add(cartSummary);
                }
            }
            // Walks the lists until the first one already selected, marking any list named
            // "Favourites" (ignoring case) on the way. For example, with [Home, Favourites],
            // neither selected, Favourites becomes selected. If the first list is already
            // selected, nothing changes.
            if (wishlists.size() > 0) {
                for (int i = 0; i < wishlists.size(); i++) {
                    if (!wishlists.get(i).isSelected()) {
                        if (wishlists.get(i).getCode().equalsIgnoreCase("Favourites")) {
                            wishlists.get(i).setSelected(true);

                        }
                    } else {
                        break;
                    }

                }
            }
        } catch (JSONException e) {

        } catch (Exception e) {

        }
    }

    /**
     * With clearCache false and a cached "offers" entry, the field switches to the cached list
     * object. Otherwise the current list is emptied in place, so pages holding it see it empty,
     * and the cache is dropped. The category map, both wishlist filter maps and brandsData are
     * reset in every case.
     */
    public void reloadData(boolean clearCache) {
        ScreenStack s = ScreenStack.getInstance();
        if (s.hasCache("offers") && !clearCache) {
            products = s.getCachedItems("offers");
        } else {
            products.clear();
            s.clearCache("offers");
        }
        productsByCategory.clear();
        wishlistAdapters.clear();
        wishlistItemAdapters.clear();
        brandsData = "";

    }

    /**
     * The "BackGroundImage" argument must be present. An empty value uses the default drawable.
     * Otherwise the last four characters are cut off and "_1.jpg" and "_2.jpg" are appended. For
     * example, ".../offer.png" gives ".../offer_1.jpg" for the app bar and ".../offer_2.jpg" for
     * the tab strip.
     */
    public void loadBackground() {
        backgroundImage = arguments.getString("BackGroundImage");
        if (backgroundImage.equals("")) {
            MainActivity.appBarLayout.setBackgroundResource(R.drawable.background_image);
        } else {
            String upperImageUrl = backgroundImage.substring(0, backgroundImage.length() - 4) + "_1.jpg";
            String lowerImageUrl = backgroundImage.substring(0, backgroundImage.length() - 4) + "_2.jpg";
            try {

                // The try only catches exceptions thrown while building the Glide request. A
                // failed download never reaches onResourceReady, so the background then keeps
                // whatever it had. Before Jelly Bean, setBackground is unavailable and the default
                // resource is used.
                Glide.with(this)
                        .load(upperImageUrl)
                        .asBitmap()
                        .placeholder(R.drawable.banner)
                        .into(new SimpleTarget<Bitmap>(310, 50) {
                            @Override
                            public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> t) {
                                BitmapDrawable drawable = new BitmapDrawable(loadedImage);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    MainActivity.appBarLayout.setBackground(drawable);

                                } else {
                                    MainActivity.appBarLayout.setBackgroundResource(R.drawable.background_image);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                MainActivity.appBarLayout.setBackgroundResource(R.drawable.background_image);
            }
            try {
                Glide.with(this)
                        .load(lowerImageUrl)
                        .asBitmap()
                        .placeholder(R.drawable.banner)
                        .into(new SimpleTarget<Bitmap>(310, 50) {
                            @Override
                            public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> t) {
                                BitmapDrawable drawable = new BitmapDrawable(loadedImage);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    tabLayout.setBackground(drawable);
                                } else {
                                    tabLayout.setBackgroundResource(R.drawable.background_image);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                tabLayout.setBackgroundResource(R.drawable.background_image);
            }

        }

    }

    /**
     * Empties the category list and every cached page before refilling the categories. This means
     * getItem builds fresh pages, and notifyDataSetChanged makes the pager read the count again.
     */
    public void resetCategories() {

        offerCategories.clear();
        pagerAdapter.clearPages();
        initCategories();
        currentTabIndex = 0;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Always asks for the first page (start index 0) with the configured offer increment and the
     * current sort and filter. It also records the city id so onHiddenChanged() can spot a city change.
     */
    public void loadProducts() {
        // Any pending request is cleared first, so only this first-page request stays active. The
        // dialog shown here is closed by onItemsLoaded or onFirstLoad.
        productApi = RequestManager.getInstance();
        productApi.setContext(this.context);
        productApi.setPreferences(prefs);

        ScreenStack screenStack = ScreenStack.getInstance();
        lastCityId = prefs.getString("cityId", "1");

        productApi.clearCart();
        int increment = SettingsUpdater.getOfferIncrement(prefs);

        productApi.addProductRequest("offers", "yes", 0, increment, selectedSortList, sortOrder, "", this);


        progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
        progressDialog.setCancelable(true);
    }

    /**
     * Must run before reloadData and before the adapter creates pages, because both use these
     * maps.
     */
    public void initMaps() {
        pageStates = new HashMap<>();
        productMap = new HashMap<>();
        wishlistAdapters = new HashMap<>();
        wishlistItemAdapters = new HashMap<>();
    }

    /**
     * Clears first so repeated calls never duplicate tabs. The order of adds is the tab order:
     * All, Discounts, Combos.
     */
    void initCategories() {
        offerCategories.clear();
        CategorySection.CategoryGroup.CategoryOption categoryOption = new CategorySection.CategoryGroup.CategoryOption("All", "O1");
        offerCategories.add(categoryOption);
        categoryOption = new CategorySection.CategoryGroup.CategoryOption("Discounts", "O2");
        offerCategories.add(categoryOption);
        categoryOption = new CategorySection.CategoryGroup.CategoryOption("Combos", "O3");
        offerCategories.add(categoryOption);

    }

    /**
     * Logged-in users only. A missing or empty "WishList" preference leaves wishlists as it was.
     */
    public void loadWishlists() {
        boolean isLoggedIn = prefs.getBoolean("Login", false);
        if (isLoggedIn) {
            String listString = prefs.getString("WishList", null);
            if (listString != null && !listString.equalsIgnoreCase("")) {

                try {
                    JSONObject wishListResponse = new JSONObject(listString);
                    if (wishListResponse != null) {
                        parseWishlists(wishListResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }

    }

    @Override
    public void applyFilter() {
        loadBackground();
    }

    /**
     * Re-marks which products are in any wishlist. For logged-in users the items come from the
     * "WishList" preference JSON; for guests they come from the local database. Any exception in
     * the logged-in branch stops processing silently. For example, a list missing
     * "is_name_editable" leaves that list and all later ones unread.
     */
    public void loadWishlistState() {
        loadWishlists();
        if (prefs.getBoolean("Login", false)) {
            if (!prefs.getString("WishList", "").equalsIgnoreCase("")) {
                try {

                    JSONArray wishlistArray = new JSONObject(prefs.getString("WishList", "")).getJSONArray("wishlistInfo");

                    wishlistItems.clear();
                    for (int i = 0; i < wishlistArray.length(); i++) {
                        newWishlistName = wishlistArray.getJSONObject(i).getString("wishlistName");
                        customerId = wishlistArray.getJSONObject(i).getString("customerId");
                        wishlistId = wishlistArray.getJSONObject(i).getString("wishlistId");
                        CartSummary wishlist = new CartSummary();
                        wishlist.setCode(newWishlistName);
                        wishlist.setTotalText(wishlistId);
                        wishlist.setDiscount(customerId);
                        wishlist.setPageIndex(wishlistArray.getJSONObject(i).getInt("is_name_editable"));
                        wishlist.setQuantity(wishlistArray.getJSONObject(i).getInt("is_shown_in_popup"));
                        wishlist.setTotal(wishlistArray.getJSONObject(i).getInt("is_deletable"));
                        wishlist.setTax(wishlistArray.getJSONObject(i).getJSONArray("items").length() + "");
                        JSONArray itemArray = wishlistArray.getJSONObject(i).getJSONArray("items");
                        wishlist.setName(itemArray.toString());


                        for (int k = 0; k < itemArray.length(); k++) {
                            // This comparison uses the field productId; the local variable
                            // declared below shadows it only from that point on.
                            if (itemArray.getJSONObject(k).getString("product_id").equalsIgnoreCase(productId + "")) {
                                wishlist.setSelected(true);
                            }
                            CartItem wishlistItem = new CartItem();
                            String unitPrice = itemArray.getJSONObject(k).getString("unitprice");
                            String productId = itemArray.getJSONObject(k).getString("product_id");
                            String name = itemArray.getJSONObject(k).getString("name");
                            // The "final_price" value goes to setSpecialPrice and "regular_price"
                            // goes to setFinalPrice.
                            String specialPrice = itemArray.getJSONObject(k).getString("final_price");
                            String finalPrice = itemArray.getJSONObject(k).getString("regular_price");
                            String qty = itemArray.getJSONObject(k).getString("qty");
                            String thumb = itemArray.getJSONObject(k).getString("img");
                            wishlistItem.setUnitPrice(unitPrice);
                            wishlistItem.setProductId(productId);
                            wishlistItem.setName(name);
                            wishlistItem.setFinalPrice(finalPrice);
                            wishlistItem.setSpecialPrice(specialPrice);
                            wishlistItem.setQty(qty);
                            wishlistItem.setThumbnail(thumb);
                            wishlistItem.setWishListName(newWishlistName);
                            wishlistItems.add(wishlistItem);
                        }
                    }
                    // A product whose getStockStatus() is 0 or less is matched directly, using its
                    // getReviewCount() value against each item's product id. Otherwise its first
                    // getStockStatus() children are matched, so the children list must hold at
                    // least that many entries. Each flag ends true if any item matches and false
                    // otherwise. With no items, the flags are left unchanged.
                    for (int j = 0; j < products.size(); j++) {
                        if (products.get(j).getStockStatus() <= 0) {
                            for (int i1 = 0; i1 < wishlistItems.size(); i1++) {
                                if (wishlistItems.get(i1).getProductId().equalsIgnoreCase(products.get(j).getReviewCount() + "")) {
                                    products.get(j).setFavourite(true);
                                    break;
                                } else {
                                    products.get(j).setFavourite(false);
                                }

                            }
                        } else {
                            for (int i = 0; i < products.get(j).getStockStatus(); i++) {
                                for (int i2 = 0; i2 < wishlistItems.size(); i2++) {
                                    if (wishlistItems.get(i2).getProductId().equalsIgnoreCase(products.get(j).getChildren().get(i).getReviewCount() + "")) {
                                        products.get(j).getChildren().get(i).setSelected(true);
                                        break;
                                    } else {
                                        products.get(j).getChildren().get(i).setSelected(false);
                                    }

                                }


                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        } else {
            // Guests follow the same matching, against favourites read from the local database.
            loadLocalWishlistItems();
            for (int j = 0; j < products.size(); j++) {
                if (products.get(j).getStockStatus() <= 0) {

                    for (int i1 = 0; i1 < localWishlistItems.size(); i1++) {
                        if (localWishlistItems.get(i1).getProductId().equalsIgnoreCase(products.get(j).getReviewCount() + "")) {
                            products.get(j).setFavourite(true);
                            break;
                        } else {
                            products.get(j).setFavourite(false);
                        }
                    }
                } else {
                    for (int i = 0; i < products.get(j).getStockStatus(); i++) {
                        for (int i2 = 0; i2 < localWishlistItems.size(); i2++) {
                            if (localWishlistItems.get(i2).getProductId().equalsIgnoreCase(products.get(j).getChildren().get(i).getReviewCount() + "")) {
                                products.get(j).getChildren().get(i).setSelected(true);
                                break;
                            } else {
                                products.get(j).getChildren().get(i).setSelected(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads every favourite row (filter "") into localWishlistItems, replacing what was there.
     * Column names are used exactly as the database stores them, including "manfacturer".
     */
    public void loadLocalWishlistItems() {
        WishListDbHelper dbHelper = new WishListDbHelper(context);
        Cursor cursor = dbHelper.getAllFavourites("");
        localWishlistItems.clear();
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CartItem cartItem = new CartItem();
                cartItem.setUnitPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                cartItem.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
                cartItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                cartItem.setFinalPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                // The second setFinalPrice call overrides the first, so the stored value ends up
                // as the "actualPrice" column.
                cartItem.setFinalPrice(cursor.getString(cursor.getColumnIndex("actualPrice")));
                cartItem.setManufacturer(cursor.getString(cursor.getColumnIndex("manfacturer")));
                cartItem.setQty(cursor.getString(cursor.getColumnIndex("qty")));
                cartItem.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                cartItem.setWishListName(cursor.getString(cursor.getColumnIndex("wishListName")));
                localWishlistItems.add(cartItem);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Builds a new name-entry dialog on every call and closes the picker first. Names of 20 or
     * more characters reveal the R.id.qwerty view. The soft keyboard is forced open so the user
     * can type at once.
     */
    void showCreateWishlistDialog() {
        createWishlistDialog = new Dialog(context);

        createWishlistDialog.setCancelable(Boolean.TRUE);
        createWishlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        createWishlistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                context.getResources().getColor(android.R.color.transparent)));

        if (wishlistPickerDialog != null) {
            wishlistPickerDialog.dismiss();
        }
        LayoutInflater factory = LayoutInflater.from(context);
        View register_layout = factory.inflate(R.layout.add_to_wishlist, null);
        createWishlistDialog.setContentView(R.layout.add_to_wishlist);
        wishlistNameInput = (EditText) createWishlistDialog.findViewById(R.id.ed_email);
        Button buttonOk = (Button) createWishlistDialog.findViewById(R.id.OK);
        ImageView crossImage = (ImageView) createWishlistDialog.findViewById(R.id.LoginSkip);
        crossImage.setVisibility(View.GONE);

        wishlistNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (wishlistNameInput.getText().toString().length() >= 20) {
                    createWishlistDialog.findViewById(R.id.qwerty).setVisibility(View.VISIBLE);
                } else {
                    createWishlistDialog.findViewById(R.id.qwerty).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        wishlistNameInput.setFocusable(true);
        wishlistNameInput.setEnabled(true);
        wishlistNameInput.setFocusableInTouchMode(true);
        wishlistNameInput.setFocusable(true);
        wishlistNameInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        wishlistNameInput.requestFocus();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(wishlistNameInput.getWindowToken(), 0);
                // Logged-in users send the name to WishlistFetchTask with the product, the
                // wishlists and the picker adapter. Guests create the list and the favourite
                // locally.
                if (prefs.getBoolean("Login", false)) {
                    // Blank means empty after removing spaces. For example, "   " is rejected,
                    // while "My list" is accepted.
                    if (wishlistNameInput.getText().toString().replace(" ", "").length() != 0) {
                        createWishlistDialog.dismiss();
                        wishlistRequestParams.put("customerid", prefs.getString("customerid", ""));
                        wishlistRequestParams.put("wishlistName", wishlistNameInput.getText().toString());
                        new WishlistFetchTask().setActivity(activity).setParams(wishlistRequestParams).setCallback(OffersFragment_New.this).setProductId(productId).setPrefs(prefs).setWishlists(wishlists).setAdapter(wishlistPickerAdapter).execute(new String[0]);
                    } else {
                        Toast.makeText(context, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (wishlistNameInput.getText().toString().replace(" ", "").length() != 0) {
                        boolean exist = false;
                        // The duplicate check is exact and case-sensitive. "Gifts" and "gifts"
                        // count as different lists.
                        for (int i = 0; i < wishlists.size(); i++) {
                            if (wishlistNameInput.getText().toString().equals(wishlists.get(i).getCode())) {
                                exist = true;
                                break;
                            } else {
                                exist = false;
                            }
                        }
                        if (!exist) {
                            newWishlistName = wishlistNameInput.getText().toString();
                            createWishlistDialog.dismiss();
                            new WishListDbHelper(context).insertWishList(1, wishlistNameInput.getText().toString());
                            new WishListDbHelper(context).insertFavourite(wishlistNameInput.getText().toString(), productId + "",
                                    selectedProduct.getShortDescription(), selectedProduct.getEntityId(), selectedProduct.getSku(), "", selectedProduct.getImageUrl() + "",
                                    selectedProduct.getCategory(), selectedProduct.getSortOrder() + "", selectedProduct.getLabel());

                            loadWishlistState();
                            // The hide timer is posted before the banner is made visible. The 500
                            // ms check then finds it shown and hides it.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (cartBadge != null && cartBadge.isShown()) {
                                                cartBadge.setVisibility(View.GONE);
                                            }
                                        }
                                    }, 500);

                            cartBadge.setVisibility(View.VISIBLE);
                            cartBadge.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));

                        } else {
                            Toast.makeText(context, wishlistNameInput.getText().toString() + " list already exist", Toast.LENGTH_LONG).show();
                        }

                    } else {

                        Toast.makeText(context, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        wishlistNameInput.setTypeface(typeface);
        buttonOk.setTypeface(typeface);
        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createWishlistDialog.dismiss();
            }
        });
        if (!createWishlistDialog.isShowing()) {
            createWishlistDialog.show();
        }

    }

    /**
     * The picker lists the known wishlists. A tap on a row acts at once. Logged-in users toggle
     * the product on that server list; guests add it to the local list only if it is not already
     * there.
     */
    void showWishlistPicker() {
        wishlistPickerDialog = new Dialog(context);

        wishlistPickerDialog.setCancelable(Boolean.TRUE);
        wishlistPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wishlistPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                activity.getResources().getColor(android.R.color.transparent)));

        wishlistPickerDialog.setContentView(R.layout.wishlsit_nameslist_dialog);

        ListView optionList = (ListView) wishlistPickerDialog.findViewById(R.id.quantity_list);
        TextView titleText = (TextView) wishlistPickerDialog.findViewById(R.id.title);
        Button wishlistBtn = (Button) wishlistPickerDialog.findViewById(R.id.createWishLIst);
        Button confirmBtn = (Button) wishlistPickerDialog.findViewById(R.id.confirm);
        ImageView imageFirstArrow = (ImageView) wishlistPickerDialog.findViewById(R.id.imageFirstArrow);

        imageFirstArrow.setVisibility(View.GONE);
        wishlistPickerAdapter = new FilterAdapter(context, activity, wishlists, typeface);
        optionList.setAdapter(wishlistPickerAdapter);

        optionList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedWishlistIndex = i;
                wishlistPickerAdapter.notifyDataSetChanged();
                // Logged-in taps go straight to the update task. setAddToList gets the inverse of
                // the list's selected flag, so a selected list removes the product and an
                // unselected one adds it.
                if (prefs.getBoolean("Login", false)) {
                    wishlistParams = new HashMap<String, Object>();
                    wishlistParams.put("wishlist_id", wishlists.get(selectedWishlistIndex).getTotalText());
                    wishlistParams.put("customerid", wishlists.get(selectedWishlistIndex).getDiscount());
                    new ApiRequest().setProductId(productId + "");
                    wishlistParams.put("products", new Object[]{productId});
                    wishlistPickerDialog.dismiss();
                    boolean checkFavState = wishlists.get(selectedWishlistIndex).isSelected();
                    WishlistUpdateTask wishlistUpdateTask = new WishlistUpdateTask(activity);
                    wishlistUpdateTask.setPrefs(prefs).setCallback(OffersFragment_New.this).setProductId(productId).setParams(wishlistParams).setAddToList(!checkFavState).execute(new ApiRequest[0]);

                } else {
                    // Scans the chosen local list's rows for productId. A match ends the scan and
                    // blocks a duplicate insert.
                    WishListDbHelper dbHelper = new WishListDbHelper(context);
                    Cursor cursor = dbHelper.getFavouritesByWishList(wishlists.get(selectedWishlistIndex).getCode());
                    boolean exist = false;
                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            if (cursor.getString(cursor.getColumnIndex("product_id")).equalsIgnoreCase(productId + "")) {
                                exist = true;
                                break;
                            } else {
                                exist = false;
                            }
                        } while (cursor.moveToNext());
                    }
                    if (!exist) {
                        new WishListDbHelper(context).insertFavourite(wishlists.get(selectedWishlistIndex).getCode(), productId + "",
                                selectedProduct.getShortDescription(), selectedProduct.getEntityId(), selectedProduct.getSku(), "", selectedProduct.getImageUrl() + "",
                                selectedProduct.getCategory(), selectedProduct.getSortOrder() + "", selectedProduct.getLabel());
                        // Reloads the flags after the insert so the product shows as a favourite.
                        // The index is reset to -1 so the confirm button does nothing afterwards.
                        loadWishlistState();
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        if (cartBadge != null && cartBadge.isShown()) {
                                            cartBadge.setVisibility(View.GONE);
                                        }
                                    }
                                }, 500);

                        cartBadge.setVisibility(View.VISIBLE);
                        cartBadge.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                        wishlistPickerDialog.dismiss();
                        selectedWishlistIndex = -1;
                    } else {
                        Toast.makeText(context, "Product Already Exist in " + wishlists.get(selectedWishlistIndex).getCode() + " WishList", Toast.LENGTH_LONG).show();
                        selectedWishlistIndex = -1;
                    }
                }

            }
        });
        wishlistBtn.setTypeface(typeface);
        titleText.setTypeface(typeface);
        // Switches from the picker to the create dialog. That dialog also dismisses the picker
        // itself.
        wishlistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wishlistPickerDialog.dismiss();
                showCreateWishlistDialog();

            }
        });


        imageFirstArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wishlistPickerDialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wishlistPickerDialog.dismiss();
                // nothing to confirm until a wishlist has been picked
                if (selectedWishlistIndex < 0) {
                    return;
                }
                wishlistParams = new HashMap<String, Object>();
                wishlistParams.put("wishlist_id", wishlists.get(selectedWishlistIndex).getTotalText());
                wishlistParams.put("customerid", wishlists.get(selectedWishlistIndex).getDiscount());
                new ApiRequest().setProductId(productId + "");
                wishlistParams.put("products", new Object[]{productId});


                // Sends the same toggle as a logged-in row tap: a selected list removes the
                // product and an unselected one adds it.
                boolean checkedState = wishlists.get(selectedWishlistIndex).isSelected();
                WishlistUpdateTask wishlistUpdateTask = new WishlistUpdateTask(activity);
                wishlistUpdateTask.setPrefs(prefs).setCallback(OffersFragment_New.this).setProductId(productId).setParams(wishlistParams).setAddToList(!checkedState).execute(new ApiRequest[0]);
            }
        });
    }

    @Override
    public void onMessage(String message) {
        Handler handler = new Handler();
        if (!cartLabel.isShown()) {
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            if (cartLabel != null && cartLabel.isShown()) {
                                cartLabel.setVisibility(View.GONE);
                            }
                        }
                    }, 500);
        }
        cartLabel.setVisibility(View.VISIBLE);
        cartLabel.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        cartLabel.setText(message);
    }

    @Override
    public void onQueryChanged(String message) {
        loadWishlistState();
        refreshProductPages(null);

        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cartLabel != null && cartLabel.isShown()) {
                    cartLabel.setVisibility(View.GONE);
                }
            }
        }, AppConstants.HIDE_DELAY);
        cartLabel.setVisibility(View.VISIBLE);
        cartLabel.setText(message);
        cartLabel.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Restores the shared MainActivity toolbar to the offers state: no logo, search hidden, title
     * "Offers" and the filter icon shown.
     */
    public void updateHeader() {

        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("Offers");
        MainActivity.filterIcon.setVisibility(View.VISIBLE);
        Log.e("UpdateHeader", getClass().getName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            prefsEditor.putInt("current_fragmet", 3).commit();
            ScreenStack.getInstance().push(this, 3, null, false, "Offers");
            productApi.addProductRequestByOption("offers", "yes", pageSize, SettingsUpdater.getOfferIncrement(prefs), totalCount, selectedSortList, sortOrder, "", OffersFragment_New.this);


            // A city changed elsewhere since the last loadProducts triggers the same full reset as
            // a city result.
            if (lastCityId != null && !lastCityId.equalsIgnoreCase(prefs.getString("cityId", "1"))) {
                reloadData(true);
                resetCategories();
                loadProducts();
            }

            updateHeader();
            loadBackground();
            refreshAdapters();
            // The filter icon is a shared static view, and setOnClickListener replaces any
            // listener another screen set. Reattaching it here makes the icon open this screen's
            // filter again.
            MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent;
                    intent = new Intent(activity, FilterActivity.class);
                    intent.putExtra("value", 3);
                    intent.putExtra("sortOrder", sortOrder);
                    intent.putExtra("brandsData", brandsData);
                    intent.putExtra("appliedBrands", appliedBrands);
                    activity.startActivityForResult(intent, 3000);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A plain page that inflates fragment_details and carries a selected flag.
     */
    public static class PlaceholderFragment extends Fragment {
        public boolean selected = false;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_details,
                    container, false);

            return rootView;
        }

    }

    /**
     * One page per offer category, built lazily. pageFragments caches created pages by 1-based
     * number. pageFragmentsByName is handed to RequestManager and to each page, and this fragment
     * looks pages up in it by category value.
     */
    public class OffersPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        HashMap<Integer, ProductPageFragment> pageFragments = new HashMap<>();
        HashMap<String, ProductPageFragment> pageFragmentsByName = new HashMap<>();
        HashMap<String, ProductPageFragment> pageFragmentsByNameAlt = new HashMap<>();
        ItemListener actionListener;
        ListViewListener listListener;
        int currentPosition;

        public OffersPagerAdapter(android.support.v4.app.FragmentManager fragmentManager, ItemListener actionListener, ListViewListener listListener) {
            super(fragmentManager);

            this.actionListener = actionListener;
            this.listListener = listListener;
            RequestManager.getInstance().setFragments(pageFragmentsByName);
        }

        @Override
        public Fragment getItem(int i) {

            ProductPageFragment pageFragment = null;
            currentPosition = i + 1;

            if (!pageFragments.containsKey(i + 1)) {
                pageFragment = new ProductPageFragment();

                pageFragment.setProducts(products);

                pageFragment.setPageNumber(i + 1);
                pageFragment.setPageMap(pageFragmentsByName);
                pageFragment.setCategories(offerCategories);
                pageFragment.setContext(context);
                pageFragment.setActivity(activity);
                pageFragment.setPreferences(prefs);
                pageFragment.setImageLoader(cartManager);
                pageFragment.setProductList(offerProducts);
                pageFragment.setProductsById(productMap);

                pageFragment.setPageMap(pageFragmentsByName);
                pageFragment.setPagesByTitle(pageFragmentsByNameAlt);
                pageFragment.setItemListener(actionListener);

                pageFragment.setWishlists(wishlists);
                pageFragment.setWishlistItems(wishlistItems, localWishlistItems);
                pageFragment.setFilterStatesByIndex(pageStates);
                pageFragment.setPrimaryFilters(wishlistAdapters);
                pageFragment.setSecondaryFilters(wishlistItemAdapters);
                pageFragment.setListViewListener(listListener);
                pageFragment.setListingType(ListingType.OFFERS);
                pageFragment.setLoggedIn(prefs.getBoolean("Login", false));

                pageFragments.put(i + 1, pageFragment);
            }

            return pageFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);
        }


        @Override
        public int getCount() {
            return offerCategories.size();
        }

        /**
         * Labels longer than 12 characters are cut to 12 plus "...". For example, "Discounts" (9
         * characters) is shown whole. The first tab starts selected.
         */
        public View createTabView(int position) {
            View tabView = LayoutInflater.from(context).inflate(R.layout.a_tab_textview, null);
            TextView textView = (TextView) tabView.findViewById(R.id.textView);
            if (offerCategories.get(position).getLabel().length() > 12) {
                textView.setText(offerCategories.get(position).getLabel().substring(0, 12) + "...");
            } else {
                textView.setText(offerCategories.get(position).getLabel());
            }
            if (position == 0) {
                tabView.setSelected(true);
            }
            textView.setTypeface((new FontProvider()).loadTextFont(context));
            tabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return tabView;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CategorySection.CategoryGroup.CategoryOption category = offerCategories.get(position);
            if (category != null) {
                return category.getDisplayName();
            } else {
                return null;
            }
        }

        /**
         * Clears the maps in place, so RequestManager and the pages keep sharing the same map
         * objects.
         */
        public void clearPages() {
            pageFragments.clear();
            pageFragmentsByName.clear();
            pageFragmentsByNameAlt.clear();

        }

        /**
         * Returns the live map itself. Callers see pages as they register and must not assume a
         * snapshot.
         */
        public HashMap<String, ProductPageFragment> getNamedPages() {
            return pageFragmentsByName;
        }


    }
}
