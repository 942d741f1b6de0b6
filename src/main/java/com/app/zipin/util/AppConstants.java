package com.app.zipin.util;

/**
 * Values shared by the listing screens.
 */
public class AppConstants {

    /** How long, in ms, the wishlist-updated banner stays before it is hidden. */
    public static final long HIDE_DELAY = 1000;
}
