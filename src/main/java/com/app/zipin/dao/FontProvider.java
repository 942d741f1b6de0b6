package com.app.zipin.dao;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads the app's asset typefaces and keeps each one for the life of the process, so a font file
 * is read once however many screens ask for it.
 */
public class FontProvider {
    private static final String DISPLAY_FONT = "avenir-light.ttf";
    private static final String TEXT_FONT = "AvenirLTStd-Light.otf";

    /**
     * Static, so the cache lives for the process. Two threads missing the same font may both load
     * it, and the last put wins.
     */
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

    public Typeface loadDisplayFont(Context context) {
        return load(context, DISPLAY_FONT);
    }

    public Typeface loadTextFont(Context context) {
        return load(context, TEXT_FONT);
    }

    private Typeface load(Context context, String font) {
        Typeface typeface = typefaceCache.get(font);
        if (typeface == null) {
            try {
                // Application assets are used so the cache never holds an activity.
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), font);
            } catch (Exception e) {
                e.printStackTrace();
                // A font that fails to load is replaced by the default face. That face is cached
                // too, so the asset isn't retried in this process.
                typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            }
            typefaceCache.put(font, typeface);
        }
        return typeface;
    }
}
