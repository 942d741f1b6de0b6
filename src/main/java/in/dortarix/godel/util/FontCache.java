/*
 * Lazily loads and caches the bundled Roboto typeface from assets, and falls back to the
 * platform's normal default typeface if loading fails.
 */
package in.dortarix.godel.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static final String TAG = FontCache.class.getName();
    /**
     * Keeps the Context from the first getInstance call; contexts passed on later calls are
     * ignored.
     */
    private static FontCache instance;

    private Hashtable<String, Typeface> typefaceCache = new Hashtable<String ,Typeface>();
    private Context context;

    public FontCache(Context context) {
        this.context = context;
    }

    public static FontCache getInstance(Context context) {
        synchronized (FontCache.class) {
            if (instance == null) {
                instance = new FontCache(context);
            }
            return instance;
        }
    }

    public Typeface getRobotoTypeface(){
        String font = "dortarix/Roboto.ttf";
        Typeface typeface = typefaceCache.get(font);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(this.context.getAssets(), font);
            } catch (Exception e) {
                Logger.logError(TAG, "Error Loading Custom Font Roboto: " + e.getMessage(), e);
                typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            }

            // The fallback is cached too, so a failed load is not retried while this cache lives.
            typefaceCache.put(font,typeface);
        }
        return typeface;
    }
 }
