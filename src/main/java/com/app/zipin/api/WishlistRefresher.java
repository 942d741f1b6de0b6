/*
 * Runs the given CacheManager's saveEntries() on a background thread. Each refresh() call starts a
 * new task, and nothing further happens on the UI thread when the save finishes.
 */
package com.app.zipin.api;

import android.os.AsyncTask;

import com.app.zipin.imageloader.CacheManager;

public class WishlistRefresher {
    private CacheManager view;

    public WishlistRefresher(CacheManager view) {
        this.view = view;
    }

    public void refresh() {
        new RefreshTask().execute(new Void[0]);
    }

    /**
     * Inner class, so it reaches the enclosing refresher's view field.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {
        protected Void runRefresh(Void params[]) {
            // Runs the cache update on the background thread, so saveEntries() must not touch views.
            WishlistRefresher.this.view.saveEntries();
            return null;
        }

        protected void onRefreshDone(Void result) {
            super.onPostExecute(result);
        }

        protected Void doInBackground(Void[] params) { return runRefresh(params); }
        protected void onPostExecute(Void result) { onRefreshDone(result); }

        protected void onPreExecute() {
        }
    }
}
