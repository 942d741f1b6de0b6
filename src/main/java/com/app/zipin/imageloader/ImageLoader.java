/*
 * Shows remote images as ImageView backgrounds. display records each view's latest URL and uses a
 * bitmap from the memory cache if one is there. Otherwise it sets a placeholder and submits a
 * fetch to a five-thread pool. The fetch reads the file cache or downloads into it, decodes a
 * downscaled bitmap, stores it in memory and posts it to the handler for display. Both the fetch
 * and the display recheck the view's latest URL, so a reused view never shows an older image.
 * display must run first because it sets the activity that BitmapDisplayer uses.
 */
package com.app.zipin.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.app.zipin.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    MemoryCache memory = new MemoryCache();
    FileCache fileCache;
    /**
     * Weak keys let views be collected; synchronized because pool threads read it while the UI
     * thread writes.
     */
    private Map<ImageView, String> imageTags = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor; 
    /**
     * Bound to the looper of the constructing thread, so posted displays run on that thread.
     */
    Handler handler =new Handler();//handler to display images in UI thread
	final int placeholderRes = R.drawable.ic_zipin_small; 
	Activity activity;
    public ImageLoader(Context context){
        fileCache = new FileCache(context);
        executor=Executors.newFixedThreadPool(5);
    }
    
    //decode and resize the images from file, to prevent low memory
    private Bitmap decodeFile(File f){
        // Two passes: the first reads only the image dimensions, the second decodes at the chosen
        // sample size. A missing file yields null, which is how loadBitmap knows to download.
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1,null,o);
            stream1.close();
            
           //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE=70;
            // Halve while both halves stay at least 70. For 500x300: 250x150 gives scale 2, then
            // 125x75 gives scale 4; 62 is below 70, so the scale stays 4.
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            FileInputStream stream2=new FileInputStream(f);
            Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;
        } catch (FileNotFoundException e) {
        }catch (IOException e) {
			e.printStackTrace();
		}
        return null;
    }
    
    /**
     * Decode the url and save result on cache
     * 
     * @param url
     * @return bitmap
     */
    private Bitmap loadBitmap(String url) {
    	Bitmap bitmap = null;
    	File f = fileCache.fileFor(url);
    	bitmap = decodeFile(f);
    	// Also taken when the cached file exists but does not decode to an image.
    	if (bitmap == null) {
    		try {
    			URL imageUrl = new URL(url);
    			HttpURLConnection conn=(HttpURLConnection)imageUrl.openConnection();
    			conn.setConnectTimeout(30000);
    			conn.setReadTimeout(30000);
    			conn.setInstanceFollowRedirects(true);
    			InputStream is=conn.getInputStream();
    			// The download is written to the cache file and then decoded from it, so later
    			// calls find it on disk.
    			OutputStream os = new FileOutputStream(f);
    			StreamUtils.copyStream(is, os);
    			os.close();
    			conn.disconnect();
    			bitmap = decodeFile(f);
    		}catch (Throwable ex){
    			ex.printStackTrace();
    			// Out of memory empties the memory cache before giving up on this image.
    			if(ex instanceof OutOfMemoryError)
    				memory.clear();
    			return null;
    		}
    	}	
    	return bitmap;
    }
    
    
    //Task for the queue
    private class ImageTask {
        public String url;
        public ImageView view;
        public ImageTask(String u, ImageView i){
            url = u;
            view = i;
        }
    }
    
    private void enqueue(String url, ImageView imageView) {
    	ImageTask t = new ImageTask(url, imageView);
        executor.submit(new BitmapFetcher(t));
    }
    
    
  //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageTask task;
        public BitmapDisplayer(Bitmap b, ImageTask p){bitmap=b;task=p;}
        public void run(){
            // Rechecked on the UI thread because the view may have been bound to another URL after
            // this was posted.
            if(isRequestStale(task))
                return;
            if(bitmap!=null){
            	BitmapDrawable bd = new BitmapDrawable(activity.getResources(), bitmap);
            	task.view.setBackground(bd);
            }else{
            	// A failed load shows the placeholder.
            	task.view.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(),R.drawable.ic_zipin_small));
            }
        }
    }

    /**
     * Stale when the view has no recorded URL or its latest URL differs from this task's.
     */
    boolean isRequestStale(ImageTask t) {
    	String s = imageTags.get(t.view); 
        if(s == null || !s.equals(t.url))
            return true;
        return false;
    }
    
    class BitmapFetcher implements Runnable {
        ImageTask task;
        BitmapFetcher(ImageTask t) { 
        	task = t;
        }
        
        public void run() {
            try{
            	// The first check avoids downloading for a view that has already moved on; the
            	// second, after loading, avoids posting a display.
            	if(isRequestStale(task)) return;
                Bitmap bmp = loadBitmap(task.url);
                memory.put(task.url, bmp);
                if(isRequestStale(task)) return;
                BitmapDisplayer bd=new BitmapDisplayer(bmp, task);
                handler.post(bd);
            }catch(Throwable th){
            	th.printStackTrace();
            }
        }
    }
    
    /**
     * Display a bitmap. Bitmap returned from callback.
     * 
     * @param url
     * @param imageView
     */
    public void display(String url, ImageView imageView,Activity activity) {
    	this.activity=activity;
    	// Recorded before anything else, so an in-flight fetch for an older URL on this view sees
    	// itself as stale.
    	imageTags.put(imageView, url);
    	Bitmap cachedBitmap = memory.get(url);
    	// Only views without a foreground drawable are handled; images go to the background, so
    	// this check does not look at earlier results.
    	if (imageView.getDrawable() == null) {
			if (cachedBitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(activity.getResources(),
						cachedBitmap);
				imageView.setBackground(bd);
			} else {
				enqueue(url, imageView);
				imageView.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(),
						R.drawable.ic_zipin_small));
				imageView.setTag(url);
			}
    	}
    }

    
}
