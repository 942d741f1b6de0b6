/*
 * Contract for a product list adapter: it takes product lists, reports its count, and is told when
 * data or the visible range changes; RequestManager.removeRequest calls notifyDataSetChanged on
 * it.
 */
package com.app.zipin.util;

import com.app.zipin.data2.Product;

import java.util.ArrayList;

public interface ProductAdapter {
    void onLoaded();
    int getCount();
    void setProducts(ArrayList<Product> products);
    void onRangeChanged(int position, int childIndex);
    void notifyDataSetChanged();
}
