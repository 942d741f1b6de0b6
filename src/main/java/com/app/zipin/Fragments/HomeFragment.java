/*
 * Builds the home screen from one JSON payload: a rotating banner pager, and a list of category
 * cards that each expand into rows of up to three sub-category tiles. loadHomeData first draws a
 * cached payload for the saved city on the spot, and fetches the page in an AsyncTask when there
 * is no cached payload or it has expired. handleHomeResponse then fills bannerList through
 * handleBanners, builds the category tree through parseCategories, and inflates the views. Taps on
 * banners, tiles and deep-link arguments open ProductsFragment or OrdersListFragment in
 * realtabcontent2 through one tag, show, back-stack and commit sequence. State is shared through
 * the "ZIPIN" SharedPreferences, bannerList, the category lists and static views on MainActivity.
 */
package com.app.zipin.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.LoginActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.CategorySection;
import com.app.zipin.dao.ClickbleViewPager;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.ProductDetail;
import com.app.zipin.imageloader.CacheEntry;
import com.app.zipin.imageloader.CacheManager;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.data.SessionManager;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.AutoScrollViewPager;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ScreenStack;
import com.app.zipin.util.SlideIndicator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement PositionCallback. onCreate must run before onCreateView, because prefs,
 * prefsEditor and cityId are first set there.
 */
public class HomeFragment extends Fragment implements PositionCallback {


    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Set from getActivity() in onCreateView before loadHomeData runs, because the cached path
     * builds views at once and needs this context.
     */
    Context context;

    SlideIndicator indicator;
    AutoScrollViewPager bannerPager;
    BannerPagerAdapter bannerAdapter;
    String popularImage, offerImage;
    Typeface typeface;
    CacheManager dataCache;

    Bundle arguments1;

    ImageLoader imageLoader;
    SessionManager sessionManager;
    /**
     * Used as the Glide and font context for category cards and banners, so it must be set before
     * any banner or card is built.
     */
    Activity activity;

    SharedPreferences.Editor prefsEditor;

    /**
     * City sent with the home-page request; read from the "cityId" pref in onCreate and read again
     * after the city picker returns.
     */
    String cityId;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ProgressDialog progressDialog;


    /**
     * Host callback captured in onAttach and cleared in onDetach.
     */
    private PositionCallback listener;

    LinearLayout productsLayout;
    ScrollView productsScrollView;
    JSONArray banners;
    /**
     * Categories array kept as text; while it is still empty, handleHomeResponse builds no
     * category cards.
     */
    String categoriesJson = "";
    private ArrayList<CategorySection.CategoryGroup> categoryList = new ArrayList<>();
    ArrayList<Object> pendingItems = new ArrayList<>();
    ArrayList<String> productNames = new ArrayList<>();
    private HashMap<String, ArrayList<CategorySection.CategoryGroup.CategoryOption>> childProductsByCategory = new HashMap<>();
    private HashMap<String, CategorySection.CategoryGroup.CategoryOption> childProductById = new HashMap<>();
    HashMap<String, String> cityParams = new HashMap<>();
    /**
     * Tag of the last tapped or restored category card; onProductClicked sends it on as
     * "MainProductName" in both prefs and the bundle.
     */
    public String selectedProductId = "";
    public String selectedProductName = "";
    public String selectedBackground = "";

    /**
     * Filled by parseCategories in payload order, with one entry per top-level category, possibly
     * null when that entry failed to parse.
     */
    ArrayList<CategorySection> categories = new ArrayList<CategorySection>();
    ArrayList<CategorySection.CategoryGroup> subCategories = new ArrayList<>();
    ArrayList<CategorySection.CategoryGroup.CategoryOption> childProducts = new ArrayList<>();
    /**
     * Lookups by the JSON "id" of each level; onProductClicked finds the tapped tile's group
     * through subCategoriesById.
     */
    HashMap<String, CategorySection> categoriesById = new HashMap<>();
    HashMap<String, CategorySection.CategoryGroup> subCategoriesById = new HashMap<>();
    /**
     * Captured in onCreateView, because createCategoryView and the dropdown rows inflate through
     * it.
     */
    LayoutInflater inflater;

    /**
     * Opened in onCreate from the private "ZIPIN" file; every pref read and write in this fragment
     * goes through it or prefsEditor.
     */
    SharedPreferences prefs;
    int selectedIndex = 0;
    String strOurCompany = "";
    /**
     * Shared by handleBanners, which refills it, by BannerPagerAdapter, which draws one page per
     * entry, and by the banner click listener, which reads the entry at the tapped position.
     */
    ArrayList<ProductDetail> bannerList = new ArrayList<>();
    boolean isSelected = false;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates one category card holding the category's display name and banner image; its
     * dropdown container childProductsLL is filled later by handleHomeResponse.
     */
    private LinearLayout createCategoryView(CategorySection categorySection) {
        LinearLayout mainLL = (LinearLayout) inflater.inflate(R.layout.main_products_layout, null);
        TextView mainProductName = (TextView) mainLL.findViewById(R.id.mainProductName);
        RelativeLayout linearFirst = (RelativeLayout) mainLL.findViewById(R.id.linearFirst);

        mainProductName.setText(categorySection.getDisplayName());

        ImageView imgView = (ImageView) mainLL.findViewById(R.id.imageView);

        try {
            // If the font fails to load, the name keeps its default typeface and the card is still
            // built.
            mainProductName.setTypeface(new FontProvider().loadDisplayFont(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (categorySection.getIconUrl().equalsIgnoreCase("1")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("2")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("3")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("4")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("5")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("6")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("7")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("8")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("9")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("10")) {

        } else if (categorySection.getIconUrl().equalsIgnoreCase("11")) {

        }

        // Glide shows the banner drawable until the image at getBannerUrl() has loaded, and caches
        // it both in memory and on disk.
        Glide.with(activity)
                .load(categorySection.getBannerUrl())
                .placeholder(R.drawable.banner)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgView);

        return mainLL;
    }

    /**
     * Shows the home page for the current city, preferring a cached payload and falling back to a
     * network fetch whose result is handled on the main thread.
     */
    private void loadHomeData() {


        // The key ends with the "cities_list" pref, defaulting to "1"; for example, the key
        // "home_json_response_1".
        CacheEntry cacheEntry = dataCache.getEntry("home_json_response_" + prefs.getString("cities_list", "1"));

        boolean _bypassCache = false;
        boolean handled = false;

        if (cacheEntry != null) {
            JSONObject cachedJson = null;
            try {
                cachedJson = new JSONObject(cacheEntry.getData());


                if (cachedJson != null) {
                    // The dialog is shown and dismissed around a synchronous render, so the cached
                    // views appear before onCreateView returns.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Loading...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    handleHomeResponse(cachedJson);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Marks the cache as used, so no network request is made unless the entry
                    // turns out to be expired.
                    handled = true;
                }
            } catch (JSONException e) {
                // A cache body that is not valid JSON leaves handled false, so a request follows.
                e.printStackTrace();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            // An expired entry is still shown, but is reloaded; the reload then only refreshes the banners.
            if (cacheEntry.isExpired()) {
                _bypassCache = true;
                handled = false;
            } else {
                _bypassCache = false;
            }
        } else {
            _bypassCache = false;
        }

        if (!handled) {
            // The anonymous AsyncTask needs an effectively final copy of the flag it reads in
            // onPreExecute and onPostExecute.
            final boolean bypassCache = _bypassCache;
            AsyncTask<HashMap, Integer, ApiResponse> t = new AsyncTask<HashMap, Integer, ApiResponse>() {
                protected ApiResponse doInBackground(HashMap... maps) {

                    // The request gets an empty parameter map; the maps passed to doInBackground
                    // are not read.
                    HashMap<String, String> params = new HashMap<>();
                    ApiResponse response = null;


                    try {
                        // Runs off the main thread with the city id and the "customerid" pref,
                        // which defaults to an empty string for guests.
                        response = new ApiClient(context).getHomePage(context, params, cityId, prefs.getString("customerid", ""));
                    } catch (Exception e) {

                        e.printStackTrace();
                        if (response != null) {
                            response.code = 10;
                        }

                    }

                    return response;
                }

                @SuppressLint("LongLogTag")
                protected void onPostExecute(ApiResponse apiResponse) {
                    super.onPostExecute(apiResponse);
                    // A null response or code 10 counts as a failure: the dialog is closed and an
                    // alert is shown instead of the page.
                    if (apiResponse == null || apiResponse.code == 10) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // The server's body text is shown when one came back; otherwise a generic
                        // connectivity message is shown.
                        if (apiResponse != null && apiResponse.body != null) {
                            new CartHelper().showAlert(context, apiResponse.body);
                        } else {
                            new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");
                        }
                    } else {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(apiResponse.body.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // On a background refresh the cached categories are already on screen and
                        // no dialog was opened, so only the banners are updated.
                        if (bypassCache) {
                            if (jsonObject != null) {
                                handleBanners(jsonObject);
                            }
                        } else {
                            if (jsonObject != null) {

                                // A normal fetch rebuilds banners and category cards, then closes
                                // the dialog that onPreExecute opened.
                                handleHomeResponse(jsonObject);

                                progressDialog.dismiss();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "Please Check Intetnet Settings and Try Again Later", Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                }

                @Override
                protected void onPreExecute() {
                    // A refresh behind a cached page runs without a blocking dialog.
                    if (!bypassCache) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Loading...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            };
            t.execute();

        }
    }

    /**
     * Parses the three-level categories array into CategorySection, CategoryGroup and
     * CategoryOption objects, keeping payload order and indexing the two upper levels by their
     * "id".
     */
    private void parseCategories(String strCategories) {
        JSONArray mainGroups = null;
        try {
            mainGroups = new JSONArray(strCategories);
            // Cleared so that parsing again, for example after a city change, does not append to
            // the previous city's sections.
            categories.clear();
            for (int mainIndex = 0; mainIndex < mainGroups.length(); mainIndex++) {
                JSONObject mainGroup = mainGroups.getJSONObject(mainIndex);

                JSONArray groups = mainGroup.getJSONArray("childs");
                // A new list is made for each category, because the built CategorySection keeps a
                // reference to it; reusing one list would make every section share the same
                // groups.
                subCategories = new ArrayList<>();
                subCategories.clear();

                for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
                    JSONObject group = groups.getJSONObject(groupIndex);

                    JSONArray choices = group.getJSONArray("category_child_childs");
                    // A new option list is made for each group for the same reason: each
                    // CategoryGroup holds on to the list it was given.
                    childProducts = new ArrayList<>();
                    childProducts.clear();
                    for (int choiceIndex = 0; choiceIndex < choices.length(); choiceIndex++) {
                        JSONObject choice = choices.getJSONObject(choiceIndex);
                        CategorySection.CategoryGroup.CategoryOption childProduct = null;
                        try {
                            // An option missing a name, id or numeric count is logged and added as
                            // null, so positions still match the JSON array.
                            childProduct = new CategorySection.CategoryGroup.CategoryOption(choice.getString("category_child_child_name"),choice.getString("id"),choice.getInt("count"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        childProducts.add(childProduct);
                    }

                    CategorySection.CategoryGroup subCategory = null;
                    try {
                        subCategory = new CategorySection.CategoryGroup(group.getString("category_child_name"), group.getString("id"),group.getInt("count"),group.getString("image"), childProducts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A group that failed to build is still added, and indexed, as null.
                    subCategories.add(subCategory);
                    subCategoriesById.put(group.getString("id"), subCategory);
                }
                CategorySection category = null;
                try {
                    category = new CategorySection(mainGroup.getString("category_name"), mainGroup.getString("id"),mainGroup.getString("image"),mainGroup.getString("listing_image"), subCategories);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                categories.add(category);

                // getString here is outside the inner try, so a category without "id" throws to
                // the outer catch and ends parsing for all later categories.
                categoriesById.put(mainGroup.getString("id"), category);
            }

        } catch (Exception e) {
            // Any other failure, such as a missing "childs" array, stops parsing, and the sections
            // built so far remain in categories.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Finds the views, wires the city icon and the banner pager, registers Home on ScreenStack,
     * and then calls loadHomeData, which may render the cached page before this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        productsLayout = (LinearLayout) view.findViewById(R.id.mainProducts_ll);
        productsScrollView = (ScrollView) view.findViewById(R.id.productsScrollView);
        bannerPager = (AutoScrollViewPager) view.findViewById(R.id.bannersPager);
        arguments1 = getArguments();
        // Starts a database sync tagged with this screen's name.
        new CartHelper().startDatabaseSync(getActivity(), "Home Screen - Android");
        imageLoader = new ImageLoader(getActivity());
        sessionManager = new SessionManager(getActivity());
        context = getActivity();
        activity = getActivity();
        bannerList.clear();
        // Registers this fragment as screen index 0 titled "Home"; onHiddenChanged registers it
        // again when the fragment becomes visible.
        ScreenStack.getInstance().push(this, 0, null, false, "Home");
        MainActivity.editCityIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer on the start side is closed before the city picker opens.
                if (MainActivity.drawerLayout.isDrawerOpen(Gravity.START)) {
                    MainActivity.drawerLayout.closeDrawer(Gravity.START);
                }
                Intent intent = new Intent(activity, CitiesActivity.class);
                // Tells CitiesActivity that it was not opened from MainActivity's own flow.
                intent.putExtra("fromMainActivity", false);

                // The picker is started only while the fragment is attached, because getActivity()
                // would be null otherwise; 105 is the request code that onActivityResult checks.
                if (isAdded()) {
                    getActivity().startActivityForResult(intent, 105);
                }
            }
        });
        try {
            // The indicator is optional; if it is not found, banners still work and only the page
            // dots are skipped.
            indicator = (SlideIndicator) view.findViewById(R.id.indicator);
        } catch (Exception e) {
        }
        resetToolbar();
        // Stored before loadHomeData, because the cached path calls createCategoryView, which
        // inflates through this field.
        this.inflater = inflater;

        // Must be set before loadHomeData, which reads the cache entry from it.
        dataCache = CacheManager.getInstance(context);
        // Records screen 0 as the current fragment in prefs.
        prefsEditor.putInt("current_fragmet", 0).commit();
        getActivity().getSupportFragmentManager();
        loadHomeData();
        typeface = new FontProvider().loadDisplayFont(context);

        // Resets the stored selection to -1, meaning nothing is selected.
        prefs.edit().putInt("selectedValue", -1).commit();


        // The pager moves to the next banner every 8000 ms, that is, every 8 seconds.
        bannerPager.setInterval(8000L);
        bannerPager.startAutoScroll();
        bannerPager.setBorderAnimation(false);

        bannerPager.setOnItemClickListener(new ClickbleViewPager.OnItemClickListener() {


            @Override
            public void onItemClick(int position) {


                // Only banners whose "action" field is "click", stored in imageUrl, respond; their
                // "action_value" (label) names the listing and "title" (thumbUrl) becomes the
                // heading.
                if (bannerList.get(position).getImageUrl().equalsIgnoreCase("click")) {
                    prefs.edit().putInt("5", 0).commit();
                    Bundle bundle = new Bundle();

                    bundle.putString("banner", bannerList.get(position).getLabel());
                    bundle.putString("BackGroundImage", "");
                    bundle.putString("MainProductsNameField", bannerList.get(position).getThumbUrl());
                    bundle.putBoolean("offers", false);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // The tag is built from the banner's action value, so tapping the same banner
                    // again finds the same fragment instead of adding a second copy.
                    String fragmentTag = CartHelper.keyWithSuffix(ProductsFragment.class.getName() + "_b_" + bannerList.get(position).getLabel(), fm);
                    bundle.putString("fragmentName", fragmentTag);
                    Fragment fragment = fm.findFragmentByTag(fragmentTag);
                    ProductsFragment productsFragment;
                    // A new ProductsFragment gets the bundle as its arguments; a reused one keeps
                    // the arguments it was created with, and the new bundle only goes to
                    // ScreenStack.
                    if (fragment == null) {
                        fragment = productsFragment = new ProductsFragment();
                        productsFragment.setArguments(bundle);

                        ft.add(R.id.realtabcontent2, fragment, fragmentTag);
                    }

                    ScreenStack.getInstance().pushBundle(bundle);
                    ft.show(fragment);
                    ft.addToBackStack(fragmentTag);

                    // The transaction is then put on the back stack under its tag, the current top
                    // fragment is removed through CartHelper, and the transaction is committed
                    // last.
                    CartHelper.removeTopFragment(fm, ft);
                    ft.commit();
                }

            }
        });


        return view;
    }

    /**
     * Restores the header to its home look: launcher logo, the four home-only views hidden, and
     * the primary colour. It reads MainActivity's static views, so MainActivity must have set them
     * up.
     */
    public void resetToolbar() {
        MainActivity.toolbar.setLogo(R.drawable.launcher);
        MainActivity.hiddenOnHomeFirst.setVisibility(View.GONE);
        MainActivity.hiddenOnHomeSecond.setVisibility(View.GONE);
        MainActivity.hiddenOnHomeThird.setVisibility(View.GONE);
        MainActivity.hiddenOnHomeFourth.setVisibility(View.GONE);
        MainActivity.headerLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the city picker's request code 105: on success the old banners and category
        // cards are dropped and the page is loaded for the newly saved city.
        if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
            bannerList.clear();
            productsLayout.removeAllViews();
            productsLayout.removeAllViewsInLayout();
            // The city is read again from prefs because the picker saves its choice there.
            cityId = prefs.getString("cityId", "1");
            loadHomeData();
        }


    }



    /**
     * Fails fast with a RuntimeException when the host does not implement PositionCallback.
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
     * Opens the product list for a deep-link banner. The bundle key is the label argument, and
     * childName is its value; a null childName does nothing.
     */
    void openBannerProducts(String label, String childName, String img_url, String strtittle) {
        if (childName != null) {
            prefs.edit().putInt("5", 0).commit();
            Bundle bundle = new Bundle();
            bundle.putString(label, childName);
            bundle.putString("BackGroundImage", "");
            bundle.putString("MainProductsNameField", strtittle);
            bundle.putBoolean("offers", true);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            String fragmentTag = CartHelper.keyWithSuffix(ProductsFragment.class.getName() + "_b_" + childName, fm);
            bundle.putString("fragmentName", fragmentTag);

            // When the fragment already on top has this tag, the whole transaction is skipped, so
            // the same listing is not stacked twice.
            Fragment fragment = fm.findFragmentById(R.id.realtabcontent2);
            if (fragment == null || !fragment.getTag().equalsIgnoreCase(fragmentTag)) {

                // Otherwise an existing fragment with this tag is reused before a new one is
                // created.
                fragment = fm.findFragmentByTag(fragmentTag);

                ProductsFragment productsFragment;
                if (fragment == null) {
                    fragment = productsFragment = new ProductsFragment();
                    productsFragment.setArguments(bundle);

                    if (!fragment.isAdded()) {
                        ft.add(R.id.realtabcontent2, fragment, fragmentTag);
                    }


                }

                ScreenStack.getInstance().pushBundle(bundle);
                ft.show(fragment);
                ft.addToBackStack(fragmentTag);

                CartHelper.removeTopFragment(fm, ft);
                ft.commit();
            }


        }
    }

    /**
     * Rebuilds bannerList from the payload's "banners" array and either installs the adapter or
     * refreshes the pages already shown. An empty or missing array leaves the current banners in
     * place.
     */
    public void handleBanners(JSONObject jsonObject) {
        try {
            banners = jsonObject.getJSONArray("banners");
            Log.e("===============", "==Varma Kiran Varma----" + banners.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (banners != null && banners.length() > 0) {
            bannerList.clear();
            for (int i = 0; i < banners.length(); i++) {
                ProductDetail productDetailModel = new ProductDetail();
                try {

                    // JSON fields are stored in differently named ProductDetail slots: id→count,
                    // desc→subtitle, action→imageUrl, action_value→label, img→title,
                    // url→description, title→thumbUrl.
                    productDetailModel.setCount(banners.getJSONObject(i).getInt("id"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    productDetailModel.setSubtitle(banners.getJSONObject(i).getString("desc"));
                } catch (JSONException e) {

                    e.printStackTrace();
                }
                try {
                    productDetailModel.setImageUrl(banners.getJSONObject(i).getString("action"));
                } catch (JSONException e) {
                    // Missing action and action_value fall back to an empty string, because the
                    // click listener calls equalsIgnoreCase on them; the other fields stay unset.
                    productDetailModel.setImageUrl("");
                    e.printStackTrace();
                }
                try {
                    productDetailModel.setLabel(banners.getJSONObject(i).getString("action_value"));
                } catch (JSONException e) {
                    productDetailModel.setLabel("");
                    e.printStackTrace();
                }
                try {
                    productDetailModel.setTitle(banners.getJSONObject(i).getString("img"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    productDetailModel.setDescription(banners.getJSONObject(i).getString("url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    productDetailModel.setThumbUrl(banners.getJSONObject(i).getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bannerList.add(productDetailModel);
            }
            Log.e("=========", "======Kiran Varma=======" + bannerList.size());
            // The adapter is created only once, on the first non-empty banner list; later calls
            // reuse it.
            if (bannerList.size() > 0 && bannerPager.getAdapter() == null) {
                bannerAdapter = new BannerPagerAdapter();
                bannerPager.setAdapter(bannerAdapter);
                if (indicator != null) {
                    indicator.setViewPager(bannerPager);
                    indicator.setPageCount(bannerList.size());
                }

            } else if (bannerList.size() > 0) {
                // On later calls the page count is updated first, then each page that already has
                // a view is reloaded, because the adapter does not rebuild existing pages.
                bannerPager.getAdapter().notifyDataSetChanged();
                for (int i = 0; i < bannerList.size(); i++) {
                    bannerAdapter.refreshBanner(i);

                }

                if (indicator != null) {
                    indicator.setViewPager(bannerPager);
                    indicator.setPageCount(bannerList.size());

                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


        getActivity().getApplicationContext();
        prefs = getActivity().getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        cityId = prefs.getString("cityId", "1");

    }

    @Override
    public void onDetach() {
        // Drops the host reference so the detached fragment does not keep the activity.
        super.onDetach();
        listener = null;
    }


    /**
     * Pager adapter that creates one full-size ImageView per entry in bannerList and keeps those
     * views by image URL so refreshBanner can reload them later.
     */
    private class BannerPagerAdapter extends PagerAdapter {
        int bannerResId;
        HashMap<String, ImageView> imageViewsByUrl = new HashMap<>();

        public BannerPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = getActivity();
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Placeholder drawable, also reused by refreshBanner.
            bannerResId = R.drawable.banner;
            Glide.with(activity)
                    .load(bannerList.get(position).getTitle())
                    .placeholder(bannerResId)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView);


            // The view is added to the container, and that same ImageView is returned as the page
            // key; isViewFromObject depends on this.
            container.addView(imageView, 0);

            // Keyed by the image URL; if two banners share a URL, only the view created last is
            // kept for refresh.
            imageViewsByUrl.put(bannerList.get(position).getTitle(), imageView);

            return imageView;
        }

        /**
         * Reloads the image at this position into its existing view. It does nothing when the
         * index is out of range, when no view was created for that URL yet, or when the fragment
         * is no longer added.
         */
        public void refreshBanner(int position) {
            if (position < bannerList.size()) {
                String imgUrl = bannerList.get(position).getTitle();
                if (imageViewsByUrl.containsKey(imgUrl)) {
                    ImageView iv = imageViewsByUrl.get(imgUrl);
                    if (isAdded()) {

                        Glide.with(activity)
                                .load(bannerList.get(position).getTitle())
                                .placeholder(bannerResId)
                                .skipMemoryCache(false)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(iv);
                    }
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((ImageView) object);
        }

        @Override
        public int getCount() {
            // Reads bannerList directly, so every change to the list has to be followed by
            // notifyDataSetChanged, as handleBanners does.
            return bannerList.size();
        }


    }

    @Override
    public void onPosition(int position) {

    }

    /**
     * Opens the product list for a tapped sub-category tile. The tile's tag is looked up in
     * subCategoriesById, and the selection is passed on both through prefs and through the
     * fragment bundle.
     */
    private void onProductClicked(View categoryView) {

        String strId = categoryView.getTag().toString();

        Bundle bundle = new Bundle();
        bundle.putString("productId", strId);
        CategorySection.CategoryGroup subCategory = subCategoriesById.get(strId);
        ArrayList<CategorySection.CategoryGroup.CategoryOption> categoryGroup = subCategory.getOptions();


        // The last selected category tag, name and background are stored together with the tile
        // id, so later screens can read them from prefs.
        prefs.edit().putString("MainProductName", selectedProductId).commit();
        prefs.edit().putString("MainProductsNameField", selectedProductName).commit();
        prefs.edit().putString("productId", strId).commit();
        prefs.edit().putInt("1", 2).commit();
        // The item count comes from the group's "count" field in the payload.
        prefs.edit().putInt("selected_item_count", subCategoriesById.get(strId).getCount()).commit();

        bundle.putString("MainProductName", selectedProductId);
        bundle.putString("MainProductsNameField", selectedProductName);

        bundle.putString("BackGroundImage", selectedBackground);
        bundle.putInt("selected_item_count", subCategoriesById.get(strId).getCount());

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Each sub-category id gets its own tag, so reopening a tile reuses its fragment.
        String fragmentTag = CartHelper.keyWithSuffix("Products_Fragment_" + strId, fm);
        bundle.putString("fragmentName", fragmentTag);

        Fragment fragment = fm.findFragmentByTag(fragmentTag);
        ProductsFragment productsFragment;
        if (fragment == null) {
            fragment = productsFragment = new ProductsFragment();
            productsFragment.setArguments(bundle);

            ft.add(R.id.realtabcontent2, fragment, fragmentTag);
        }

        ScreenStack.getInstance().pushBundle(bundle);
        ft.show(fragment);
        ft.addToBackStack(fragmentTag);

        CartHelper.removeTopFragment(fm, ft);
        ft.commit();
    }

    /**
     * Works as an accordion over the category cards: the card whose tag matches strTag toggles its
     * dropdown, and every other card collapses. For example, with cards tagged "1", "2" and "3",
     * calling it with "2" opens card 2 and closes 1 and 3; calling it again closes card 2.
     */
    private void highlightProduct(String strTag) {
        int index = -1;
        for (int i = 0; i < productsLayout.getChildCount(); i++) {
            View view = productsLayout.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout item = (LinearLayout) productsLayout.getChildAt(i);
                // Only inflated cards carry a tag, so untagged children of the list are skipped.
                if (item.getTag() != null) {
                    LinearLayout childProductsLL = (LinearLayout) item.findViewById(R.id.childProductsLL);
                    if (strTag.equalsIgnoreCase(item.getTag().toString())) {
                        if (childProductsLL.getVisibility() == View.VISIBLE) {
                            childProductsLL.setVisibility(View.GONE);
                        } else {
                            childProductsLL.setVisibility(View.VISIBLE);
                            index = i;
                        }
                    } else {
                        childProductsLL.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Scrolls only when a card was opened, so the parent ScrollView brings the expanded card
        // into view; collapsing leaves the scroll position alone.
        if (index != -1) {
            LinearLayout item = (LinearLayout) productsLayout.getChildAt(index);
            item.getParent().requestChildFocus(item, item);
        }
    }

    /**
     * Opens the orders list with the given order id when the user is logged in; otherwise it
     * starts LoginActivity with request code 15.
     */
    void openOrders(String orderId) {
        if (prefs.getBoolean("Login", false)) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            String fragmentTag = CartHelper.keyWithSuffix(OrdersListFragment.class.getName(), fm);

            Fragment fragment = fm.findFragmentByTag(fragmentTag);

            Fragment currentFragment = fm.findFragmentById(R.id.realtabcontent2);
            // Nothing happens if the orders list is already the fragment on top.
            if (currentFragment == null || !currentFragment.getTag().equalsIgnoreCase(fragmentTag)) {
                if (fragment == null) {
                    OrdersListFragment orderFragment = new OrdersListFragment();
                    fragment = orderFragment;
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", orderId);

                    orderFragment.setArguments(bundle);
                    ft.add(R.id.realtabcontent2, fragment, fragmentTag);
                }

                ft.show(fragment);

                CartHelper.removeTopFragment(fm, ft);
                MainActivity.headerLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                ft.addToBackStack(fragmentTag);
                ft.commit();
            }
        } else {
            if (isAdded()) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra("fromStarting", false);
                startActivityForResult(intent, 15);
            }
        }
    }

    /**
     * Builds the whole page from one payload. It updates the banners, builds a card per category
     * with its tile rows, saves the popular and offer images, and then follows any deep-link
     * action passed in the arguments.
     */
    public void handleHomeResponse(JSONObject jsonObject) {
        // pendingItems is cleared on every render.
        pendingItems.clear();

        handleBanners(jsonObject);

        try {
            categoriesJson = jsonObject.getJSONArray("categories").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The cards are added to productsLayout without clearing it; a city change clears it first
        // in onActivityResult.
        if (!categoriesJson.equalsIgnoreCase("")) {
            parseCategories(categoriesJson);
            int slotInRow = 0;
            int maxRownum = 1;

            for (CategorySection category : categories) {


                Log.d("ID: Name: Img: ", category.getBannerUrl() + " : " + category.getDisplayName());
                LinearLayout mainLL = createCategoryView(category);


                // The card's tag comes from getIconUrl(). The click handler below reads it as a
                // 1-based index into categories, so tag "3" selects categories.get(2).
                mainLL.setTag(category.getIconUrl());


                ArrayList<CategorySection.CategoryGroup> subCategories = category.getGroups();
                if (subCategories != null) {
                    LinearLayout parent = (LinearLayout) mainLL.findViewById(R.id.childProductsLL);
                    // The sub-category rows are built below, one dropdown row per group of up to
                    // three tiles.
                    maxRownum = subCategories.size() / 1;

                    View child = null;
                    LinearLayout slotLayout = null;
                    TextView childProductName = null;
                    ImageView childProductImage = null;
                    slotInRow = 0;
                    int addedCount = 0;

                    // Each dropdown row holds up to three sub-categories.
                    for (CategorySection.CategoryGroup subCategory : subCategories) {

                        // slotInRow is the slot index inside the current row (0, 1 or 2); a
                        // fresh dropdown row is inflated only when it is back at 0.
                        if (slotInRow == 0) {
                            child = inflater.inflate(R.layout.dropdown_products_layout, null);
                        }

                        if (slotInRow == 0) {
                            childProductName = (TextView) child.findViewById(R.id.childProductName1);
                            slotLayout = (LinearLayout) child.findViewById(R.id.layout1);
                            childProductImage = (ImageView) child.findViewById(R.id.childProductImage1);
                        } else if (slotInRow == 1) {
                            childProductName = (TextView) child.findViewById(R.id.childProductName2);
                            slotLayout = (LinearLayout) child.findViewById(R.id.layout2);
                            childProductImage = (ImageView) child.findViewById(R.id.childProductImage2);
                        } else {
                            childProductName = (TextView) child.findViewById(R.id.childProductName3);
                            slotLayout = (LinearLayout) child.findViewById(R.id.layout3);
                            childProductImage = (ImageView) child.findViewById(R.id.childProductImage3);
                        }
                        childProductName.setText(subCategory.getName());
                        childProductName.setTypeface(new FontProvider().loadDisplayFont(activity));

                        // Tile images go through this fragment's own ImageLoader, while category
                        // and banner images go through Glide.
                        imageLoader.display(subCategory.getImageUrl(), childProductImage, activity);


                        // The tile is tagged with the group's label, and onProductClicked later
                        // looks that tag up in subCategoriesById.
                        slotLayout.setTag(subCategory.getLabel());
                        slotLayout.setVisibility(View.VISIBLE);

                        slotLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View arg0) {
                                onProductClicked(arg0);
                            }
                        });

                        slotInRow++;
                        addedCount++;
                        // A row is attached when it fills its third slot or when the last
                        // sub-category is placed. For example, 7 sub-categories give rows after
                        // the 3rd, 6th and 7th, and the last row shows one slot.
                        if (addedCount == subCategories.size() || slotInRow == 3) {
                            parent.addView(child);
                        }

                        if (slotInRow == 3) {
                            slotInRow = 0;
                        }
                    }

                }

                productsLayout.addView(mainLL);
                // When the arguments carry "Key", the category saved under "selectedId" is
                // expanded again and its name and background are loaded. This runs after each card
                // is added.
                if (arguments1.getBoolean("Key")) {
                    Log.e("--------", "=========" + prefs.getString("selectedId", "1"));
                    highlightProduct(prefs.getString("selectedId", "1"));
                    selectedProductId = prefs.getString("selectedId", "1");
                    if (!selectedProductId.equalsIgnoreCase("")) {
                        // "selectedId" is used as a 1-based position in categories, so "1" is the
                        // first category.
                        selectedProductName = categories.get(Integer.parseInt(selectedProductId) - 1).getDisplayName();
                        selectedBackground = categories.get(Integer.parseInt(selectedProductId) - 1).getDescription();

                    }
                }
                // Tapping a card records it as the selection and toggles its dropdown through
                // highlightProduct.
                mainLL.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Log.e("selected products: ", "" + v.getTag());
                                selectedProductId = v.getTag().toString();

                                if (!selectedProductId.equalsIgnoreCase("")) {
                                    selectedProductName = categories.get(Integer.parseInt(selectedProductId) - 1).getDisplayName();
                                    selectedBackground = categories.get(Integer.parseInt(selectedProductId) - 1).getDescription();
                                }

                                highlightProduct(v.getTag().toString());
                            }
                        }
                );
            }
        }

        try {
            // The popular and offer listing images are saved to prefs. A missing block is logged
            // and skipped, and the rest of the method still runs.
            popularImage = jsonObject.getJSONObject("popular").getString("img");
            prefs.edit().putString("popular_listing_image", popularImage).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            offerImage = jsonObject.getJSONObject("offers").getString("img");
            prefs.edit().putString("offer_listing_image", offerImage).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("HomeFragment", "bundle=" + arguments1.getString("action_click"));

        // A deep-link action in the arguments is followed once the page is built: "order" with a
        // value opens that order, and any other action opens the banner listing named by
        // "action_Click_value".
        if (!arguments1.getString("action_click").equalsIgnoreCase("")) {
            String strfileType = arguments1.getString("action_click");
            String strFileName = "";
            try {
                strFileName = arguments1.getString("action_Click_value");
            } catch (Exception e) {

            }
            if (strfileType.equalsIgnoreCase("order") && !"".equals(strFileName)) {
                openOrders(strFileName);
            } else {
                String strtittle = arguments1.getString("title");

                // A title that is exactly the empty string is kept; otherwise the "heading"
                // argument is used.
                if (strtittle == null || !strtittle.equalsIgnoreCase("")) {
                    strtittle = arguments1.getString("heading");
                }

                openBannerProducts("banner", arguments1.getString("action_Click_value"), "", strtittle);
            }

        }


    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            MainActivity.headerLayout.setVisibility(View.VISIBLE);
        } else {
            prefsEditor.putInt("current_fragmet", 0).commit();
            ScreenStack.getInstance().push(this, 0, null, false, "Home");
            resetToolbar();
        }
    }


}
