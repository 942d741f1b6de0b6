package com.app.zipin.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.data2.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The Offers, Popular and Search tabs and the toolbar's search box, from the app's start, against the shop server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OffersPopularSearchTest {

    /** Offers: 16 products on two pages; all but one are discounted, three are combos (one of them not discounted). */
    @Test
    public void theOffersTabsHoldTheDiscountedProductsAndTheCombos() {
        final Fragment offers = openTab(AppStart.toHome(), 3, "Offers");
        AppStart.waitFor(() -> rows(page(offers, "Combos")).size() == 3);
        assertEquals(Arrays.asList("Kiwi and Avocado Combo", "Toor and Moong Dal Combo", "Tea and Coffee Combo"), rows(page(offers, "Combos")));
        List<String> discounts = rows(page(offers, "Discounts"));
        assertEquals(Arrays.asList("Spinach", "Potato", "Carrot"), discounts.subList(0, 3));
        assertEquals(15, discounts.size());
        assertFalse(discounts.contains("Tea and Coffee Combo"));
        assertEquals(16, rows(page(offers, "All")).size());
    }

    /** Back in sight before its first page came (the cart was opened over it), Offers goes on where that page ends. */
    @Test
    public void offersBackInSightBeforeItsFirstPageGoesOnWithoutRepeats() {
        MainActivity main = AppStart.toHome();
        MainActivity.tabHost.setCurrentTab(3);
        main.findViewById(R.id.cart_layout).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        final Fragment offers = main.getSupportFragmentManager().findFragmentByTag("Offers");
        AppStart.waitFor(() -> rows(page(offers, "All")).size() >= 16);
        assertEquals(16, new HashSet<>(rows(page(offers, "All"))).size());
        assertEquals(16, rows(page(offers, "All")).size());
    }

    /** Popular: the server's popular products, most popular first, in their categories' tabs; "List" opens a category's tab. */
    @Test
    public void thePopularTabListsThePopularProductsByCategory() {
        final Fragment popular = openTab(AppStart.toHome(), 4, "Popular");
        AppStart.waitFor(() -> rows(page(popular, "Coffee")).size() == 1); // the second page's one product
        assertEquals(Arrays.asList("Leafy Vegetables", "Root Vegetables", "Seasonal Fruits", "Exotic Fruits", "Rice",
                "Sunflower Oil", "Tea", "Coffee", "Fruit Juices"), rows(page(popular, "List")));
        assertEquals(Arrays.asList("Onion", "Potato"), rows(page(popular, "Root Vegetables")));
        assertEquals(Arrays.asList("Spinach", "Coriander"), rows(page(popular, "Leafy Vegetables")));

        shadowOf(page(popular, "List")).performItemClick(1);
        assertEquals(2, ((ViewPager) popular.getView().findViewById(R.id.container123458901234)).getCurrentItem());

        PopularFragment older = new PopularFragment(); // the older Popular screen takes a variant picker's result
        FragmentManager fm = popular.getActivity().getSupportFragmentManager();
        fm.beginTransaction().add(R.id.realtabcontent2, older).commit();
        fm.executePendingTransactions();
        older.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SelectedProduct", new Product()));
    }

    /** The box lists the top terms, then suggestions; a search lists its products, joins the history, and a top term is picked. */
    @Test
    public void aSearchListsItsProductsAndJoinsTheHistoryAndATopTermCanBePicked() {
        MainActivity main = AppStart.toHome();
        openTab(main, 2, "Search");
        final ListView terms = (ListView) main.findViewById(R.id.search_list);
        MainActivity.searchEditText.requestFocus();
        AppStart.waitFor(() -> terms.isShown());
        assertEquals(Arrays.asList("Onion", "Potato", "Spinach", "Banana (12 pcs)", "Sona Masoori Rice"), rows(terms));

        MainActivity.searchEditText.setText("oil");
        AppStart.waitFor(() -> rows(terms).contains("Edible Oils"));
        MainActivity.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final Fragment oil = results(main, "oil");
        AppStart.waitFor(() -> rows(page(oil, "All")).size() == 4);
        assertEquals(Arrays.asList("Sunflower Oil", "Sunflower Oil 2 L Pouch", "Groundnut Oil 1 L", "Cold Pressed Groundnut Oil 1 L"),
                rows(page(oil, "All")));
        assertEquals(Arrays.asList("Groundnut Oil 1 L", "Cold Pressed Groundnut Oil 1 L"), rows(page(oil, "Groundnut Oil")));
        assertFalse(terms.isShown());

        // back in the box with no text: the word searched, then the top terms
        MainActivity.searchEditText.performClick();
        MainActivity.searchEditText.setText("");
        AppStart.waitFor(() -> terms.isShown() && rows(terms).size() == 6);
        assertEquals(Arrays.asList("oil", "Onion", "Potato"), rows(terms).subList(0, 3));
        shadowOf(terms).performItemClick(2);
        final Fragment potato = results(main, "Potato");
        AppStart.waitFor(() -> rows(page(potato, "Root Vegetables")).size() == 1);
        assertEquals("Potato", MainActivity.searchEditText.getText().toString());
    }

    /** The tab at the index, as a tap on the tab bar picks it; the tab's root screen once it is made. */
    private static Fragment openTab(MainActivity main, int index, final String tag) {
        MainActivity.tabHost.setCurrentTab(index);
        final FragmentManager fm = main.getSupportFragmentManager();
        AppStart.waitFor(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return fm.findFragmentByTag(tag);
    }

    /** The search results MainActivity opened over the Search tab for the text. */
    private static Fragment results(MainActivity main, String text) {
        final FragmentManager fm = main.getSupportFragmentManager();
        final String name = SearchProductFragment.class.getName() + "_" + text + "_";
        AppStart.waitFor(() -> fm.getBackStackEntryCount() > 0 && fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().startsWith(name));
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /** The list of the listing's tab page with the title, once it is made. */
    private static ListView page(Fragment listing, String title) {
        for (Fragment f : listing.getChildFragmentManager().getFragments()) {
            if (f instanceof ProductPageFragment && ((ProductPageFragment) f).listView != null) {
                ProductPageFragment page = (ProductPageFragment) f;
                if (page.categories.get(page.pageNumber - 1).getDisplayName().equals(title)) {
                    return page.listView;
                }
            }
        }
        return null;
    }

    /** The products' names, or the rows' text. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            rows.add(item instanceof Product ? ((Product) item).getShortDescription() : item instanceof String ? (String) item
                    : ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_searchTech)).getText().toString());
        }
        return rows;
    }
}
