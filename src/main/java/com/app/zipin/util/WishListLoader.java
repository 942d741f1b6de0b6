/*
 * Builds the wish-list items shown to the user, and the Login flag picks the source. For a
 * logged-in user the list is parsed from the WishList JSON string in preferences; otherwise rows
 * are read from the local favourites table through WishListDbHelper. Each source fills its own
 * static list once and then returns that same list object on later calls. While that list is
 * non-empty, later changes to the preferences or the table are not read.
 */
package com.app.zipin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.data2.WishListDbHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishListLoader {
    /**
     * Items parsed from the preferences JSON; filled only while empty and returned unchanged
     * afterwards.
     */
    private static ArrayList<CartItem> cartCache = new ArrayList<CartItem>();
    /**
     * Rows read from the favourites table; once non-empty it is returned without reading the table
     * again.
     */
    private static ArrayList<CartItem> cursorCache=new ArrayList<>();
    /**
     * Returns the same list object on each call, so a caller that changes it changes what every
     * later caller receives.
     */
    public static ArrayList<CartItem> loadFromDatabase(Context context) {
        CartItem item;
        WishListDbHelper wishListDbHelper = new WishListDbHelper(context);
        // The cursor is queried even when the cache is returned, and closed before returning.
        Cursor cursor = wishListDbHelper.getAllFavourites("");

        if (cursorCache.size()>0) {
            cursor.close();
            return cursorCache;
        } else {
            // An empty table leaves the cache empty, so the next call reads the table again.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        item = new CartItem();
                        item.setUnitPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                        item.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
                        item.setName(cursor.getString(cursor.getColumnIndex("name")));
                        item.setFinalPrice(cursor.getString(cursor.getColumnIndex("final_price")));
                        item.setFinalPrice(cursor.getString(cursor.getColumnIndex("actualPrice")));
                        item.setManufacturer(cursor.getString(cursor.getColumnIndex("manfacturer")));
                        item.setQty(cursor.getString(cursor.getColumnIndex("qty")));
                        item.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                        item.setWishListName(cursor.getString(cursor.getColumnIndex("wishListName")));
                        cursorCache.add(item);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            return cursorCache;
        }
    }

    /**
     * For a logged-in user with an empty WishList string, the current cartCache is returned as it
     * is, which may still hold items from an earlier parse.
     */
    public static ArrayList<CartItem> loadWishList(SharedPreferences prefs, Context context) {
        if (prefs.getBoolean("Login", false)) {
            if (!prefs.getString("WishList", "").equalsIgnoreCase("")) {
                CartItem item;
                if (cartCache.size()>0)
                    return cartCache;
                else {
                    JSONObject json;
                    JSONArray jArray, itemsArray;
                    // Any parsing failure, such as a missing key in one entry, is swallowed; items
                    // added before the failure stay in cartCache and are returned.
                    try {
                        json = new JSONObject(prefs.getString("WishList", ""));
                        jArray = json.getJSONArray("wishlistInfo");
                        cartCache.clear();
                        for (int i = 0; i < jArray.length(); i++) {
                            String wishListName = jArray.getJSONObject(i).getString("wishlistName");
                            // The customerId is stored through setDiscount, the wishlistId
                            // through setTotalText and the item count through setTax.
                            String customerId = jArray.getJSONObject(i).getString("customerId");
                            String wishListId = jArray.getJSONObject(i).getString("wishlistId");
                            CartSummary cartSummary = new CartSummary();
                            cartSummary.setCode(wishListName);
                            cartSummary.setTotalText(wishListId);
                            cartSummary.setDiscount(customerId);
                            cartSummary.setPageIndex(jArray.getJSONObject(i).getInt("is_name_editable"));
                            cartSummary.setQuantity(jArray.getJSONObject(i).getInt("is_shown_in_popup"));
                            cartSummary.setTotal(jArray.getJSONObject(i).getInt("is_deletable"));
                            cartSummary.setTax(""+jArray.getJSONObject(i).getJSONArray("items").length());
                            itemsArray = jArray.getJSONObject(i).getJSONArray("items");
                            cartSummary.setName(itemsArray.toString());
                            // Items from all wishlists are flattened into one list, each tagged
                            // with its wishlist name, so two wishlists holding 3 and 2 items give
                            // 5 entries.
                            for (int j = 0; j < itemsArray.length(); j++) {
                                item = new CartItem();
                                String unitPrice = itemsArray.getJSONObject(j).getString("unitprice");
                                String productId = itemsArray.getJSONObject(j).getString("product_id");
                                String name = itemsArray.getJSONObject(j).getString("name");
                                String finalPrice = itemsArray.getJSONObject(j).getString("final_price");
                                String regularPrice = itemsArray.getJSONObject(j).getString("regular_price");
                                String qty = itemsArray.getJSONObject(j).getString("qty");
                                String img = itemsArray.getJSONObject(j).getString("img");
                                item.setUnitPrice(unitPrice);
                                item.setProductId(productId);
                                item.setName(name);
                                // regular_price is stored through setFinalPrice and final_price
                                // through setSpecialPrice.
                                item.setFinalPrice(regularPrice);
                                item.setSpecialPrice(finalPrice);
                                item.setQty(qty);
                                item.setThumbnail(img);
                                item.setWishListName(wishListName);
                                cartCache.add(item);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            return cartCache;
        } else {
            // Guests read the local table; the Login flag alone chooses the source.
            return WishListLoader.loadFromDatabase(context);
        }
    }
}
