/*
 * Callbacks that receive a ListView and a filter string, once for the first load and again on
 * reload.
 */
package com.app.zipin.util;

import android.widget.ListView;

public interface ListViewListener {
    void onFirstLoad(ListView listView, String filter);
    void onReload(ListView listView, String filter);
}
