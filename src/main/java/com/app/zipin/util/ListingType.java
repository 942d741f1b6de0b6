/*
 * Three listing kinds: category listings, offers and popular items.
 */
package com.app.zipin.util;

public enum ListingType {

    CATEGORY_LISTING,
    OFFERS,
    POPULAR

}
