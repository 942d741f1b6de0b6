package com.app.zipin.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.app.zipin.Fragments.AboutUsFragment;
import com.app.zipin.Fragments.AddressFragment;
import com.app.zipin.Fragments.CartViewFragment;
import com.app.zipin.Fragments.CustomerCareFragment;
import com.app.zipin.Fragments.HomeFragment;
import com.app.zipin.Fragments.MyListFragment;
import com.app.zipin.Fragments.NewPopularFragment;
import com.app.zipin.Fragments.NewAddressFragment;
import com.app.zipin.Fragments.NotificationsFragment;
import com.app.zipin.Fragments.OffersFragment_New;
import com.app.zipin.Fragments.OrdersListFragment;
import com.app.zipin.Fragments.PositionCallback;
import com.app.zipin.Fragments.Privacy_PolicyFragment;
import com.app.zipin.Fragments.SearchProductFragment;
import com.app.zipin.Fragments.WalletFragment;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data2.SearchHistoryDbHelper;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.MyBroadcastReceiver;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The host of every screen: the shared toolbar, the drawer, the tab host (tab roots Home 0, MyList 1,
 * Search 2, Offers 3, Popular 4) and the container R.id.realtabcontent2 that the screens add
 * themselves to. The screens reach its views through the public statics below.
 */
public class MainActivity extends AppCompatActivity implements PositionCallback,
        FragmentManager.OnBackStackChangedListener, NewAddressFragment.OnAddressSavedListener {

    public static Toolbar toolbar;
    public static AppBarLayout appBarLayout;
    public static View headerLayout;
    public static TextView titleText;
    public static EditText searchEditText;
    public static View searchContainer;
    public static ImageView searchIcon;
    public static ImageView filterIcon;
    /** The cart count in the toolbar (R.id.hotlist_hot, a CircularTextView). */
    public static TextView cartBadge;
    /** The title, search box, search container and filter icon, which Home hides. */
    public static View hiddenOnHomeFirst, hiddenOnHomeSecond, hiddenOnHomeThird, hiddenOnHomeFourth;
    public static DrawerLayout drawerLayout;
    /** The change-city control in the drawer's header; each screen sets its click handler. */
    public static View editCityIcon;
    public static TextView cityNameText;
    public static FragmentTabHost tabHost;

    /**
     * Fits in the lower 16 bits, so its result also goes on to the visible screen.
     */
    static final int CITY_REQUEST = 105;

    SharedPreferences prefs;
    TextView loginEntry;
    LinearLayout drawerEntries;
    MyBroadcastReceiver receiver;
    /** Home's arguments; the extras from Splash, push and payment are mapped into them. */
    final Bundle homeArgs = new Bundle();
    /** Offers' arguments: its header image (BackGroundImage), the one Home saved. */
    final Bundle offersArgs = new Bundle();
    /** The search box's history, top terms and suggestions. */
    ListView searchList;
    /** True from the time the user goes into the search box until a search starts. */
    boolean editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        receiver = new MyBroadcastReceiver(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        headerLayout = findViewById(R.id.header_layout);
        titleText = (TextView) findViewById(R.id.title_text);
        searchEditText = (EditText) findViewById(R.id.search_edit);
        searchContainer = findViewById(R.id.search_container);
        searchIcon = (ImageView) findViewById(R.id.search_icon);
        filterIcon = (ImageView) findViewById(R.id.filter_icon);
        cartBadge = (TextView) findViewById(R.id.hotlist_hot);
        // These are the same views as above under the names Home hides them by.
        hiddenOnHomeFirst = titleText;
        hiddenOnHomeSecond = searchEditText;
        hiddenOnHomeThird = searchContainer;
        hiddenOnHomeFourth = filterIcon;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        editCityIcon = findViewById(R.id.edit_city);
        cityNameText = (TextView) findViewById(R.id.city_name);
        drawerEntries = (LinearLayout) findViewById(R.id.drawer_entries);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        // The toggle must listen to the drawer so the toolbar icon follows its opening and
        // closing.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        // Empty until a city is picked.
        cityNameText.setText(prefs.getString("cityName", ""));
        mapExtras(getIntent());
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent2);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The bundle given to addTab is the one Offers is created with, so refreshing it
                // on every tab change brings in the latest saved header image.
                offersArgs.putString("BackGroundImage", prefs.getString("offer_listing_image", ""));
                // A tab starts from its root: the screens opened over the last tab are closed.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The new tab's root is shown even if it was left hidden under screens that were
                // open over it.
                showTabRoot(true);
            }
        });
        addTab("Home", "Home", HomeFragment.class, homeArgs);
        addTab("MyList", "My Lists", MyListFragment.class, null);
        Bundle searchArgs = new Bundle();
        // The Search tab's root starts with no product name.
        searchArgs.putString("productName", "");
        addTab("Search", "Search", SearchProductFragment.class, searchArgs);
        // Empty until the first tab change fills it.
        offersArgs.putString("BackGroundImage", "");
        addTab("Offers", "Offers", OffersFragment_New.class, offersArgs);
        addTab("Popular", "Popular", NewPopularFragment.class, new Bundle());
        setUpSearch();

        // the toolbar's cart icon: the cart, over the current screen
        findViewById(R.id.cart_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(new CartViewFragment(), "cartView");
            }
        });
        // the drawer's city header: the city picker, which saves the new city on the server
        findViewById(R.id.city_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(MainActivity.this, CitiesActivity.class);
                intent.putExtra("fromMainActivity", true);
                startActivityForResult(intent, CITY_REQUEST);
            }
        });
        loginEntry = addDrawerEntry("Login", new Runnable() {
            public void run() {
                loginOrLogout();
            }
        });
        addDrawerEntry("My Address", new Runnable() {
            public void run() {
                openAccountScreen(new AddressFragment(), AddressFragment.class.getName());
            }
        });
        addDrawerEntry("My Orders", new Runnable() {
            public void run() {
                openAccountScreen(new OrdersListFragment(), OrdersListFragment.class.getName());
            }
        });
        addDrawerEntry("Wallet", new Runnable() {
            public void run() {
                openAccountScreen(new WalletFragment(), WalletFragment.class.getName());
            }
        });
        addDrawerEntry("Notifications", new Runnable() {
            public void run() {
                openScreen(new NotificationsFragment(), NotificationsFragment.class.getName());
            }
        });
        addDrawerEntry("Customer Care", new Runnable() {
            public void run() {
                openScreen(new CustomerCareFragment(), CustomerCareFragment.class.getName());
            }
        });
        addDrawerEntry("About Us", new Runnable() {
            public void run() {
                openScreen(new AboutUsFragment(), AboutUsFragment.class.getName());
            }
        });
        addDrawerEntry("Privacy Policy", new Runnable() {
            public void run() {
                openScreen(new Privacy_PolicyFragment(), Privacy_PolicyFragment.class.getName());
            }
        });
        refreshActionBar();
    }

    /** Logged out: the login screen (request 15, as Home and Cart start it); logged in: logout, once confirmed. */
    void loginOrLogout() {
        if (!prefs.getBoolean("Login", false)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("fromStarting", false);
            // A login result comes back through onActivityResult with request 15.
            startActivityForResult(intent, 15);
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_or_logout_dialog);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText("Logout");
        ((TextView) dialog.findViewById(R.id.tv_message)).setText("Are you sure you want to logout?");
        dialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // commit writes at once, so the logged-out state is stored before the drawer row
                // changes.
                prefs.edit().putBoolean("Login", false).remove("customerid").remove("customer_id").remove("email").remove("WishList").commit();
                loginEntry.setText("Login");
            }
        });
        dialog.show();
    }

    /**
     * The toolbar's search box (the Search tab shows it): as the user goes into it, it lists the
     * searches made before and the server's top terms, then, for the text typed, the searches and
     * the server's suggestions that hold it. Submitting the text, or picking a row, searches for it.
     */
    void setUpSearch() {
        searchList = (ListView) findViewById(R.id.search_list);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                search((String) parent.getItemAtPosition(position));
            }
        });
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editing = hasFocus;
                if (hasFocus) {
                    new SearchTermsTask().execute(searchEditText.getText().toString().trim());
                } else {
                    searchList.setVisibility(View.GONE);
                }
            }
        });
        // A click on a box that already has focus changes no focus. After a search has cleared
        // editing, this click is what turns the list back on.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editing = true;
                new SearchTermsTask().execute(searchEditText.getText().toString().trim());
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing fetches only while editing is on. Once a search starts, text changes
                // fetch nothing until the user goes back into the box.
                if (editing) {
                    new SearchTermsTask().execute(s.toString().trim());
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(searchEditText.getText().toString().trim());
                return true;
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchEditText.getText().toString().trim());
            }
        });
    }

    /** Keeps the text in the history and shows the server's results for it over the Search tab. */
    void search(String text) {
        // Cleared before the list is hidden, so a suggestion task still running cannot show the
        // list again.
        editing = false;
        searchList.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        // Empty text only closes the list and the keyboard. Nothing is stored or opened.
        if (text.length() == 0) {
            return;
        }
        new SearchHistoryDbHelper(this).addSearch(text);
        // The tab switches first, because its change listener pops every stacked screen. Results
        // opened before the switch would be popped at once. If Search is already the current tab,
        // no change fires, and earlier results stay under the new ones.
        tabHost.setCurrentTabByTag("Search");
        Bundle args = new Bundle();
        args.putString("productName", text);
        SearchProductFragment results = new SearchProductFragment();
        results.setArguments(args);
        // The text is part of the name, so each search's results get a name of their own.
        openScreen(results, SearchProductFragment.class.getName() + "_" + text);
    }

    /** The rows for a text: the searches made before that hold it, newest first, then the server's terms. */
    class SearchTermsTask extends AsyncTask<String, Void, ArrayList<String>> {
        String text;

        @Override
        protected ArrayList<String> doInBackground(String... texts) {
            text = texts[0];
            // Keeps the first place of each term and drops repeats. For example, history [tea,
            // green tea] and text "tea" give green tea, tea. Server terms [tea, tea bags] then add
            // only tea bags: green tea, tea, tea bags.
            LinkedHashSet<String> terms = new LinkedHashSet<>();
            ArrayList<String> history = new SearchHistoryDbHelper(MainActivity.this).getSearchHistory();
            // The history is read from its end, so the last stored searches come first.
            for (int i = history.size() - 1; i >= 0; i--) {
                // The match ignores case. Empty text matches every entry, so an empty box lists
                // the whole history.
                if (history.get(i).toLowerCase().contains(text.toLowerCase())) {
                    terms.add(history.get(i));
                }
            }
            // no text: the server's top terms; else its suggestions for the text
            ApiClient client = new ApiClient(MainActivity.this);
            ApiResponse response;
            if (text.length() == 0) {
                response = client.getTopSearchTerms();
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put("search", text);
                // With no saved city, the suggestions are asked for city "1".
                response = client.getSearchTerms(params, prefs.getString("cityId", "1"));
            }
            // If the body is not a JSON array, the history rows found so far are still returned.
            try {
                JSONArray array = new JSONArray(response.body);
                for (int i = 0; i < array.length(); i++) {
                    terms.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new ArrayList<>(terms);
        }

        @Override
        protected void onPostExecute(ArrayList<String> terms) {
            // only while the user is still at the same text
            if (editing && text.equals(searchEditText.getText().toString().trim())) {
                searchList.setAdapter(new ArrayAdapter<>(MainActivity.this, R.layout.popular_view, R.id.tv_searchTech, terms));
                searchList.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Adds a tab whose root screen is the given fragment class, tagged with the tab's name. */
    void addTab(String tag, String label, Class<?> fragmentClass, Bundle args) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(label), fragmentClass, args);
    }

    /** Adds a drawer row; a tap closes the drawer and runs the action. */
    TextView addDrawerEntry(String label, final Runnable action) {
        TextView row = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, drawerEntries, false);
        row.setText(label);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);
                action.run();
            }
        });
        drawerEntries.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Opens a screen over the current one, the way the screens open each other. */
    void openScreen(Fragment fragment, String name) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The same tag serves as the fragment's tag and as the back-stack entry name.
        // visibleFragment depends on the two being equal.
        String fragmentTag = CartHelper.keyWithSuffix(name, fm);
        ft.add(R.id.realtabcontent2, fragment, fragmentTag);
        // The new screen is added over the tab root, not in place of it. onBackStackChanged then
        // hides the root.
        ft.show(fragment);
        ft.addToBackStack(fragmentTag);
        CartHelper.removeTopFragment(fm, ft);
        ft.commit();
    }

    /** A customer's own screen; a guest logs in first, as Home does for My Orders. */
    void openAccountScreen(Fragment fragment, String name) {
        if (prefs.getBoolean("Login", false)) {
            openScreen(fragment, name);
        } else {
            loginOrLogout();
        }
    }

    /** Splash, push and payment start this screen with Action_Click/action_value; Home reads them. */
    void mapExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        // Reset on every call, so a start without extras leaves Home no action from an earlier
        // one.
        homeArgs.putBoolean("Key", false);
        homeArgs.putString("action_click", "");
        if (extras != null) {
            setPendingAction(extras.getString("Action_Click", ""), extras.getString("action_value", ""),
                    extras.getString("heading", ""));
            homeArgs.putString("title", extras.getString("MainProductName", ""));
        }
    }

    /** Resets the toolbar to Home's look: logo, no title, search or filter, the cart count. */
    public void refreshActionBar() {
        toolbar.setLogo(R.drawable.launcher);
        titleText.setVisibility(View.GONE);
        searchEditText.setVisibility(View.GONE);
        searchContainer.setVisibility(View.GONE);
        filterIcon.setVisibility(View.GONE);
        appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        String count = prefs.getString("items_count", "");
        // With no stored count the badge text is "0". Both no count and "0" hide the badge.
        cartBadge.setText(count.equals("") ? "0" : count);
        cartBadge.setVisibility(count.equals("") || count.equals("0") ? View.GONE : View.VISIBLE);
    }

    /** Keeps a pushed action ("click" with a banner value, "order" with an order id) for Home. */
    public void setPendingAction(String action, String actionValue, String heading) {
        // A null action becomes "", so Home always reads a string.
        homeArgs.putString("action_click", action == null ? "" : action);
        homeArgs.putString("action_Click_value", actionValue);
        homeArgs.putString("heading", heading);
    }

    /** Goes back to Home, which opens the banner listing of a pending "click" action. */
    public void openBannerOrHome() {
        // Any pending action other than "click" (in any case) is dropped, so Home opens nothing
        // for it.
        if (!"click".equalsIgnoreCase(homeArgs.getString("action_click"))) {
            homeArgs.putString("action_click", "");
        }
        reloadHome();
    }

    /** Goes back to Home, which opens My Orders for the order. */
    public void openOrderFromHome(String orderId) {
        // The heading from the last pushed action is kept with the order.
        setPendingAction("order", orderId, homeArgs.getString("heading"));
        reloadHome();
    }

    /** Home, rebuilt with its current arguments. */
    void reloadHome() {
        FragmentManager fm = getSupportFragmentManager();
        // Every stacked screen is popped, Home is selected, and pending transactions run so that
        // Home's fragment exists and can be found by its tab tag.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        tabHost.setCurrentTab(0);
        fm.executePendingTransactions();
        Fragment home = fm.findFragmentByTag(tabHost.getCurrentTabTag());
        if (home != null) {
            // Detach and attach rebuild Home's view in place, with the homeArgs bundle changed
            // just before.
            fm.beginTransaction().detach(home).attach(home).commit();
        }
    }

    /** NewAddressFragment saved an address: the address list it returns to loads the list again. */
    @Override
    public void onAddressSaved(int i) {
        // Every AddressFragment held by the manager gets the saved index.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AddressFragment) {
                ((AddressFragment) fragment).onAddressSaved(i);
            }
        }
    }

    /** MyList's empty state asks for a tab (0, Home). */
    @Override
    public void onPosition(int position) {
        // TabHost ignores a position outside 0 to 4.
        tabHost.setCurrentTab(position);
    }

    /** The screen on top: the last one opened over the tab root, else the root. */
    Fragment visibleFragment() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // This works because openScreen names each back-stack entry with the same tag it gives the
        // fragment.
        String tag = count > 0 ? fm.getBackStackEntryAt(count - 1).getName() : tabHost.getCurrentTabTag();
        return fm.findFragmentByTag(tag);
    }

    /** A screen opened over the tab root hides the root; the root shows again when they close. */
    @Override
    public void onBackStackChanged() {
        showTabRoot(getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    void showTabRoot(boolean show) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment root = fm.findFragmentByTag(tabHost.getCurrentTabTag());
        // A transaction is made only when the root's hidden state differs from the wanted one.
        // Repeated back-stack changes then queue nothing.
        if (root != null && root.isHidden() == show) {
            FragmentTransaction ft = fm.beginTransaction();
            if (show) {
                ft.show(root);
            } else {
                ft.hide(root);
            }
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order: the drawer, the suggestion list, the top stacked screen, then any
        // tab other than Home. Only on Home with nothing open does the activity finish.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (searchList.getVisibility() == View.VISIBLE) {
            editing = false;
            searchList.setVisibility(View.GONE);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (tabHost.getCurrentTab() != 0) {
            tabHost.setCurrentTab(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The screens start the city, variant and filter pickers through this activity, so their
     * results come here and go on to the visible screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = visibleFragment();
        // Requests that a fragment starts carry its index in the upper 16 bits, and
        // super.onActivityResult already hands those to that fragment. Only requests started here
        // (upper bits zero, as with CITY_REQUEST and 15) go on to the visible screen, so no result
        // is delivered twice.
        if ((requestCode >> 16) == 0 && fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == CITY_REQUEST) {
            cityNameText.setText(prefs.getString("cityName", ""));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws. The catch covers a
            // registration that failed in onResume.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // app_visibility is true only between onResume and onPause.
        prefs.edit().putBoolean("app_visibility", false).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            registerReceiver(receiver, new IntentFilter("com.send"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", true).commit();
        // Refreshed on every resume, because logging in happens in LoginActivity and its result
        // may arrive before this.
        loginEntry.setText(prefs.getBoolean("Login", false) ? "Logout" : "Login");
    }
}
