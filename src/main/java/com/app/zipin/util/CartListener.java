/*
 * Callback contract for cart screens: one call delivers loaded products, category options and cart
 * JSON, the other a user-facing text.
 */
package com.app.zipin.util;

import java.util.ArrayList;

import org.json.JSONObject;

import com.app.zipin.dao.CategorySection;
import com.app.zipin.data2.Product;

public interface CartListener {
    void onItemsLoaded(ArrayList<Product> items, ArrayList<CategorySection.CategoryGroup.CategoryOption> categories, JSONObject cartInfo);
    void onMessage(String message);
}
