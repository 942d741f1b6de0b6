/*
 * Exercises WishListDbHelper and SearchHistoryDbHelper on the Robolectric application. Lists are
 * added with insertWishList and products with favourite, which fixes every column except the list
 * and the id. Each check reads a Cursor through column, which drains and closes it. A rename needs
 * two calls, one for the list row and one for its favourites, and a delete likewise removes the
 * list and its favourites separately.
 */
package com.app.zipin.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guest wishlist database and the search history. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabasesTest {

    private final WishListDbHelper db = new WishListDbHelper(RuntimeEnvironment.getApplication());

    /**
     * Reads the column from every row in order and closes the cursor, so each cursor is used only
     * once.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(c.getColumnIndex(name)));
        c.close();
        return values;
    }

    private void favourite(String list, String productId) {
        db.insertFavourite(list, productId, "Tomato", "http://x/1.png", "55.00", "0", "Fresh", "60.00", "1", "InStock");
    }

    @Test
    public void wishListsHoldTheirOwnFavourites() {
        db.insertWishList(1, "Favourites");
        db.insertWishList(2, "Party");
        favourite("Favourites", "101");
        favourite("Party", "102");
        favourite("Party", "103");

        assertEquals(Arrays.asList("Favourites", "Party"), column(db.getAllWishLists(), "wishListName"));
        assertEquals(Arrays.asList("102", "103"), column(db.getFavouritesByWishList("Party"), "product_id"));
        // Every favourite row from both lists has isfav set to 1.
        assertEquals(Arrays.asList("1", "1", "1"), column(db.getAllFavourites(""), "isfav"));
    }

    @Test
    public void renameMovesTheListAndItsFavourites() {
        db.insertWishList(1, "Party");
        favourite("Party", "102");

        // renameWishList moves the list row and renameWishListFavourites moves its products; each
        // returns true here.
        assertTrue(db.renameWishList(0, "Party", "Dinner"));
        assertTrue(db.renameWishListFavourites("Party", "Dinner"));

        assertEquals(Arrays.asList("Dinner"), column(db.getAllWishLists(), "wishListName"));
        assertEquals(Arrays.asList("102"), column(db.getFavouritesByWishList("Dinner"), "product_id"));
        // No favourites are left under Party after the rename, so renaming them again returns
        // false.
        assertFalse(db.renameWishListFavourites("Party", "Other"));
    }

    @Test
    public void removingOneProductOrAWholeList() {
        db.insertWishList(1, "Party");
        favourite("Party", "102");
        favourite("Party", "103");
        // Product 102 is in two lists, so removing it must affect only the list named.
        favourite("Favourites", "102");

        assertTrue(db.removeFavouriteProduct("102", "Party"));
        assertEquals(Arrays.asList("103"), column(db.getFavouritesByWishList("Party"), "product_id"));
        assertEquals(Arrays.asList("102"), column(db.getFavouritesByWishList("Favourites"), "product_id"));

        assertTrue(db.deleteWishList("0", "Party"));
        assertEquals(0, db.getAllWishLists().getCount());
        // Deleting the list leaves its favourites, which removeFavourite then deletes; a second
        // call finds none and returns false.
        assertTrue(db.removeFavourite("0", "Party"));
        assertEquals(0, db.getFavouritesByWishList("Party").getCount());
        assertFalse(db.removeFavourite("0", "Party"));
    }

    @Test
    public void searchHistoryKeepsEverySearchInOrder() {
        SearchHistoryDbHelper history = new SearchHistoryDbHelper(RuntimeEnvironment.getApplication());
        history.addSearch("milk");
        history.addSearch("bread");
        history.addSearch("milk");

        // Duplicate searches are kept: milk appears twice in insertion order, and getCount2 counts
        // all 3.
        assertEquals(Arrays.asList("milk", "bread", "milk"), history.getSearchHistory());
        assertEquals(3, history.getCount2());
    }
}
