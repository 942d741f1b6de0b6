/*
 * Drives a ListView of products, where each row is either a single product (stock status 0) or a
 * parent whose currently chosen child is shown. getView binds each row through a cached view
 * holder and records that holder, the product and its position under the product id in shared
 * maps. Later plus, minus and add taps go through getQuantity and updateQuantity, which use those
 * maps to redraw the quantity controls and price without rebinding the row. The cart counts come
 * from a JSON string stored in preferences under "cartItems", and wish-list state comes from the
 * primary or secondary CartItem lists. The context, preferences, typeface, image loader, filter,
 * holder maps, cart list and wish lists must all be set before the first getView, because binding
 * dereferences them directly.
 */
package com.app.zipin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.ChildProductsActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.WishlistLoadTask;
import com.app.zipin.data2.Product;
import com.app.zipin.data2.WishListDbHelper;
import com.app.zipin.dao.CartItem;
import com.app.zipin.dao.CartSummary;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.model.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListAdapter extends BaseAdapter implements ProductAdapter {

    /**
     * The list shown by the adapter. It is the same list object the caller passed in, so
     * setProducts appends to it and onLoaded clears it for both the adapter and the caller.
     */
    private List<Product> products;
    Context context;
    ImageLoader imageLoader;
    SharedPreferences preferences;
    private Activity activity;
    private String category, filter;
    /**
     * The holder of the row most recently bound by getView. It is an instance field, so it changes
     * on every bind.
     */
    FilterState holder;
    View rowView;
    Typeface typeface;
    /**
     * Maps a product id, as a decimal string, to its row holder. Rows are recorded in allHolders
     * when the filter is "All" and in otherHolders otherwise. updateQuantity redraws through both
     * maps.
     */
    HashMap<String, FilterState> allHolders, otherHolders;
    /**
     * Wish-list items. containsItem reads the primary list when usePrimary is true and the
     * secondary list otherwise.
     */
    ArrayList<CartItem> primaryItems, secondaryItems;
    ArrayList<String> wishListNames;
    ListingType listingType;
    /**
     * Keyed by the value of getReviewCount, which this adapter uses as the product id throughout,
     * including when it parses "product_id" from the cart JSON.
     */
    HashMap<Integer, Product> productsById;
    HashMap<Integer, FilterState> holdersById;
    /**
     * Maps each child product id to its parent id. A single product maps to its own id.
     */
    HashMap<Integer, Integer> parentIds;
    /**
     * Products rebuilt from the cart JSON. Each one carries the product id in reviewCount and the
     * cart quantity in sortOrder.
     */
    ArrayList<Product> cartItems;
    ListView listView;
    String query;
    /**
     * Maps a product id to the list position where it was last bound.
     */
    HashMap<Integer, Integer> positionsById;
    boolean usePrimary;
    RequestManager cartManager;
    ArrayList<CartSummary> wishLists;
    /**
     * The product and id resolved by the latest wish-list tap. For parent rows these are the
     * selected child.
     */
    Product selectedProduct;
    ItemListener wishListCallback;
    int selectedProductId;
    ListViewListener emptyListListener;

    /**
     * Set to every holder as it is bound, and replaced by the tapped row's holder when the child
     * selector is clicked.
     */
    FilterState clickedHolder;

    /**
     * Creates only the id-keyed maps and the wish-list name list. The holder maps, the cart list
     * and the wish lists stay null until their setters run.
     */
    public ProductListAdapter(Activity activity, List<Product> products) {
        this.activity = activity;
        this.products = products;
        productsById = new HashMap<Integer, Product>();
        positionsById = new HashMap<Integer, Integer>();
        holdersById = new HashMap<Integer, FilterState>();
        parentIds = new HashMap<Integer, Integer>();
        cartManager = RequestManager.getInstance();
        wishListNames = new ArrayList<String>();
    }

    /**
     * category is the tag that setProducts matches in category and popular listings. filter
     * selects the offer subset and also decides which holder map getView fills.
     */
    public ProductListAdapter(Activity activity, List<Product> products, String category, String filter) {
        this(activity, products);
        this.category = category;
        this.filter = filter;
    }

    /**
     * Empties the shared list in place and does not notify observers, so the view refreshes only
     * on the next notifyDataSetChanged.
     */
    @Override
    public void onLoaded() {
        if (products != null)
            products.clear();
    }

    /**
     * Stores which child the parent at this position should show, then rebinds all rows. A
     * position past the end of the list is ignored.
     */
    @Override
    public void onRangeChanged(int position, int childIndex) {
        if (position < products.size()) {
            Product product = products.get(position);
            product.setSelectedIndex(childIndex);
            notifyDataSetChanged();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setEmptyListListener(ListViewListener listener) {
        emptyListListener = listener;
    }

    /**
     * With quantity 0, the add button appears only for "InStock" products and the stepper is
     * hidden. Otherwise the stepper shows the count, so quantity 3 puts "3" in cNumber. In both
     * cases the price is recomputed for that quantity and shown with two decimals.
     */
    public void updateRowControls(FilterState tempHolder, Product product, int quantity) {
        if (quantity == 0) {
            if (product.getLabel().equalsIgnoreCase("InStock"))
                tempHolder.addItem.setVisibility(View.VISIBLE);
            else
                tempHolder.addItem.setVisibility(View.GONE);

            tempHolder.minusPlusLL.setVisibility(View.GONE);
            tempHolder.plusIV.setVisibility(View.GONE);
            tempHolder.minusIV.setVisibility(View.GONE);

        } else {
            tempHolder.addItem.setVisibility(View.GONE);
            tempHolder.minusPlusLL.setVisibility(View.VISIBLE);
            tempHolder.plusIV.setVisibility(View.VISIBLE);
            tempHolder.minusIV.setVisibility(View.VISIBLE);
            tempHolder.cNumber.setText(quantity + "");
        }
        // The price depends on quantity and preferences, so it is recomputed on every count change
        // rather than reused from binding.
        double finalPrice = CartHelper.computePrice(product, preferences, quantity);
        tempHolder.currentPrice.setText("Rs. " + String.format("%.2f", finalPrice));
    }

    public void setListingType(ListingType listingType) {
        this.listingType = listingType;
    }

    public void setWishListCallback(ItemListener wishListCallback) {
        this.wishListCallback = wishListCallback;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setUsePrimary(boolean usePrimary) {
        this.usePrimary = usePrimary;
    }

    /**
     * Linear scan of the active wish-list items. Each item's product id is parsed from its string
     * form to an integer. A null list yields false.
     */
    boolean containsItem(int productId) {
        ArrayList<CartItem> items = usePrimary ? primaryItems : secondaryItems;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (Integer.valueOf(items.get(i).getProductId()) == productId)
                    return true;
            }
        }
        return false;
    }

    public int getCartTotal() {
        // The cart total is read back from the badge text in MainActivity. Text that is not an
        // integer makes Integer.valueOf throw NumberFormatException. Negative values are clamped
        // to 0.
        int total = Integer.valueOf(MainActivity.cartBadge.getText().toString());
        return total < 0 ? 0 : total;
    }

    /**
     * The current count is taken from the text of the row's counter view, not from the cart data,
     * so it reflects whatever the row last displayed. An id that was never bound returns 0.
     */
    public int getQuantity(int productId) {
        int quantity = 0;
        if (productsById.containsKey(productId)) {
            FilterState tempHolder = holdersById.get(productId);
            Product product = productsById.get(productId);
            quantity = Integer.valueOf(tempHolder.cNumber.getText().toString());
        }
        return quantity < 0 ? 0 : quantity;
    }

    /**
     * Clamps negative counts to 0, so a minus tap at 0 leaves the row at 0 and shows the add
     * button. The row is redrawn through whichever holder map contains the id.
     */
    public void updateQuantity(int productId, int quantity) {
        quantity = quantity < 0 ? 0 : quantity;
        if (productsById.containsKey(productId)) {
            Product product = productsById.get(productId);
            if (allHolders.containsKey("" + productId))
                updateRowControls(allHolders.get("" + productId), product, quantity);
            if (otherHolders.containsKey("" + productId))
                updateRowControls(otherHolders.get("" + productId), product, quantity);
        }
    }

    public void setCartItems(ArrayList<Product> cartItems) {
        this.cartItems = cartItems;
    }

    public void setHoldersById(HashMap<Integer, FilterState> holdersById) {
        this.holdersById = holdersById;
    }

    public void setCartTotal(int cartTotal) {
        // Negative totals are shown as 0, so repeated decrements never put a negative number on
        // the badge.
        cartTotal = cartTotal < 0 ? 0 : cartTotal;
        MainActivity.cartBadge.setText("" + cartTotal);
    }

    public void setWishLists(ArrayList<CartSummary> wishLists) {
        this.wishLists = wishLists;
    }

    public void setPrimaryHolders(HashMap<String, FilterState> holders) {
        allHolders = holders;
    }

    public void setOtherHolders(HashMap<String, FilterState> holders) {
        otherHolders = holders;
    }

    @Override
    public void setProducts(ArrayList<Product> products) {
        // The size before appending. It lets the empty-to-filled transition be detected after the
        // loop.
        int count = this.products.size();
        for (Product product : products) {
            // Incoming products are appended, not replaced. For category and popular listings, a
            // product is kept if it carries the category tag, or regardless of tags when the filter is "All".
            if (listingType == ListingType.CATEGORY_LISTING || listingType == ListingType.POPULAR) {
                try {
                    if (product.hasTag(category))
                        this.products.add(product);
                    else {
                        if (filter.equalsIgnoreCase("All"))
                            this.products.add(product);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (listingType == ListingType.OFFERS) {
                // An exception for one product, such as a null filter or brand, is printed, and
                // that product is skipped while the rest are still processed.
                try {
                    if (filter.equalsIgnoreCase("All"))
                        this.products.add(product);

                    else if (filter.equalsIgnoreCase("Combos")) {
                        if (product.getBrand().equals("1"))
                            this.products.add(product);
                    } else if (filter.equalsIgnoreCase("Discounts")) {
                        if (product.getIndex() == 1)
                            this.products.add(product);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Fires once, when a previously empty list gains its first rows. Later appends do not fire
        // it again. emptyListListener must be set by then.
        if (count < 1 && this.products.size() > 0) {
            emptyListListener.onFirstLoad(listView, query);
        }
    }

    public void setItemLists(ArrayList<CartItem> primaryItems, ArrayList<CartItem> secondaryItems) {
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
    }

    public void setProductsById(HashMap<Integer, Product> productsById) {
        this.productsById = productsById;
    }

    /**
     * Replaces the contents of cartItems with one Product per JSON entry, putting "product_id"
     * into reviewCount and "qty" into sortOrder. A missing key is printed and leaves that field at
     * its default, but the entry is still added. A null array leaves the list empty.
     */
    public void loadCartItems(JSONArray jsonArray) {
        cartItems.clear();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                Product product = new Product();
                try {
                    product.setReviewCount(jsonArray.getJSONObject(i).getInt("product_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    product.setSortOrder(jsonArray.getJSONObject(i).getInt("qty"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cartItems.add(product);
            }
        }
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered. Only a new row inflates the layout and looks
        // up its views once into a holder stored as the row's tag.
        rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.detailslist, null);

            holder = new FilterState();
            holder.productName = (TextView) rowView.findViewById(R.id.productName);
            holder.currentPrice = (TextView) rowView.findViewById(R.id.currentPrice);
            holder.regularPrice = (TextView) rowView.findViewById(R.id.regularPrice);
            holder.lowestPrice = (TextView) rowView.findViewById(R.id.lowestPrice);

            holder.itemPic = (ImageView) rowView.findViewById(R.id.itemPic);
            holder.addItem = (ImageView) rowView.findViewById(R.id.addItem);
            holder.minusPlusLL = (LinearLayout) rowView.findViewById(R.id.minusPlusLL);
            holder.productSpinner = (LinearLayout) rowView.findViewById(R.id.productSpinner);
            holder.selectedChildProduct = (TextView) rowView.findViewById(R.id.selectedChildProduct);
            holder.cNumber = (TextView) rowView.findViewById(R.id.cNumber);
            holder.plusIV = (ImageView) rowView.findViewById(R.id.plusIV);
            holder.minusIV = (ImageView) rowView.findViewById(R.id.minusIV);
            holder.deliveryStatus = (LinearLayout) rowView.findViewById(R.id.deliveryStatus);
            holder.addToListIV = (ImageView) rowView.findViewById(R.id.addToListIV);
            holder.days = (TextView) rowView.findViewById(R.id.days);
            holder.offerView = (ImageView) rowView.findViewById(R.id.offerView);
            holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);

            rowView.setTag(holder);
        } else {
            holder = (FilterState) rowView.getTag();
        }

        // The typeface is applied on every bind, whether the row is new or recycled.
        holder.productName.setTypeface(typeface);
        holder.currentPrice.setTypeface(typeface);
        holder.regularPrice.setTypeface(typeface);
        holder.lowestPrice.setTypeface(typeface);
        holder.selectedChildProduct.setTypeface(typeface);
        holder.cNumber.setTypeface(typeface);
        holder.days.setTypeface(typeface);

        clickedHolder = holder;

        final Product product = products.get(position);
        boolean selected;
        // Stock status 0 marks a single product. Any other value is treated as a parent with
        // children, and the selected child drives that row.
        if (product.getStockStatus() == 0) {
            holder.selectedChildProduct.setText(product.getStockText());

            // These registrations let later taps find this row's holder and product by id through
            // getQuantity and updateQuantity.
            holdersById.put(product.getReviewCount(), holder);
            productsById.put(product.getReviewCount(), product);
            positionsById.put(product.getReviewCount(), position);
            parentIds.put(product.getReviewCount(), product.getReviewCount());
            // The filter decides whether this holder goes into allHolders or otherHolders. filter
            // must be non-null here.
            if (filter.equalsIgnoreCase("All"))
                allHolders.put("" + product.getReviewCount(), holder);
            else
                otherHolders.put("" + product.getReviewCount(), holder);

            /* Set Stock, Special Price & Price */
            Log.e("============", "-------stock----------" + product.getLabel());
            // For products in stock, the price is computed for the cart quantity held in sortOrder
            // and shown in the in-stock colour.
            if (product.getLabel().equalsIgnoreCase("InStock")) {
                double finalPrice = CartHelper.computePrice(product, preferences, product.getSortOrder());
                holder.currentPrice.setText("Rs. " + String.format("%.2f", finalPrice));

                // A special price of exactly 0.0 means there is no offer, so the banner and the
                // regular price are hidden.
                if (product.getSpecialPrice() == 0.0) {
                    holder.offerView.setVisibility(View.INVISIBLE);
                    holder.regularPrice.setVisibility(View.GONE);

                } else {
                    // The value from getCategory is shown as the regular price. OR-ing
                    // STRIKE_THRU_TEXT_FLAG into the current flags strikes it through while
                    // keeping the other paint flags.
                    holder.regularPrice.setText("Rs. " + String.format("%.2f", new Double(product.getCategory())));
                    holder.regularPrice.setVisibility(View.VISIBLE);
                    holder.regularPrice.setPaintFlags(holder.regularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.offerView.setVisibility(View.VISIBLE);
                    holder.offerView.setImageDrawable(context.getResources().getDrawable(R.drawable.offer_banner));
                }
                /* Change Colour */
                holder.currentPrice.setTextColor(context.getResources().getColor(R.color.button_background_disabled_start));

                // A score above -1 is a best known price. The row shows the smaller of it and the
                // computed price, so a final price of 120.00 and a score of 110.5 give "Rs. 110.50
                // " followed by the title.
                if (product.getScore() > -1) {
                    double bestPrice = product.getScore();
                    double min = finalPrice < bestPrice ? finalPrice : bestPrice;
                    String priceText = "Rs. " + String.format("%.2f", min);
                    String title = product.getTitle();
                    holder.lowestPrice.setText(priceText + " " + title);
                    holder.lowestPrice.setVisibility(View.VISIBLE);
                } else {
                    holder.lowestPrice.setVisibility(View.GONE);
                }

            } else {
                // For products not in stock, the current-price view shows the label text itself in
                // orange, and the offer, regular and lowest prices are hidden.
                holder.offerView.setVisibility(View.INVISIBLE);
                holder.regularPrice.setVisibility(View.GONE);
                holder.currentPrice.setText(product.getLabel());
                holder.currentPrice.setTextColor(context.getResources().getColor(R.color.orange));
                holder.lowestPrice.setVisibility(View.GONE);
            }
            /* Set Delivery Status */
            if (product.getImageUrl() == null) {
                holder.deliveryStatus.setVisibility(View.GONE);
            } else {
                holder.deliveryStatus.setVisibility(View.VISIBLE);
                holder.days.setText(product.getImageUrl());
            }
            /* Set Name */
            holder.productName.setText(product.getShortDescription());


            // The holder and position are stored on the button under resource-id keys. The
            // listener below captures product directly instead.
            holder.plusIV.setTag(R.id.productName, holder);
            holder.plusIV.setTag(R.id.currentPrice, position);
            // Plus works only for "InStock" products. It raises the displayed count by one,
            // redraws the row, and sends a change of +1 for this id to the request manager. The
            // add-to-cart event is sent outside the try, so it is sent even if the update throws.
            holder.plusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (product.getLabel().equalsIgnoreCase("InStock")) {
                        try {
                            ApiRequest request = new ApiRequest();
                            request.setId("" + product.getReviewCount());
                            request.setQuantity("1");
                            request.setName(product.getShortDescription());
                            // The new count is the row's displayed count plus one, so a counter
                            // showing 2 becomes 3.
                            int quantity = getQuantity(product.getReviewCount()) + 1;
                            updateQuantity(product.getReviewCount(), quantity);
                            cartManager.loadSortedProducts(product.getReviewCount(), 1, category);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("=================", "========Alex Morgan-----------" + product.getUrl());
                        new CartHelper().sendAddToCart(context, product.getReviewCount() + "", product.getShortDescription(), product.getUrl(), product.getSubCategory(), product.getPrice(), product.getSortOrder(), "Product Listing - Android");


                    }

                }
            });

            holder.minusIV.setTag(R.id.productName, holder);
            holder.minusIV.setTag(R.id.currentPrice, position);
            // Minus has no stock check, so it also works for products that have gone out of stock.
            holder.minusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ApiRequest request = new ApiRequest();
                        request.setId("" + product.getReviewCount());
                        request.setQuantity("1");
                        request.setName(product.getShortDescription());

                        int quantity = getQuantity(product.getReviewCount()) - 1;
                        updateQuantity(product.getReviewCount(), quantity);
                        // The badge drops by one only when this product's count reaches zero. For
                        // example, a counter at 1 and a badge at 5 become an add button and a
                        // badge at 4.
                        if (quantity <= 0) {
                            int cartTotal = getCartTotal();
                            setCartTotal(cartTotal - 1);
                        }
                        cartManager.loadSortedProducts(product.getReviewCount(), -1, category);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new CartHelper().sendRemoveFromCart(context, product.getReviewCount() + "", product.getShortDescription(), product.getUrl(), product.getSubCategory(), product.getPrice(), product.getSortOrder(), "Product Listing - Android");
                }
            });

            holder.addItem.setTag(R.id.productName, holder);
            holder.addItem.setTag(R.id.currentPrice, position);
            // The add button is visible only while the count is 0, so the count is set straight to
            // 1 rather than read from the counter.
            holder.addItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (product.getLabel().equalsIgnoreCase("InStock")) {
                        try {
                            ApiRequest request = new ApiRequest();
                            request.setId("" + product.getReviewCount());
                            request.setQuantity("1");
                            request.setName(product.getShortDescription());
                            int quantity = 1;
                            updateQuantity(product.getReviewCount(), quantity);
                            cartManager.loadSortedProducts(product.getReviewCount(), 1, category);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("=================", "========Alex Morgan-----------" + product.getUrl());
                        new CartHelper().sendAddToCart(context, product.getReviewCount() + "", product.getShortDescription(), product.getUrl(), product.getSubCategory(), product.getPrice(), product.getSortOrder(), "Product Listing - Android");


                    }
                }
            });


            /* Set Spinner */
            holder.productSpinner.setVisibility(View.INVISIBLE);
            // The stored cart JSON has the form {"cartInfo":{"items":[{"product_id":…,"qty":…}]}}.
            // It is parsed again on every bind, so the row reflects the cart as it was last saved
            // to preferences.
            if (!preferences.getString("cartItems", "").equals("")) {
                JSONObject cartObject = null;
                try {
                    cartObject = new JSONObject(preferences.getString("cartItems", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray cartArray = null;
                try {
                    cartArray = cartObject.getJSONObject("cartInfo").getJSONArray("items");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadCartItems(cartArray);
                // Each non-matching cart entry resets the row to the add state, and the first
                // match sets the final state and stops the loop. For example, with cart ids 7 and
                // 12 and this row showing 12, the first pass resets the row and the second shows
                // the stepper with 12's quantity.
                if (cartItems.size() > 0) {
                    for (int i = 0; i < cartItems.size(); i++) {
                        if (cartItems.get(i).getReviewCount() == products.get(position).getReviewCount()) {
                            // A matching entry with quantity 0 is shown the same way as a product
                            // that is not in the cart.
                            if (cartItems.get(i).getSortOrder() == 0) {
                                if (products.get(position).getLabel().equalsIgnoreCase("InStock"))
                                    holder.addItem.setVisibility(View.VISIBLE);
                                else
                                    holder.addItem.setVisibility(View.GONE);

                                holder.minusPlusLL.setVisibility(View.GONE);
                                holder.plusIV.setVisibility(View.GONE);
                                holder.minusIV.setVisibility(View.GONE);

                            } else {
                                holder.addItem.setVisibility(View.GONE);
                                holder.minusPlusLL.setVisibility(View.VISIBLE);
                                holder.plusIV.setVisibility(View.VISIBLE);
                                holder.minusIV.setVisibility(View.VISIBLE);
                                holder.cNumber.setText(cartItems.get(i).getSortOrder() + "");
                                // For out-of-stock products, plus gets the disabled icon while
                                // minus keeps the active icon, so an existing quantity can still
                                // be reduced.
                                if (products.get(position).getLabel().equalsIgnoreCase("InStock")) {
                                    holder.plusIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plus_sel));
                                    holder.minusIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_minus_sel));
                                } else {
                                    holder.plusIV.setImageDrawable(context.getResources().getDrawable(R.drawable.plus_diabled));
                                    holder.minusIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_minus_sel));
                                }

                            }
                            break;
                        } else {
                            if (products.get(position).getLabel().equalsIgnoreCase("InStock"))
                                holder.addItem.setVisibility(View.VISIBLE);
                            else
                                holder.addItem.setVisibility(View.GONE);

                            holder.minusPlusLL.setVisibility(View.GONE);
                            holder.plusIV.setVisibility(View.GONE);
                            holder.minusIV.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // An empty cart shows the add state. For products not in stock, the add button
                    // and the lowest-price line are hidden as well.
                    if (products.get(position).getLabel().equalsIgnoreCase("InStock"))
                        holder.addItem.setVisibility(View.VISIBLE);
                    else {
                        holder.addItem.setVisibility(View.GONE);
                        holder.lowestPrice.setVisibility(View.GONE);
                    }

                    holder.minusPlusLL.setVisibility(View.GONE);
                    holder.plusIV.setVisibility(View.GONE);
                    holder.minusIV.setVisibility(View.GONE);
                }
            } else {
                if (products.get(position).getLabel().equalsIgnoreCase("InStock"))
                    holder.addItem.setVisibility(View.VISIBLE);
                else {
                    holder.addItem.setVisibility(View.GONE);
                    holder.lowestPrice.setVisibility(View.GONE);
                }

                holder.minusPlusLL.setVisibility(View.GONE);
                holder.plusIV.setVisibility(View.GONE);
                holder.minusIV.setVisibility(View.GONE);
            }
            /* Add Favourites to List */
            selected = false;
            // The favourite flag is recomputed from the active wish-list items on every bind and
            // stored on the product.
            if (containsItem(product.getReviewCount())) {
                selected = true;
                product.setFavourite(selected);
            } else {
                selected = false;
                product.setFavourite(selected);
            }

            if (product.isFavourite()) {
                holder.addToListIV.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_added_wishlist));
            } else {
                holder.addToListIV.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_add_list));
            }

            // The image is loaded by entity id into the row's image view.
            imageLoader.display(product.getEntityId(), holder.itemPic, activity);

        } else {

            Product selectedChild;
            // A selected index of -1 means no child was chosen yet, so the first child is shown.
            // The children list must not be empty.
            if (product.getSelectedIndex() == -1)
                selectedChild = product.getChildren().get(0);
            else
                selectedChild = product.getChildren().get(product.getSelectedIndex());

            // Records every child's parent id, not only the selected child's.
            for (int i = 0; i < product.getChildren().size(); i++) {
                Product childProduct = product.getChildren().get(i);
                parentIds.put(childProduct.getReviewCount(), product.getReviewCount());
            }
            // Saves index 0 as the selection, so the tags set below and later binds agree with the
            // child that was shown.
            if (product.getSelectedIndex() == -1)
                product.setSelectedIndex(0);

            // The row is registered under the selected child's id, so quantity taps and
            // updateQuantity address the child rather than the parent.
            holdersById.put(selectedChild.getReviewCount(), holder);
            productsById.put(selectedChild.getReviewCount(), selectedChild);
            positionsById.put(selectedChild.getReviewCount(), position);

            if (filter.equalsIgnoreCase("All"))
                allHolders.put("" + selectedChild.getReviewCount(), holder);
            else
                otherHolders.put("" + selectedChild.getReviewCount(), holder);

            /* Set Delivery Status */
            if (selectedChild.getImageUrl() == null) {
                holder.deliveryStatus.setVisibility(View.GONE);
            } else {
                holder.deliveryStatus.setVisibility(View.VISIBLE);
                holder.days.setText(selectedChild.getImageUrl());
            }

            /* Set Child Product */
            holder.selectedChildProduct.setText(selectedChild.getStockText());
            /* Set Name of selected child */
            holder.productName.setText(selectedChild.getShortDescription());

            /* Set Prices */
            if (selectedChild.getLabel().equalsIgnoreCase("InStock")) {
                // Same pricing rules as single products, but computed from the selected child's
                // cart quantity, special price, regular price and score.
                double finalPrice = CartHelper.computePrice(selectedChild, preferences, selectedChild.getSortOrder());
                holder.currentPrice.setText("Rs. " + String.format("%.2f", finalPrice));
                holder.currentPrice.setTextColor(context.getResources().getColor(R.color.button_background_disabled_start));
                if (selectedChild.getSpecialPrice() == 0.0) {
                    holder.regularPrice.setVisibility(View.GONE);
                    holder.offerView.setVisibility(View.GONE);
                } else {
                    holder.regularPrice.setText("Rs. " + String.format("%.2f", new Double(selectedChild.getCategory())));
                    holder.regularPrice.setVisibility(View.VISIBLE);
                    holder.regularPrice.setPaintFlags(holder.regularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.offerView.setVisibility(View.VISIBLE);
                    holder.offerView.setImageDrawable(context.getResources().getDrawable(R.drawable.offer_banner));
                }
                holder.currentPrice.setTextColor(context.getResources().getColor(R.color.button_background_disabled_start));

                if (selectedChild.getScore() > -1) {
                    double bestPrice = selectedChild.getScore();
                    double min = finalPrice < bestPrice ? finalPrice : bestPrice;
                    String priceText = "Rs. " + String.format("%.2f", min);
                    String title = selectedChild.getTitle();
                    holder.lowestPrice.setText(priceText + " " + title);
                    holder.lowestPrice.setVisibility(View.VISIBLE);
                } else {
                    holder.lowestPrice.setVisibility(View.GONE);
                }
            } else {
                // When the child is not in stock, the text shown is the parent product's label, in
                // orange.
                holder.offerView.setVisibility(View.INVISIBLE);
                holder.regularPrice.setVisibility(View.GONE);
                holder.currentPrice.setText(product.getLabel());
                holder.currentPrice.setTextColor(context.getResources().getColor(R.color.orange));
                holder.lowestPrice.setVisibility(View.GONE);
            }

            /* Plus Button */
            holder.plusIV.setTag(R.id.productName, holder);
            holder.plusIV.setTag(R.id.currentPrice, position);
            // Besides the holder and position, the selected child index is stored under the
            // cNumber key.
            holder.plusIV.setTag(R.id.cNumber, product.getSelectedIndex());
            // The listeners capture the child selected at bind time. Choosing another child goes
            // through onRangeChanged, which rebinds the row with new listeners.
            final Product chosen = selectedChild;
            holder.plusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In parent rows the add-to-cart event is sent before the quantity update,
                    // unlike the single-product listener.
                    if (chosen.getLabel().equalsIgnoreCase("InStock")) {
                        new CartHelper().sendAddToCart(context, chosen.getReviewCount() + "", chosen.getShortDescription(), chosen.getUrl(), chosen.getSubCategory(), chosen.getPrice(), chosen.getSortOrder(), "Product Listing - Android");


                        try {
                            ApiRequest request = new ApiRequest();
                            request.setId("" + chosen.getReviewCount());
                            request.setQuantity("1");
                            request.setName(chosen.getShortDescription());
                            int quantity = getQuantity(chosen.getReviewCount()) + 1;
                            updateQuantity(chosen.getReviewCount(), quantity);
                            cartManager.loadSortedProducts(chosen.getReviewCount(), 1, category);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });

            holder.minusIV.setTag(R.id.productName, holder);
            holder.minusIV.setTag(R.id.currentPrice, position);
            holder.minusIV.setTag(R.id.cNumber, product.getSelectedIndex());
            holder.minusIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new CartHelper().sendRemoveFromCart(context, chosen.getReviewCount() + "", chosen.getShortDescription(), chosen.getUrl(), chosen.getSubCategory(), chosen.getPrice(), chosen.getSortOrder(), "Product Listing - Android");
                        ApiRequest request = new ApiRequest();
                        request.setId("" + chosen.getReviewCount());
                        request.setQuantity("1");
                        request.setName(chosen.getShortDescription());

                        int quantity = getQuantity(chosen.getReviewCount()) - 1;
                        updateQuantity(chosen.getReviewCount(), quantity);
                        // As for single products, the badge drops by one only when this child's
                        // count reaches zero.
                        if (quantity <= 0) {
                            int cartTotal = getCartTotal();
                            setCartTotal(cartTotal - 1);
                        }
                        cartManager.loadSortedProducts(chosen.getReviewCount(), -1, category);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.addItem.setTag(R.id.productName, holder);
            holder.addItem.setTag(R.id.currentPrice, position);
            holder.addItem.setTag(R.id.cNumber, product.getSelectedIndex());
            holder.addItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chosen.getLabel().equalsIgnoreCase("InStock")) {
                        new CartHelper().sendAddToCart(context, chosen.getReviewCount() + "", chosen.getShortDescription(), chosen.getUrl(), chosen.getSubCategory(), chosen.getPrice(), chosen.getSortOrder(), "Product Listing - Android");
                        try {
                            ApiRequest request = new ApiRequest();
                            request.setId("" + chosen.getReviewCount());
                            request.setQuantity("1");
                            request.setName(chosen.getShortDescription());
                            int quantity = 1;
                            updateQuantity(chosen.getReviewCount(), quantity);

                            cartManager.loadSortedProducts(chosen.getReviewCount(), 1, category);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });

        // The child selector is hidden for stock status 1 and shown for every other status that
        // reaches this branch.
        if (product.getStockStatus() == 1) {
            holder.productSpinner.setVisibility(View.INVISIBLE);
        } else {
            holder.productSpinner.setVisibility(View.VISIBLE);
        }
            /* Product Spinner */
            holder.productSpinner.setTag(R.id.productName, holder);
            holder.productSpinner.setTag(R.id.currentPrice, position);
            // Besides the holder and position, the adapter itself is stored under the cNumber key.
            holder.productSpinner.setTag(R.id.cNumber, this);
            // The click reads the row's holder and position from the view tags, then opens
            // ChildProductsActivity with the parent product and its position. The result comes
            // back to the activity's onActivityResult with request code 2001.
            holder.productSpinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        clickedHolder = (FilterState) v.getTag(R.id.productName);
                        int position = (int) v.getTag(R.id.currentPrice);
                        Product p = products.get(position);
                        Intent intent = new Intent(activity, ChildProductsActivity.class);
                        intent.putExtra("product", p);
                        intent.putExtra("position", position);
                        activity.startActivityForResult(intent, 2001);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            /* Add Cart Items */
            if (!preferences.getString("cartItems", "").equals("")) {
                JSONObject cartObject = null;
                try {
                    cartObject = new JSONObject(preferences.getString("cartItems", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray cartArray = null;
                try {
                    cartArray = cartObject.getJSONObject("cartInfo").getJSONArray("items");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                cartItems.clear();
                if (cartArray != null) {
                    for (int i = 0; i < cartArray.length(); i++) {
                        Product cartItem = new Product();
                        try {
                            cartItem.setReviewCount(cartArray.getJSONObject(i).getInt("product_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            cartItem.setSortOrder(cartArray.getJSONObject(i).getInt("qty"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        cartItems.add(cartItem);
                    }
                }

                if (cartItems.size() > 0) {
                    for (int i = 0; i < cartItems.size(); i++) {
                        // Cart entries are matched against the selected child's id, so each child
                        // keeps its own quantity.
                        if (cartItems.get(i).getReviewCount() == selectedChild.getReviewCount()) {
                            if (cartItems.get(i).getSortOrder() == 0) {
                                if (selectedChild.getLabel().equalsIgnoreCase("InStock"))
                                    holder.addItem.setVisibility(View.VISIBLE);
                                else
                                    holder.addItem.setVisibility(View.GONE);

                                holder.minusPlusLL.setVisibility(View.GONE);
                                holder.plusIV.setVisibility(View.GONE);
                                holder.minusIV.setVisibility(View.GONE);

                            } else {
                                holder.addItem.setVisibility(View.GONE);
                                holder.minusPlusLL.setVisibility(View.VISIBLE);
                                holder.plusIV.setVisibility(View.VISIBLE);
                                holder.minusIV.setVisibility(View.VISIBLE);
                                holder.cNumber.setText(cartItems.get(i).getSortOrder() + "");
                            }
                            break;
                        } else {
                            if (selectedChild.getLabel().equalsIgnoreCase("InStock"))
                                holder.addItem.setVisibility(View.VISIBLE);
                            else
                                holder.addItem.setVisibility(View.GONE);

                            holder.minusPlusLL.setVisibility(View.GONE);
                            holder.plusIV.setVisibility(View.GONE);
                            holder.minusIV.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (selectedChild.getLabel().equalsIgnoreCase("InStock"))
                        holder.addItem.setVisibility(View.VISIBLE);
                    else
                        holder.addItem.setVisibility(View.GONE);

                    holder.minusPlusLL.setVisibility(View.GONE);
                    holder.plusIV.setVisibility(View.GONE);
                    holder.minusIV.setVisibility(View.GONE);
                }
            } else {
                if (selectedChild.getLabel().equalsIgnoreCase("InStock"))
                    holder.addItem.setVisibility(View.VISIBLE);
                else
                    holder.addItem.setVisibility(View.GONE);

                holder.minusPlusLL.setVisibility(View.GONE);
                holder.plusIV.setVisibility(View.GONE);
                holder.minusIV.setVisibility(View.GONE);
            }

            selected = false;
            if (containsItem(selectedChild.getReviewCount())) {
                selected = true;
                selectedChild.setFavourite(selected);
            } else {
                selected = false;
                selectedChild.setFavourite(selected);
            }
            // The favourite state is also stored as the child's selected flag, and the wish-list
            // icon is chosen from that flag.
            selectedChild.setSelected(selected);
            if (selectedChild.isSelected()) {
                selected = true;
                holder.addToListIV.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_added_wishlist));
            } else {
                selected = false;
                holder.addToListIV.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_add_list));
            }

            imageLoader.display(selectedChild.getEntityId(), holder.itemPic, activity);
        }

        // True when the product shown is not currently in the active wish-list items. The flag is
        // passed to WishlistLoadTask on a tap.
        final boolean selectOnLoad = !selected;

        /* Wish Lists */
        holder.addToListIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users get WishlistLoadTask, with the row position as the request id
                // and the resolved product id. Guests use the local wish-list database.
                if (preferences.getBoolean("Login", false)) {
                    ApiRequest request = new ApiRequest();
                    request.setId("" + position);
                    // Resolves the id by the same rule as binding: the product itself, the first
                    // child when none is selected, or the selected child.
                    if (products.get(position).getStockStatus() == 0)
                        selectedProductId = products.get(position).getReviewCount();
                    else {
                        if (products.get(position).getSelectedIndex() == -1)
                            selectedProductId = products.get(position).getChildren().get(0).getReviewCount();
                        else
                            selectedProductId = products.get(position).getChildren().get(products.get(position).getSelectedIndex()).getReviewCount();
                    }

                    WishlistLoadTask wishlistTask = new WishlistLoadTask(context, preferences, activity, wishLists, wishListCallback, selectedProductId, selectOnLoad);
                    wishlistTask.execute(request);

                } else {
                    /* Handle Guest Wishlist */

                    WishListDbHelper wishListDbHelper = new WishListDbHelper(context);
                    Cursor favourites = wishListDbHelper.getAllWishLists();

                    wishListNames.clear();

                    if (products.get(position).getStockStatus() == 0) {
                        selectedProduct = products.get(position);
                        selectedProductId = products.get(position).getReviewCount();
                    } else {
                        if (products.get(position).getSelectedIndex() == -1) {
                            selectedProduct = products.get(position).getChildren().get(0);
                            selectedProductId = products.get(position).getChildren().get(0).getReviewCount();
                        } else {
                            selectedProduct = products.get(position).getChildren().get(products.get(position).getSelectedIndex());
                            selectedProductId = products.get(position).getChildren().get(products.get(position).getSelectedIndex()).getReviewCount();
                        }
                    }

                    // Rebuilds wishLists from the local database. Each list gets its name as code
                    // and its index as totalText, and is selected when the product id appears
                    // among its favourites. For example, with lists "A" and "B" and the product
                    // only in "B", "B" is selected with totalText "1".
                    if (favourites.getCount() > 0) {
                        WishListDbHelper wishListDbHelper1 = new WishListDbHelper(context);
                        Cursor favourites1 = wishListDbHelper1.getAllWishLists();

                        if (favourites1.moveToFirst()) {
                            do {
                                String wishListName = favourites1.getString(favourites1.getColumnIndex("wishListName"));
                                wishListNames.add(wishListName);
                            } while (favourites1.moveToNext());
                        }

                        wishLists.clear();

                        for (int i = 0; i < wishListNames.size(); i++) {
                            CartSummary wishList = new CartSummary();
                            wishList.setCode(wishListNames.get(i).toString());
                            wishList.setTotalText("" + i);
                            boolean selected = false;

                            WishListDbHelper wishListDbHelper2 = new WishListDbHelper(context);
                            Cursor favourites2 = wishListDbHelper2.getFavouritesByWishList(wishListNames.get(i).toString());

                            if (favourites2.getCount() > 0) {
                                if (favourites2.moveToFirst()) {
                                    do {
                                        String productId = favourites2.getString(favourites2.getColumnIndex("product_id"));

                                        // Product ids are compared as strings. The first hit marks
                                        // the list and stops scanning that list.
                                        if (productId.equalsIgnoreCase(selectedProductId + "")) {
                                            selected = true;
                                            break;
                                        }
                                    } while (favourites2.moveToNext());
                                }
                            } else {
                                selected = false;
                            }
                            wishList.setSelected(selected);
                            wishLists.add(wishList);
                        }
                    }
                    // The callback is invoked even when there are no local lists. In that case
                    // wishLists is left as it was.
                    wishListCallback.onItemSelected(selectedProductId, selectedProduct);

                }
            }
        });

        // The same row view is returned whether it was inflated or recycled, now bound to this
        // position.
        return rowView;
    }
}
