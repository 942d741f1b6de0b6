/*
 * Maps each image URL to a file in the app's internal cache directory. The file name is the
 * URL-encoded URL, so the same URL always maps to the same file.
 */
package com.app.zipin.imageloader;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        //Find the dir to save cached images
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public File fileFor(String url) {
        // Encoding escapes slashes and colons, so the whole URL becomes a single file name.
        String filename = URLEncoder.encode(url);
        File f = new File(cacheDir, filename);
        return f;
    }
}
