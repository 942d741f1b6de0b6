package com.app.zipin.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.app.zipin.R;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.dao.CategorySection.CategoryGroup.CategoryOption;
import com.app.zipin.data2.Product;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.util.FilterState;
import com.app.zipin.util.ItemListener;
import com.app.zipin.util.ListViewListener;
import com.app.zipin.util.ListingType;
import com.app.zipin.util.PopularAdapter;
import com.app.zipin.util.ProductListAdapter;
import com.app.zipin.util.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One tab page of a listing pager (category, banner, offers, popular, search): the host's products
 * that belong to the page's tab, shown through a ProductListAdapter. The host hands every page the
 * same lists and maps, so what it adds or clears reaches all pages.
 */
public class ProductPageFragment extends Fragment {
    /**
     * products are the host's listing rows, and productList is the list rebuilt from the stored
     * cart.
     */
    ArrayList<Product> products, productList;
    int pageNumber;
    ArrayList<CategoryOption> categories, allCategories;
    Context context;
    Activity activity;
    SharedPreferences preferences;
    ImageLoader imageLoader;
    Typeface typeface;
    HashMap<Integer, Product> productsById;
    HashMap<String, ProductPageFragment> pageMap, pagesByTitle;
    ItemListener itemListener;
    ArrayList<CartSummary> wishlists;
    ArrayList<CartItem> wishlistItems, localWishlistItems;
    HashMap<Integer, FilterState> filterStatesByIndex;
    HashMap<String, FilterState> primaryFilters, secondaryFilters;
    ListViewListener listViewListener;
    PopularAdapter filterListener;
    ListingType listingType;
    boolean loggedIn;
    ProductListAdapter adapter;
    ListView listView;
    LinearLayout emptyView;

    /**
     * All state comes through the setters, which must all be called before the view is created.
     * onCreateView reads every field.
     */
    public ProductPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_details, container, false);
        listView = (ListView) rootView.findViewById(R.id.detailsList);
        emptyView = (LinearLayout) rootView.findViewById(R.id.prdtsavailable);

        // Page numbers are 1-based: page 1 shows the first tab.
        final CategoryOption category = categories.get(pageNumber - 1);
        // The adapter starts empty. The host's product list is handed to it below, once the page
        // is in both maps.
        adapter = new ProductListAdapter(activity, new ArrayList<Product>(), category.getValue(), category.getDisplayName());
        adapter.setContext(context);
        adapter.setPreferences(preferences);
        adapter.setTypeface(typeface);
        adapter.setImageLoader(imageLoader);
        adapter.setListingType(listingType);
        adapter.setWishListCallback(itemListener);
        adapter.setWishLists(wishlists);
        adapter.setItemLists(wishlistItems, localWishlistItems);
        // The heart shows the server's wishlists when logged in, else the local ones.
        adapter.setUsePrimary(loggedIn);
        adapter.setCartItems(productList);
        adapter.setProductsById(productsById);
        adapter.setHoldersById(filterStatesByIndex);
        adapter.setPrimaryHolders(primaryFilters);
        adapter.setOtherHolders(secondaryFilters);
        // The host's listener is told the tab's id when the page gets its first products.
        adapter.setQuery(category.getValue());
        adapter.setListView(listView);
        adapter.setEmptyListListener(listViewListener);
        listView.setAdapter(adapter);

        // Cart taps find the page by tab id (RequestManager.loadSortedProducts).
        pageMap.put(category.getValue(), this);
        // The same page is also found by its tab's display name.
        pagesByTitle.put(category.getDisplayName(), this);
        adapter.setProducts(products);

        // Popular's added "List" tab is none of the categories: it lists them instead of products.
        if (listingType == ListingType.POPULAR && allCategories != null && !allCategories.contains(category)) {
            // A PopularAdapter the host passed in is reused; otherwise one is built over
            // allCategories.
            if (filterListener == null) {
                filterListener = new PopularAdapter(allCategories);
            }
            filterListener.setContext(context);
            listView.setAdapter(filterListener);
            // The list tab has its rows at once, so the listener is told now rather than on the
            // first products.
            listViewListener.onFirstLoad(listView, category.getValue());
        }

        // Counts the adapter actually in use, which is the category list on Popular's "List" tab.
        // showProducts switches the view later when rows arrive.
        if (listView.getAdapter().getCount() > 0) {
            showProducts();
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // The last row of the tab in sight asks for the listing's next page, while the server has
        // more and none is waiting.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                RequestManager manager = RequestManager.getInstance();
                // Fires only on the page the user sees, when the last row is in view, e.g. first
                // 15 + 5 visible == 20 total. totalItemCount > 0 keeps an empty list, where 0 + 0
                // == 0, from asking.
                if (getUserVisibleHint() && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                        && !manager.hasCart() && manager.isCartEmpty()) {
                    manager.restoreCartRequest();
                    listViewListener.onReload(listView, category.getValue());
                }
            }
        });
        return rootView;
    }

    public ProductListAdapter getAdapter() {
        return adapter;
    }

    /** Switches from the empty view to the list. */
    public void showProducts() {
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    public void setProducts(ArrayList<Product> products) {
        // Keeps the host's list itself, so the host's later adds are seen by this page.
        this.products = products;
    }

    public void setPageNumber(int pageNumber) {
        // 1-based: page n shows categories.get(n - 1), so 0 or a value above the tab count fails
        // in onCreateView.
        this.pageNumber = pageNumber;
    }

    public void setCategories(ArrayList<CategoryOption> categories) {
        this.categories = categories;
    }

    public void setAllCategories(ArrayList<CategoryOption> allCategories) {
        // null skips the Popular "List" tab check entirely.
        this.allCategories = allCategories;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /** The list the adapter rebuilds from the stored cart (product id and quantity). */
    public void setProductList(ArrayList<Product> productList) {
        this.productList = productList;
    }

    public void setProductsById(HashMap<Integer, Product> productsById) {
        this.productsById = productsById;
    }

    /** The pages by tab id; the page puts itself in, and RequestManager reads the same map. */
    public void setPageMap(HashMap<String, ProductPageFragment> pageMap) {
        this.pageMap = pageMap;
    }

    public void setPagesByTitle(HashMap<String, ProductPageFragment> pagesByTitle) {
        this.pagesByTitle = pagesByTitle;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setWishlists(ArrayList<CartSummary> wishlists) {
        this.wishlists = wishlists;
    }

    /** The logged-in user's wishlist items, then the local (guest) ones. */
    public void setWishlistItems(ArrayList<CartItem> wishlistItems, ArrayList<CartItem> localWishlistItems) {
        this.wishlistItems = wishlistItems;
        this.localWishlistItems = localWishlistItems;
    }

    /** Row views by product id. */
    public void setFilterStatesByIndex(HashMap<Integer, FilterState> filterStatesByIndex) {
        this.filterStatesByIndex = filterStatesByIndex;
    }

    /** Row views of the "All" tab, by product id. */
    public void setPrimaryFilters(HashMap<String, FilterState> primaryFilters) {
        this.primaryFilters = primaryFilters;
    }

    /** Row views of the other tabs, by product id. */
    public void setSecondaryFilters(HashMap<String, FilterState> secondaryFilters) {
        this.secondaryFilters = secondaryFilters;
    }

    public void setListViewListener(ListViewListener listViewListener) {
        this.listViewListener = listViewListener;
    }

    public void setFilterListener(PopularAdapter filterListener) {
        this.filterListener = filterListener;
    }

    public void setListingType(ListingType listingType) {
        this.listingType = listingType;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
