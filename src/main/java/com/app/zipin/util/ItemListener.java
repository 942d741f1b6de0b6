/*
 * Callback contract for list item selection, filter application and search query changes.
 */
package com.app.zipin.util;

import com.app.zipin.data2.Product;

public interface ItemListener {
    public void onItemSelected(int position, Product item);

    public void applyFilter();

    public void onQueryChanged(String query);
}
