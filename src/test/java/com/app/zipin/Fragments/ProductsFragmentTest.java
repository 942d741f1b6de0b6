/*
 * Each test launches the app to Home, opens a product listing from Home's category menu or its
 * banner, and checks the listing's tabs and rows or the server's cart. A tab's list is found
 * through the pager adapter's page map, keyed by tab id: "11" for All, "111" and "112" for the two
 * sub-category tabs, "fresh" for the banner's listing. Screens that the listing starts for a
 * result, the filter and the variant picker, run through pick(). pick() builds the screen from the
 * recorded intent, lets the test act on it, then hands its result code and data back to
 * MainActivity. Cart tests wait for the app's cart message in the preferences before reading the
 * server's cart.
 */
package com.app.zipin.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.zipin.Activities.ChildProductsActivity;
import com.app.zipin.Activities.FilterActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data2.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Category and banner listings, opened from Home, against the shop server stand-in (3 products a page). */
@RunWith(RobolectricTestRunner.class)
public class ProductsFragmentTest {

    @Test
    public void aSubCategoryListsItsProductsByTabPageAfterPage() {
        ProductsFragment listing = openSubCategory(AppStart.toHome());
        assertEquals(Arrays.asList("All", "Leafy Vegetables", "Root Vegetables"), tabs(listing));
        assertEquals("Fruits & Vegetables", MainActivity.titleText.getText().toString());
        // the first page is all leafy; the second comes by itself, the third for the tab still empty
        final ListView all = list(listing, "11");
        // At 3 products a page, 7 products take three pages: 3, 3 and 1.
        AppStart.waitFor(() -> all.getCount() == 7);
        // The leafy tab holds only the leafy products from those pages, in the order they came.
        assertEquals(Arrays.asList("Spinach", "Coriander", "Methi Leaves"), names(listing, "111"));
        assertEquals(Arrays.asList("Potato", "Onion", "Carrot", "Beetroot"), names(listing, "112"));
    }

    @Test
    public void plusThenMinusChangesTheServersCartAndTheBadge() throws Exception {
        MainActivity main = AppStart.toHome();
        // Row 0 of the All list is Spinach, product 101 on the server.
        View spinach = list(openSubCategory(main), "11").getChildAt(0);
        spinach.findViewById(R.id.addItem).performClick();
        // A cart with a single product shows as one entry of product id to quantity.
        assertEquals("{101=1}", serverCart(main, "Spinach added to cart"));
        assertEquals("1", MainActivity.cartBadge.getText().toString());

        spinach.findViewById(R.id.minusIV).performClick();
        assertEquals("{}", serverCart(main, "Spinach removed from cart"));
        // The badge shows "0" after the last item leaves the cart; it is not hidden.
        assertEquals("0", MainActivity.cartBadge.getText().toString());
    }

    @Test
    public void aChosenVariantShowsInItsRowAndGoesToTheCart() throws Exception {
        MainActivity main = AppStart.toHome();
        ProductsFragment listing = openSubCategory(main);
        ((ViewPager) listing.getView().findViewById(R.id.container)).setCurrentItem(2);
        // The page is made only once it comes into view, and its first row exists only after
        // layout.
        AppStart.waitFor(() -> list(listing, "112") != null && list(listing, "112").getChildAt(0) != null);
        View potato = list(listing, "112").getChildAt(0);
        // rowText joins the name, the chosen variant and the price with spaces.
        assertEquals("Potato 500 g Rs. 16.00", rowText(potato));

        potato.findViewById(R.id.productSpinner).performClick();
        // The variant spinner starts ChildProductsActivity with request code 2001; the test picks
        // the list's second item, item 1.
        pick(main, 2001, ChildProductsActivity.class, variants -> shadowOf((ListView) variants.findViewById(R.id.productChildsListView)).performItemClick(1));
        final ListView root = list(listing, "112");
        // The list is found again and waited on until its first row shows the picked variant.
        AppStart.waitFor(() -> rowText(root.getChildAt(0)).contains("1 kg"));
        potato = root.getChildAt(0);
        assertEquals("Potato 1 kg Rs. 30.00", rowText(potato));

        potato.findViewById(R.id.addItem).performClick();
        // The cart holds the variant's own product id, 1042, not the product's.
        assertEquals("{1042=1}", serverCart(main, "Potato added to cart"));
    }

    @Test
    public void sortingByPriceAndPickingABrandReloadsTheListing() {
        MainActivity main = AppStart.toHome();
        final ProductsFragment listing = openSubCategory(main);
        // The filter icon starts FilterActivity with request code 2000.
        MainActivity.filterIcon.performClick();
        pick(main, 2000, FilterActivity.class, filter -> {
            filter.findViewById(1).performClick(); // Price - High to Low
            brand(filter, "GreenLeaf").performClick();
            filter.findViewById(R.id.apply).performClick();
        });

        // Only the GreenLeaf products are left, 3 of them, highest price first.
        AppStart.waitFor(() -> list(listing, "11") != null && list(listing, "11").getCount() == 3);
        assertEquals(Arrays.asList("Carrot", "Onion", "Methi Leaves"), names(listing, "11"));
        assertEquals(Arrays.asList("Methi Leaves"), names(listing, "111"));

        // the filter opens again with that choice, from the server's applied filters; unchanged, it answers 1
        MainActivity.filterIcon.performClick();
        FilterActivity again = pick(main, 2000, FilterActivity.class, filter -> {
            // The radio button with id 1 is checked again, along with only the GreenLeaf brand,
            // from the filters the server reports as applied.
            assertEquals(1, ((RadioGroup) filter.findViewById(R.id.sortGroup)).getCheckedRadioButtonId());
            assertTrue(brand(filter, "GreenLeaf").isChecked());
            assertFalse(brand(filter, "FreshFarm").isChecked());
            filter.findViewById(R.id.apply).performClick();
        });
        // With nothing changed, the filter returns 1, which is Activity.RESULT_FIRST_USER, not
        // RESULT_OK (-1).
        assertEquals(1, shadowOf(again).getResultCode());
    }

    @Test
    public void aBannerTapOpensTheBannersListing() {
        MainActivity main = AppStart.toHome();
        View banners = main.findViewById(R.id.bannersPager);
        // Both events share the down time t, and the up comes 50 ms later at the same point, which
        // makes a tap and not a long press or a drag.
        long t = SystemClock.uptimeMillis();
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banners.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        final ProductsFragment listing = listing(main);
        // The banner's listing has its own tab id, "fresh", and holds 5 products.
        AppStart.waitFor(() -> list(listing, "fresh") != null && list(listing, "fresh").getCount() == 5);
        assertEquals("Fresh vegetables", MainActivity.titleText.getText().toString());
        assertEquals(Arrays.asList("All", "Leafy Vegetables", "Root Vegetables", "Seasonal Fruits"), tabs(listing));
        assertEquals(Arrays.asList("Spinach", "Potato", "Onion", "Carrot", "Banana (12 pcs)"), names(listing, "fresh"));
    }

    /** Most popular first, the first two pages fill both tabs: only scrolling to the last row asks for the third. */
    @Test
    public void scrollingToTheLastRowLoadsTheNextPage() {
        MainActivity main = AppStart.toHome();
        final ProductsFragment listing = openSubCategory(main);
        MainActivity.filterIcon.performClick();
        pick(main, 2000, FilterActivity.class, filter -> {
            // The radio button with id 2 sorts by popularity; the comment on the test says why
            // this order matters.
            filter.findViewById(2).performClick(); // Popularity
            filter.findViewById(R.id.apply).performClick();
        });
        // Two pages of 3 give 6 rows before any scrolling.
        AppStart.waitFor(() -> list(listing, "11") != null && list(listing, "11").getCount() == 6);
        final ListView all = list(listing, "11");
        // Selecting position 5 brings the last row into view, and that alone asks for the third
        // page.
        all.setSelection(5);
        AppStart.waitFor(() -> all.getCount() == 7);
        assertEquals("Beetroot", names(listing, "11").get(6));
    }

    /** Several taps while a cart request runs go as one request when it is done; an add and a delete of one product cancel out. */
    @Test
    public void tapsWaitingForTheCartAreMergedIntoOneRequest() throws Exception {
        MainActivity main = AppStart.toHome();
        ListView all = list(openSubCategory(main), "11");
        // The first tap starts a cart request; the taps after it arrive while that request is
        // still running.
        all.getChildAt(0).findViewById(R.id.addItem).performClick();
        all.getChildAt(1).findViewById(R.id.addItem).performClick();
        // The add and the minus on row 1 cancel out, so the second product never reaches the
        // server.
        all.getChildAt(1).findViewById(R.id.minusIV).performClick();
        // With the first add and these two plus taps, Spinach's quantity comes to 3.
        all.getChildAt(0).findViewById(R.id.plusIV).performClick();
        all.getChildAt(0).findViewById(R.id.plusIV).performClick();
        AppStart.waitFor(() -> MainActivity.cartBadge.getText().toString().equals("3"));
        assertEquals("{101=3}", serverCart(main, "Spinach added to cart"));
        // The row's own counter must agree with the badge and the server.
        assertEquals("3", ((TextView) all.getChildAt(0).findViewById(R.id.cNumber)).getText().toString());
    }

    /** Home: a tap on "Fruits & Vegetables", then on its sub-category "Vegetables". */
    private static ProductsFragment openSubCategory(MainActivity main) {
        View menu = main.findViewById(R.id.mainProducts_ll);
        // The menu's views are found by tag: "1" opens the category and "11" its sub-category.
        menu.findViewWithTag("1").performClick();
        menu.findViewWithTag("11").performClick();
        final ProductsFragment listing = listing(main);
        // The listing is returned only once its All list has rows.
        AppStart.waitFor(() -> list(listing, "11") != null && list(listing, "11").getCount() > 0);
        return listing;
    }

    /** The screen Home opened over itself. */
    private static ProductsFragment listing(final MainActivity main) {
        final FragmentManager fm = main.getSupportFragmentManager();
        AppStart.waitFor(() -> fm.getBackStackEntryCount() > 0);
        // A back stack entry's name is the tag of the fragment it added, so the last entry gives
        // the newest screen; anything other than a ProductsFragment fails the cast.
        return (ProductsFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /** Runs the screen the listing started for a result and hands its result to MainActivity. */
    private static <T extends Activity> T pick(MainActivity main, int requestCode, Class<T> type, Picking<T> picking) {
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // setup() takes the picker through create, start and resume before the test acts on it.
        T picker = Robolectric.buildActivity(type, started.intent).setup().get();
        picking.pick(picker);
        // The recorded intent matches the request, so MainActivity gets the picker's result code
        // and data under the original request code.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    /**
     * Lets each test act on the picker in a lambda before its result is handed back.
     */
    interface Picking<T> {
        void pick(T picker);
    }

    private static CheckBox brand(Activity filter, String name) {
        LinearLayout brands = (LinearLayout) filter.findViewById(R.id.brandList);
        for (int i = 0; i < brands.getChildCount(); i++) {
            // Brand checkboxes are the direct children of brandList and are matched by their
            // label; a missing brand fails with its name.
            if (((CheckBox) brands.getChildAt(i)).getText().toString().equals(name)) {
                return (CheckBox) brands.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    /** The list of the listing's tab with the given id, once its page is made. */
    private static ListView list(ProductsFragment listing, String tab) {
        ViewPager pager = (ViewPager) listing.getView().findViewById(R.id.container);
        // A tab's page is in the map only after it is made, so a null list means it is not made
        // yet, which the waits rely on.
        ProductPageFragment page = ((ProductsFragment.ProductPagerAdapter) pager.getAdapter()).getPageMap().get(tab);
        return page == null ? null : page.listView;
    }

    private static List<String> tabs(ProductsFragment listing) {
        // The titles come in tab order, so All comes first.
        TabLayout tabs = (TabLayout) listing.getView().findViewById(R.id.tabs123456);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    private static List<String> names(ProductsFragment listing, String tab) {
        // Each item is cast to Product; callers wait for the list to exist first, since a null
        // list fails here.
        ListView list = list(listing, tab);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Product) list.getItemAtPosition(i)).getShortDescription());
        }
        return names;
    }

    private static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.productName)).getText() + " "
                + ((TextView) row.findViewById(R.id.selectedChildProduct)).getText() + " "
                + ((TextView) row.findViewById(R.id.currentPrice)).getText();
    }

    /** Waits for the cart reply with the message, then reads the cart from the server: product id to quantity. */
    private static String serverCart(final MainActivity main, final String message) throws Exception {
        // The app stores its cart reply under "cartItems"; the wait holds until that reply carries
        // the message, so the server has already applied the change.
        AppStart.waitFor(() -> main.getSharedPreferences("ZIPIN", 0).getString("cartItems", "").contains(message));
        HashMap<String, String> params = new HashMap<>();
        params.put("cartId", main.getSharedPreferences("ZIPIN", 0).getString("cartId", ""));
        // The server's cart is read for city "1", with the cartId the app stored.
        params.put("cityId", "1");
        JSONArray items = new JSONObject(new ApiClient(main).getCartInfo(params).body).getJSONObject("cartInfo").getJSONArray("items");
        HashMap<String, String> cart = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            cart.put(items.getJSONObject(i).getString("product_id"), items.getJSONObject(i).getString("qty"));
        }
        // A HashMap's toString gives "{}" when empty and "{101=3}" for one entry; the tests
        // compare no carts holding more than one product.
        return cart.toString();
    }
}
