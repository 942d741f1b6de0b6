package com.app.zipin.util;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one product-list row (R.layout.detailslist), kept as the row's tag so a recycled row
 * is bound without looking its views up again.
 */
public class FilterState {
    /**
     * Set once when a row is inflated; a recycled row reuses them, so each bind must set every
     * view it changes.
     */
    public TextView productName, currentPrice, regularPrice, lowestPrice, selectedChildProduct, cNumber, days;
    public ImageView itemPic, addItem, plusIV, minusIV, addToListIV, offerView, rightArrow;
    public LinearLayout minusPlusLL, productSpinner, deliveryStatus;
}
