package in.dortarix.godel.core;

import android.content.Context;

import in.dortarix.godel.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps the config file in internal storage, renewed once it is older than its TTL.
 */
public class WeblabConfig {

    private static WeblabConfig instance;

    public static WeblabConfig getInstance() {
        synchronized (WeblabConfig.class) {
            if (instance == null) {
                instance = new WeblabConfig();
            }
            return instance;
        }
    }

    /**
     * Keeps a copy younger than the TTL. This build knows no address to fetch a newer one from, so
     * an older or missing copy fails the load and ConfigManager's fallback applies.
     */
    public void load(String configFileName, Context context, long ttlMillis) throws IOException {
        File cached = FileUtils.getInternalFile(configFileName, context);
        // Age comes from the file's modified time; e.g. a TTL of 3600000 keeps a file written up
        // to an hour ago.
        if (cached.exists() && System.currentTimeMillis() - cached.lastModified() < ttlMillis) {
            return;
        }
        // An IOException, so a caller's IOException handling covers it.
        throw new FileNotFoundException("No source for " + configFileName);
    }
}
