/*
 * Shows one category's products as swipeable tabs, with one ProductPageFragment per category
 * option, and lets the user put a product into a wishlist. onCreateView reads the arguments, wires
 * the shared toolbar icons owned by MainActivity, builds the pager adapter and then calls loadData
 * followed by loadProducts. RequestManager answers through onItemsLoaded, which appends to
 * loadedProducts, builds the tabs from the first non-empty batch and caches both lists in
 * ScreenStack under listingId. Every page receives this fragment's own lists and maps, so clearing
 * or refilling them here changes what all pages see. Wishlist actions use the server tasks when
 * the "Login" preference is true and WishListDbHelper when it is false, and results from the
 * filter and city screens trigger a full reload.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.FilterActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.WishlistFetchTask;
import com.app.zipin.api.WishlistUpdateTask;
import com.app.zipin.imageloader.CacheManager;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.dao.CategorySection;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.data2.Product;
import com.app.zipin.data2.WishListDbHelper;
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
import com.app.zipin.util.ScreenEntry;
import com.app.zipin.util.ScreenStack;
import com.app.zipin.util.SettingsUpdater;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listing screen that receives product batches, page events and wishlist events through the three
 * listener interfaces it implements. The host activity must also implement PositionCallback,
 * because onAttach throws otherwise.
 */
public class ProductsFragment extends android.support.v4.app.Fragment implements CartListener, ListViewListener, ItemListener {

    /**
     * categoryId is either "category" or "banner", as chosen in onCreateView. listingId is sent
     * with every product request and is also the ScreenStack cache key.
     */
    String categoryId, listingId, productName, productsNameField;
    public Product selectedProduct;
    /**
     * Static label that flashes a short message and hides itself again after a delay. Because it
     * is static, it always points at the view from the most recent onCreateView.
     */
    public static TextView cartCountView;
    TextView cartTextView;
    private static int unusedFlag = 0;
    private static int staticIndex = 0;
    Context appContext;
    public RequestManager dataManager;
    Context themeContext;
    Activity hostActivity;
    public static View rootView;
    Bundle arguments;
    ProgressDialog loadingDialog;
    private String cityId;
    CacheManager configManager;
    private int pageOffset = 0;
    /**
     * Starts at 10, then is overwritten by "endIndex" from each response; onHiddenChanged uses it
     * as the start offset of the next request.
     */
    private int pageLimit = 10;
    /**
     * Set from "totalCount" in each response; a value below 1 closes the loader in onItemsLoaded.
     */
    int totalCount;
    private boolean hasMorePages = true;
    /**
     * Reset to false whenever a 2001 result comes back with RESULT_OK.
     */
    public static boolean wishlistChanged = false;

    public FilterState currentPage = null;
    /**
     * Emptied on every loadData call.
     */
    private HashMap<String, ArrayList<Product>> pageProductLists = new HashMap<>();
    private View emptyPageView = null;

    /**
     * Created with the fragment on the thread that builds it and used to schedule the delayed hide
     * in onQueryChanged.
     */
    Handler mainHandler = new Handler();
    /**
     * Named wishlists that back the picker dialog, filled by parseWishlists; entries whose
     * wishlistId is "0" are left out.
     */
    ArrayList<CartSummary> wishlists = new ArrayList<>();
    /**
     * -1 means no sort was chosen; together with an empty selectedList it makes the filter icon
     * show the unfilled drawable.
     */
    int sortOrder= -1;
    String selectedList = "";
    String fragmentName;
    String wishlistName;
    String customerId;
    String wishlistId;
    /**
     * brandsData holds the layered_filters JSON and is filled only while it is still empty.
     * appliedBrands is replaced on every response. Both are sent to FilterActivity.
     */
    String brandsData = "";
    String appliedBrands = "";
    /**
     * selectedTabIndex starts from the "sub_cat_position" argument and follows onPageSelected;
     * refreshCart reads the current tab through it.
     */
    public int selectedTabIndex = 0, listPosition=0;
    Toolbar toolbar = null;
    /**
     * Static, so every page built by the adapter shares the loader created in the latest
     * onCreateView.
     */
    static ImageLoader productDatabase;
    String bannerImageUrl = "";
    int unusedCounter = 0;
    /**
     * Reused for every logged-in wishlist creation; both keys are overwritten each time.
     */
    public HashMap<String, String> wishlistParamsMap = new HashMap<>();
    /**
     * productId holds the position delivered to onItemSelected, and that value is what wishlist
     * requests and database lookups send as the product id. selectedWishlistIndex is -1 while no
     * list is chosen in the picker.
     */
    int productId, selectedWishlistIndex = -1;
    Dialog addWishlistDialog, wishlistPickerDialog;
    HashMap<String, Object> wishlistParams;
    FilterAdapter wishlistPickerAdapter;
    EditText wishlistNameInput;
    /**
     * Loaded from FontProvider in onCreateView and applied to dialog and tab text.
     */
    public static Typeface fontTypeface;
    /**
     * The "ZIPIN" private preferences, assigned in onCreate, which always runs before onCreateView
     * reads them.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private static final String TAG = ProductsFragment.class.getSimpleName();
    static ListView listView = null;
    /**
     * Created by initMaps, handed to each page, and emptied by loadData.
     */
    private HashMap<String, FilterState> pageFilterMapA, pageFilterMapB;

    /**
     * Static, so the wishlistItems rebuilt by loadWishlist are shared with every instance and
     * every page.
     */
    public static ArrayList<CartItem> wishlistsCache = new ArrayList<>(), wishlistItems = new ArrayList<>();
    public static ArrayList<String> cityNames = new ArrayList<String>();
    public static TabLayout tabLayout;
    private ViewPager viewPager;
    private ProductsFragment.ProductPagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    public LinearLayout emptyView;
    static List<Object> tabItems;
    /**
     * productList, cartItems and categoryTabs are passed to pages by reference. categoryTabs also
     * drives the adapter's getCount, and cartItems holds the local favourites read by
     * loadLocalCart.
     */
    public ArrayList<Product> productList = new ArrayList<>();
    public ArrayList<CartItem> cartItems = new ArrayList<>();
    public ArrayList<CategorySection.CategoryGroup.CategoryOption> categoryTabs = new ArrayList<>();
    /**
     * loadedProducts grows by each batch in onItemsLoaded. loadedCategories keeps a copy of the
     * first non-empty tab list.
     */
    private ArrayList<Product> loadedProducts = new ArrayList<>();
    private ArrayList<CategorySection.CategoryGroup.CategoryOption> loadedCategories = new ArrayList<>();
    /**
     * Both maps are created by initMaps and given to each page when it is built.
     */
    private HashMap<Integer, Product> pageProductMap;
    private HashMap<Integer, FilterState> pageIntMap;
    /**
     * Assigned in onAttach and cleared in onDetach.
     */
    private PositionCallback fragmentListener;
    private String fragmentParam1;
    private String fragmentParam2;
    /**
     * City id recorded by loadProducts; onHiddenChanged compares it with the current preference to
     * decide whether to reload.
     */
    String previousCityId;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; all inputs
     * arrive through getArguments.
     */
    public ProductsFragment() {
        // Required empty public constructor
    }

    /**
     * Called from onItemsLoaded once categoryTabs has been filled from the first batch. It shows
     * the pager instead of the empty view and binds the tabs to the pages.
     */
    private void setupViewPager() {
        viewPager.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);


        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the number of tabs keeps every page alive, so pages stay in
        // the page map while the user swipes away from them.
        viewPager.setOffscreenPageLimit(categoryTabs.size());
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // Custom tab views must be set after setupWithViewPager, because that call rebuilds the
        // tabs from the adapter's titles and would replace views set earlier.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }

        tabLayout.requestFocus();
        // The scrollable mode set last is the one that stays in effect; the fixed mode applied
        // above is overridden here.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Kept so that refreshCart can look up the selected tab.
                selectedTabIndex = position;

                // The tab's value is the key into the page map. A page that has not registered yet
                // counts the same as an empty one.
                String selectedCategory = categoryTabs.get(position).getValue();
                // Show the loader while the page of the selected tab has no products yet
                if (!pagerAdapter.getPageMap().containsKey(selectedCategory) || pagerAdapter.getPageMap().get(selectedCategory).getAdapter().getCount() == 0) {


                    // The RequestManager singleton is fetched lazily here. restoreCartRequest is
                    // called only when hasCart reports false.
                    if (dataManager == null) {
                        dataManager = RequestManager.getInstance();
                    }
                    if (!dataManager.hasCart()) {
                        dataManager.restoreCartRequest();
                    }

                    // Closing the old dialog before replacing the reference prevents an earlier
                    // loader from staying on screen with no way to reach it. onFirstLoad closes
                    // the new one when this tab reports its first load.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
                    progressDialog.setCancelable(true);

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * For every page whose adapter is still empty, this calls restoreCartRequest on
     * RequestManager, then passes the items to updatePages. With null items it only redraws the
     * pages.
     */
    private void refreshCart(ArrayList<Product> items) {

        if (categoryTabs.size() > 0) {
            ScreenStack screenStack = ScreenStack.getInstance();
            String currentTab = categoryTabs.get(selectedTabIndex).getValue();


            for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getPageMap().entrySet()) {
                if (entry.getValue().getAdapter().getCount() == 0) {

                    if (dataManager == null) {
                        dataManager = RequestManager.getInstance();
                    }
                    dataManager.restoreCartRequest();


                }
            }
        }


        // updatePages skips setProducts when items is null, so the pages keep their current data.
        updatePages(items);

    }


    @Override
    public void onResume() {
        Log.d(TAG, "Inside on Resume");
        super.onResume();
    }


    /**
     * Relies on onCreate having already set prefs, prefsEditor and dataManager. The order below
     * matters: initMaps runs before the adapter exists, loadData runs before loadProducts, and the
     * request is sent last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        themeContext = getActivity();
        // Stored in a static field, so it refers to the view of the latest instance.
        rootView = inflater.inflate(R.layout.fragment_products_2, container, false);
        arguments = getArguments();
        fontTypeface = new FontProvider().loadTextFont(getActivity());

        productsNameField = arguments.getString("MainProductsNameField");
        fragmentName = arguments.getString("fragmentName");
        // With a non-empty "banner" argument, the request switches to banner mode. For example,
        // banner "x" gives categoryId "banner" and listingId "x"; otherwise listingId comes from
        // "productId".
        categoryId = "category";
        listingId = arguments.getString("productId");
        if ((arguments.getString("banner", null) != null) && !(arguments.getString("banner", null).equalsIgnoreCase("")) ) {
            categoryId="banner";
            listingId = arguments.getString("banner", null);
        }
        productName = arguments.getString("MainProductName");
        // Both positions default to 0 when the arguments do not contain them.
        selectedTabIndex = arguments.getInt("sub_cat_position", 0);
        listPosition = arguments.getInt("list_position", 0);
        sortOrder= -1;
        Log.e("--------","========="+productName);
        // commit writes synchronously, so the key is stored before the rest of setup runs.
        prefs.edit().putString("selectedId", productName).commit();
        appContext = getActivity();
        hostActivity = getActivity();
        dataManager.setContext(appContext);
        dataManager.setPreferences(prefs);
        // initMaps must come before loadData, which clears two of these maps, and before any page
        // is created, since getItem hands all four maps over.
        initMaps();

        // Uses the application context, so the loader is not tied to this activity instance.
        productDatabase = new ImageLoader(hostActivity.getApplicationContext());

        fontTypeface = new FontProvider().loadTextFont(getActivity());


        CartHelper ch = new CartHelper();
        ch.startDatabaseSync(appContext, "ProductListing Screen - Android");


        // Loads wishlist state before any products are requested. On a fresh instance
        // loadedProducts is still empty here, so the logged-out branch only fills cartItems.
        loadWishlist();
        // The filter icon belongs to MainActivity and is shared, so its listener is bound again to
        // this listing. It passes the current sort, the brands JSON and the applied filters along.
        MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(hostActivity, FilterActivity.class);
                i.putExtra("value", 1);
                i.putExtra("sortOrder", sortOrder);
                i.putExtra("brandsData", brandsData);
                i.putExtra("appliedBrands", appliedBrands);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // Started through the host activity, so request code 2000 arrives at the
                // activity's onActivityResult. The 2000 branch below runs only if the activity
                // forwards that result here.
                hostActivity.startActivityForResult(i, 2000);
                }
        });

        MainActivity.editCityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the navigation drawer first, so the city list does not open over it.
                if (MainActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    MainActivity.drawerLayout.closeDrawer(GravityCompat.START);
                }
                Intent it1 = new Intent(hostActivity,
                        CitiesActivity.class);
                it1.putExtra("fromMainActivity", false);
                try {
                    // Started through the fragment, so the result with code 104 comes back to this
                    // fragment's onActivityResult.
                    startActivityForResult(it1, 104);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Built here but not shown; the visible loader is the separate progressDialog field.
        loadingDialog = new ProgressDialog(themeContext);
        loadingDialog.setMessage("Loading...");


        // Points at MainActivity's badge until onCreateOptionsMenu replaces it with the menu's own
        // view.
        cartTextView = MainActivity.cartBadge;

        // The child fragment manager makes the pages belong to this fragment. The adapter's
        // constructor also registers its page map with RequestManager.
        pagerAdapter = new ProductsFragment.ProductPagerAdapter(getChildFragmentManager(),
                this, this);


        viewPager = (ViewPager)
                rootView.findViewById(R.id.container);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs123456);
        emptyView = (LinearLayout) rootView
                .findViewById(R.id.productsavailable);
        // Removes tabs left over from an earlier view; setupViewPager adds them again after the
        // first batch arrives.
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabTextColors(Color.WHITE, Color.YELLOW);
        tabLayout.setSelectedTabIndicatorColor(appContext.getResources()
                .getColor(R.color.colorPrimary));
        // Static list reset for every new view.
        tabItems = new ArrayList<>();

        cartCountView = (TextView) rootView.findViewById(R.id.cartLayout12r12);


        setActionBarForProducts();


        // Starts from the unfilled filter icon, matching the sortOrder of -1 set above.
        Glide.with(themeContext).load(Integer.valueOf(R.drawable.unfilledfilter))
                .placeholder(R.drawable.unfilledfilter).skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(MainActivity.filterIcon);


        // updateBanner builds the header and tab image URLs from this value.
        bannerImageUrl = arguments.getString("BackGroundImage");
        updateBanner();


        ScreenStack screenStack = ScreenStack.getInstance();

        // Registers this screen with ScreenStack under the current tab index, together with its
        // arguments.
        screenStack.push(this, screenStack.getTabIndex(), arguments, false, this.fragmentName);

        // Copies the current city into "DummyCityId", with an empty string when no city is stored.
        prefs.edit().putString("DummyCityId",prefs.getString("cityId", "")).commit();

        // loadData(true) empties the lists and the cache first. That way loadProducts starts from
        // offset 0, and onItemsLoaded finds no tabs and builds them.
        loadData(true);

        loadProducts();

        // Drops the "current_fragmet" key from preferences.
        prefsEditor.remove("current_fragmet").commit();


        return rootView;
    }


    /**
     * Redraws every registered page without changing its data.
     */
    public void refreshPageAdapters() {
        for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getPageMap().entrySet()) {
            ProductPageFragment fragment = entry.getValue();
            fragment.getAdapter().notifyDataSetChanged();
        }


    }


    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        if (request == 2001) {
            getActivity();
            if (response == Activity.RESULT_OK) {

                // Both extras default to -1. Only when a child position comes back does the
                // current page's adapter receive onRangeChanged.
                int position = data.getIntExtra("position", -1);
                int childPosition = data.getIntExtra("SelectedChildProductPosition", -1);


                if (childPosition != -1) {
                    // The page map is keyed by tab value, so the current pager index is first
                    // turned into its tab.
                    int index_position1 = viewPager.getCurrentItem();
                    String currentTab1 = categoryTabs.get(index_position1).getValue();
                    if (pagerAdapter.getPageMap().containsKey(currentTab1)) {
                        pagerAdapter.getPageMap().get(currentTab1).getAdapter().onRangeChanged(position, childPosition);
                    }
                }


                setActionBarForProducts();
                updateBanner();

                wishlistChanged = false;

            }
        } else if (request == 2000) {


            prefsEditor.remove("current_fragmet").commit();
            setActionBarForProducts();
            getActivity();
            // A response code of 1 restores the toolbar without reloading anything.
            if (response == 1) {
                Log.e("=========", "--------------------Jordan Reyes----123456789---");

            } else {


                // With no data returned, the previous sortOrder and selectedList stay in place.
                if (data != null) {
                    Log.e("=========", "--------------------Jordan Reyes-------" + data.getExtras().getString("selectedSort"));
                    sortOrder=data.getExtras().getInt("selectedSortValue",-1);
                    selectedList=data.getExtras().getString("selectedList","");
                }

                // The icon shows as filled when either a sort or a list is set. For example,
                // sortOrder 2 with an empty list gives the filled drawable.
                if (sortOrder == -1 && selectedList.equalsIgnoreCase("")) {
                    Glide.with(themeContext)
                            .load(Integer.valueOf(R.drawable.unfilledfilter))
                            .placeholder(R.drawable.unfilledfilter).skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
                } else {
                    Glide.with(themeContext)
                            .load(Integer.valueOf(R.drawable.filter))
                            .placeholder(R.drawable.filter).skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
                }

                // Full reload. loadData empties the lists and cache, resetTabs empties the tabs
                // and pages, and loadProducts asks for offset 0 with the new sort and list.
                // onItemsLoaded then rebuilds the tabs.
                loadData(true);
                resetTabs();
                loadProducts();
                updateBanner();

            }


        } else if (request == 104) {   // CITY SELECTION REQUEST
            if (response == Activity.RESULT_OK) {
                Log.e("==========", "=========Reyes Jordan===1");

                Glide.with(themeContext)
                        .load(Integer.valueOf(R.drawable.unfilledfilter))
                        .placeholder(R.drawable.unfilledfilter).skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);

                // Reads the city stored in preferences, defaulting to "1", and then reloads the
                // listing the same way a filter change does.
                cityId = prefs.getString("cityId", "1");


                loadData(true);
                resetTabs();
                loadProducts();
                updateBanner();

            }
        }
    }

    @Override
    public void onItemSelected(int position, Product selProduct) {
        productId = position;
        selectedProduct = selProduct;
        if (wishlists.size() > 0)
            showWishlistDialog(wishlists);
        else
            showAddWishlistDialog();

        updateBanner();

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        if (context instanceof PositionCallback) {
            fragmentListener = (PositionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_details, menu);
        // From here on, cartTextView refers to the hotlist_hot view inside the cart menu item.
        cartTextView = (TextView) menu.findItem(R.id.cart_products).getActionView().findViewById(R.id.hotlist_hot);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    private static int counter = 0;

    @Override
    public void onFirstLoad(ListView view, String tabTitle) {
        if (view != null && tabTitle != null) {
            if (categoryTabs != null && categoryTabs.size() > 0) {
                for (int i = 0; i < categoryTabs.size(); i++) {
                    if (categoryTabs.get(i).getValue().equalsIgnoreCase(tabTitle)) {
                        if (viewPager.getCurrentItem() == i && progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                }
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

        } else {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

    }

    @Override
    public void onReload(ListView view, String tabTitle) {

    }

    /**
     * Gives the items to each page adapter when they are non-null, switches pages that have rows
     * to their product list, and then redraws them.
     */
    void updatePages(ArrayList<Product> updatedItems) {
        for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getPageMap().entrySet()) {
            ProductPageFragment fragment = entry.getValue();
            if (updatedItems != null)
                fragment.getAdapter().setProducts(updatedItems);
            if (fragment.getAdapter().getCount() > 0)
                fragment.showProducts();
            fragment.getAdapter().notifyDataSetChanged();
        }

    }

    @Override
    public void onItemsLoaded(ArrayList<Product> loadedData, ArrayList<CategorySection.CategoryGroup.CategoryOption> tabOffers, JSONObject obj) {

        try {
            // A missing key keeps the previous value, because the JSONException is swallowed.
            pageLimit = Integer.parseInt(obj.getString("endIndex"));
        } catch (JSONException e) {
        }

        try {
            totalCount = Integer.parseInt(obj.getString("totalCount"));
        } catch (JSONException e) {
        }

        // This block runs only while brandsData is empty, so once a brands list is stored, later
        // responses leave it unchanged.
        if (brandsData.equalsIgnoreCase("")) {
            try {
                JSONObject layered_filters = obj.getJSONObject("layered_filters");

                JSONArray brands = layered_filters.getJSONArray("brands");
                // The whole layered_filters object is kept, but only when its brands array has at
                // least one entry.
                if (brands.length() > 0) {
                    brandsData = layered_filters.toString();
                } else {
                    brandsData = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        try {
            // When applied_filters is missing, appliedBrands is cleared to an empty string.
            JSONObject applied_data = obj.getJSONObject("applied_filters");
            appliedBrands = applied_data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            appliedBrands = "";

        }

        if (loadedData.size() > 0) {
            // The size before appending tells the first batch (0) apart from later ones.
            int oldItemSize = loadedProducts.size();

            for (int i = 0; i < loadedData.size(); i++) {

                loadedProducts.add(loadedData.get(i));

            }


            // Only the first non-empty batch creates tabs and sets up the pager, because
            // categoryTabs is empty only until then.
            if (categoryTabs.size() < 1) {
                for (int i = 0; i < tabOffers.size(); i++) {

                    categoryTabs.add(tabOffers.get(i));
                }

                setupViewPager();
            }
            if (loadedCategories.size() < 1) {
                for (int i = 0; i < tabOffers.size(); i++) {

                    loadedCategories.add(tabOffers.get(i));
                }
            }


            // For later batches, only the new items go to updatePages, which hands them to each
            // page adapter's setProducts. Pages built for the first batch were given
            // loadedProducts directly.
            if (oldItemSize > 0) {
                refreshCart(loadedData);
            }

        } else {

            // An empty batch shows the "no products" view only when nothing was loaded before.
            if (loadedProducts.size() < 1) {
                viewPager.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }


        }


        // If the current page still has no rows, restoreCartRequest is called when no cart is
        // held; if the held cart is empty, the loader is closed. Any exception, such as having no
        // tab or no registered page yet, also closes the loader.
        try {
            int index_position1 = viewPager.getCurrentItem();
            String currentTab1 = categoryTabs.get(index_position1).getValue();
            if (pagerAdapter.getPageMap().get(currentTab1).getAdapter().getCount() == 0) {
                if (!dataManager.hasCart()) {
                    dataManager.restoreCartRequest();
                } else {
                    if (dataManager.isCartEmpty()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // A total below 1 means nothing is left to wait for, so the loader is closed.
        if (totalCount < 1 && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }


        ScreenStack screenStack = ScreenStack.getInstance();

        // Caching under listingId lets loadData(false) restore these same lists without a new
        // request.
        screenStack.cacheItems(listingId, loadedProducts);
        screenStack.cacheOffers(listingId, categoryTabs);


    }


    /**
     * Rebuilds wishlists from the "wishlistInfo" array. Each CartSummary gets the list name as
     * code, the wishlistId as totalText, the customerId as discount and the items JSON as name. A
     * JSON error partway through keeps the entries added so far, and a missing array leaves the
     * old list untouched.
     */
    public void parseWishlists(JSONObject response) {

        try {

            JSONArray wishlistArray = response.getJSONArray("wishlistInfo");
            wishlists.clear();
            for (int i = 0; i < response.getJSONArray("wishlistInfo").length(); i++) {
                CartSummary cartSummary = new CartSummary();
                cartSummary.setCode(wishlistArray.getJSONObject(i).getString("wishlistName"));
                cartSummary.setTotalText(wishlistArray.getJSONObject(i).getString("wishlistId"));
                cartSummary.setDiscount(wishlistArray.getJSONObject(i).getString("customerId"));
                cartSummary.setName(wishlistArray.getJSONObject(i).getJSONArray("items").toString());
                // Entries whose wishlistId is "0" are not added to the picker list.
                if (!wishlistArray.getJSONObject(i).getString("wishlistId").equalsIgnoreCase("0"))
                    wishlists.add(cartSummary);

            }
            if (wishlists.size() > 0) {
                // Stop at the first wishlist that is already selected
                for (int i = 0; i < wishlists.size() && !wishlists.get(i).isSelected(); i++) {
                    // The name is compared case-insensitively. For example, [A, Favourites, B]
                    // with nothing selected ends with only Favourites marked, and the loop runs to
                    // the end.
                    if (wishlists.get(i).getCode().equalsIgnoreCase("Favourites")) {
                        wishlists.get(i).setSelected(true);
                    }

                }


            }

        } catch (JSONException e) {

        } catch (Exception e) {

        }
    }


    /**
     * With refresh, or when nothing is cached, this empties the lists and the cache and calls
     * onLoaded on every page. Otherwise it replaces the fields with the cached list objects, which
     * pages built earlier do not hold. In both cases, the page maps are emptied, which needs
     * initMaps to have run first.
     */
    public void loadData(boolean refresh) {
        ScreenStack screenStack = ScreenStack.getInstance();


        if (!screenStack.hasCache(listingId) || refresh) {
            loadedProducts.clear();
            categoryTabs.clear();
            screenStack.clearCache(listingId);
            refreshPages();
        } else {
            loadedProducts = screenStack.getCachedItems(listingId);
            categoryTabs = screenStack.getCachedOffers(listingId);
        }

        pageProductLists.clear();
        pageFilterMapA.clear();
        pageFilterMapB.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's home arrow behaves like the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * pagerAdapter stays null until onCreateView creates it, so calling this earlier does nothing.
     */
    void refreshPages() {
        if (pagerAdapter != null) {
            for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getPageMap().entrySet()) {
                ProductPageFragment fragment = entry.getValue();
                fragment.getAdapter().onLoaded();
            }
        }

    }

    /**
     * With categoryTabs empty, getCount returns 0, so the notify empties the pager until
     * onItemsLoaded refills the tabs.
     */
    public void resetTabs() {


        categoryTabs.clear();
        pagerAdapter.clearPages();
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a fresh listing. It records the city for onHiddenChanged, clears loadedProducts and
     * the manager's cart, shows the loader, and asks for the first batch starting at 0. The batch
     * size comes from SettingsUpdater. The reply comes back to onItemsLoaded through the listener
     * passed last.
     */
    public void loadProducts() {

        dataManager = RequestManager.getInstance();
        dataManager.setContext(themeContext);
        dataManager.setPreferences(prefs);

        ScreenStack screenStack = ScreenStack.getInstance();
        previousCityId=prefs.getString("cityId","1");
        loadedProducts.clear();
        dataManager.clearCart();
        int increment = SettingsUpdater.getProductIncrement(prefs);

        // Closed by onFirstLoad or by one of the checks in onItemsLoaded.
        progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
        progressDialog.setCancelable(true);

        dataManager.addProductRequest(this.categoryId, listingId, 0, increment,
                selectedList, sortOrder, "", this);

    }


    /**
     * Each call creates new map objects; pages built earlier keep the maps they were given.
     */
    public void initMaps() {
        pageIntMap = new HashMap<>();
        pageProductMap = new HashMap<>();
        pageFilterMapA = new HashMap<>();
        pageFilterMapB = new HashMap<>();

    }

    /**
     * Sets MainActivity's shared toolbar up for this screen: no logo or search, the listing title
     * from "MainProductsNameField", and a visible filter icon.
     */
    public void setActionBarForProducts() {
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText(productsNameField);
        MainActivity.filterIcon.setVisibility(View.VISIBLE);
    }




    public void loadWishlistFromPrefs(){
        // Parses the cached "WishList" JSON only for a logged-in user with a non-empty cache; a
        // parse error closes the loader if one exists.
        boolean hasLogin = prefs.getBoolean("Login", false);
        if (hasLogin) {
            String cached = prefs.getString("WishList", null);
            if (cached != null && !(cached.equalsIgnoreCase(""))) {
                try {
                    JSONObject responseObj = new JSONObject(cached);
                    if (responseObj != null) {

                        parseWishlists(responseObj);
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
    public void applyFilter(){
        updateBanner();
    }

    /**
     * Logged in, it fills wishlists from the cache and rebuilds the static wishlistItems with one
     * CartItem for each item of each list. Logged out, it reads local favourites and marks the
     * matching loaded products or their children.
     */
    public void loadWishlist() {


        loadWishlistFromPrefs();
        boolean hasLogin = prefs.getBoolean("Login", false);
        if (hasLogin) {

            if (!prefs.getString("WishList", "").equalsIgnoreCase("")) {
                try {
                    // The cached string is parsed again here to reach the per-item fields that
                    // parseWishlists does not read.
                    JSONArray wishlistArray = new JSONObject(prefs.getString("WishList", "")).getJSONArray("wishlistInfo");
                    wishlistItems.clear();
                    for (int i = 0; i < wishlistArray.length(); i++) {
                        wishlistName = wishlistArray.getJSONObject(i).getString("wishlistName");
                        customerId = wishlistArray.getJSONObject(i).getString("customerId");
                        wishlistId = wishlistArray.getJSONObject(i).getString("wishlistId");

                        CartSummary cartSummary = new CartSummary();
                        cartSummary.setCode(wishlistName);
                        cartSummary.setTotalText(wishlistId);
                        cartSummary.setDiscount(customerId);
                        cartSummary.setPageIndex(wishlistArray.getJSONObject(i).getInt("is_name_editable"));
                        cartSummary.setQuantity(wishlistArray.getJSONObject(i).getInt("is_shown_in_popup"));
                        cartSummary.setTotal(wishlistArray.getJSONObject(i).getInt("is_deletable"));
                        cartSummary.setTax("" + wishlistArray.getJSONObject(i).getJSONArray("items").length());

                        JSONArray itemArray = wishlistArray.getJSONObject(i).getJSONArray("items");
                        cartSummary.setName(itemArray.toString());

                        for (int j = 0; j < itemArray.length(); j++) {


                            // The list is flagged when any of its items matches productId,
                            // compared as text.
                            if (itemArray.getJSONObject(j).getString("product_id").equalsIgnoreCase("" + productId)) {
                                cartSummary.setSelected(true);
                            }


                            CartItem item = new CartItem();
                            String unitPrice = itemArray.getJSONObject(j).getString("unitprice");
                            String productId1 = itemArray.getJSONObject(j).getString("product_id");
                            String name1 = itemArray.getJSONObject(j).getString("name");
                            String finalPrice = itemArray.getJSONObject(j).getString("final_price");
                            String actualPrice = itemArray.getJSONObject(j).getString("regular_price");
                            String quantity = itemArray.getJSONObject(j).getString("qty");
                            String thumbnail = itemArray.getJSONObject(j).getString("img");
                            item.setUnitPrice(unitPrice);
                            item.setProductId(productId1);
                            item.setName(name1);
                            // regular_price is stored through setFinalPrice and final_price
                            // through setSpecialPrice.
                            item.setFinalPrice(actualPrice);
                            item.setSpecialPrice(finalPrice);
                            item.setQty(quantity);
                            item.setThumbnail(thumbnail);
                            item.setWishListName(wishlistName);
                            wishlistItems.add(item);

                        }

                    }

                } catch (Exception ex) {
                    // Any error stops the loop. wishlistItems keeps the items added before the
                    // failure, and wishlistName becomes "NONAME".
                    wishlistName = "NONAME";
                }
            }
        } else {
            loadLocalCart();
            // A product whose getStockStatus is 0 or below is matched itself by its getReviewCount
            // value. Otherwise, getStockStatus children are checked by their getReviewCount
            // values.
            for (int i = 0; i < loadedProducts.size(); i++) {

                if (loadedProducts.get(i).getStockStatus() <= 0) {

                    // Each miss sets false until a match sets true and breaks, so the flag ends
                    // true only if some cart id matches. For example, cart ids [5, 9] and value 9
                    // give false, then true. An empty cartItems leaves the flag unchanged.
                    for (int j = 0; j < cartItems.size(); j++) {
                        if (cartItems.get(j).getProductId().equalsIgnoreCase("" + loadedProducts.get(i).getReviewCount())) {
                            loadedProducts.get(i).setFavourite(true);
                            break;
                        } else {
                            loadedProducts.get(i).setFavourite(false);
                        }

                    }
                } else {
                    for (int k = 0; k < loadedProducts.get(i).getStockStatus(); k++) {
                        for (int j = 0; j < cartItems.size(); j++) {
                            if (cartItems.get(j).getProductId().equalsIgnoreCase("" + loadedProducts.get(i).getChildren().get(k).getReviewCount())) {
                                loadedProducts.get(i).getChildren().get(k).setSelected(true);
                                break;
                            } else {
                                loadedProducts.get(i).getChildren().get(k).setSelected(false);
                            }

                        }
                    }


                }

            }

        }
    }


    /**
     * Builds the "create list" dialog. Logged in, the name goes to the server through
     * WishlistFetchTask. Logged out, the list and the selected product are written to the local
     * database and the pages are refreshed.
     */
    void showAddWishlistDialog() {
        addWishlistDialog = new Dialog(themeContext);
        addWishlistDialog.setCancelable(true);
        addWishlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addWishlistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(themeContext.getResources().getColor(android.R.color.transparent)));


        addWishlistDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("--------------------", "------------Jordan Reyes---------------");
                wishlistNameInput.setFocusable(false);
                wishlistNameInput.setEnabled(false);
                wishlistNameInput.setFocusableInTouchMode(false);
                wishlistNameInput.setFocusable(false);

                wishlistNameInput.setInputType(InputType.TYPE_NULL);


                InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(hostActivity.getWindow().getDecorView().getWindowToken(), 0);
            }
        });
        // The picker is closed first, so the two dialogs are never stacked.
        if (wishlistPickerDialog != null) {
            wishlistPickerDialog.dismiss();
        }

        LayoutInflater.from(themeContext).inflate(R.layout.add_to_wishlist, null);
        addWishlistDialog.setContentView(R.layout.add_to_wishlist);

        wishlistNameInput = (EditText) addWishlistDialog.findViewById(R.id.ed_email);
        Button addWishList = (Button) addWishlistDialog.findViewById(R.id.OK);
        ImageView cancel = (ImageView) addWishlistDialog.findViewById(R.id.LoginSkip);
        cancel.setVisibility(View.GONE);


        wishlistNameInput.setTypeface(fontTypeface);
        addWishList.setTypeface(fontTypeface);

        wishlistNameInput.setFocusable(true);
        wishlistNameInput.setEnabled(true);
        wishlistNameInput.setFocusableInTouchMode(true);
        wishlistNameInput.setFocusable(true);
        wishlistNameInput.requestFocus();

        InputMethodManager imgr = (InputMethodManager) themeContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until the dismiss listener hides it.
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        wishlistNameInput.requestFocus();

        wishlistNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // A warning view appears once the name reaches 20 characters and goes away again
                // below that.
                if (wishlistNameInput.getText().toString().length() >= 20) {
                    addWishlistDialog.findViewById(R.id.qwerty).setVisibility(View.VISIBLE);

                } else {
                    addWishlistDialog.findViewById(R.id.qwerty).setVisibility(View.GONE);

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        final ItemListener listener = this;
        addWishList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((InputMethodManager) themeContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(wishlistNameInput.getWindowToken(), 0);

                boolean hasLogin = prefs.getBoolean("Login", false);
                if (hasLogin) {

                    // Names made only of spaces count as empty; only the space character is
                    // removed before the check.
                    if (wishlistNameInput.getText().toString().replace(" ", "").equalsIgnoreCase("")) {
                        Toast.makeText(themeContext, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                    } else {
                        addWishlistDialog.dismiss();

                        wishlistParamsMap.put("customerid", prefs.getString("customerid", ""));
                        wishlistParamsMap.put("wishlistName", wishlistNameInput.getText().toString());
                        // The task receives the wishlists and the picker adapter to update, and
                        // reports back through this fragment as ItemListener.
                        new WishlistFetchTask().setActivity(hostActivity)
                                .setParams(wishlistParamsMap)
                                .setCallback(listener)
                                .setProductId(productId)
                                .setPrefs(prefs).setWishlists(wishlists)
                                .setAdapter(wishlistPickerAdapter).execute();

                    }

                } else {

                    if (wishlistNameInput.getText().toString().replace(" ", "").length() != 0) {
                        boolean alreadyExists = false;
                        if (wishlists.size() > 0) {
                            for (int i = 0; i < wishlists.size(); i++) {
                                // Duplicates are found by exact, case-sensitive comparison, so
                                // "Gifts" and "gifts" can both exist locally.
                                if (wishlistNameInput.getText().toString().equals(wishlists.get(i).getCode())) {
                                    alreadyExists = true;
                                    break;
                                }
                            }
                        }
                        if (!alreadyExists) {

                            wishlistName = wishlistNameInput.getText().toString();
                            addWishlistDialog.dismiss();

                            // The list row is inserted first, and then the favourite row tying the
                            // selected product to that list name.
                            new WishListDbHelper(themeContext).insertWishList(1, wishlistNameInput.getText().toString());
                            new WishListDbHelper(themeContext).insertFavourite(wishlistNameInput.getText().toString(),
                                    "" + productId,
                                    selectedProduct.getShortDescription(),
                                    selectedProduct.getEntityId(),
                                    selectedProduct.getSku(),
                                    "",
                                    "" + selectedProduct.getImageUrl(),
                                    selectedProduct.getCategory(),
                                    "" + selectedProduct.getSortOrder(),
                                    selectedProduct.getLabel());

                            loadWishlist();

                            // Shows the label right away and hides it about 500 ms later. The
                            // runnable runs only after this handler returns, so the setVisibility
                            // call below comes first.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (cartCountView != null) {
                                                if (cartCountView.isShown()) {
                                                    cartCountView.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    },
                                    500);
                            cartCountView.setVisibility(View.VISIBLE);
                            // A null argument makes refreshCart only redraw the pages with their
                            // current data.
                            refreshCart((ArrayList<Product>)null);
                        } else
                            Toast.makeText(appContext, wishlistNameInput.getText().toString() + " list already exist", Toast.LENGTH_LONG).show();


                    } else {
                        Toast.makeText(themeContext, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                addWishlistDialog.dismiss();
            }
        });

        // Shows the dialog only if it is not already showing.
        if (!addWishlistDialog.isShowing()) {
            addWishlistDialog.show();

        }
    }

    /**
     * Builds a new picker dialog over the wishlists each time it is called. Tapping a list adds
     * the product or removes it: on the server when logged in, or adds it locally after a
     * duplicate check when logged out. The create button switches to the add dialog.
     */
    void showWishlistPicker() {
        wishlistPickerDialog = new Dialog(themeContext);
        wishlistPickerDialog.setCancelable(true);
        wishlistPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wishlistPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(hostActivity.getResources().getColor(android.R.color.transparent)));
        // inflate the layout

        wishlistPickerDialog.setContentView(R.layout.wishlsit_nameslist_dialog);

        ListView lv = (ListView) wishlistPickerDialog.findViewById(R.id.quantity_list);
        TextView title = (TextView) wishlistPickerDialog.findViewById(R.id.title);
        Button createButton = (Button) wishlistPickerDialog.findViewById(R.id.createWishLIst);
        Button confirmButton = (Button) wishlistPickerDialog.findViewById(R.id.confirm);

        ImageView close = (ImageView) wishlistPickerDialog.findViewById(R.id.imageFirstArrow);
        close.setVisibility(View.GONE);

        wishlistPickerAdapter = new FilterAdapter(appContext, hostActivity, wishlists, fontTypeface);
        lv.setAdapter(wishlistPickerAdapter);

        final ItemListener listener = this;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                selectedWishlistIndex = i;
                wishlistPickerAdapter.notifyDataSetChanged();


                boolean hasLogin = prefs.getBoolean("Login", false);
                if (hasLogin) {

                    wishlistParams = new HashMap<>();
                    // For each list, totalText holds the wishlistId and discount holds the
                    // customerId, as parseWishlists set them.
                    wishlistParams.put("wishlist_id", wishlists.get(selectedWishlistIndex).getTotalText());
                    wishlistParams.put("customerid", wishlists.get(selectedWishlistIndex).getDiscount());


                    Log.d("Product Count", "" + productId);
                    ApiRequest request = new ApiRequest();
                    request.setProductId("" + productId);

                    // The server expects the product ids as an array; only the one current product
                    // is sent.
                    wishlistParams.put("products", new Object[]{productId});
                    wishlistPickerDialog.dismiss();

                    boolean ischecked = wishlists.get(i).isSelected();

                    // A list already marked selected gets addToList false, so tapping it asks to
                    // remove the product rather than add it.
                    new WishlistUpdateTask(hostActivity).setPrefs(prefs).setCallback(listener)
                            .setProductId(productId).setParams(wishlistParams).setAddToList(!ischecked).execute();

                } else {

                    boolean alreadyExists = false;
                    // Logged out, the favourites stored under this list name are read, and the
                    // scan stops at the first row with the same product_id.
                    Cursor cursor = new WishListDbHelper(appContext).getFavouritesByWishList(wishlists.get(selectedWishlistIndex).getCode());

                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            do {

                                if (cursor.getString(cursor.getColumnIndex("product_id")).equalsIgnoreCase("" + productId)) {
                                    alreadyExists = true;
                                    break;
                                } else {
                                    alreadyExists = false;
                                }


                            } while (cursor.moveToNext());


                        }


                    }


                    if (!alreadyExists) {
                        new WishListDbHelper(themeContext).insertFavourite(wishlists.get(selectedWishlistIndex).getCode(),
                                "" + productId,
                                selectedProduct.getShortDescription(),
                                selectedProduct.getEntityId(),
                                selectedProduct.getSku(),
                                "",
                                "" + selectedProduct.getImageUrl(),
                                selectedProduct.getCategory(),
                                "" + selectedProduct.getSortOrder(),
                                selectedProduct.getLabel());

                        loadWishlist();
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        if (cartCountView != null) {
                                            if (cartCountView.isShown()) {
                                                cartCountView.setVisibility(View.GONE);
                                            }
                                        }

                                    }
                                },
                                500);
                        cartCountView.setVisibility(View.VISIBLE);
                        wishlistPickerDialog.dismiss();
                        refreshCart((ArrayList<Product>)null);
                        // The index goes back to -1 so that the confirm button sends nothing until
                        // another list is tapped.
                        selectedWishlistIndex = -1;


                    } else {
                        Toast.makeText(appContext, "Product Already Exist in " + wishlists.get(selectedWishlistIndex).getCode() + " WishList", Toast.LENGTH_LONG).show();
                        selectedWishlistIndex = -1;
                    }
                }


            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The picker closes before the create dialog opens, which closes it again anyway.
                wishlistPickerDialog.dismiss();
                showAddWishlistDialog();
            }
        });


        createButton.setTypeface(fontTypeface);
        title.setTypeface(fontTypeface);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                wishlistPickerDialog.dismiss();
            }
        });
        close.setVisibility(View.GONE);


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {



                wishlistPickerDialog.dismiss();

                wishlistParams = new HashMap<>();
                // The confirm button relies on a list having been tapped first. With the index
                // still at -1, nothing is sent.
                if (selectedWishlistIndex < 0) {
                    return;
                }
                wishlistParams.put("wishlist_id", wishlists.get(selectedWishlistIndex).getTotalText());
                wishlistParams.put("customerid", wishlists.get(selectedWishlistIndex).getDiscount());


                Log.d("Product Count", "" + productId);
                ApiRequest request = new ApiRequest();
                request.setProductId("" + productId);

                wishlistParams.put("products", new Object[]{productId});

                // Same rule as a tap on a list: a list that is already selected sends addToList
                // false.
                boolean ischecked = wishlists.get(selectedWishlistIndex).isSelected();

                new WishlistUpdateTask(hostActivity).setPrefs(prefs).setCallback(listener)
                        .setProductId(productId).setParams(wishlistParams).setAddToList(!ischecked).execute();

            }
        });


    }


    /**
     * Replaces cartItems with every locally stored favourite, using an empty filter argument.
     */
    public void loadLocalCart() {


        Cursor c = new WishListDbHelper(themeContext).getAllFavourites("");
        cartItems.clear();

        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {

                    CartItem item = new CartItem();
                    String unitPrice = c.getString(c.getColumnIndex("final_price"));
                    String productId1 = c.getString(c.getColumnIndex("product_id"));
                    String name = c.getString(c.getColumnIndex("name"));
                    String finalPrice = c.getString(c.getColumnIndex("final_price"));
                    String price = c.getString(c.getColumnIndex("actualPrice"));
                    String manufacturer = c.getString(c.getColumnIndex("manfacturer"));
                    String quantity = c.getString(c.getColumnIndex("qty"));
                    String thumbnail = c.getString(c.getColumnIndex("thumbnail"));
                    String wishListName = c.getString(c.getColumnIndex("wishListName"));
                    item.setUnitPrice(unitPrice);
                    item.setProductId(productId1);
                    item.setName(name);
                    item.setFinalPrice(finalPrice);
                    // This second setFinalPrice call overwrites the first, so the final price ends
                    // up holding the actualPrice column.
                    item.setFinalPrice(price);
                    item.setManufacturer(manufacturer);
                    item.setQty(quantity);
                    item.setThumbnail(thumbnail);
                    item.setWishListName(wishListName);
                    cartItems.add(item);


                } while (c.moveToNext());


            }


        }
    }

    /**
     * With no banner URL, the app bar and tabs use the primary color. Otherwise, two images are
     * derived from the URL and set as backgrounds once loaded.
     */
    public void updateBanner(){


        if (bannerImageUrl.equals("")) {
            MainActivity.appBarLayout.setBackgroundResource(R.drawable.banner);
            MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
            tabLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
        } else {
            // Assumes at least four trailing characters, such as ".png", which are replaced. For
            // example, ".../cat.png" gives ".../cat_1.jpg" for the header and ".../cat_2.jpg" for
            // the tabs.
            String header_mobileimg = bannerImageUrl.substring(0, bannerImageUrl.length() - 4) + "_1.jpg";
            String tab_mobileimg = bannerImageUrl.substring(0, bannerImageUrl.length() - 4) + "_2.jpg";
            try {

                // Glide.with(this) ties the load to this fragment's lifecycle, and the 310 by 50
                // target sets the size the bitmap is decoded at.
                Glide.with(this).load(header_mobileimg)
                        .asBitmap().placeholder(R.drawable.banner)
                        .into(new SimpleTarget<Bitmap>(310, 50) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                BitmapDrawable ob = new BitmapDrawable(resource);

                                // setBackground exists only from API 16; older devices get the
                                // plain primary color instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    MainActivity.appBarLayout.setBackground(ob);
                                } else {

                                    MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
                                }
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                // The color is set only while the fragment is added, since getActivity is needed
                // for resources.
                if (isAdded()) {
                    MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
                }
            }

            //tab image
            try {

                Glide.with(this).load(tab_mobileimg)
                        .asBitmap().placeholder(R.drawable.banner)
                        .into(new SimpleTarget<Bitmap>(310, 50) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                BitmapDrawable ob = new BitmapDrawable(resource);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    tabLayout.setBackground(ob);
                                } else {

                                    tabLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
                                }
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                tabLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
            }

        }

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentParam1 = getArguments().getString("param1");
            fragmentParam2 = getArguments().getString("param2");
        }
        FragmentActivity activity = getActivity();
        getActivity().getApplicationContext();
        prefs = activity.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        cityId = prefs.getString("cityId", "1");

        arguments = getArguments();

        dataManager = RequestManager.getInstance();
        configManager = CacheManager.getInstance(getActivity());
    }

    @Override
    public void onMessage(String message) {
        Handler handler = new Handler();
        if (!cartCountView.isShown())
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cartCountView != null)
                        if (cartCountView.isShown()) {
                            cartCountView.setVisibility(View.GONE);
                        }

                }
            }, 500);
        cartCountView.setVisibility(View.VISIBLE);
        cartCountView.setText(message);

    }

    /**
     * Builds a fresh picker from the wishlists field and shows it.
     */
    void showWishlistDialog(ArrayList<CartSummary> lists) {
        showWishlistPicker();
        if (!wishlistPickerDialog.isShowing()) {
            wishlistPickerDialog.show();
        }
    }


    /**
     * Static nested fragment that only inflates fragment_details.
     */
    public static class PlaceholderFragment extends android.support.v4.app.Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_details, container, false);

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    @Override
    public void onQueryChanged(String query) {
        loadWishlist();
        refreshCart((ArrayList<Product>)null);
        mainHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        if (cartCountView != null)
                            if (cartCountView.isShown()) {
                                cartCountView.setVisibility(View.GONE);
                            }

                    }
                },
                AppConstants.HIDE_DELAY);
        cartCountView.setVisibility(View.VISIBLE);
        cartCountView.setText(query);
    }

    @Override
    public void onHiddenChanged(boolean shouldReset) {
        super.onHiddenChanged(shouldReset);

        if (shouldReset) {
            ScreenStack screenStack = ScreenStack.getInstance();
            Bundle cached = screenStack.peekBundle();
            if (cached != null) {
                cached.putInt("total_loaded", loadedProducts.size());
            }
        } else {
            ScreenStack screenStack = ScreenStack.getInstance();
            ScreenEntry cached = screenStack.getLastPopped();
            // When shown again, the next batch is requested from pageLimit onward, and the screen
            // is pushed back onto ScreenStack under "Product_Fragment_" plus listingId.
            dataManager.addProductRequestByOption(this.categoryId, listingId, pageLimit, SettingsUpdater.getProductIncrement(prefs), totalCount,
                    selectedList, sortOrder, "", this);
            screenStack.push(this, screenStack.getTabIndex(), null, false,
                    "Product_Fragment_" + listingId);
            // A city changed since the last loadProducts triggers a full reload; an unchanged or
            // missing previous city skips it.
            if(previousCityId!=null&&!previousCityId.equalsIgnoreCase(prefs.getString("cityId", "1"))){

                loadData(true);
                resetTabs();
                loadProducts();

            }
            setActionBarForProducts();
            updateBanner();

            refreshPageAdapters();
            // The shared filter icon is bound to this listing again, so taps open the filter with
            // this screen's sort and brand data.
            MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(hostActivity, FilterActivity.class);
                    i.putExtra("value", 1);
                    i.putExtra("sortOrder", sortOrder);
                    i.putExtra("brandsData", brandsData);
                    i.putExtra("appliedBrands", appliedBrands);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    hostActivity.startActivityForResult(i, 2000);
                }
            });

        }
    }

    @Override
    public void onSaveInstanceState(Bundle onBundle) {
        // The given bundle is not passed on, so nothing is written into it here.
        super.onSaveInstanceState(null);
    }

    @Override
    public void onDestroyView() {
        if (!wishlistChanged) {
        }


        super.onDestroyView();
    }



    /**
     * Pager adapter over categoryTabs. pageMap is the same object RequestManager and every page
     * hold, and this adapter never adds entries to it itself. pagesByIndex caches the built pages
     * by one-based position.
     */
    public class ProductPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        HashMap<Integer, ProductPageFragment> pagesByIndex = new HashMap<>();
        HashMap<String, ProductPageFragment> pageMap = new HashMap<>();

        HashMap<String, ProductPageFragment> pagesByTitle = new HashMap<>();

        ItemListener productListener;
        ListViewListener filterListener;

        int currentPosition;

        public ProductPagerAdapter(FragmentManager fm, ItemListener pListener, ListViewListener fListener) {
            super(fm);
            this.productListener = pListener;
            this.filterListener = fListener;
            RequestManager dataManager = RequestManager.getInstance();
            dataManager.setFragments(pageMap);
        }

        @Override
        public Fragment getItem(int position) {

            // Keys and page numbers are one-based, so tab 0 is stored and numbered as 1.
            currentPosition = position + 1;
            ProductPageFragment fragment = null;
            // A page is created and stored only when its key is new.
            if (!pagesByIndex.containsKey(currentPosition)) {
                fragment = new ProductPageFragment();
                // Pages get the fragment's own lists and maps rather than copies, so later changes
                // here are visible to them.
                fragment.setProducts(loadedProducts);
                fragment.setPageNumber(currentPosition);
                fragment.setCategories(categoryTabs);
                fragment.setContext(themeContext);
                fragment.setActivity(hostActivity);
                fragment.setPreferences(prefs);
                fragment.setImageLoader(productDatabase);
                fragment.setProductList(productList);
                fragment.setProductsById(pageProductMap);
                fragment.setPageMap(pageMap);
                fragment.setPagesByTitle(pagesByTitle);
                fragment.setItemListener(productListener);
                fragment.setWishlists(wishlists);
                fragment.setWishlistItems(wishlistItems, cartItems);
                fragment.setFilterStatesByIndex(pageIntMap);
                fragment.setPrimaryFilters(pageFilterMapA);
                fragment.setSecondaryFilters(pageFilterMapB);
                fragment.setListingType(ListingType.CATEGORY_LISTING);
                fragment.setListViewListener(filterListener);
                // The login state is read once, when the page is created.
                fragment.setLoggedIn(prefs.getBoolean("Login", false));
                pagesByIndex.put(currentPosition, fragment);
            }
            return fragment;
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
            // Clearing categoryTabs and notifying therefore empties the pager.
            return categoryTabs.size();
        }


        /**
         * Inflates one tab view. Position 0 is marked selected. The selected tab shows the full
         * display name, and other tabs get at most 12 characters plus "...": "Fresh Vegetables"
         * becomes "Fresh Vegeta...".
         */
        public View createTabView(int position) {
            View view = LayoutInflater.from(appContext).inflate(R.layout.a_tab_textview, null);

            TextView tv = (TextView) view.findViewById(R.id.textView);

            Log.e("-----------", tabLayout.getSelectedTabPosition() + "=============" + position + "=========" + view.getId());

            if (position == 0) {
                view.setSelected(true);
            }
            // Titles of tabs other than the selected one are cut to 12 characters
            if (tabLayout.getSelectedTabPosition() == position) {
                tv.setText(categoryTabs.get(position).getDisplayName());

            } else {

                if(categoryTabs.get(position).getDisplayName().length()>12){
                    tv.setText(categoryTabs.get(position).getDisplayName().substring(0,12)+"...");

                }else {
                    tv.setText(categoryTabs.get(position).getDisplayName());
                }

            }
            tv.setTypeface(new FontProvider().loadTextFont(appContext));
            view.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Returns the display name, or null for a null entry in the tab list.
            CategorySection.CategoryGroup.CategoryOption c = categoryTabs.get(position);
            return (c != null) ? c.getDisplayName() : null;
        }

        /**
         * The three maps are emptied in place, so RequestManager and existing pages also see them
         * empty.
         */
        public void clearPages() {
            pagesByIndex.clear();
            pageMap.clear();
            pagesByTitle.clear();

        }

        /**
         * Returns the live map, not a copy.
         */
        public HashMap<String, ProductPageFragment> getPageMap() {
            return pageMap;
        }
    }


}
