/*
 * put adds each bitmap's byte size to a running total and then evicts from the least recently used
 * end until the total fits. get reads through the same map, which moves the entry to the recently
 * used end. The map's own lock guards both the map and the total.
 */
package com.app.zipin.imageloader;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Bitmaps by url, kept in access order and bounded to a quarter of the heap; the least recently
 * used are dropped first.
 */
public class MemoryCache {
    /**
     * The third argument true puts iteration in access order, oldest first, which the eviction
     * loop in put relies on.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    private long size = 0;
    private long limit = Runtime.getRuntime().maxMemory() / 4;

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        if (bitmap == null)
            return;
        synchronized (cache) {
            // Replacing a url subtracts the old bitmap's bytes, so the total does not count both.
            Bitmap old = cache.put(url, bitmap);
            if (old != null)
                size -= sizeOf(old);
            size += sizeOf(bitmap);
            Iterator<Entry<String, Bitmap>> it = cache.entrySet().iterator();
            // The new entry comes last in iteration, so a single bitmap larger than the limit is
            // itself removed, and the total ends at 0.
            while (size > limit && it.hasNext()) {
                size -= sizeOf(it.next().getValue());
                it.remove();
            }
        }
    }

    public void clear() {
        synchronized (cache) {
            cache.clear();
            size = 0;
        }
    }

    private long sizeOf(Bitmap bitmap) {
        // The long cast keeps rowBytes times height from overflowing int.
        return bitmap.getRowBytes() * (long) bitmap.getHeight();
    }
}
