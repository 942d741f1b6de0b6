/*
 * Serializable cache record holding JSON text, a version number and the time it was created; the
 * transient loaded flag is never written, so it reads back as false.
 */
package com.app.zipin.imageloader;

import java.io.Serializable;

public class CacheEntry implements Serializable {
    int version;
    String data;
    transient boolean loaded;
    /**
     * Set at construction only; deserialization restores the saved value instead of re-running
     * this initializer, so a reloaded entry keeps its original age.
     */
    long timestamp = System.currentTimeMillis();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getData() {
        return data;
    }

    public boolean isLoaded() {
        return loaded;
    }

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * True once the entry is older than a day, the cache's default time to live.
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() - timestamp > 24 * 60 * 60 * 1000L;
	}

}
