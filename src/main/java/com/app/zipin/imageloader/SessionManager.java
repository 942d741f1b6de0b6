/*
 * Sets up, from an activity, the same memory cache, file cache, weak view-to-URL map, five-thread
 * pool and handler fields as ImageLoader. The class itself declares no methods that use them.
 */
package com.app.zipin.imageloader;

import android.app.Activity;
import android.os.Handler;
import android.widget.ImageView;

import com.app.zipin.R;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SessionManager {
	MemoryCache memory = new MemoryCache();
    FileCache fileCache;
    private Map<ImageView, String> imageTags = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor; 
    /**
     * Created on the constructing thread's looper, so posts run there.
     */
    Handler handler =new Handler();//handler to display images in UI thread
	final int placeholderRes = R.drawable.ic_zipin_small; 
	
	public SessionManager(Activity activity){
		fileCache = new FileCache(activity);
        executor=Executors.newFixedThreadPool(5);
	}
}
