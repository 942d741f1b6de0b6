/*
 * Static helpers shared across the app: a clock in whole seconds, a connectivity check, and
 * converters that turn ApiRequest items into id/qty maps for a request payload. The public static
 * list and last-response fields are process-wide state that any caller can read or replace.
 */
package com.app.zipin.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.app.zipin.model.ApiRequest;

import org.json.JSONObject;

public class ApiUtils {

	/**
	 * Static, so one list is shared by every caller in the process.
	 */
	public static List<ApiRequest> items = new ArrayList<ApiRequest>();
	public static JSONObject lastResponse = new JSONObject();
	private static String homeCacheFile = "homeres.txt";

	public static long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static void setLastResponse(JSONObject res) {
		lastResponse = res;
	}

	/**
	 * True for a connected or still-connecting active network; false when there is no active
	 * network.
	 */
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager connectivityManager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Wraps a single item as a one-element array holding one map with "id" and "qty".
	 */
	public static Object[] toPayload(ApiRequest item) {
		Object[] payload = new Object[1];
		Map map = new HashMap<>();
		map.put("id", item.getId());
		map.put("qty", item.getQty());
		payload[0] = map;
		return payload;
	}

	/**
	 * Builds one map per item in list order; an empty list gives an empty array.
	 */
	public static Object[] toPayloads(List<ApiRequest> cartitems) {
		Object[] payloads = new Object[cartitems.size()];
		for (int i = 0; i < cartitems.size(); i++) {
			ApiRequest item = cartitems.get(i);
			Map map = new HashMap<>();
			map.put("id", item.getId());
			map.put("qty", item.getQty());
			payloads[i] = map;
		}
		return payloads;
	}
	
}
