/*
 * Keeps one in-memory map of JSON responses for the whole process, backed by one serialized file
 * per key in the external cache directory. The key set comes from the city ids in shared
 * preferences. The constructor builds the keys and zeroed hit counts first, then reads existing
 * files into memory with loaded set to false. The put methods store new data, raise the key's hit
 * count and ask the refresher to refresh. saveEntries writes back only entries whose loaded flag
 * is true: those put this session and those that getEntry found not fresh.
 */
package com.app.zipin.imageloader;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.zipin.api.WishlistRefresher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
	private static CacheManager instance;
	private Context context;
	SharedPreferences prefs;
	File cacheDir;
	HashMap<String, CacheEntry> entries;
	ArrayList<String> keys;
	/**
	 * Static but replaced by each construction; counts how many times each tracked key has been
	 * stored.
	 */
	private static HashMap<String, Integer> hitCounts;
	ArrayList<String> pendingKeys;
	boolean useCache;
	/**
	 * In seconds (86400, one day); every comparison multiplies by 1000 to get milliseconds.
	 */
	final long defaultTtl = 24 * 60 * 60;
	WishlistRefresher notifier;
	long maxAgeSeconds;

	private CacheManager(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("ZIPIN",Context.MODE_PRIVATE);
		cacheDir = this.context.getExternalCacheDir();
		entries = new HashMap<String, CacheEntry>();
		keys = new ArrayList<String>();
		hitCounts = new HashMap<String, Integer>();
		pendingKeys = new ArrayList<String>();
		// Must come before loadEntries, which reads files only for keys already in this list.
		initKeys();
		loadEntries();
		// While false, both put methods skip the version and age checks and always replace the
		// entry.
		useCache = false;
		notifier = new WishlistRefresher(this);
		maxAgeSeconds = defaultTtl;
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		return instance;
	}

	/**
	 * The file is named by the key, so each save overwrites that key's previous file; write errors
	 * are printed and the entry is skipped.
	 */
	private void writeObject(String key, Object object) {
		try {
			File entryFile = new File(cacheDir, key);
			FileOutputStream fos = new FileOutputStream(entryFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
			oos.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fresh means the key has been stored at least once (untracked keys count as stored) and the
	 * entry is no older than maxAgeSeconds. With 86400 seconds, the cutoff is now minus 86,400,000
	 * ms. An entry just read from disk has a count of 0, so it is never fresh.
	 */
	private boolean isFresh(String key, CacheEntry entry) {
		boolean hasMoreThanOneHit = true;
		if (hitCounts.containsKey(key))
			hasMoreThanOneHit = (hitCounts.get(key) >= 1);

		long now = System.currentTimeMillis();
		Date d;
			d = new Date(now - (maxAgeSeconds * 1000));
			boolean isTimely = (entry.getTimestamp() >= d.getTime());

		return hasMoreThanOneHit && isTimely;
	}

	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	private Object readObject2(String key) {
		Object object = null;
		try {
			File entryFile = new File(cacheDir, key);
			if (entryFile.exists()) {
				FileInputStream fis = new FileInputStream(entryFile);
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// Any class descriptor in the stream other than CacheEntry is refused with
						// InvalidClassException, which the catch below turns into a null result.
						if (!CacheEntry.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in cache file");
						}
						return super.resolveClass(desc);
					}
				};
				object = ois.readObject();
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * With cities_list "1,4", this builds six keys: home_json_response_1, home_json_response_4,
	 * top_search_response, order_response_1, order_response_4 and wishlist_customer_response. Each
	 * key gets a hit count of 0.
	 */
	private void initKeys() {
		keys.clear();
		String[] cities_id = getCities();
		
		
//		1. home_json_response_cid
//		
//		2.	top_search_response
//		
//		3.	order_response_cid
//		
//		4.	wishlist_customer_response

		//		1. home_json_response_cid
		for (int i = 0; i < cities_id.length; i++) {
			keys.add("home_json_response_"+ cities_id[i]);
		}
//		2.	top_search_response
		keys.add("top_search_response");

//		3.	order_response_cid
		for (int i = 0; i < cities_id.length; i++) {
			keys.add("order_response_"+ cities_id[i]);
		}
//		4.	wishlist_customer_response
		keys.add("wishlist_customer_response");
		
		
		

		//		1. home_json_response_cid
		for (int i = 0; i < cities_id.length; i++) {
			hitCounts.put("home_json_response_"+ cities_id[i], 0);
		}
//		2.	top_search_response
		hitCounts.put("top_search_response", 0);

//		3.	order_response_cid
		for (int i = 0; i < cities_id.length; i++) {
			hitCounts.put("order_response_"+ cities_id[i], 0);
		}
//		4.	wishlist_customer_response
		hitCounts.put("wishlist_customer_response", 0);
		
		pendingKeys.clear();

	}

	/**
	 * Returns null for a key with no entry. An entry that is not fresh is still returned, but it
	 * is marked loaded so the next saveEntries writes it.
	 */
	public CacheEntry getEntry(String key) {
		CacheEntry entry = null;
		if (entries.containsKey(key)) {
			entry = entries.get(key);
			if (!isFresh(key, entry)) {
				entry.setLoaded(true);
			}

		}
		return entry;
	}

	// load entries from file to memory
	public void loadEntries() {
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			// Keys already in memory are skipped, so data put this session wins over what is on
			// disk.
			if (!entries.containsKey(key)) {
				Object object = readObject2(key);
				if (object != null) {
					CacheEntry entry = (CacheEntry) object;
					// Marked unloaded so that saveEntries does not rewrite an unchanged file.
					entry.setLoaded(false);
					entries.put(key, entry);
				}
			}
		}
	}

	// put json data to memory
	public void putJson(String key, String json) {
		boolean shouldPut;
		try {
			JSONObject jsonObject = new JSONObject(json.toString());
			if (jsonObject != null) {
				String version = null;
				try {
					// A missing "version" field throws here and is caught, which leaves the
					// version at 0.
					version = jsonObject.getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				int newVersion = 0;
				if (version != null) {
					// A non-numeric version throws NumberFormatException, which the outer catch
					// absorbs, so nothing is stored.
					newVersion = Integer.valueOf(version);
				}
				long now = System.currentTimeMillis();
				if (useCache && entries.containsKey(key)) {
					CacheEntry entry = entries.get(key);
					boolean isNewerVersion = entry.getVersion() < newVersion;
					boolean isValid = entry.getTimestamp() > now
							- (maxAgeSeconds * 1000);
					// Replace when the incoming version is higher, when the stored entry is older
					// than maxAgeSeconds, or when it is fresh. Example: stored version 3, new
					// version 3, stored two days ago with a one-day limit. The entry is not valid,
					// so it is replaced.
					shouldPut = isNewerVersion || !isValid;
					shouldPut = shouldPut || isFresh(key, entry);

				} else {
					shouldPut = true;
				}
				if (shouldPut) {
					CacheEntry entry = new CacheEntry();
					entry.setData(json);
					entry.setVersion(newVersion);
					entry.setLoaded(true);
					entries.put(key, entry);
					// Only keys created by initKeys are counted.
					if (hitCounts.containsKey(key)) {
						int hitCount = hitCounts.get(key);
						hitCounts.put(key, hitCount + 1);
					}
					// Called after every store, including a replacement with identical data.
					notifier.refresh();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void putJsonArray(String key, String json) {
		boolean shouldPut;
		try {
			JSONArray jsonArray = new JSONArray(json.toString());
			if (jsonArray != null) {
				String version = null;
				// newVersion is always 0 here, so with useCache on, only age or freshness can
				// cause a replacement.
				int newVersion = 0;
				if (version != null) {
					newVersion = Integer.valueOf(version);
				}
				long now = System.currentTimeMillis();
				if (useCache && entries.containsKey(key)) {
					CacheEntry entry = entries.get(key);
					boolean isNewerVersion = entry.getVersion() < newVersion;
					boolean isValid = entry.getTimestamp() > now
							- (maxAgeSeconds * 1000);
					shouldPut = isNewerVersion || !isValid;
					shouldPut = shouldPut || isFresh(key, entry);

				} else {
					shouldPut = true;
				}
				if (shouldPut) {
					CacheEntry entry = new CacheEntry();
					entry.setData(json);
					entry.setVersion(newVersion);
					entry.setLoaded(true);
					entries.put(key, entry);
					if (hitCounts.containsKey(key)) {
						int hitCount = hitCounts.get(key);
						hitCounts.put(key, hitCount + 1);
					}
					notifier.refresh();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String[] getCities() {
		// Falls back to city "1" when the preference is absent; "1,4" splits into ["1","4"].
		String selectedCities = prefs.getString("cities_list","1");
		String[] cities = selectedCities.split(",");
		return cities;
	}
	
	public void saveEntries() {
		Set<Entry<String, CacheEntry>> es = entries.entrySet();
		Iterator<Entry<String, CacheEntry>> e = es.iterator();
		while (e.hasNext()) {
			Entry<String, CacheEntry> entry = e.next();
			// Unloaded entries match their files already, so only loaded ones are written.
			if (entry.getValue().isLoaded()) {
				writeObject(entry.getKey(), entry.getValue());
			}
		}
	}
}
