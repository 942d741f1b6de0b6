/*
 * Drives wishlist flows end to end through Robolectric. Customer 201's actions go to the test
 * server, and its lists and carts are read back through ApiClient; a guest's actions land in
 * WishListDbHelper's local database. Each test opens home, reaches a screen through the listing,
 * the My Lists tab or a dialog, and polls with AppStart.waitFor wherever a result shows up only
 * later. Rows are found by their text through indexOf and row. Dialogs are reached through
 * ShadowDialog.getLatestDialog, so each helper acts on the dialog shown most recently.
 */
package com.app.zipin.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.AppStart;
import com.app.zipin.R;
import com.app.zipin.TestServer;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data2.WishListDbHelper;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.util.CartHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Wishlists from the app's start: the listing's heart, My Lists (tab 1) and a list's items; customer 201 or a guest. */
@RunWith(RobolectricTestRunner.class)
public class WishListTest {

    @Test
    public void theHeartAddsAProductToFavouritesOrToANewListAndTakesItOutAgain() throws Exception {
        // Logging in first makes the heart work on customer 201's server lists; row 0 is Spinach
        // (id 101) and row 1 is Coriander (102), as the items checks show.
        ListView listing = listing(loggedIn());
        heart(listing, 0); // Spinach; Confirm before a list is tapped sends nothing
        picker();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // items reads the server directly, so this checks what was sent, not what the screen
        // shows.
        assertEquals("[]", items("Favourites"));
        heart(listing, 0);
        tap(picker(), "Favourites");
        badge("Added to Favourites");
        assertEquals("[101]", items("Favourites"));

        heart(listing, 1); // Coriander, into a list made for it
        // createWishLIst opens the name dialog that name fills; the product then goes into the new
        // list, as the badge confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.createWishLIst).performClick();
        name("Party Snacks");
        badge("Added to Party Snacks");
        assertEquals("[102]", items("Party Snacks"));

        heart(listing, 0); // Spinach is in Favourites already: the picker shows it checked, a tap takes it out
        tap(picker(), "Favourites");
        badge("Removed from Favourites");
        assertEquals("[]", items("Favourites"));
    }

    @Test
    public void myListsCreatesRenamesAndDeletesAList() throws Exception {
        final MyListFragment myLists = myLists(loggedIn());
        // Waits until the lists have loaded, Favourites among them, before tapping create.
        AppStart.waitFor(() -> texts(MyListFragment.wishListView, R.id.wishListName).contains("Favourites"));
        myLists.createButton.performClick();
        name("Monthly");
        AppStart.waitFor(() -> texts(MyListFragment.wishListView, R.id.wishListName).contains("Monthly"));

        menu(myLists, "Monthly", "Rename List");
        // The rename dialog reuses the ed_email field that name fills, and it opens prefilled with
        // the current name.
        assertEquals("Monthly", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_email)).getText().toString());
        name("Monthly Stock");
        AppStart.waitFor(() -> texts(MyListFragment.wishListView, R.id.wishListName).contains("Monthly Stock"));
        // The renamed list stays on the server under its new name and is still empty.
        assertEquals("[]", items("Monthly Stock"));

        menu(myLists, "Monthly Stock", "Delete List");
        ShadowDialog.getLatestDialog().findViewById(R.id.OK).performClick();
        AppStart.waitFor(() -> !texts(MyListFragment.wishListView, R.id.wishListName).contains("Monthly Stock"));
        // items returns null only when serverList finds no list with that name, so this proves the
        // server deleted the list.
        assertNull(items("Monthly Stock"));
        // Checks that the name from before the rename is not back either; contains compares whole
        // names, so "Monthly Stock" would not match "Monthly".
        assertFalse(texts(MyListFragment.wishListView, R.id.wishListName).contains("Monthly"));
    }

    @Test
    public void aListsItemIsRemovedThenTheRestGoToTheCartMergedOrReplacingIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestServer.start();
        // The merge checks below expect exact quantities, so customer 201's server cart must start
        // empty.
        emptyServerCart(app);
        HashMap<String, String> create = new HashMap<>();
        create.put("customerid", "201");
        create.put("wishlistName", "Pantry");
        // The list is created and filled through ApiClient rather than the UI, so the test starts
        // from a server-side list of four products.
        new ApiClient(app).getCustomWishlist(create, app, "1");
        HashMap<String, Object> add = new HashMap<>();
        add.put("customerid", "201");
        // The new list's id is found by reading the lists back, because the reply to the create
        // call is not kept.
        add.put("wishlist_id", serverList("Pantry").getString("wishlistId"));
        add.put("products", new Object[]{104, 105, 106, 107}); // Beetroot (107) is out of stock
        new ApiClient(app).addProductsToWishlist(add, app, "1");

        final MainActivity main = loggedIn();
        myLists(main);
        AppStart.waitFor(() -> texts(MyListFragment.wishListView, R.id.wishListName).contains("Pantry"));
        tap(MyListFragment.wishListView, "Pantry");
        // Waits for the products fragment to reach the top before casting it.
        AppStart.waitFor(() -> AppStart.top(main) instanceof WishListProductsFragment);
        final WishListProductsFragment pantry = (WishListProductsFragment) AppStart.top(main);
        // The four rows come back in the order their ids were added: Potato 104, Onion 105, Carrot
        // 106 and Beetroot 107.
        assertEquals(Arrays.asList("Potato", "Onion", "Carrot", "Beetroot"), texts(pantry.listView, R.id.productName));

        // The removal of Carrot is checked on the server first and then on screen, where the list
        // has three rows.
        row(pantry.listView, "Carrot").findViewById(R.id.addToDeleteIV).performClick();
        AppStart.waitFor(() -> items("Pantry").equals("[104, 105, 107]"));
        assertEquals(Arrays.asList("Potato", "Onion", "Beetroot"), texts(pantry.listView, R.id.productName));

        // addItem puts one Potato in the cart, so the cart is not empty and the merge dialog
        // appears.
        row(pantry.listView, "Potato").findViewById(R.id.addItem).performClick();
        cart(main, "{104=1}");
        pantry.addToCartButton.performClick(); // the cart has items: merge
        // OK merges: Potato goes from 1 to 2 and Onion (105) arrives at 1, while out-of-stock
        // Beetroot (107) is left out.
        ShadowDialog.getLatestDialog().findViewById(R.id.OK).performClick();
        cart(main, "{104=2, 105=1}");
        // CartHelper reloads the cart from the stored prefs, so its quantity for 105 has to agree
        // with the cart the app saved.
        CartHelper.loadCartItems(main.getSharedPreferences("ZIPIN", 0));
        assertEquals(1, CartHelper.getCartQuantity("105")); // Onion, the cart's second line
        pantry.addToCartButton.performClick(); // replace: the cart is emptied first
        // Dont replaces the cart: it is emptied, then 104 and 105 are added once each, giving
        // {104=1, 105=1}.
        ShadowDialog.getLatestDialog().findViewById(R.id.Dont).performClick();
        cart(main, "{104=1, 105=1}");
    }

    @Test
    public void aGuestsNewListAndHeartedProductsAreKeptInTheLocalDatabase() {
        // No Login pref is set here, so home opens as a guest and the lists go to the local
        // database.
        final MainActivity main = AppStart.toHome();
        ListView listing = listing(main);
        heart(listing, 0); // no list yet: one is named for Spinach
        name("Breakfast");
        heart(listing, 1);
        tap(picker(), "Breakfast");
        // Reads the guest list straight from the local database; the rows come back in the order
        // they were hearted, Spinach and then Coriander.
        Cursor kept = new WishListDbHelper(main).getFavouritesByWishList("Breakfast");
        List<String> ids = new ArrayList<>();
        while (kept.moveToNext()) {
            ids.add(kept.getString(kept.getColumnIndex("product_id")));
        }
        assertEquals(Arrays.asList("101", "102"), ids);

        myLists(main);
        // My Lists totals the guest list from the local database: 2 items.
        AppStart.waitFor(() -> texts(MyListFragment.wishListView, R.id.total_Products).equals(Arrays.asList("2 items")));
        assertEquals(Arrays.asList("Rs. 30.0"), texts(MyListFragment.wishListView, R.id.priceValue)); // final prices 20 + 10
        tap(MyListFragment.wishListView, "Breakfast");
        AppStart.waitFor(() -> AppStart.top(main) instanceof WishListProductsFragment);
        WishListProductsFragment breakfast = (WishListProductsFragment) AppStart.top(main);
        assertEquals(Arrays.asList("Spinach", "Coriander"), texts(breakfast.listView, R.id.productName));
        assertEquals(Arrays.asList("Rs. 20.00", "Rs. 10.00"), texts(breakfast.listView, R.id.currentPrice));
    }

    /** Home, logged in as customer 201 (the login screen's prefs). */
    private static MainActivity loggedIn() {
        // commit writes synchronously, so the login prefs are in place before home starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("ZIPIN", 0).edit().putBoolean("Login", true)
                .putString("customerid", "201").putString("customer_id", "201").putString("email", "asha@zipin.example").commit();
        return AppStart.toHome();
    }

    /** Home's first category, its first sub-category: the listing's first tab (Spinach, Coriander, ...). */
    private static ListView listing(final MainActivity main) {
        // Clicks the first category in mainProducts_ll, then the first layout1 found in that menu,
        // to open the listing.
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.mainProducts_ll);
        menu.getChildAt(0).performClick();
        menu.findViewById(R.id.layout1).performClick();
        // Waits for more than one row, because the tests heart rows 0 and 1.
        AppStart.waitFor(() -> main.findViewById(R.id.detailsList) != null && ((ListView) main.findViewById(R.id.detailsList)).getCount() > 1);
        return (ListView) main.findViewById(R.id.detailsList);
    }

    private static MyListFragment myLists(MainActivity main) {
        // Switches tabs through MainActivity's static tabHost; the fragment appears later, hence
        // the wait.
        MainActivity.tabHost.setCurrentTab(1); // the My Lists tab
        AppStart.waitFor(() -> AppStart.top(main) instanceof MyListFragment);
        return (MyListFragment) AppStart.top(main);
    }

    private static void heart(ListView listing, int row) {
        // Builds a fresh row from the adapter and clicks its heart, which works whether or not the
        // list has been laid out.
        listing.getAdapter().getView(row, null, listing).findViewById(R.id.addToListIV).performClick();
    }

    /** The list picker, once the wishlists are loaded. */
    private static ListView picker() {
        // The latest dialog must be showing and must contain quantity_list; an earlier dialog such
        // as the name dialog has no such list.
        AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.quantity_list) != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.quantity_list);
    }

    /** Types the name into the list-name dialog and confirms. */
    private static void name(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_email)).setText(name);
        // OK submits whatever ed_email holds, so the dialog must be the latest one shown.
        dialog.findViewById(R.id.OK).performClick();
    }

    /** A My Lists row's menu, then its entry. */
    private static void menu(MyListFragment myLists, String list, String entry) {
        row(MyListFragment.wishListView, list).findViewById(R.id.More_Details).performClick();
        // More_Details opens a popup whose content view is a ListView of entries; the entry is
        // tapped by its text.
        tap((ListView) myLists.popupWindow.getContentView(), entry);
    }

    private static void badge(final String message) {
        // The badge is ProductsFragment's static cartCountView, which shows the add or remove
        // message as its text.
        AppStart.waitFor(() -> ProductsFragment.cartCountView.getText().toString().equals(message));
    }

    /** The row showing the text: the list's own when laid out, else one the adapter makes. */
    private static View row(ListView list, String text) {
        int position = indexOf(list, text);
        // getChildAt counts only laid-out rows, starting from the first visible one, so the
        // position is shifted; for example, position 5 with 3 first visible is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A row out of view gives null, so the adapter builds it fresh instead.
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    private static void tap(ListView list, String text) {
        int position = indexOf(list, text);
        // performItemClick runs the list's item listener with the position used both as position
        // and as id.
        list.performItemClick(row(list, text), position, position);
    }

    private static int indexOf(ListView list, String text) {
        AppStart.waitFor(() -> true); // laid out
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // Builds each row fresh and searches it with findViewsWithText, which matches any text
            // containing the string regardless of case; the first matching row wins.
            list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return i;
            }
        }
        // A missing row fails the test at once instead of returning -1.
        throw new AssertionError("no row " + text);
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // With no adapter yet, the method returns an empty list, so waitFor conditions built on it
        // stay false instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Empties customer 201's open cart on the server, which another class's reorder may have filled. */
    private static void emptyServerCart(Context app) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", "201");
        // Reads customer 201's cart by customerid, then deletes each line with its full qty so the
        // cart ends up empty.
        JSONArray lines = new JSONObject(new ApiClient(app).getCartInfo(params).body).getJSONObject("cartInfo").getJSONArray("items");
        for (int i = 0; i < lines.length(); i++) {
            ApiRequest line = new ApiRequest();
            line.setProductId(lines.getJSONObject(i).getString("product_id"));
            line.setQuantity(lines.getJSONObject(i).getString("qty"));
            new ApiClient(app).deleteProductFromCart(line, "201", 2, "1");
        }
    }

    /** Customer 201's list of that name on the server, or null. */
    private static JSONObject serverList(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HashMap<String, String> params = new HashMap<>();
        params.put("customerid", "201");
        // The lists come from the wishlistInfo array, and the first one whose name matches exactly
        // is returned.
        JSONArray lists = new JSONObject(new ApiClient(app).getCustomerWishlists(app, params, "1").body).getJSONArray("wishlistInfo");
        for (int i = 0; i < lists.length(); i++) {
            if (lists.getJSONObject(i).getString("wishlistName").equals(name)) {
                return lists.getJSONObject(i);
            }
        }
        return null;
    }

    /** The product ids in customer 201's list on the server, or null with no such list. */
    private static String items(String name) throws Exception {
        JSONObject list = serverList(name);
        if (list == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getJSONArray("items").length(); i++) {
            ids.add(list.getJSONArray("items").getJSONObject(i).getString("product_id"));
        }
        // List.toString gives the form the tests compare against, for example [104, 105, 107].
        return ids.toString();
    }

    /** Waits until the server's cart (the app's cartId), and the reply the app stored, hold these quantities by product id. */
    private static void cart(final MainActivity main, final String expected) {
        AppStart.waitFor(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("cartId", main.getSharedPreferences("ZIPIN", 0).getString("cartId", ""));
            // Both the server's reply for the app's saved cartId and the copy stored under
            // cartItems must match, so the wait also covers the app having saved its reply.
            return quantities(new ApiClient(main).getCartInfo(params).body).equals(expected)
                    && quantities(main.getSharedPreferences("ZIPIN", 0).getString("cartItems", "")).equals(expected);
        });
    }

    private static String quantities(String cartReply) throws Exception {
        JSONArray lines = new JSONObject(cartReply).getJSONObject("cartInfo").getJSONArray("items");
        // A TreeMap sorts by product id, so the text is stable, for example {104=2, 105=1},
        // whatever order the reply lists the lines in.
        Map<String, String> cart = new TreeMap<>();
        for (int i = 0; i < lines.length(); i++) {
            cart.put(lines.getJSONObject(i).getString("product_id"), lines.getJSONObject(i).getString("qty"));
        }
        return cart.toString();
    }
}
