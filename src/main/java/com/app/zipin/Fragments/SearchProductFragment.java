/*
 * Shows search results for one product name as tabs, with one page per category option the server
 * returns, and lets the user add a product to a wishlist. onCreate reads the "ZIPIN" preferences,
 * and onCreateView takes the search text from the arguments, wires MainActivity's toolbar icons
 * and calls restoreProducts and then fetchProducts. fetchProducts queues a request on the shared
 * RequestManager with this fragment as the callback. Responses arrive in onItemsLoaded, which adds
 * to offers and categories, builds the tabs once through setupTabs and then pushes each later
 * batch into every page through updatePages. Wishlist choices go to server tasks when the "Login"
 * flag is set and to the local WishListDbHelper otherwise, after which markWishlistedProducts
 * flags offers again; the offers, categories, maps and lists are handed by reference to each page
 * that CategoryPagerAdapter.getItem creates.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.FilterActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.api.WishlistFetchTask;
import com.app.zipin.api.WishlistUpdateTask;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.CategorySection.CategoryGroup.CategoryOption;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.dao.CartItem;
import com.app.zipin.data2.Product;
import com.app.zipin.data2.WishListDbHelper;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.util.AppConstants;
import com.app.zipin.util.CartListener;
import com.app.zipin.util.RequestManager;
import com.app.zipin.util.ListViewListener;
import com.app.zipin.util.FilterState;
import com.app.zipin.util.ScreenStack;
import com.app.zipin.util.ListingType;
import com.app.zipin.util.SettingsUpdater;
import com.app.zipin.util.FilterAdapter;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ItemListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the CartListener, ListViewListener and ItemListener for its own pages: the pager adapter
 * receives this instance as both listeners and passes it to each ProductPageFragment, and
 * fetchProducts passes it to RequestManager as the receiver of results. The host activity must
 * implement PositionCallback, or onAttach throws.
 */
public class SearchProductFragment extends Fragment implements CartListener, ListViewListener, ItemListener
{
    static int counter = 0;
    String previousCityId;
    public static boolean needsRefresh = false;
    private static int lastPosition = 0;
    private static View cachedView = null;

    SharedPreferences appPrefs;
    private ViewPager viewPager;
    private String cityId;

    /**
     * Static, so every instance of this fragment shares the last loader built in onCreateView; it
     * is created from the application context and handed to each page through setImageLoader.
     */
    static com.app.zipin.imageloader.ImageLoader cartHelper;
    private ProgressDialog progressDialog;
    private CategoryPagerAdapter pagerAdapter;
    public Context context;
    Activity activity;

    public LinearLayout productsAvailableLayout;

    public Product selectedProduct;

    public RequestManager requestManager;
    public TabLayout tabLayout;
    public ProgressDialog loadingDialog;
    public TextView cartCountView;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Parsed from "totalCount" in each response and passed back in the by-option request that
     * onHiddenChanged queues.
     */
    public int totalCount;
    public ArrayList<android.support.v4.util.ArrayMap> entries = new ArrayList<>();
    public int offset = 0;
    /**
     * Starts at 20, is replaced in onCreateView by SettingsUpdater.getSearchIncrement, and is then
     * replaced by each response's "endIndex"; onHiddenChanged passes it in the argument position
     * that fetchProducts fills with 0.
     */
    public int pageSize = 20;
    private PositionCallback fragmentListener;

    /**
     * Accumulates every loaded batch. Pages get this same list in getItem, and restoreProducts
     * either clears it in place or swaps in the list cached by ScreenStack.
     */
    private ArrayList<Product> offers = new ArrayList<Product>();
    public ArrayList<Product> extraProducts = new ArrayList<>();
    public ArrayList<CategoryOption> categories = new ArrayList<CategoryOption>();

    /**
     * Cleared by restoreProducts on every load; nothing shown adds to it.
     */
    private HashMap<String, ArrayList<Product>> groupedProducts = new HashMap<String, ArrayList<Product>>();
    /**
     * The four maps are created only by initStateMaps and stay null until it runs, so
     * restoreProducts, which clears two of them, must come after it.
     */
    private HashMap<Integer, FilterState> productStatesById;
    private HashMap<Integer, Product> productsById;
    private HashMap<String, FilterState> stateByName;
    private HashMap<String, FilterState> stateByKey;

    public ArrayList<CartItem> cartItems = new ArrayList<>();
    public ArrayList<CartItem> wishlistItems = new ArrayList<>();


    /**
     * -1 means no sort is chosen; together with an empty selectedList it selects the unfilled
     * filter icon.
     */
    int sortOrder;
    /**
     * Stays null until a filter result sets it, so the first fetchProducts passes null for it.
     */
    String selectedList;
    /**
     * Filled only while still empty, from the response's "layered_filters", and sent to
     * FilterActivity so it can list the brands.
     */
    String brandsData = "";
    /**
     * Replaced on every response with the "applied_filters" JSON, or "" when that key is missing.
     */
    String appliedBrands = "";

    boolean isLoading = false;

    Handler handler = new Handler();

    /**
     * Index of the selected tab. onPageSelected sets it, resetPages sets it to 0, and updatePages
     * reads it.
     */
    int currentPage;

    public static Typeface typeface;

    /**
     * Each CartSummary here stores the list name as its code, the list id as its totalText and the
     * customer id as its discount, as set by parseWishlists.
     */
    ArrayList<CartSummary> wishlists = new ArrayList<>();

    String wishlistId;
    Dialog wishlistPickerDialog;

    Dialog addWishlistDialog;

    private static final String TAG = ProductsFragment.class.getSimpleName();

    /**
     * The product last passed to onItemSelected; the wishlist tasks and the local favourite
     * inserts use it.
     */
    int productId;

    /**
     * One map reused for every create-list request; each OK press overwrites both keys.
     */
    public HashMap<String, String> addWishlistParams = new HashMap<>();

    HashMap<String, Object> wishlistRequestParams;

    FilterAdapter wishlistAdapter;
    String wishlistName;
    String customerId;

    /**
     * Index of the list tapped in the picker; -1 means none, and the confirm button then does
     * nothing.
     */
    int selectedWishlistIndex = -1;

    EditText wishlistNameInput;
    String productName;

    private String firstParam;
    private String secondParam;
    /**
     * While true, onCreateAnimation returns a zero-length animation, so this fragment appears and
     * leaves without a transition.
     */
    private boolean instantTransitions = true;

    public SearchProductFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        Log.d(TAG, "Inside on Resume");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView=inflater.inflate(R.layout.search_productslist_2, null);

        // getArguments is read without a null check, so the fragment must be created with a Bundle
        // holding "productName".
        Bundle bundle = getArguments();

        final FragmentActivity context = getActivity();
        getActivity();
        appPrefs =   context.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        typeface = new FontProvider().loadTextFont(getActivity());
        new CartHelper().startDatabaseSync(getActivity(), "Search ProductsList Screen - Android");

        sortOrder = -1;

        productName = bundle.getString("productName");
        // Puts the query into the shared search box in MainActivity so the toolbar shows what was
        // searched.
        MainActivity.searchEditText.setText(productName);
        Log.e("--------", "09ercvkladfv'nadfk----"+productName);

        this.context = getActivity();
        activity = getActivity();


        // A new search starts with no sort or list filter, so the icon starts as the unfilled
        // variant.
        Glide.with(context).load(R.drawable.unfilledfilter).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
        cartCountView = (TextView) rootView.findViewById(R.id.cartLayout12r);

        // Offers is still empty for a new instance, so this call mostly fills wishlists,
        // wishlistItems or cartItems for the pages created later.
        markWishlistedProducts();

        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);
        // Opens the filter screen with the current sort, the brand data and the applied filters.
        // It goes through activity.startActivityForResult with code 1000, so the host activity
        // receives the result, and the 1000 branch below runs only if the activity hands it on to
        // this fragment.
        MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), FilterActivity.class);
                i.putExtra("value", 2);
                i.putExtra("sortOrder", sortOrder);
                i.putExtra("brandsData", brandsData);
                i.putExtra("appliedBrands", appliedBrands);
                activity.startActivityForResult(i, 1000);
            }
        });
        // Closes the drawer if it is open, then opens the city picker through the fragment's own
        // startActivityForResult, so the 110 result comes straight back to onActivityResult here.
        MainActivity.editCityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.drawerLayout.isDrawerOpen(Gravity.START))
                    MainActivity.drawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent(activity, CitiesActivity.class);
                intent.putExtra("fromMainActivity", false);
                try {
                    startActivityForResult(intent, 110);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // prefs is set in onCreate, which runs before onCreateView, so the increment is read from
        // the same "ZIPIN" file.
        pageSize = SettingsUpdater.getSearchIncrement(prefs);
        // Uses the child fragment manager so the pages belong to this fragment, and passes this as
        // both the item and the list listener.
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), this, this);
        viewPager = (ViewPager) rootView.findViewById(R.id.container1234567890);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs123456);

        productsAvailableLayout = (LinearLayout) rootView.findViewById(R.id.productsavailable);

        tabLayout.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.colorPrimary));
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabTextColors(Color.WHITE, Color.YELLOW);

        Log.e("======123456789====" + tabLayout.isShown(), "---1234567890----" + viewPager.isShown());

        // Clears the "current_fragmet" key; commit writes it synchronously before the screen is
        // pushed.
        prefsEditor.remove("current_fragmet");
        prefsEditor.commit();

        requestManager = RequestManager.getInstance();
        requestManager.setContext(context);
        requestManager.setPreferences(prefs);

        ScreenStack screenStack = ScreenStack.getInstance();
        // The tag includes the product name, so each search term makes its own ScreenStack entry.
        screenStack.push(this, 2, null, false, SearchProductFragment.class.getName()+"_"+productName);

        // Must run before restoreProducts, which clears two of the maps created here.
        initStateMaps();
        styleToolbar();

        cartHelper = new com.app.zipin.imageloader.ImageLoader(activity.getApplicationContext());
        typeface = new FontProvider().loadTextFont(getActivity());
        // true drops any cached results, so every new search view is loaded from the server.
        restoreProducts(true);
        fetchProducts();

        return rootView;
    }

    /**
     * When instantTransitions is set, returns an empty Animation with a duration of 0 instead of
     * the default, so the transition has no visible motion.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Handling custom animations
        Animation anim;
        if(instantTransitions) {
            anim = new Animation() {};
            anim.setDuration(0);
        } else {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return anim;
    }

    /**
     * Forces the toolbar into search mode: the search box and icons are shown, the title and logo
     * are hidden, and the tab bar takes the primary colour. It is called again after each return
     * from another screen so that it matches this screen.
     */
    public void styleToolbar() {
        MainActivity.searchEditText.setVisibility(View.VISIBLE);
        MainActivity.searchContainer.setVisibility(View.VISIBLE);
        MainActivity.searchIcon.setVisibility(View.VISIBLE);
        MainActivity.toolbar.setLogo(null);

        MainActivity.titleText.setVisibility(View.GONE);
        MainActivity.filterIcon.setVisibility(View.VISIBLE);
        MainActivity.appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));


        tabLayout.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.colorPrimary));
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setTabTextColors(Color.WHITE, Color.YELLOW);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For a detail result with a child position, only the page of the tab now showing is
        // updated, found through its category value; if that page is not in the map, nothing is
        // updated.
        if(requestCode == 2001) {
            Activity activity = getActivity();
            if(resultCode == activity.RESULT_OK) {
                Product selectedProduct = (Product) data.getSerializableExtra("SelectedProduct");
                int position = data.getIntExtra("position", -1);
                int childPosition = data.getIntExtra("SelectedChildProductPosition", -1);
                if (childPosition != -1) {
                    int index = viewPager.getCurrentItem();
                    String key = categories.get(index).getValue();
                    if (pagerAdapter.getPageMap().containsKey(key)) {
                        pagerAdapter.getPageMap().get(key).getAdapter().onRangeChanged(position, childPosition);
                    }
                }

                Log.d(TAG, "onActivityResult: " + position + " : " + selectedProduct.getStockText() + " : " + selectedProduct.getReviewCount());

                styleToolbar();
            }
        }else if (requestCode == 1000) {
            Activity a = getActivity();
            // This branch acts on RESULT_CANCELED, so the filter screen has to finish with that
            // code for the new sort and list to apply.
            if(resultCode == a.RESULT_CANCELED) {

                Log.e("=======", "=======000-----");
                Log.e("======", "----Llist-00----"+data.getExtras().getString("selectedList"));
                Log.e("======", "-----00----"+data.getExtras().getString("selectedSort"));
                styleToolbar();

                if(data != null) {
                    // Missing keys fall back to -1 and "", which is the no-filter state.
                    sortOrder = data.getExtras().getInt("selectedSortValue", -1);
                    selectedList = data.getExtras().getString("selectedList", "");
                }

                // Both unset gives the unfilled icon. For example, sortOrder 2 with an empty list
                // gives the filled icon.
                if(sortOrder == -1 && selectedList.equalsIgnoreCase(""))
                    Glide.with(context).load(R.drawable.unfilledfilter).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
                else
                    Glide.with(context).load(R.drawable.filter).placeholder(R.drawable.filter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);

                // Order matters: restoreProducts(true) empties offers, resetPages empties
                // categories and the pages, and fetchProducts asks for the first batch.
                // onItemsLoaded then sees zero stored offers and rebuilds the tabs.
                restoreProducts(true);
                resetPages();
                fetchProducts();
            }
        }else if(requestCode == 110) {
            // After a city change, the new cityId is read back from preferences and the same
            // clear, reset and fetch sequence reloads the results for that city.
            if(resultCode == Activity.RESULT_OK){

                Log.e("==========", "=========Alex Sample===1");
                Glide.with(context).load(R.drawable.unfilledfilter).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
                cityId = prefs.getString("cityId", "1");
                restoreProducts(true);
                resetPages();
                fetchProducts();
            }
        }
    }

    /**
     * Keeps the tapped product for the dialogs. If any list is known, the picker is shown; with no
     * lists, the user goes straight to naming a new one.
     */
    @Override
    public void onItemSelected(int productId, Product product) {
        this.productId = productId;
        selectedProduct = product;
        if(wishlists.size() > 0) {
            showWishlistPicker(wishlists);
        } else {
            showAddWishlistDialog();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu resource file.
        inflater.inflate(R.menu.menu_details, menu);
        menu.findItem(R.id.cart_products).getActionView();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Dismisses the loading dialog only when the page that finished is the tab now shown, so a
     * background tab that loads first leaves it up. A null view or key, or no categories,
     * dismisses it at once.
     */
    @Override
    public void onFirstLoad(ListView view, String key) {
        // Dismiss progress dialog
        if(view != null && key != null) {
            if(categories != null && categories.size() > 0) {
                for (int i = 0; i < categories.size(); i++) {
                    if (categories.get(i).getValue().equalsIgnoreCase(key)) {
                        if (viewPager.getCurrentItem() == i) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }
                }
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Builds a new picker dialog from the wishlists field on every call, then shows it.
     */
    void showWishlistPicker(ArrayList<CartSummary> items) {
        createWishlistPickerDialog();

        if (!wishlistPickerDialog.isShowing()) {
            wishlistPickerDialog.show();
        }
    }

    /**
     * Called once, when the first batch arrives. The offscreen limit equals the category count, so
     * every page stays alive and keeps its list, and each tab gets a custom view after
     * setupWithViewPager has made the tabs.
     */
    private void setupTabs() {
        viewPager.setVisibility(View.VISIBLE);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(categories.size());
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
            public void onPageScrollStateChanged(int i) {

            }

            // If the selected page is not in the map yet or has no products, the cart request is
            // restored when RequestManager has none and a cancelable loading dialog is shown. Any
            // older dialog is dismissed first so only one is open.
            @Override
            public void onPageSelected(int i) {
                currentPage = i;
                String key;
                key = categories.get(i).getValue();

                if(!pagerAdapter.getPageMap().containsKey(key)
                        || pagerAdapter.getPageMap().get(key).getAdapter().getCount() == 0) {
                    if (requestManager == null) {
                        requestManager = RequestManager.getInstance();
                    }
                    if (!requestManager.hasCart()) {
                        requestManager.restoreCartRequest();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
                    progressDialog.setCancelable(true);
                }

            }
        });
    }

    /**
     * Appends a page of products to every tab and refreshes them; pass null to refresh without
     * adding, as onQueryChanged does.
     */
    private void updatePages(ArrayList<Product> products) {
        // Before filling, every page that is still empty has the cart request restored on
        // RequestManager.
        if (categories.size() > 0) {
            ScreenStack.getInstance();
            categories.get(currentPage).getValue();
            for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getPageMap().entrySet()) {
                if (entry.getValue().getAdapter().getCount() == 0) {
                    if (requestManager == null) {
                        requestManager = RequestManager.getInstance();
                    }
                    requestManager.restoreCartRequest();
                }
            }
        }
        // Each page gets the same batch through setProducts; pages with products switch to their
        // product view, and all adapters are notified.
        for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getPageMap().entrySet()) {
            if (products != null) {
                entry.getValue().getAdapter().setProducts(products);
            }
            if (entry.getValue().getAdapter().getCount() > 0) {
                entry.getValue().showProducts();
            }
            entry.getValue().getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Called by RequestManager for each batch. If endIndex or totalCount is missing, the
     * JSONException is ignored and the earlier value stays.
     */
    @Override
    public void onItemsLoaded(ArrayList<Product> offers, ArrayList<CategoryOption> categories, JSONObject paramsObj) {
        try {
            pageSize=Integer.parseInt(paramsObj.getString("endIndex"));
        } catch (JSONException e) {

        }

        try {
            totalCount=Integer.parseInt(paramsObj.getString("totalCount"));
        } catch (JSONException e) {

        }

        // Brands are taken only while brandsData is empty. An empty "brands" array leaves it
        // empty, so the next response is checked again.
        if(brandsData.equalsIgnoreCase("")) {
            try {
                JSONObject filters = paramsObj.getJSONObject("layered_filters");
                JSONArray brandList = filters.getJSONArray("brands");
                if (brandList.length() <= 0)
                    brandsData = "";
                else
                    brandsData = filters.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            appliedBrands = paramsObj.getJSONObject("applied_filters").toString();
        } catch (JSONException e) {
            e.printStackTrace();
            appliedBrands = "";
        }

        // The stored size from before the append tells the first batch from later ones. For
        // example, a first response of 20 offers finds size 0, copies the categories and builds
        // the tabs; a second response of 20 finds size 20 and goes to updatePages with only the
        // new 20.
        if(offers.size() > 0) {
            int size = this.offers.size();
            // Store offers after checking whether it is the first request or paged request
            for(int i = 0; i < offers.size(); i++) {
                this.offers.add(offers.get(i));
            }

            if(size < 1) {
                for(int i = 0; i < categories.size(); i++) {
                    this.categories.add(categories.get(i));
                }

                setupTabs();
            }

            if(size > 0)
                updatePages(offers);
        }// if productscount > 0
        else {
            // An empty response with nothing stored hides the pager.
            if(this.offers.size() < 1)
                viewPager.setVisibility(View.GONE);
        }

        // If the shown page is still empty, the cart request is restored, or the dialog is
        // dismissed once RequestManager reports an empty cart. With no categories, get(0) throws
        // and the catch dismisses the dialog.
        try {
            // toggle progress bar
            int index = viewPager.getCurrentItem();
            String key = this.categories.get(index).getValue();
            if(pagerAdapter.getPageMap().get(key).getAdapter().getCount() == 0) {
                if (!requestManager.hasCart())
                    requestManager.restoreCartRequest();
                else {
                    if(requestManager.isCartEmpty()) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        // Saves the accumulated offers and categories in ScreenStack under the "offers" key.
        ScreenStack screenStack = ScreenStack.getInstance();
        screenStack.cacheItems("offers", this.offers);
        screenStack.cacheOffers("offers", this.categories);
    }

    /**
     * Rebuilds wishlists from a JSON object whose "wishlistInfo" array holds one object per list.
     * Entries whose wishlistId is "0" are skipped. A JSONException or other exception is swallowed
     * and leaves the lists parsed up to that point.
     */
    public void parseWishlists(JSONObject response) {
        JSONObject wishlistObj = response;

        try {
            // Get payload
            JSONArray wishlistInfo = wishlistObj.getJSONArray("wishlistInfo");

            wishlists.clear();
            // Parse list of wishlists
            for (int i = 0; i < wishlistObj.getJSONArray("wishlistInfo").length(); i++) {
                // Parse individual wishlist and insert into temporary data structure
                // add to wishlists
                CartSummary newList = new CartSummary();
                newList.setCode(wishlistInfo.getJSONObject(i).getString("wishlistName"));
                newList.setTotalText(wishlistInfo.getJSONObject(i).getString("wishlistId"));
                newList.setDiscount(wishlistInfo.getJSONObject(i).getString("customerId"));
                newList.setName(wishlistInfo.getJSONObject(i).getJSONArray("items").toString());

                if (!wishlistInfo.getJSONObject(i).getString("wishlistId").equalsIgnoreCase("0"))
                    wishlists.add(newList);

            }

            // Walks the lists and marks each one named "Favourites" (any case) until it reaches
            // one already selected. For example, with [A, Favourites, B(selected)], Favourites
            // becomes selected; with [B(selected), Favourites], nothing changes.
            if (wishlists.size() > 0) {
                // Mark "Favourites" as selected until a selected entry is reached
                for (int i = 0; i < wishlists.size(); i++) {
                    if (wishlists.get(i).isSelected()) {
                        break;
                    } else if (wishlists.get(i).getCode().equalsIgnoreCase("Favourites")) {
                        wishlists.get(i).setSelected(true);
                    }
                }
            }

        } catch (JSONException e) {
        } catch (Exception e) {
        }
    }

    /**
     * With refresh true or no cache for "search_" plus the product name, offers is emptied and
     * that cache entry is dropped; otherwise offers becomes the cached list. The grouping and
     * filter maps are cleared in every case.
     */
    public void restoreProducts(boolean refresh) {
        // Reuse cached products unless a refresh is requested
        // or no cache is available
        ScreenStack screenStack = ScreenStack.getInstance();
        if(!screenStack.hasCache("search_"+productName) || refresh) {
            // Clear offers; initialize storage data structures
            this.offers.clear();
            //NOTE search_productname is to remove cached data
            screenStack.clearCache("search_"+productName);
        } else {
            // Restore last fetched set of offers
            this.offers = screenStack.getCachedItems("search_"+productName);
        }

        groupedProducts.clear();
        stateByName.clear();
        stateByKey.clear();
    }

    /**
     * The home button acts as the back key; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Empties the categories and all three page maps and sets the tab index to 0.
     * notifyDataSetChanged makes the pager see a count of 0 until onItemsLoaded fills categories
     * again.
     */
    public void resetPages() {
        this.categories.clear();

        pagerAdapter.clearPages();
        currentPage = 0;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Records the city used for this load, so onHiddenChanged can see whether it changed, and
     * empties RequestManager's queue before adding the first-page request at offset 0.
     */
    public void fetchProducts() {
        requestManager = RequestManager.getInstance();
        requestManager.setContext(context);
        requestManager.setPreferences(prefs);
        ScreenStack screenStack = ScreenStack.getInstance();

        previousCityId = prefs.getString("cityId", "1");
        requestManager.clearCart();
        // Start putting requests

        int increment = SettingsUpdater.getSearchIncrement(prefs);

        requestManager.addProductRequest("category", "", 0, increment, selectedList, sortOrder, productName,this);

        // The dialog is dismissed from onFirstLoad or onItemsLoaded; it can be cancelled so a
        // stalled request does not lock the screen.
        progressDialog = ProgressDialog.show(getActivity(), "", "Loading...");
        progressDialog.setCancelable(true);
    }

    /**
     * Makes new filter and product maps. Pages already created still hold the maps they were given
     * in getItem.
     */
    public void initStateMaps() {
        productStatesById = new HashMap<Integer, FilterState>();
        productsById = new HashMap<Integer, Product>();
        stateByName = new HashMap<String, FilterState>();
        stateByKey = new HashMap<String, FilterState>();
    }

    /**
     * Only for a logged-in user: parses the "WishList" JSON string into wishlists. A null or empty
     * string does nothing, and a parse error only dismisses the loading dialog.
     */
    public void loadWishlistsFromPrefs() {
        boolean isLogin = prefs.getBoolean("Login", false);
        String wishlists;
        if(isLogin) {
            // Get wishlists from preferences
            wishlists = prefs.getString("WishList", null);

            if (wishlists != null && !wishlists.equalsIgnoreCase("")) {
                try {
                    JSONObject obj = new JSONObject(wishlists);
                    if(obj != null)
                        parseWishlists(obj);
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    public void applyFilter() {
    }

    /**
     * Flags offers, and their children, that appear in a saved list. Logged-in users are checked
     * against wishlistItems built from the "WishList" JSON; other users are checked against
     * cartItems read from the local database.
     */
    public void markWishlistedProducts(){

    loadWishlistsFromPrefs();
    if(prefs.getBoolean("Login",false)) {
        if (!prefs.getString("WishList", "").equalsIgnoreCase("")) {
            Log.e("--------------", "=======" + prefs.getString("WishList", ""));
            try {
                JSONObject wishlistObj = new JSONObject(prefs.getString("WishList", ""));
                JSONArray wishlistInfo = wishlistObj.getJSONArray("wishlistInfo");


                // wishlistItems is rebuilt from scratch. The wishlistName, customerId and
                // wishlistId fields end up holding the values of the last list in the array.
                wishlistItems.clear();
                for (int i = 0; i < wishlistInfo.length(); i++) {
                    // Parse individual wishlist and insert into temporary data structure
                    // add to wishlists
                    wishlistName = wishlistInfo.getJSONObject(i).getString("wishlistName");
                    customerId = wishlistInfo.getJSONObject(i).getString("customerId");
                    wishlistId = wishlistInfo.getJSONObject(i).getString("wishlistId");
                    Log.e("------------" + wishlistName, "----------" + wishlistId);
                    CartSummary newList = new CartSummary();
                    newList.setCode(wishlistName);
                    newList.setTotalText(wishlistId);
                    newList.setDiscount(customerId);
                    newList.setPageIndex(wishlistInfo.getJSONObject(i).getInt("is_name_editable"));
                    newList.setQuantity(wishlistInfo.getJSONObject(i).getInt("is_shown_in_popup"));
                    newList.setTotal(wishlistInfo.getJSONObject(i).getInt("is_deletable"));
                    newList.setTax(wishlistInfo.getJSONObject(i).getJSONArray("items").length() + "");
                    JSONArray items = wishlistInfo.getJSONObject(i).getJSONArray("items");
                    newList.setName(items.toString());


                    // Each item becomes a CartItem tagged with its list name, so one product in
                    // two lists gives two entries.
                    for (int j = 0; j < items.length(); j++) {
                        if (items.getJSONObject(j).getString("product_id").equalsIgnoreCase(productId + "")) {
                            newList.setSelected(true);
                        }
                        CartItem product = new CartItem();
                        String unitPrice = items.getJSONObject(j).getString("unitprice");
                        String productId = items.getJSONObject(j).getString("product_id");
                        String name = items.getJSONObject(j).getString("name");
                        String finalPrice = items.getJSONObject(j).getString("final_price");
                        String actualPrice = items.getJSONObject(j).getString("regular_price");
                        String qty = items.getJSONObject(j).getString("qty");

                        String thumbnail = items.getJSONObject(j).getString("img");
                        product.setUnitPrice(unitPrice);
                        product.setProductId(productId);
                        product.setName(name);
                        product.setSpecialPrice(finalPrice);
                        product.setFinalPrice(actualPrice);
                        product.setQty(qty);
                        product.setThumbnail(thumbnail);
                        product.setWishListName(wishlistName);
                        wishlistItems.add(product);

                    }


                }


                // An offer whose getStockStatus is 0 or less is matched by its getReviewCount
                // value written as text. Otherwise getStockStatus is taken as the number of
                // children, and each child is matched by its own getReviewCount.
                for (int k = 0; k < offers.size(); k++) {
                    if (offers.get(k).getStockStatus() <= 0) {
                        for (int m = 0; m < wishlistItems.size(); m++) {
                            // Inside the inner loop, a mismatch sets the flag false and a match
                            // sets it true and stops, so the flag ends true only if some item
                            // matches. With no items, the flag is left as it was.
                            if (wishlistItems.get(m).getProductId().equalsIgnoreCase(offers.get(k).getReviewCount() + "")) {
                                offers.get(k).setFavourite(true);
                                break;
                            } else {
                                offers.get(k).setFavourite(false);
                            }
                        }
                    } else {
                        for (int m = 0; m < offers.get(k).getStockStatus(); m++) {
                            for (int l = 0; l < wishlistItems.size(); l++) {
                                if (wishlistItems.get(l).getProductId().equalsIgnoreCase(offers.get(k).getChildren().get(m).getReviewCount() + "")) {
                                    offers.get(k).getChildren().get(m).setSelected(true);
                                    break;
                                } else {
                                    offers.get(k).getChildren().get(m).setSelected(false);
                                }
                            }
                        }

                    }
                }
            } catch (Exception e) {

            }
        }
    }else{

        // Logged-out path: fills cartItems from the local favourites table, then applies the same
        // matching rules as above against it.
        loadCartProducts();

        for(int k=0;k<offers.size();k++){
            if(offers.get(k).getStockStatus()<=0){
                for(int m=0;m<cartItems.size();m++){
                    if(cartItems.get(m).getProductId().equalsIgnoreCase(offers.get(k).getReviewCount()+"")){
                        offers.get(k).setFavourite(true);
                        break;
                    }
                    else{
                        offers.get(k).setFavourite(false);
                    }
                }
            }else {
                for (int m = 0; m < offers.get(k).getStockStatus(); m++) {
                    for (int l = 0; l < cartItems.size(); l++) {
                        if (cartItems.get(l).getProductId().equalsIgnoreCase(offers.get(k).getChildren().get(m).getReviewCount() + "")) {
                            offers.get(k).getChildren().get(m).setSelected(true);
                            break;
                        } else {
                            offers.get(k).getChildren().get(m).setSelected(false);
                        }
                    }
                }
            }

        }
    }

    }

    /**
     * Reads every row that getAllFavourites("") returns and turns each into a CartItem in
     * cartItems, which is cleared first. An empty result leaves cartItems empty.
     */
    public void loadCartProducts(){
        WishListDbHelper wishListDbHelper = new WishListDbHelper(context);

        Cursor favouriteCursor = wishListDbHelper.getAllFavourites("");
        cartItems.clear();

        if(favouriteCursor.getCount() > 0) {
            if(favouriteCursor.moveToFirst()) {
                do {
                    CartItem product = new CartItem();
                    String unitPrice = favouriteCursor.getString(favouriteCursor.getColumnIndex("final_price"));
                    String productId = favouriteCursor.getString(favouriteCursor.getColumnIndex("product_id"));
                    String name = favouriteCursor.getString(favouriteCursor.getColumnIndex("name"));
                    String finalPrice = favouriteCursor.getString(favouriteCursor.getColumnIndex("final_price"));
                    String actualPrice = favouriteCursor.getString(favouriteCursor.getColumnIndex("actualPrice"));

                    String manfacturer = favouriteCursor.getString(favouriteCursor.getColumnIndex("manfacturer"));
                    String qty = favouriteCursor.getString(favouriteCursor.getColumnIndex("qty"));

                    String thumbnail = favouriteCursor.getString(favouriteCursor.getColumnIndex("thumbnail"));
                    String wishListName = favouriteCursor.getString(favouriteCursor.getColumnIndex("wishListName"));
                    product.setUnitPrice(unitPrice);
                    product.setProductId(productId);
                    product.setName(name);
                    product.setFinalPrice(finalPrice);
                    product.setFinalPrice(actualPrice);
                    product.setManufacturer(manfacturer);
                    product.setQty(qty);
                    product.setThumbnail(thumbnail);
                    product.setWishListName(wishListName);
                    cartItems.add(product);
                }while(favouriteCursor.moveToNext());
            }
        }
    }


    /**
     * Builds a new dialog for naming a list each time it is called. The picker is dismissed first
     * so the two dialogs are never shown together, and the soft keyboard is forced open on the
     * name field.
     */
    void showAddWishlistDialog() {
        addWishlistDialog = new Dialog(context);
        addWishlistDialog.setCancelable(true);
        addWishlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addWishlistDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));

        if(wishlistPickerDialog != null)
            wishlistPickerDialog.dismiss();

        LayoutInflater.from(context).inflate(R.layout.add_to_wishlist, null);
        addWishlistDialog.setContentView(R.layout.add_to_wishlist);
        wishlistNameInput = (EditText) addWishlistDialog.findViewById(R.id.ed_email);
        Button okButton = (Button) addWishlistDialog.findViewById(R.id.OK);
        ImageView closebutton = (ImageView)addWishlistDialog.findViewById(R.id.LoginSkip);
        closebutton.setVisibility(View.GONE);
        wishlistNameInput.setFocusable(true);
        wishlistNameInput.setEnabled(true);
        wishlistNameInput.setFocusableInTouchMode(true);
        wishlistNameInput.setFocusable(true);
        wishlistNameInput.requestFocus();
        InputMethodManager imgr = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        wishlistNameInput.requestFocus();

        wishlistNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the warning view once the name reaches 20 characters. For example, 19
                // characters hide it and 20 show it; the text itself is not shortened here.
                if (wishlistNameInput.getText().toString().length() >= 20) {
                    addWishlistDialog.findViewById(R.id.qwerty).setVisibility(View.VISIBLE);
                } else {

                    addWishlistDialog.findViewById(R.id.qwerty).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imgr.hideSoftInputFromWindow(wishlistNameInput.getWindowToken(), 0);
                if (prefs.getBoolean("Login", false)) {
                    // Spaces are removed before the length check, so "   " counts as empty and
                    // only the toast appears.
                    if (!(wishlistNameInput.getText().toString().replace(" ", "").length() == 0)) {
                        addWishlistDialog.dismiss();
                        addWishlistParams.put("customerid", prefs.getString("customerid", ""));
                        addWishlistParams.put("wishlistName", wishlistNameInput.getText().toString());

                        // Logged in: the server task gets the customer id and the new name, along
                        // with the product, the lists and the adapter to update.
                        new WishlistFetchTask().setActivity(activity).setParams(addWishlistParams).setCallback(SearchProductFragment.this).setProductId(productId).setPrefs(prefs).setWishlists(wishlists).setAdapter(wishlistAdapter).execute();
                    } else
                        Toast.makeText(context, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();
                } else {
                    if (!(wishlistNameInput.getText().toString().replace(" ", "").length() == 0)) {
                        boolean exist = false;
                        for (int i = 0; i < wishlists.size(); i++) {

                            // The comparison is exact and case-sensitive, so with "Gifts" saved,
                            // "gifts" still counts as a new list.
                            if (wishlistNameInput.getText().toString().equals(wishlists.get(i).getCode())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            wishlistName = wishlistNameInput.getText().toString();
                            addWishlistDialog.dismiss();
                            // Logged out: saves the new list in the local database, stores the
                            // selected product in it as a favourite, and flags the offers again.
                            new WishListDbHelper(context).insertWishList(1, wishlistNameInput.getText().toString());

                            new WishListDbHelper(context).insertFavourite(wishlistNameInput.getText().toString(), productId + "",
                                    selectedProduct.getShortDescription(), selectedProduct.getEntityId(),
                                    selectedProduct.getSku(), "", selectedProduct.getImageUrl()+"", selectedProduct.getCategory(),
                                    selectedProduct.getSortOrder()+"",selectedProduct.getLabel());
                            markWishlistedProducts();
                            // The confirmation banner is made visible right after this post, so
                            // after 500 ms the runnable finds it showing and hides it.
                            Handler  h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(cartCountView != null && cartCountView.isShown()) {
                                        cartCountView.setVisibility(View.GONE);
                                    }
                                }
                            } , 500);
                            cartCountView.setVisibility(View.VISIBLE);
                            cartCountView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                        } else
                            Toast.makeText(context, wishlistNameInput.getText().toString() + " list already exist", Toast.LENGTH_LONG).show();

                    } else
                        Toast.makeText(context, "Please Enter the WishList Name", Toast.LENGTH_SHORT).show();

                }
            }
        });
        // Styling the dialog
        wishlistNameInput.setTypeface(typeface);
        okButton.setTypeface(typeface);


        closebutton.setOnClickListener(new View.OnClickListener() {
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
     * Builds the list picker over the wishlists field with a FilterAdapter. Tapping a row acts at
     * once, "create" opens the naming dialog, and confirm repeats the server update for the row
     * last tapped.
     */
    void createWishlistPickerDialog() {
        wishlistPickerDialog = new Dialog(context);
        wishlistPickerDialog.setCancelable(true);
        wishlistPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wishlistPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));

        // Set the list picker layout resource
        wishlistPickerDialog.setContentView(R.layout.wishlsit_nameslist_dialog);

        ListView listView =(ListView) wishlistPickerDialog.findViewById(R.id.quantity_list);
        TextView desc = (TextView) wishlistPickerDialog.findViewById(R.id.title);
        Button createButton = (Button)wishlistPickerDialog.findViewById(R.id.createWishLIst);
        Button confirmButton = (Button) wishlistPickerDialog.findViewById(R.id.confirm);
        ImageView backButton= (ImageView) wishlistPickerDialog.findViewById(R.id.imageFirstArrow);
        backButton.setVisibility(View.GONE);
        wishlistAdapter = new FilterAdapter(context, activity, wishlists, typeface);
        listView.setAdapter(wishlistAdapter);

        createButton.setTypeface(typeface);
        desc.setTypeface(typeface);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // send service Request for selected item
                selectedWishlistIndex = position;
                wishlistAdapter.notifyDataSetChanged();
                if (prefs.getBoolean("Login", false)) {
                    wishlistRequestParams = new HashMap<String, Object>();
                    // The list id and customer id come from the totalText and discount fields,
                    // which parseWishlists filled.
                    wishlistRequestParams.put("wishlist_id", wishlists.get(selectedWishlistIndex).getTotalText());
                    wishlistRequestParams.put("customerid", wishlists.get(selectedWishlistIndex).getDiscount());

                    Log.d("Product Count", productId + "");
                    new ApiRequest().setProductId(productId + "");
                    // The product is sent as a one-element array under "products".
                    wishlistRequestParams.put("products", new Object[]{productId});

                    wishlistPickerDialog.dismiss();
                    // A list already marked selected gets setAddToList(false), and any other list
                    // gets true, so tapping switches the product's membership in that list.
                    boolean isInList = wishlists.get(selectedWishlistIndex).isSelected();
                    new WishlistUpdateTask(activity).setPrefs(prefs).setCallback(SearchProductFragment.this).setProductId(productId).setParams(wishlistRequestParams).setAddToList(!isInList).execute();
                } else {
                    // Logged out: scans the local rows of the tapped list for the product id. The
                    // loop stops at the first match, so exist stays true.
                    Cursor wishListCursor = new WishListDbHelper(context).getFavouritesByWishList(wishlists.get(selectedWishlistIndex).getCode());
                    boolean exist = false;
                    if (wishListCursor.getCount() > 0) {

                        if (wishListCursor.moveToFirst()) {
                            do {

                                if (wishListCursor.getString(wishListCursor.getColumnIndex("product_id")).equalsIgnoreCase(productId + "")) {
                                    exist = true;
                                    break;
                                } else {
                                    exist = false;
                                }
                            } while (wishListCursor.moveToNext());
                        }



                    }
                    if (!exist) {
                        new WishListDbHelper(context).insertFavourite(wishlists.get(selectedWishlistIndex).getCode(), productId + "",
                                selectedProduct.getShortDescription(), selectedProduct.getEntityId(),
                                selectedProduct.getSku(), "", selectedProduct.getImageUrl()+"", selectedProduct.getCategory(),
                                selectedProduct.getSortOrder()+"",selectedProduct.getLabel());
                        markWishlistedProducts();
                        Handler  h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(cartCountView != null && cartCountView.isShown()) {
                                    cartCountView.setVisibility(View.GONE);
                                }
                            }
                        } , 500);
                        cartCountView.setVisibility(View.VISIBLE);
                        cartCountView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                        wishlistPickerDialog.dismiss();
                        // The index is reset so a later confirm cannot reuse this choice; confirm
                        // with index -1 does nothing.
                        selectedWishlistIndex = -1;

                    } else {
                        // Leaves the local list as it was and clears the tapped index.
                        Toast.makeText(context, "Product Already Exist in " + wishlists.get(selectedWishlistIndex).getCode() + " WishList", Toast.LENGTH_LONG).show();
                        selectedWishlistIndex = -1;
                    }

                }

            }
        });
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wishlistPickerDialog.dismiss();
                showAddWishlistDialog();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wishlistPickerDialog.dismiss();
            }
        });
        // Returns with no action until a row has been tapped. Otherwise it sends the same add or
        // remove request as a logged-in tap, for the stored index.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedWishlistIndex < 0) {
                    return;
                }
                wishlistPickerDialog.dismiss();
                wishlistRequestParams = new HashMap<String, Object>();
                wishlistRequestParams.put("wishlist_id", wishlists.get(selectedWishlistIndex).getTotalText());
                wishlistRequestParams.put("customerid", wishlists.get(selectedWishlistIndex).getDiscount());

                Log.d("Product Count", productId + "");
                new ApiRequest().setProductId(productId + "");
                wishlistRequestParams.put("products", new Object[]{productId});

                boolean isInList = wishlists.get(selectedWishlistIndex).isSelected();
                new WishlistUpdateTask(activity).setPrefs(prefs).setCallback(SearchProductFragment.this).setProductId(productId).setParams(wishlistRequestParams).setAddToList(!isInList).execute();

            }
        });
    }

    /**
     * Redraws every created page, for example after onHiddenChanged has applied the toolbar again.
     */
    public void notifyPageAdapters() {
        for (Map.Entry<String, ProductPageFragment> entry : pagerAdapter.getPageMap().entrySet()) {
            entry.getValue().getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Tracks pages in three maps. pagesByName is given to RequestManager.setFragments and to each
     * page, and getPageMap returns it; this class looks pages up in it by category value.
     */
    public class CategoryPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        int currentPosition;
        HashMap<Integer, ProductPageFragment> pagesByPosition = new HashMap<Integer, ProductPageFragment>();
        HashMap<String, ProductPageFragment> pagesByName = new HashMap<String, ProductPageFragment>();
        HashMap<String, ProductPageFragment> pagesByCategory = new HashMap<String, ProductPageFragment>();

        ItemListener wishlistListener;
        ListViewListener productListener;

        public CategoryPagerAdapter(android.support.v4.app.FragmentManager fm, ItemListener listener,
                                    ListViewListener plistener) {
            super(fm);
            this.wishlistListener = listener;
            this.productListener = plistener;

            RequestManager requestManager = RequestManager.getInstance();
            requestManager.setFragments(pagesByName);
        }

        /**
         * Creates a page only the first time a position is asked for, and stores it under the
         * 1-based number, so tab 0 is key 1. The page receives this fragment's shared lists, maps,
         * listeners and login flag by reference.
         */
        @Override
        public Fragment getItem(int position) {
            ProductPageFragment f = null;
            currentPosition = position + 1;
            if(!pagesByPosition.containsKey(position + 1)) {
                f = new ProductPageFragment();

                f.setProducts(SearchProductFragment.this.offers);
                f.setPageNumber(position + 1);
                f.setPageMap(pagesByName);
                f.setCategories(categories);
                f.setContext(context);
                f.setActivity(activity);
                f.setPreferences(prefs);
                f.setImageLoader(cartHelper);
                f.setProductList(extraProducts);
                f.setProductsById(productsById);
                f.setPageMap(pagesByName);
                f.setPagesByTitle(pagesByCategory);
                f.setItemListener(wishlistListener);
                f.setWishlists(wishlists);
                // Set all wishlisted items
                f.setWishlistItems(wishlistItems, cartItems);
                f.setFilterStatesByIndex(productStatesById);
                f.setPrimaryFilters(stateByName);
                f.setSecondaryFilters(stateByKey);
                f.setListViewListener(productListener);
                f.setListingType(ListingType.CATEGORY_LISTING);
                f.setLoggedIn(prefs.getBoolean("Login", false));

                pagesByPosition.put(position + 1, f);
            }
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * Follows categories, so the pager has no pages until onItemsLoaded has copied the first
         * categories in.
         */
        @Override
        public int getCount() {
            return categories.size();
        }

        /**
         * Names longer than 12 characters are cut and followed by "...". For example, "Electronics
         * & Gadgets" becomes "Electronics ...". The first tab's view starts out selected.
         */
        public View createTabView(int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.a_tab_textview, null);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            if (categories.get(i).getDisplayName().length() > 12) {
                textView.setText(categories.get(i).getDisplayName().substring(0, 12) + "...");
            } else {
                textView.setText(categories.get(i).getDisplayName());
            }
            if (i == 0)
                view.setSelected(true);
            textView.setTypeface(typeface);
            view.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CategoryOption category = categories.get(position);
            if(category != null) {
                return category.getDisplayName();
            }
            return null;
        }

        /**
         * Clearing all three maps makes getItem build new pages for the next set of categories.
         */
        public void clearPages() {
            pagesByPosition.clear();
            pagesByName.clear();
            pagesByCategory.clear();
        }

        public HashMap<String, ProductPageFragment> getPageMap() {
            return pagesByName;
        }
    }

    @Override
    public void onReload(ListView view, String key) {

    }

    /**
     * Preferences, the editor and the city id are set here because onCreateView and fetchProducts
     * use prefs and prefsEditor without checking them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
        final FragmentActivity context = getActivity();
        getActivity().getApplicationContext();
        prefs = context.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        cityId = prefs.getString("cityId", "1");
        requestManager = RequestManager.getInstance();
    }

    /**
     * Shows the message on the banner. A hide is scheduled 500 ms later only when the banner was
     * not already showing, so a second message that arrives while it is up is hidden by the
     * earlier runnable.
     */
    @Override
    public void onMessage(String message) {
        Handler  h = new Handler();
        if(!cartCountView.isShown())
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(cartCountView != null && cartCountView.isShown()) {
                        cartCountView.setVisibility(View.GONE);
                    }
                }
            } , 500);
        cartCountView.setVisibility(View.VISIBLE);
        cartCountView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        cartCountView.setText(message);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }

    /**
     * Flags the offers again and redraws the pages without adding products, then shows the message
     * until AppConstants.HIDE_DELAY has passed.
     */
    @Override
    public void onQueryChanged(String message) {

        markWishlistedProducts();
        updatePages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(cartCountView != null && cartCountView.isShown()) {
                    cartCountView.setVisibility(View.GONE);
                }
            }
        } , AppConstants.HIDE_DELAY);
        cartCountView.setVisibility(View.VISIBLE);
        cartCountView.setText(message);
        cartCountView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));

    }

    /**
     * Fragment.onHiddenChanged passes true when the fragment is being hidden, so this branch runs
     * when it is shown again.
     */
    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        if(!isVisibleToUser) {

            prefsEditor.remove("current_fragmet");
            prefsEditor.commit();
            ScreenStack screenStack = ScreenStack.getInstance();
            screenStack.push(this, 2, null, false, SearchProductFragment.class.getName() + "_" + productName);
            // Queues the next batch, starting from pageSize, with the current list filter, sort
            // order and total count.
            requestManager.addProductRequestByOption("category", "", pageSize, SettingsUpdater.getSearchIncrement(prefs), totalCount, selectedList, sortOrder, productName,this);

            // If the city in preferences differs from the one used by the last fetchProducts, all
            // results are discarded and loaded again.
            if (previousCityId != null) {
                if (!previousCityId.equalsIgnoreCase(prefs.getString("cityId", "1"))) {
                    restoreProducts(true);
                    resetPages();
                    fetchProducts();
                }
            }
            styleToolbar();
            notifyPageAdapters();

            // The listener is set again because filterIcon is a static MainActivity view, so the
            // one set in onCreateView may have been replaced while this fragment was hidden.
            MainActivity.filterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), FilterActivity.class);
                    i.putExtra("value", 2);
                    i.putExtra("sortOrder", sortOrder);
                    i.putExtra("brandsData", brandsData);
                    i.putExtra("appliedBrands", appliedBrands);
                    activity.startActivityForResult(i, 1000);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
