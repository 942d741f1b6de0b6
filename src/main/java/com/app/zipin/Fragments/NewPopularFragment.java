/*
 * Shows the "Popular" product listing as a row of tabs, one page per category taken from the
 * listing response, with a synthetic "List" tab in front, and lets the user add products to wish
 * lists. onCreate reads the "ZIPIN" preferences. onCreateView then sets up the host activity's
 * shared toolbar, builds the pager adapter, syncs wish lists and calls loadProducts, which asks
 * RequestManager for the first batch with this fragment as the callback. onItemsLoaded appends
 * each batch, builds the tabs on the first one and caches the results in ScreenStack under
 * "popular". Returns from the filter screen (4000) and the city picker (105) clear the state and
 * reload. Wish list data comes from the "WishList" preference JSON when "Login" is true and from
 * WishListDbHelper otherwise; static lists pass it to every page.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.FilterActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.WishlistFetchTask;
import com.app.zipin.api.WishlistUpdateTask;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.dao.CategorySection;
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
import com.app.zipin.util.PopularAdapter;
import com.app.zipin.util.RequestManager;
import com.app.zipin.util.ScreenStack;
import com.app.zipin.util.SettingsUpdater;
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
 * Serves as the callback for RequestManager, for the pager's page fragments and for the wish list
 * tasks, so product batches, first-load notices, item selections and status messages all arrive
 * here.
 */
public class NewPopularFragment extends Fragment implements CartListener, ListViewListener, ItemListener {
    private static final String logTag = NewPopularFragment.class.getSimpleName();
    /**
     * Static, so the pager reached from setupTabs and from the page-change listener is the one
     * from the most recently created view.
     */
    private static ViewPager viewPager;
    /**
     * Filled only by loadDbWishListItems from the local database, which is the logged-out path;
     * every page fragment receives this same list object.
     */
    public static ArrayList<CartItem> cachedWishListItems = new ArrayList<>();
    /**
     * Filled only from the "WishList" preference JSON on the logged-in path; syncWishListItems
     * clears and refills it in place, so pages holding the reference see the new contents.
     */
    public static ArrayList<CartItem> wishListItems = new ArrayList<>();
    /**
     * Taken from the response's "totalCount" and passed with the next-page request in
     * onHiddenChanged; a response without the key keeps the previous value.
     */
    public static int totalCount;

    private String initialParam1;
    private String initialParam2;
    private PositionCallback interactionListener;
    /**
     * Reset to 0 in onDestroyView; onActivityResult declares a local of the same name that hides
     * this field.
     */
    static int currentPage = 0;
    public static TabLayout tabLayout;
    private String selectedCityId;
    /**
     * Created in onCreateView and handed to each page fragment as its image loader.
     */
    static ImageLoader productCache;
    Context context;
    public TextView cartLayout;
    public static int startIndex = 0;
    /**
     * Defaults to 20. It is overwritten from the popular listing's increment and then from each
     * response's "endIndex".
     */
    public static int pageIncrement = 20;
    public static boolean refreshPending = false;
    private static int lastTabIndex = 0;
    /**
     * Taken from the action view of the cart menu item when the options menu is inflated.
     */
    private static TextView cartBadge = null;
    private static int cartCount = 0;
    private static View emptyView = null;
    public static Product currentProduct = null;
    /**
     * Posts the delayed hide of the status banner in onQueryChanged.
     */
    Handler handler = new Handler();
    /**
     * Created in onCreateView. setupTabs, resetListing, refreshPages and updateProductLists all
     * use it, so none of them may run before the view exists.
     */
    private PopularPagerAdapter pagerAdapter;

    /**
     * Assigned in onCreate from the "ZIPIN" preferences file and read for "Login", "cityId",
     * "WishList" and "customerid" throughout the fragment.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor prefsEditor;
    /**
     * JSON text of the latest response's "applied_filters", or "" when that key is missing; sent
     * to FilterActivity as "appliedBrands".
     */
    String appliedBrands = "";
    /**
     * Cleared by restoreListingState.
     */
    private HashMap<String, ArrayList<Product>> productsByCategory = new HashMap<>();
    /**
     * initFilterMaps creates this map and the three filter maps below, and the pager passes the
     * same instances to every page. restoreListingState clears only the attribute and price maps.
     */
    private HashMap<Integer, Product> productsById;
    private HashMap<String, FilterState> attributeFilters;
    private HashMap<String, FilterState> priceFilters;
    private HashMap<Integer, FilterState> quantityFilters;

    /**
     * One entry per tab, in tab order; index 0 holds the "List" entry when it has been added. The
     * pager's count and titles read from this list.
     */
    public ArrayList<CategorySection.CategoryGroup.CategoryOption> categories = new ArrayList<>();
    /**
     * -1 means no sort was chosen. Together with an empty selectedFilterList it selects the
     * unfilled filter icon in onActivityResult.
     */
    int sortOrder = -1;
    boolean isInitialized = false;
    /**
     * Filter selection returned by FilterActivity under "selectedList", sent with every product
     * request.
     */
    String selectedFilterList = "";
    /**
     * Text of the "layered_filters" object from the first response that carries a non-empty
     * "brands" array. It stays set for later batches because onItemsLoaded only fills it while it
     * is empty.
     */
    String brandsData = "";
    /**
     * While true, onCreateAnimation returns a zero-length animation for every fragment transition.
     */
    private boolean instantTransition = true;
    /**
     * All products loaded since the last reset, added to batch by batch. The pager gives this same
     * list object to every page; restoreListingState either clears it in place or replaces it with
     * the cached list.
     */
    private ArrayList<Product> products = new ArrayList<>();
    Typeface customTypeface = null;

    ListView listView = null;
    public ArrayList<Product> productItems = new ArrayList<>();
    /**
     * Given to each page fragment through setProductList.
     */
    public ArrayList<Product> selectedItems = new ArrayList<>();

    public RequestManager productLoader;
    /**
     * One loading dialog at a time is tracked here. onItemsLoaded, onFirstLoad and some of the
     * loaders dismiss it; loadProducts overwrites it without dismissing the previous one.
     */
    private ProgressDialog loadingDialog;
    /**
     * City id used for the last loadProducts, compared with the stored city in onHiddenChanged.
     */
    String cityId;
    public int currentTabPosition = 0;
    public int scrollPosition = 0;
    String wishListName;
    String customerId;
    String wishListId;
    /**
     * Row last tapped in the wish list dialog. It stays -1 until a tap and is set back to -1 after
     * a local add, and the confirm button does nothing while it is negative.
     */
    int selectedWishListIndex = -1;
    FilterAdapter wishListAdapter;
    public ArrayList<String> pendingIds = new ArrayList<>();
    /**
     * Wish lists shown in the selection dialog. For each entry, getCode holds the list name,
     * getTotalText the list id and getDiscount the customer id, as parseWishLists fills them;
     * lists whose id is "0" are left out.
     */
    ArrayList<CartSummary> wishLists = new ArrayList<CartSummary>();
    /**
     * Product chosen in onItemSelected. The wish list dialogs and the selected-list marking in
     * syncWishListItems use it.
     */
    int productId;
    public Product selectedProduct;
    /**
     * Reused for every new list created on the logged-in path, carrying "customerid" and
     * "wishlistName" to WishlistFetchTask.
     */
    public HashMap<String, String> wishListFormData = new HashMap<>();
    /**
     * Category entries from the response only; the synthetic "List" entry is added to categories
     * but never to this list.
     */
    public ArrayList<CategorySection.CategoryGroup.CategoryOption> allCategories;
    Dialog wishListDialog;
    Dialog addWishListDialog;
    EditText wishListNameInput;
    HashMap<String, Object> wishListParams;
    SharedPreferences zipinPreferences;

    public boolean isRefreshing = false;
    /**
     * Handed to each page fragment through setFilterListener.
     */
    public PopularAdapter filterListener;
    public ArrayList<android.support.v4.util.ArrayMap> pendingCallbacks = new ArrayList<>();
    /**
     * Loaded in onCreateView and applied to tab labels, dialog texts and each page fragment.
     */
    public static Typeface typeface;
    Context appContext;
    Bundle arguments;
    Activity hostActivity;
    List<Object> placeholderList;
    NewPopularFragment childFragment;

    /**
     * The framework recreates fragments through this no-argument constructor, so configuration
     * arrives through the arguments bundle, which onCreate and updateBackground read.
     */
    public NewPopularFragment() {
        super();
        categories = new ArrayList<>();
        products = new ArrayList<>();
        allCategories = new ArrayList<>();
    }

    /**
     * Builds the tabs once onItemsLoaded has filled categories. The adapter's count and titles
     * come from that list, so it must be complete before this call.
     */
    private void setupTabs() {
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(pagerAdapter);
        // Uses the number of categories as the off-screen limit, so every page stays instantiated
        // once created and is not destroyed when the user swipes away.
        viewPager.setOffscreenPageLimit(categories.size());
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        // setupWithViewPager recreates the tabs from the adapter titles, so the custom views with
        // truncated labels can only be attached after it.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
        }
        tabLayout.requestFocus();
        // Switches to scrollable mode only after the custom views are in place, so long category
        // rows can scroll sideways.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int page) {

            }

            @Override
            public void onPageScrolled(int page, float scale, int matrixOffset) {

            }

            @Override
            public void onPageSelected(int pageIndex) {
                // When the chosen page has no registered fragment, or its adapter holds no
                // products, the cart request is restored if RequestManager reports no cart. A
                // cancelable loading dialog is then shown, which onFirstLoad or onItemsLoaded
                // dismisses later.
                currentTabPosition = pageIndex;
                String categoryValue = categories.get(pageIndex).getValue();
                // The adapter never writes to this map itself. It passes the map to each page
                // through setPageMap and to RequestManager in its constructor, so a missing key
                // means nothing has registered that category yet.
                if (!pagerAdapter.getFragmentsByCategory().containsKey(categoryValue) || pagerAdapter.getFragmentsByCategory().get(categoryValue).getAdapter().getCount() == 0) {
                    if (productLoader == null) {
                        productLoader = RequestManager.getInstance();
                    }
                    if (!productLoader.hasCart()) {
                        productLoader.restoreCartRequest();
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...");
                        loadingDialog.setCancelable(true);
                    }
                }
            }
        });

    }

    /**
     * Pushes a batch of products to every page. The first pass restores the cart request for each
     * page whose adapter is still empty, and shows a "taking some time" dialog only when a batch
     * was given. The second pass gives the same batch to every adapter, shows the products of
     * non-empty pages and redraws them. onItemsLoaded passes only the newly received batch;
     * onQueryChanged passes null, which leaves the adapters' data alone and only redraws.
     */
    private void updateProductLists(ArrayList<Product> filteredProducts) {
        if (categories.size() > 0) {
            ScreenStack.getInstance();
            String currentCategory = categories.get(currentTabPosition).getValue();
            for (HashMap.Entry<String, ProductPageFragment> entry : pagerAdapter.getFragmentsByCategory().entrySet()) {
                if (entry.getValue().getAdapter().getCount() == 0) {
                    if (productLoader == null) {
                        productLoader = RequestManager.getInstance();
                    }
                    productLoader.restoreCartRequest();
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // With several empty pages, each one dismisses the dialog shown for the
                    // previous page before showing its own, so at most one dialog stays on screen.
                    if (filteredProducts != null) {
                        loadingDialog = ProgressDialog.show(getActivity(), "", "This seems to be taking some time. Please wait.");
                        loadingDialog.setCancelable(true);
                    }
                }
            }
        }
        for (HashMap.Entry<String, ProductPageFragment> entry : pagerAdapter.getFragmentsByCategory().entrySet()) {
            if (filteredProducts != null) {
                entry.getValue().getAdapter().setProducts(filteredProducts);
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

    /**
     * The steps run in a fixed order: preferences and settings first, then the toolbar, filter
     * maps, pager adapter and tabs, then wish lists, the screen stack and listeners, and finally
     * the cleared listing and the first product request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.newpopular_2, container, false);

        arguments = getArguments();
        appContext = getActivity();
        sortOrder = -1;
        // Opens the same "ZIPIN" file as sharedPreferences, read here for the listing increment.
        zipinPreferences = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        // Starts each new view from the configured increment; onItemsLoaded later replaces it with
        // each response's "endIndex".
        pageIncrement = SettingsUpdater.getListingIncrement(zipinPreferences);
        CartHelper cartHelper = new CartHelper();
        // Starts a database sync through CartHelper, labelled with this screen's name.
        cartHelper.startDatabaseSync(getActivity(), "Popular Screen - Android");
        context = getActivity();
        hostActivity = getActivity();

        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("Popular");
        MainActivity.filterIcon.setVisibility(View.VISIBLE);

        productCache = new ImageLoader(hostActivity.getApplicationContext());
        // Starts with the unfilled filter icon, because the view begins with no sort and no
        // filters applied.
        Glide.with(context).load(Integer.valueOf(R.drawable.unfilledfilter)).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
        // Must run before restoreListingState below, which calls clear on two of these maps;
        // without fresh maps that call would fail on null.
        initFilterMaps();
        resetToolbar();
        updateBackground();
        cartLayout = (TextView) rootView.findViewById(R.id.cartLayout);
        pagerAdapter = new PopularPagerAdapter(getChildFragmentManager(), this, this);
        viewPager = (ViewPager) rootView.findViewById(R.id.container123458901234);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs123456);
        // The tab layout is static and shared with earlier views, so tabs left from a previous
        // view are removed before setupTabs adds new ones.
        tabLayout.removeAllTabs();
        tabLayout.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.colorPrimary));
        // Runs before any product is loaded, so at this point only the wish list collections are
        // rebuilt; the product flags are set once products exist.
        syncWishListItems();
        // Relies on sharedPreferences and prefsEditor having been assigned in onCreate(Bundle). The value
        // 4 is the same screen id pushed onto ScreenStack below.
        prefsEditor.putInt("current_fragmet", 4).commit();
        ScreenStack.getInstance().push(NewPopularFragment.this, 4, null, false, "Popular");
        FontProvider fontProvider = new FontProvider();
        typeface = fontProvider.loadTextFont(getActivity());

        // Request code 105 goes through the activity, so the result reaches this fragment's
        // onActivityResult only if the activity passes it on.
        MainActivity.editCityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    MainActivity.drawerLayout.closeDrawer(GravityCompat.START);
                }
                Intent citiesActivityIntent = new Intent(hostActivity, CitiesActivity.class);
                citiesActivityIntent.putExtra("fromMainActivity", false);
                hostActivity.startActivityForResult(citiesActivityIntent, 105);
            }

        });

        // Sends the current sort, brand data and applied filters so FilterActivity opens with the
        // present state; its result returns under request code 4000.
        MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, FilterActivity.class);
                i.putExtra("value", 4);
                i.putExtra("sortOrder", sortOrder);
                i.putExtra("brandsData", brandsData);
                i.putExtra("appliedBrands", appliedBrands);
                hostActivity.startActivityForResult(i, 4000);
            }
        });

        placeholderList = new ArrayList<>();
        if (!isInitialized) {
            isInitialized = true;
        }
        // Passing true drops any "popular" cache, so creating the view always clears the listing
        // and loads it fresh from the server.
        restoreListingState(true);
        loadProducts();
        return rootView;
    }

    /**
     * With instantTransition set, an empty Animation of duration 0 is returned, so this fragment
     * appears and disappears at once instead of with the requested transition.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        if (instantTransition) {
            animation = new Animation() {
            };
            animation.setDuration(0);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    /**
     * Redraws every registered page without changing its data, for example after wish list flags
     * on the shared products have changed.
     */
    public void refreshPages() {
        for (HashMap.Entry<String, ProductPageFragment> entry : pagerAdapter.getFragmentsByCategory().entrySet()) {
            entry.getValue().getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Handles three request codes. 2001 returns a product with positions; 4000 returns from
     * FilterActivity; 105 returns from CitiesActivity. Both reload paths clear the data first,
     * then the pages, and then request again.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2001) {
            final Context context = getActivity();
            if (resultCode == Activity.RESULT_OK) {
                Product selectedProduct = (Product) data.getSerializableExtra("SelectedProduct");
                int selectedPosition = data.getIntExtra("position", -1);
                final int childPosition = data.getIntExtra("SelectedChildProductPosition", -1);

                // A child position of -1 means no child was picked. Otherwise the page under the
                // current pager item gets onRangeChanged with the returned row and child
                // positions.
                if (childPosition != -1) {
                    int currentPage = viewPager.getCurrentItem();
                    // The pager index is used directly as an index into categories, since tab i
                    // shows categories.get(i).
                    String currentCategory = categories.get(currentPage).getValue();
                    if (pagerAdapter.getFragmentsByCategory().containsKey(currentCategory)) {
                        pagerAdapter.getFragmentsByCategory().get(currentCategory).getAdapter().onRangeChanged(selectedPosition, childPosition);
                    }
                }

                resetToolbar();
                updateBackground();
            } else {
                Context appContext = getActivity();
            }

        } else if (requestCode == 4000) {
            resetToolbar();
            updateBackground();
            getActivity();
            // A result code of 1 leaves sort, filters and the listing untouched; only the toolbar
            // and background were restored above.
            if (resultCode == 1) {
            } else {
                // With no result data, the previous sort and filter values are kept and the
                // listing still reloads with them.
                if (data != null) {
                    sortOrder = data.getExtras().getInt("selectedSortValue", -1);
                    selectedFilterList = data.getExtras().getString("selectedList", "");
                }
                // Example: "selectedSortValue" 2 with "selectedList" "" is not the default state,
                // so the filled filter icon is shown; -1 with "" restores the unfilled one.
                if (sortOrder == -1 && selectedFilterList.equalsIgnoreCase("")) {
                    Glide.with(appContext).load(Integer.valueOf(R.drawable.unfilledfilter)).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
                } else {
                    Glide.with(appContext).load(Integer.valueOf(R.drawable.filter)).placeholder(R.drawable.filter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
                }
                // Reload order: clear the product and category data and the cache, then drop the
                // pages and reset the tab position, then request page one with the new sort and
                // filters.
                restoreListingState(true);
                resetListing();
                loadProducts();
                updateBackground();
            }
        } else if (requestCode == 105) {
            if (resultCode == Activity.RESULT_OK) {
                // A new city drops the sort and filters, because they were chosen for the old
                // city's listing.
                sortOrder = -1;
                selectedFilterList = "";
                selectedCityId = sharedPreferences.getString("cityId", "1");
                restoreListingState(true);
                resetListing();
                loadProducts();
                updateBackground();
            }
        }
    }

    /**
     * Called by a page when the user acts on a product. The product is stored for the dialogs;
     * with no named lists the user goes straight to creating one.
     */
    @Override
    public void onItemSelected(int productId, Product selectedProduct) {
        this.productId = productId;
        this.selectedProduct = selectedProduct;
        // wishLists holds only what parseWishLists last loaded; it stays empty on the logged-out
        // path unless filled elsewhere.
        if (wishLists.size() > 0) {
            showWishListDialog(wishLists);
        } else {
            showAddWishListDialog();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PositionCallback; any other host makes attaching throw
        // a RuntimeException.
        if (context instanceof PositionCallback) {
            interactionListener = (PositionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_details, menu);
        View view = menu.findItem(R.id.cart_products).getActionView();
        // The badge view lives inside the cart item's action view, so it can only be found after
        // the menu is inflated.
        cartBadge = (TextView) view.findViewById(R.id.hotlist_hot);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onFirstLoad(final ListView view, final String filterGroupKey) {
        // The "List" tab shows the categories; picking one opens its tab
        if (filterGroupKey != null && view != null && filterGroupKey.equalsIgnoreCase("1234")) {
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // position + 1 skips the "List" tab at index 0, so row 0 opens tab 1, the
                    // first category from the response.
                    viewPager.setCurrentItem(position + 1);
                }
            });
        }
        // A page's first load ends the wait, so a dialog shown by onPageSelected or loadProducts
        // is dismissed here.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Builds a new dialog on every call, so the adapter and click handlers always read the current
     * wishLists.
     */
    void showWishListDialog(ArrayList<CartSummary> wishLists) {
        buildWishListDialog();
        if (!wishListDialog.isShowing()) {
            wishListDialog.show();
        }
    }

    /**
     * Receives each product batch from RequestManager. It updates paging numbers and filter data,
     * appends the batch, builds the categories and tabs only for the first batch after a reset,
     * passes later batches to the pages and caches the results.
     */
    @Override
    public void onItemsLoaded(ArrayList<Product> products1, ArrayList<CategorySection.CategoryGroup.CategoryOption> categories, JSONObject response) {
        boolean isListingAvailable = false;
        try {
            // The response's "endIndex" replaces pageIncrement. That value is passed as the start
            // offset of the next request in onHiddenChanged(boolean). A missing key keeps the previous value.
            pageIncrement = Integer.parseInt(response.getString("endIndex"));
        } catch (JSONException ex) {
        }
        try {
            totalCount = Integer.parseInt(response.getString("totalCount"));
        } catch (JSONException ex) {
        }

        // Brand filters are only captured while brandsData is empty. A response whose "brands"
        // array is empty stores "", so the next response is checked again.
        if (brandsData.equalsIgnoreCase("")) {
            try {
                JSONObject brandsObject = response.getJSONObject("layered_filters");
                if (brandsObject.getJSONArray("brands").length() <= 0) {
                    brandsData = "";
                } else {
                    brandsData = brandsObject.toString();
                }
            } catch (JSONException cause) {
                cause.printStackTrace();
            }
        }

        // Replaced on every response, so FilterActivity always sees the filters the latest request
        // applied.
        try {
            appliedBrands = response.getJSONObject("applied_filters").toString();
        } catch (JSONException cause) {
            cause.printStackTrace();
            appliedBrands = "";
        }

        if (products1.size() > 0) {
            // The size before appending shows whether this is the first batch since the last
            // clear; 0 means the tabs have not been built yet.
            int loadedCount = products.size();

            for (int i = 0; i < products1.size(); i++) {
                products.add(products1.get(i));
            }
            // Example: the first batch of 20 arrives with loadedCount 0, so categories and tabs
            // are built from its "layered_filters". The next batch arrives with loadedCount 20 and
            // only reaches the pages through updateProductLists.
            if (loadedCount == 0) {
                JSONObject filtersObject = null;

                try {
                    filtersObject = response.getJSONObject("layered_filters");
                } catch (JSONException cause) {
                    cause.printStackTrace();
                }
                if (filtersObject != null) {
                    try {
                        JSONArray categories1 = filtersObject.getJSONArray("categories");
                        if (categories1 != null) {
                            for (int i = 0; i < categories1.length(); i++) {
                                // Each category becomes an option made from its "name", its "id"
                                // and 0, added to both lists. A missing field throws, and the
                                // catch below then skips the rest of the categories and setupTabs.
                                CategorySection.CategoryGroup.CategoryOption category = new CategorySection.CategoryGroup.CategoryOption(
                                        categories1.getJSONObject(i).getString("name"),
                                        categories1.getJSONObject(i).getString("id"),
                                        0);
                                this.categories.add(category);
                                this.allCategories.add(category);

                            }
                            // A synthetic "List" tab is only considered when the response has at
                            // least two categories. It is inserted at index 0 with key "1234",
                            // which is the key onFirstLoad checks before wiring row clicks to
                            // tabs.
                            if (this.categories.size() > 1) {
                                for (CategorySection.CategoryGroup.CategoryOption category : this.categories) {
                                    if (category.getDisplayName().equalsIgnoreCase("List")) {
                                        isListingAvailable = true;
                                        break;
                                    }

                                }
                                if (!isListingAvailable) {
                                    CategorySection.CategoryGroup.CategoryOption listCategory = new CategorySection.CategoryGroup.CategoryOption("List", "1234", 0);
                                    listCategory.setName("List");
                                    this.categories.add(0, listCategory);
                                }
                            }
                            // Runs whenever "categories" was read, including when it held one
                            // category or none, in which case the pager shows one tab or none.
                            setupTabs();
                        }
                    } catch (JSONException cause) {
                        cause.printStackTrace();
                    }
                }

            }
            // Only batches after the first reach the pages here; the first batch reaches them
            // through the products list given to each page in getItem.
            if (loadedCount > 0) {
                updateProductLists(products1);
            }
        } else {
            // An empty batch hides the pager only when nothing at all has been loaded; an empty
            // later page leaves the shown tabs as they are.
            if (products.size() < 1) {
                viewPager.setVisibility(View.GONE);
            }
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // These three cache entries are what restoreListingState(false) would restore: the
        // products, the tab categories including "List", and the plain categories.
        ScreenStack.getInstance().cacheItems("popular", products);
        ScreenStack.getInstance().cacheOffers("popular", this.categories);
        ScreenStack.getInstance().cachePopular("popular", this.allCategories);
    }

    /**
     * Rebuilds wishLists from the "wishlistInfo" array of a wish list response. Any JSON or other
     * exception is swallowed, so the list can be left partly filled.
     */
    public void parseWishLists(JSONObject response) {
        try {
            JSONArray wishlist = response.getJSONArray("wishlistInfo");
            wishLists.clear();
            for (int i = 0; i < response.getJSONArray("wishlistInfo").length(); i++) {
                CartSummary cartItem = new CartSummary();
                cartItem.setCode(wishlist.getJSONObject(i).getString("wishlistName"));
                cartItem.setTotalText(wishlist.getJSONObject(i).getString("wishlistId"));
                cartItem.setDiscount(wishlist.getJSONObject(i).getString("customerId"));
                cartItem.setName(wishlist.getJSONObject(i).getJSONArray("items").toString());

                // Entries whose "wishlistId" is "0" are parsed but not added, so they never appear
                // in the selection dialog.
                if (!wishlist.getJSONObject(i).getString("wishlistId").equalsIgnoreCase("0"))
                    wishLists.add(cartItem);
            }

            // Walks the lists in order and stops at the first one already selected. Each list
            // named "Favourites", compared without regard to case, that comes before it is marked
            // selected; if none is selected, every such list is marked.
            if (wishLists.size() > 0) {
                for (int i = 0; i < wishLists.size(); i++) {
                    if (wishLists.get(i).isSelected())
                        break;
                    else {
                        if (wishLists.get(i).getCode().equalsIgnoreCase("Favourites")) {
                            wishLists.get(i).setSelected(true);
                        }
                    }
                }
            }
        }

        catch (JSONException cause) {
        }

        catch (Exception ex) {
        }
    }

    /**
     * With clearListing false and a "popular" cache present, the cached lists replace the field
     * references. Otherwise the current lists are cleared in place and the cache is dropped. In
     * both cases the per-category map and the attribute and price filter maps are emptied, while
     * quantityFilters and productsById are kept.
     */
    public void restoreListingState(boolean clearListing) {
        ScreenStack screenStack = ScreenStack.getInstance();
        if (screenStack.hasCache("popular") && !clearListing) {
            products = screenStack.getCachedItems("popular");
            this.categories = screenStack.getCachedOffers("popular");
            this.allCategories = screenStack.getCachedPopular("popular");
        }
        else {
            products.clear();
            categories.clear();
            allCategories.clear();
            screenStack.clearCache("popular");
        }

        productsByCategory.clear();
        attributeFilters.clear();
        priceFilters.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The toolbar's home button acts like the system back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * These views belong to MainActivity and are static, so other screens can change them. This
     * puts back the Popular title and filter icon, and hides the search box and logo.
     */
    public void resetToolbar() {
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.searchContainer.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("Popular");
        MainActivity.filterIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The fragment must have an arguments bundle, because "BackGroundImage" is read from it
     * without a null check.
     */
    public void updateBackground() {
        // The background passed in the arguments overrides the one Home saved
        // ("popular_listing_image"). An empty value falls back to the bundled banner.
        String backGroundImage = arguments.getString("BackGroundImage");
        if (backGroundImage == null) {
            backGroundImage = sharedPreferences.getString("popular_listing_image", "");
        }

        if (backGroundImage.equals("")) {
            MainActivity.appBarLayout.setBackgroundResource(R.drawable.banner);
        } else {
            // The background comes in two parts: "_1" for the app bar, "_2" for the tabs
            String imageurl1 = backGroundImage.substring(0, backGroundImage.length() - 4) + "_1.jpg";
            String imageurl2 = backGroundImage.substring(0, backGroundImage.length() - 4) + "_2.jpg";
            try {
                // Glide loads the image as a bitmap at the 310 by 50 size of the target, shows the
                // banner drawable while loading and hands the bitmap to onResourceReady.
                Glide.with(this).load(imageurl1).asBitmap().placeholder(R.drawable.banner).into(new SimpleTarget<Bitmap>(310, 50) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        BitmapDrawable background = new BitmapDrawable(resource);
                        // setBackground needs API 16 (Jelly Bean). Older devices get the bundled
                        // background_image drawable instead of the downloaded bitmap.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            MainActivity.appBarLayout.setBackground(background);
                        } else {
                            MainActivity.appBarLayout.setBackgroundResource(R.drawable.background_image);
                        }
                    }
                });

            } catch (Exception ex)

            {
                ex.printStackTrace();
                MainActivity.appBarLayout.setBackgroundResource(R.drawable.banner);
            }
            try {
                // The second half is applied to the tab strip in the same way, with the same size
                // and the same fallback for older API levels.
                Glide.with(this).load(imageurl2).asBitmap().placeholder(R.drawable.banner).into(new SimpleTarget<Bitmap>(310, 50) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        BitmapDrawable background = new BitmapDrawable(resource);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            tabLayout.setBackground(background);

                        } else {
                            tabLayout.setBackgroundResource(R.drawable.background_image);
                        }
                    }
                });
            } catch (Exception ex)

            {
                ex.printStackTrace();
                MainActivity.appBarLayout.setBackgroundResource(R.drawable.background_image);
            }
        }
    }

    /**
     * Clears the categories so getCount returns 0, then the adapter's page maps, including the map
     * shared with RequestManager. notifyDataSetChanged then lets the pager drop its pages before a
     * reload fills categories again.
     */
    public void resetListing() {
        categories.clear();
        pagerAdapter.clearFragments();
        currentTabPosition = 0;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a listing from scratch. RequestManager gets the context and preferences, its cart is
     * cleared, and the "popular" request goes out from offset 0 for the configured increment, with
     * the current filters and sort and this fragment as the callback for onItemsLoaded.
     */
    public void loadProducts() {
        productLoader = RequestManager.getInstance();
        productLoader.setContext(appContext);
        productLoader.setPreferences(sharedPreferences);

        ScreenStack screenStack = ScreenStack.getInstance();
        // The city used for this request is remembered. onHiddenChanged(boolean) compares it with the stored
        // city to decide whether to reload.
        cityId = sharedPreferences.getString("cityId", "1");
        productLoader.clearCart();
        int listingIncrement = SettingsUpdater.getListingIncrement(sharedPreferences);
        productLoader.addProductRequest("popular", "yes", 0, listingIncrement, selectedFilterList, sortOrder, "", this);

        // The dialog stays until onItemsLoaded or onFirstLoad dismisses it, or until the user
        // cancels it.
        loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...");
        loadingDialog.setCancelable(true);
    }

    /**
     * Builds the list-picker dialog over wishLists. A row tap either sends an add or remove
     * request (logged in) or writes to the local database (logged out). The create button switches
     * to showAddWishListDialog.
     */
    void buildWishListDialog() {
        wishListDialog = new Dialog(appContext);
        wishListDialog.setCancelable(true);
        wishListDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        wishListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(hostActivity.getResources().getColor(android.R.color.transparent)));
        wishListDialog.setContentView(R.layout.wishlsit_nameslist_dialog);

        ListView wishListView = (ListView) wishListDialog.findViewById(R.id.quantity_list);
        TextView title = (TextView) wishListDialog.findViewById(R.id.title);

        Button createWishLIst = (Button) wishListDialog.findViewById(R.id.createWishLIst);
        Button confirm = (Button) wishListDialog.findViewById(R.id.confirm);
        ImageView imageFirstArrow = (ImageView) wishListDialog.findViewById(R.id.imageFirstArrow);
        imageFirstArrow.setVisibility(View.GONE);
        wishListAdapter = new FilterAdapter(context, hostActivity, wishLists, typeface);
        wishListView.setAdapter(wishListAdapter);
        wishListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redraws the adapter so the tapped row can show as chosen before the request or
                // the database write.
                selectedWishListIndex = position;
                wishListAdapter.notifyDataSetChanged();
                if (sharedPreferences.getBoolean("Login", false)) {
                    wishListParams = new HashMap<>();
                    wishListParams.put("wishlist_id", wishLists.get(selectedWishListIndex).getTotalText());
                    wishListParams.put("customerid", wishLists.get(selectedWishListIndex).getDiscount());
                    ApiRequest wishListRequest = new ApiRequest();
                    wishListRequest.setProductId("" + productId);
                    wishListParams.put("products", new Object[]{productId});
                    wishListDialog.dismiss();
                    // A list already marked selected holds the product, so the task is told to
                    // remove it (setAddToList false); otherwise it adds it.
                    boolean isRemove = wishLists.get(selectedWishListIndex).isSelected();
                    WishlistUpdateTask myWish = new WishlistUpdateTask(hostActivity);
                    myWish.setPrefs(sharedPreferences);
                    myWish.setCallback(NewPopularFragment.this);
                    myWish.setProductId(productId);
                    myWish.setParams(wishListParams);
                    myWish.setAddToList(!isRemove);
                    myWish.execute();
                } else {
                    // Logged out: the chosen list's name, not an id, identifies its rows in the
                    // local database.
                    WishListDbHelper favDB = new WishListDbHelper(context);
                    boolean wishListFound = false;
                    Cursor wishListItems = favDB.getFavouritesByWishList(wishLists.get(selectedWishListIndex).getCode());

                    // wishListFound ends true only if some row's "product_id" equals the product
                    // id as a string; a cursor with no rows leaves it false.
                    if (wishListItems.getCount() > 0 && wishListItems.moveToFirst()) {
                        do {
                            String listedProductId = wishListItems.getString(wishListItems.getColumnIndex("product_id"));
                            if (listedProductId.equalsIgnoreCase("" + productId)) {
                                wishListFound = true;
                                break;
                            }
                            wishListFound = false;
                        } while (wishListItems.moveToNext());
                    }
                    if (!wishListFound) {
                        WishListDbHelper WishListDBHelper = new WishListDbHelper(appContext);
                        // Stores the product under the chosen list name, then calls
                        // syncWishListItems so the favourite flags on loaded products match the
                        // database.
                        WishListDBHelper.insertFavourite(wishLists.get(selectedWishListIndex).getCode(),
                                "" + productId, selectedProduct.getShortDescription(), selectedProduct.getEntityId(),
                                selectedProduct.getSku(), "", selectedProduct.getImageUrl(),
                                selectedProduct.getCategory(), "" + selectedProduct.getSortOrder(), selectedProduct.getLabel());
                        syncWishListItems();
                        // The hide is posted first and the banner shown right after, so the banner
                        // is visible when the runnable checks isShown 500 ms later and then hides
                        // it.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (cartLayout != null && cartLayout.isShown())
                                    cartLayout.setVisibility(View.GONE);
                            }
                        }, 500);
                        cartLayout.setVisibility(View.VISIBLE);
                        cartLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                        wishListDialog.dismiss();
                        selectedWishListIndex = -1;
                    } else {
                        // A duplicate only shows a toast; the dialog stays open and the index is
                        // reset, so the confirm button does nothing until another row is tapped.
                        Toast.makeText(context, "Product Already Exist in " + wishLists.get(selectedWishListIndex).getCode() + " WishList", Toast.LENGTH_LONG).show();
                        selectedWishListIndex = -1;
                    }
                }
            }
        });

        createWishLIst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wishListDialog.dismiss();
                showAddWishListDialog();
            }
        });
        createWishLIst.setTypeface(typeface);
        title.setTypeface(typeface);

        imageFirstArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                wishListDialog.dismiss();
            }
        });

        // Sends the same add or remove request as a logged-in row tap, for the last tapped row,
        // without checking the login flag.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent while selectedWishListIndex is -1, which it stays until a row
                // has been tapped.
                if (selectedWishListIndex < 0) {
                    return;
                }
                wishListDialog.dismiss();
                wishListParams = new HashMap<>();
                wishListParams.put("wishlist_id", wishLists.get(selectedWishListIndex).getTotalText());
                wishListParams.put("customerid", wishLists.get(selectedWishListIndex).getDiscount());
                ApiRequest wishListRequest = new ApiRequest();
                wishListRequest.setProductId("" + productId);
                wishListParams.put("products", new Object[]{productId});
                boolean isRemove = wishLists.get(selectedWishListIndex).isSelected();
                WishlistUpdateTask myWish = new WishlistUpdateTask(hostActivity);
                myWish.setPrefs(sharedPreferences);
                myWish.setCallback(NewPopularFragment.this);
                myWish.setProductId(productId);
                myWish.setParams(wishListParams);
                myWish.setAddToList(!isRemove);
                myWish.execute();
            }
        });
    }

    /**
     * Shows the dialog for naming a new wish list. It closes the list picker if one exists, forces
     * the soft keyboard open, and on OK either asks the server to create the list (logged in) or
     * creates it locally with the current product (logged out).
     */
    void showAddWishListDialog() {
        addWishListDialog = new Dialog(appContext);
        addWishListDialog.setCancelable(true);
        addWishListDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        addWishListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(appContext.getResources().getColor(android.R.color.transparent)));
        if (wishListDialog != null) {
            wishListDialog.dismiss();
        }
        LayoutInflater wishListInflaters = LayoutInflater.from(appContext);
        View p = wishListInflaters.inflate(R.layout.add_to_wishlist, null);
        addWishListDialog.setContentView(R.layout.add_to_wishlist);
        wishListNameInput = (EditText) addWishListDialog.findViewById(R.id.ed_email);
        Button ok = (Button) addWishListDialog.findViewById(R.id.OK);
        ImageView cancel = (ImageView) addWishListDialog.findViewById(R.id.LoginSkip);
        cancel.setVisibility(View.GONE);
        wishListNameInput.setFocusable(true);
        wishListNameInput.setEnabled(true);
        wishListNameInput.setFocusableInTouchMode(true);
        wishListNameInput.setFocusable(true);
        wishListNameInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which the OK handler
        // does before anything else.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        wishListNameInput.requestFocus();
        wishListNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The warning view is shown once the name reaches 20 characters. Example: "My
                // Weekend Groceries" is exactly 20, so it appears; deleting one character hides it
                // again.
                if (wishListNameInput.getText().toString().length() >= 20) {
                    addWishListDialog.findViewById(R.id.qwerty).setVisibility(View.VISIBLE);
                } else {
                    addWishListDialog.findViewById(R.id.qwerty).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(wishListNameInput.getWindowToken(), 0);
                if (sharedPreferences.getBoolean("Login", false)) {
                    // Only spaces are removed before the empty check, so "   " counts as empty and
                    // gets the toast.
                    if (wishListNameInput.getText().toString().replace(" ", "").length() == 0) {
                        Toast.makeText(appContext, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                    } else {
                        addWishListDialog.dismiss();
                        wishListFormData.put("customerid", sharedPreferences.getString("customerid", ""));
                        wishListFormData.put("wishlistName", wishListNameInput.getText().toString());

                        // The task receives the name and customer id, the product to add, and the
                        // current list and adapter, and reports back to this fragment.
                        final WishlistFetchTask wishlistFetchTask = new WishlistFetchTask().setActivity(hostActivity)
                                .setParams(wishListFormData)
                                .setCallback(NewPopularFragment.this)
                                .setProductId(productId)
                                .setPrefs(sharedPreferences)
                                .setWishlists(wishLists).setAdapter(wishListAdapter);
                        wishlistFetchTask.execute();
                    }
                } else {
                    if (wishListNameInput.getText().toString().replace(" ", "").length() == 0) {
                        Toast.makeText(appContext, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                    } else {
                        // Logged out: the new name is compared with the existing list names
                        // exactly, case included, so "Party" and "party" count as different lists.
                        boolean wishlistAlreadyExist = false;
                        for (int i = 0; i < wishLists.size(); i++) {
                            if (wishListNameInput.getText().toString().equals(wishLists.get(i).getCode())) {
                                wishlistAlreadyExist = true;
                                break;
                            }
                        }
                        if (!wishlistAlreadyExist) {
                            wishListName = wishListNameInput.getText().toString();
                            addWishListDialog.dismiss();
                            WishListDbHelper WishListDBHelper = new WishListDbHelper(appContext);
                            // Creates the list and then stores the current product in it under the
                            // same name, so a new local list never starts empty.
                            WishListDBHelper.insertWishList(1, wishListNameInput.getText().toString());
                            WishListDBHelper = new WishListDbHelper(appContext);
                            WishListDBHelper.insertFavourite(wishListNameInput.getText().toString(), "" + productId,
                                    selectedProduct.getShortDescription(), selectedProduct.getEntityId(), selectedProduct.getSku()
                                    , "", selectedProduct.getImageUrl(), selectedProduct.getCategory(),
                                    "" + selectedProduct.getSortOrder(), selectedProduct.getLabel());
                            syncWishListItems();

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (cartLayout != null && cartLayout.isShown())
                                        cartLayout.setVisibility(View.GONE);
                                }
                            }, 500);
                            cartLayout.setVisibility(View.VISIBLE);
                            cartLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));

                        } else {
                            Toast.makeText(context, wishListNameInput.getText().toString() + " list already exist", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        wishListNameInput.setTypeface(typeface);
        ok.setTypeface(typeface);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWishListDialog.dismiss();
            }
        });
        if (!addWishListDialog.isShowing()) {
            addWishListDialog.show();
        }
    }

    /**
     * Applying a filter from this callback only refreshes the background images; product reloads
     * after filtering come through onActivityResult.
     */
    @Override
    public void applyFilter() {
        updateBackground();
    }

    /**
     * Only a logged-in user's cached "WishList" JSON is parsed into wishLists; a missing or empty
     * value leaves wishLists unchanged.
     */
    public void loadWishListFromPrefs() {
        if (sharedPreferences.getBoolean("Login", false)) {
            String wishListResponse = sharedPreferences.getString("WishList", null);
            if (wishListResponse != null && !wishListResponse.equalsIgnoreCase("")) {
                try {
                    JSONObject wishListJson = new JSONObject(wishListResponse);
                    if (wishListJson != null) {
                        parseWishLists(wishListJson);
                    }
                } catch (JSONException cause) {
                    cause.printStackTrace();
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Brings wish list state and product flags up to date. Logged in, it refreshes wishLists from
     * preferences, then flattens every list's "items" into wishListItems. Logged out, it loads the
     * database rows into cachedWishListItems. Either way it then marks each loaded product, or
     * each of its children, that appears in those items.
     */
    public void syncWishListItems() {
        loadWishListFromPrefs();
        if (sharedPreferences.getBoolean("Login", false)) {
            if (!sharedPreferences.getString("WishList", "").equalsIgnoreCase("")) {
                try {
                    JSONObject wishLists1 = new JSONObject(sharedPreferences.getString("WishList", ""));
                    JSONArray wishlist;
                    wishlist = wishLists1.getJSONArray("wishlistInfo");
                    wishListItems.clear();
                    for (int i = 0; i < wishlist.length(); i++) {
                        wishListName = wishlist.getJSONObject(i).getString("wishlistName");
                        customerId = wishlist.getJSONObject(i).getString("customerId");
                        wishListId = wishlist.getJSONObject(i).getString("wishlistId");
                        CartSummary cartItem = new CartSummary();
                        cartItem.setCode(wishListName);
                        cartItem.setTotalText(wishListId);
                        cartItem.setDiscount(customerId);
                        cartItem.setPageIndex(wishlist.getJSONObject(i).getInt("is_name_editable"));
                        cartItem.setQuantity(wishlist.getJSONObject(i).getInt("is_shown_in_popup"));
                        cartItem.setTotal(wishlist.getJSONObject(i).getInt("is_deletable"));
                        cartItem.setTax("" + wishlist.getJSONObject(i).getJSONArray("items").length());
                        JSONArray items1 = wishlist.getJSONObject(i).getJSONArray("items");
                        cartItem.setName(items1.toString());
                        // Each item becomes a CartItem tagged with its list's name, so a product
                        // that appears in two lists yields two entries.
                        for (int k = 0; k < items1.length(); k++) {
                            // A list is marked selected when it already contains the product
                            // chosen in onItemSelected. In the dialog, a selected list means the
                            // tap removes the product: setAddToList receives !isRemove.
                            if (items1.getJSONObject(k).getString("product_id").equalsIgnoreCase("" + productId)) {
                                cartItem.setSelected(true);
                            }
                            CartItem wishListItem = new CartItem();
                            String unitprice = items1.getJSONObject(k).getString("unitprice");
                            String productid1 = items1.getJSONObject(k).getString("product_id");
                            String name = items1.getJSONObject(k).getString("name");
                            String finalprice = items1.getJSONObject(k).getString("final_price");
                            String actualprice = items1.getJSONObject(k).getString("regular_price");
                            String qty = items1.getJSONObject(k).getString("qty");
                            String thumb = items1.getJSONObject(k).getString("img");
                            wishListItem.setUnitPrice(unitprice);
                            wishListItem.setProductId(productid1);
                            wishListItem.setName(name);
                            wishListItem.setFinalPrice(actualprice);
                            wishListItem.setSpecialPrice(finalprice);
                            wishListItem.setQty(qty);
                            wishListItem.setThumbnail(thumb);
                            wishListItem.setWishListName(wishListName);
                            wishListItems.add(wishListItem);
                        }
                    }
                    // For a product whose getStockStatus() is 0 or less, its own getReviewCount(),
                    // as text, is compared with the item product ids. Otherwise getStockStatus()
                    // is the number of children checked, each through its own getReviewCount().
                    for (int j = 0; j < products.size(); j++) {
                        if (products.get(j).getStockStatus() <= 0) {
                            for (int k = 0; k < wishListItems.size(); k++) {
                                String id = String.valueOf(products.get(j).getReviewCount());
                                if (wishListItems.get(k).getProductId().equalsIgnoreCase(id)) {
                                    products.get(j).setFavourite(true);
                                    break;
                                }
                                // Set to false after each mismatch and left true on a match,
                                // because the loop breaks there, so the final flag tells whether
                                // any item matched. With no items at all the flag is not touched.
                                products.get(j).setFavourite(false);
                            }
                        } else {
                            for (int q = 0; q < products.get(j).getStockStatus(); q++) {
                                for (int k = 0; k < wishListItems.size(); k++) {
                                    String id = String.valueOf(products.get(j).getChildren().get(q).getReviewCount());
                                    if (wishListItems.get(k).getProductId().equalsIgnoreCase(id)) {
                                        products.get(j).getChildren().get(q).setSelected(true);
                                        break;
                                    }
                                    products.get(j).getChildren().get(q).setSelected(false);
                                }
                            }
                        }

                    }
                } catch (Exception ex) {
                    // Any parse failure ends the sync here. Lists and flags handled before the
                    // failure keep their new values, and wishListName becomes "NONAME".
                    wishListName = "NONAME";
                }
            }
        } else {
            // The logged-out path applies the same matching rules to the database rows loaded just
            // before.
            loadDbWishListItems();
            for (int j = 0; j < products.size(); j++) {
                if (products.get(j).getStockStatus() <= 0) {
                    for (int k = 0; k < cachedWishListItems.size(); k++) {
                        String id = String.valueOf(products.get(j).getReviewCount());
                        if (cachedWishListItems.get(k).getProductId().equalsIgnoreCase(id)) {
                            products.get(j).setFavourite(true);
                            break;
                        }
                        products.get(j).setFavourite(false);
                    }
                } else {
                    for (int q = 0; q < products.get(j).getStockStatus(); q++) {
                        for (int k = 0; k < cachedWishListItems.size(); k++) {
                            String id = String.valueOf(products.get(j).getChildren().get(q).getReviewCount());
                            if (cachedWishListItems.get(k).getProductId().equalsIgnoreCase(id)) {
                                products.get(j).getChildren().get(q).setSelected(true);
                                break;
                            }
                            products.get(j).getChildren().get(q).setSelected(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads every stored favourite, passing "" to getAllFavourites, into cachedWishListItems. Each
     * row is copied column by column into a CartItem with its list name, after the list is
     * cleared.
     */
    public void loadDbWishListItems() {
        WishListDbHelper WishListDBHelper = new WishListDbHelper(appContext);
        Cursor wishListItems = WishListDBHelper.getAllFavourites("");
        cachedWishListItems.clear();
        if (wishListItems.getCount() > 0 && wishListItems.moveToFirst()) {
            do {
                CartItem wishListItemDb = new CartItem();
                // The unit price is read from the "final_price" column, the same column read into
                // finalprice below.
                String unitprice = wishListItems.getString(wishListItems.getColumnIndex("final_price"));
                String productid1 = wishListItems.getString(wishListItems.getColumnIndex("product_id"));
                String name = wishListItems.getString(wishListItems.getColumnIndex("name"));
                String finalprice = wishListItems.getString(wishListItems.getColumnIndex("final_price"));
                String actualprice = wishListItems.getString(wishListItems.getColumnIndex("actualPrice"));
                String manufacturername = wishListItems.getString(wishListItems.getColumnIndex("manfacturer"));
                String qty = wishListItems.getString(wishListItems.getColumnIndex("qty"));
                String thumb = wishListItems.getString(wishListItems.getColumnIndex("thumbnail"));
                String wishListname = wishListItems.getString(wishListItems.getColumnIndex("wishListName"));

                wishListItemDb.setUnitPrice(unitprice);
                wishListItemDb.setProductId(productid1);
                wishListItemDb.setName(name);
                wishListItemDb.setFinalPrice(finalprice);
                wishListItemDb.setFinalPrice(actualprice);
                wishListItemDb.setManufacturer(manufacturername);
                wishListItemDb.setQty(qty);
                wishListItemDb.setThumbnail(thumb);
                wishListItemDb.setWishListName(wishListname);
                cachedWishListItems.add(wishListItemDb);
            } while (wishListItems.moveToNext());
        }
    }

    /**
     * Creates new, empty maps. Pages built afterwards receive these instances, so this must run
     * before the pager creates pages and before restoreListingState clears two of them.
     */
    public void initFilterMaps() {
        quantityFilters = new HashMap<>();
        productsById = new HashMap<>();
        attributeFilters = new HashMap<>();
        priceFilters = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            initialParam1 = getArguments().getString("param1");
            initialParam2 = getArguments().getString("param2");
        }

        // Assigned here so that onCreateView, which writes "current_fragmet" through prefsEditor,
        // and every loader find them ready.
        sharedPreferences = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = sharedPreferences.edit();
        // The city at creation time is kept here; the city picker's result refreshes it.
        selectedCityId = sharedPreferences.getString("cityId", "1");

        productLoader = RequestManager.getInstance();

    }

    @Override
    public void onReload(ListView view, String filterGroupKey) {

    }

    /**
     * Shows a status message in the banner. The 500 ms hide is only scheduled when the banner was
     * not already visible, so a message arriving while it shows stays until an earlier scheduled
     * hide runs.
     */
    @Override
    public void onMessage(String message) {
        Handler handlers = new Handler();
        if (!cartLayout.isShown()) {
            handlers.postDelayed(new Runnable() {
                public void run() {
                    if (cartLayout != null && cartLayout.isShown())
                        cartLayout.setVisibility(View.GONE);
                }
            }, 500);
        }

        cartLayout.setVisibility(View.VISIBLE);
        cartLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        cartLayout.setText(message);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * Called after a wish list change. It resyncs wish list state, redraws every page without
     * replacing its products, and shows the message for AppConstants.HIDE_DELAY.
     */
    @Override
    public void onQueryChanged(String message) {
        syncWishListItems();
        updateProductLists((ArrayList<Product>) null);
        // The banner stays for AppConstants.HIDE_DELAY, unlike the 500 ms used after local adds.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (cartLayout != null && cartLayout.isShown())
                    cartLayout.setVisibility(View.GONE);
            }
        }, AppConstants.HIDE_DELAY);

        cartLayout.setVisibility(View.VISIBLE);
        cartLayout.setText(message);
        cartLayout.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * The framework passes true when the fragment becomes hidden, so the first branch runs on
     * hiding and the else branch when the fragment is shown again.
     */
    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        if (isVisibleToUser) {
            Bundle args = ScreenStack.getInstance().peekBundle();

            if (args != null) {
                // On hiding, the number of loaded products is written into the bundle on top of
                // ScreenStack under "total_loaded".
                args.putInt("total_loaded", products.size());
            }
        }
        else
        {
            ScreenStack screenStack = ScreenStack.getInstance();
            screenStack.getLastPopped();
            // On showing again, the next batch is requested from offset pageIncrement. Example: a
            // response with "endIndex" 20 makes the request start at 20 for the configured
            // increment, with totalCount, the filters and the sort.
            productLoader.addProductRequestByOption("popular", "yes", pageIncrement, SettingsUpdater.getListingIncrement(sharedPreferences),
                    totalCount, selectedFilterList, sortOrder, "", this);

            // The screen is pushed again and "current_fragmet" set to 4, just as in onCreateView,
            // so the stack and preferences name this screen as current.
            screenStack.push(NewPopularFragment.this, 4, null, false, "Popular");
            prefsEditor.putInt("current_fragmet", 4).commit();
            // Reload when the city was changed while this screen was hidden
            if (cityId != null && !cityId.equalsIgnoreCase(sharedPreferences.getString("cityId", "1"))) {
                restoreListingState(true);
                resetListing();
                loadProducts();
            }
            resetToolbar();
            updateBackground();
            refreshPages();
            // MainActivity's filter icon is shared with other screens that can replace its
            // listener, so this screen's handler is set again each time it comes back.
            MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, FilterActivity.class);
                    i.putExtra("value", 4);
                    i.putExtra("sortOrder", sortOrder);
                    i.putExtra("brandsData", brandsData);
                    i.putExtra("appliedBrands", appliedBrands);
                    hostActivity.startActivityForResult(i, 4000);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // The child fragment is removed only while the fragment manager still finds a fragment
        // under its tag.
        if (childFragment != null) {
            if (getFragmentManager().findFragmentByTag(childFragment.getTag()) != null) {
                getFragmentManager().beginTransaction().remove(childFragment).commit();
                childFragment = null;
            }
        }
        currentPage = 0;
        super.onDestroyView();
    }

    /**
     * Creates the page fragments and keeps three maps of them. Pages are keyed here by position +
     * 1; the category and title maps are handed to each page to fill.
     */
    public class PopularPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        int currentPosition;
        HashMap<Integer, ProductPageFragment> fragmentsByPosition = new HashMap<>();
        HashMap<String, ProductPageFragment> fragmentsByCategory = new HashMap<>();
        HashMap<String, ProductPageFragment> fragmentsByTag = new HashMap<>();
        ItemListener itemListener;
        ListViewListener listViewListener;

        public PopularPagerAdapter(FragmentManager fragmentManager, ItemListener itemListener, ListViewListener listViewListener) {
            super(fragmentManager);
            this.itemListener = itemListener;
            this.listViewListener = listViewListener;
            // The map RequestManager receives is this same instance, so clearFragments empties the
            // map RequestManager sees as well.
            RequestManager.getInstance().setFragments(fragmentsByCategory);
        }

        /**
         * A page is created and set up only the first time its position is requested. Its page
         * number is position + 1, so the "List" tab at index 0 is page 1.
         */
        @Override
        public Fragment getItem(int position) {
            ProductPageFragment fragment = null;
            currentPosition = position + 1;
            if (!fragmentsByPosition.containsKey(position + 1)) {
                fragment = new ProductPageFragment();
                // Every page gets the same shared lists and maps from the outer fragment, so
                // clearing or filling them there changes what every page sees.
                fragment.setProducts(NewPopularFragment.this.products);
                fragment.setPageNumber(position + 1);
                fragment.setCategories(NewPopularFragment.this.categories);
                fragment.setContext(NewPopularFragment.this.appContext);
                fragment.setActivity(NewPopularFragment.this.hostActivity);
                fragment.setPreferences(NewPopularFragment.this.sharedPreferences);
                fragment.setImageLoader(NewPopularFragment.productCache);
                fragment.setProductList(NewPopularFragment.this.selectedItems);
                fragment.setProductsById(NewPopularFragment.this.productsById);
                fragment.setPageMap(fragmentsByCategory);
                fragment.setPagesByTitle(fragmentsByTag);
                fragment.setItemListener(itemListener);
                fragment.setWishlists(NewPopularFragment.this.wishLists);
                fragment.setWishlistItems(NewPopularFragment.wishListItems, NewPopularFragment.cachedWishListItems);
                fragment.setFilterStatesByIndex(NewPopularFragment.this.quantityFilters);
                fragment.setPrimaryFilters(NewPopularFragment.this.attributeFilters);
                fragment.setSecondaryFilters(NewPopularFragment.this.priceFilters);
                fragment.setTypeface(NewPopularFragment.typeface);
                fragment.setListViewListener(listViewListener);
                fragment.setFilterListener(NewPopularFragment.this.filterListener);
                fragment.setAllCategories(NewPopularFragment.this.allCategories);
                // The login state is read once, when the page is created, so a later login or
                // logout does not change pages already built.
                fragment.setLoggedIn(NewPopularFragment.this.sharedPreferences.getBoolean("Login", false));
                fragment.setListingType(ListingType.POPULAR);
                fragmentsByPosition.put(position + 1, fragment);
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
            // The page count always follows categories, so resetListing's clear followed by
            // notifyDataSetChanged empties the pager.
            return NewPopularFragment.this.categories.size();
        }

        /**
         * Builds the custom tab label. Names longer than 8 characters are cut to 8 and given
         * "..."; for example "Vegetables" becomes "Vegetabl...". Tab 0 starts selected.
         */
        public View createTabView(int position) {
            View tabView = LayoutInflater.from(NewPopularFragment.this.context)
                    .inflate(R.layout.a_tab_textview, null);
            TextView tabText = (TextView) tabView.findViewById(R.id.textView);
            if (NewPopularFragment.this.categories.get(position).getDisplayName().length() > 8) {
                tabText.setText(NewPopularFragment.this.categories.get(position).getDisplayName().substring(0, 8) + "...");
            } else {
                tabText.setText(NewPopularFragment.this.categories.get(position).getDisplayName());
            }
            if (position == 0) {
                tabView.setSelected(true);
            }
            tabText.setTypeface(NewPopularFragment.typeface);
            tabView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return tabView;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the category's display name, or null when the entry at that position is
            // null.
            CategorySection.CategoryGroup.CategoryOption category = NewPopularFragment.this.categories.get(position);
            return category != null ? category.getDisplayName() : null;
        }

        /**
         * Empties all three page maps in place, so anything holding them, such as RequestManager
         * and the pages, sees them empty.
         */
        public void clearFragments() {
            fragmentsByPosition.clear();
            fragmentsByCategory.clear();
            fragmentsByTag.clear();
        }

        public HashMap<String, ProductPageFragment> getFragmentsByCategory() {
            return fragmentsByCategory;
        }
    }
}
