/*
 * Lazily creates Google Analytics trackers and caches one per TrackerId for activities to fetch.
 */
package com.app.zipin.Activities;

import android.support.multidex.MultiDexApplication;

import com.app.zipin.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class ZipInApplication extends MultiDexApplication {

	public enum TrackerId {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}
	public static int counter = 0;
	HashMap<TrackerId, Tracker> mTrackers = new HashMap<TrackerId, Tracker>();

	/**
	 * Synchronized so concurrent first calls cannot create two trackers for one id; every id is
	 * built from the same app_tracker configuration.
	 */
	synchronized Tracker getTracker(TrackerId trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(R.xml.app_tracker);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
}
