/*
 * Loads offer products for the saved city from the server in pages of twenty and shows them in a
 * list whose rows let the user add items and change quantities. onCreate reads the city id from
 * shared preferences, then onCreateView resets the paging state and starts a FetchProductsTask.
 * That task fetches on a background thread and parses the JSON into Product objects, which it
 * appends to the static offerProducts list. The first response builds a ProductAdapter over that
 * list and later responses only notify it, while a scroll listener set after each response starts
 * the next page when the last row comes into view. Products with children show one chosen child,
 * which a child picker screen can change through onActivityResult.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.ChildProductsActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.data2.Product;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment {

    private static final String TAG = OffersFragment.class.getSimpleName();
    /**
     * This list is static, so its items outlive a single fragment instance. Each fetch appends to
     * it, and each new view clears it before its first fetch.
     */
    private static ArrayList<Product> offerProducts = new ArrayList<Product>();
    // Shared preferences of the app
    SharedPreferences preferences;
    // Host activity listener
    private PositionCallback listener;
    // global context
    static Context appContext;

    /**
     * Static, so the task, the adapter and the scroll listener all reach the list view of the
     * latest created view.
     */
    static ListView offersList = null;
    /**
     * Host activity of the latest created view; the row's child picker click uses it to start the
     * child products screen for a result.
     */
    static Activity activity;
    /**
     * Replaced by each new ProductAdapter and used by getView to load each row's picture.
     */
    static ImageLoader imageLoader;
    SharedPreferences.Editor preferencesEditor;
    /**
     * Row being bound by the most recent getView call; it is set at the start of each call.
     */
    private static View currentRow = null;

    /**
     * Paging window sent as startIndex and endIndex; it starts at 0 to 20 and the scroll listener
     * moves it forward by twenty per load.
     */
    int startIndex = 0;
    int endIndex = 20;
    /**
     * Total number of offer products reported by the server in the last response; the scroll
     * listener stops loading once the list grows past it.
     */
    int totalCount = 0;
    /**
     * True while a load-more fetch is running; it blocks further load requests and tells
     * handleResponse to notify the existing adapter instead of creating one.
     */
    boolean isLoadingMore = false;
    /**
     * Set once the server returns an empty products array, after which scrolling starts no more
     * fetches.
     */
    boolean reachedEnd = false;
    /**
     * Holder of the row whose child picker was last tapped.
     */
    static ProductViewHolder selectedHolder;
    /**
     * Static adapter over offerProducts, used by later pages and by onActivityResult to reach the
     * products.
     */
    static ProductAdapter adapter;
    /**
     * Shown for every fetch in onPreExecute and dismissed at the end of handleResponse.
     */
    private ProgressDialog progressDialog;
    private String param1;
    private String param2;
    /**
     * Read from preferences in onCreate, which runs before onCreateView, so the first fetch
     * already has it.
     */
    private String cityId;

    /**
     * Method to fetch products from server and load products into list
     */
    public class FetchProductsTask extends AsyncTask {

        /**
         * Runs on the background thread. The varargs parameter is not read, because the request is
         * built from the fragment's current paging fields and city id, and the client's response
         * is returned unchanged.
         */
        protected ApiResponse fetchProducts(HashMap<String, String>... parent) {
            // Request the offer products of the current page for the selected city
            HashMap<String, String> reData = new HashMap<>();
            // Sent as strings, so the first page sends startIndex "0" and endIndex "20".
            reData.put("startIndex", startIndex + "");
            reData.put("endIndex", endIndex + "");
            reData.put("offers", "yes");
            reData.put("cityId",cityId);

            // The client is built from the host activity, so getActivity() must still be non-null
            // when the background work runs.
            ApiClient ac = new ApiClient(getActivity());
            ApiResponse res = ac.getProducts(reData);

            Log.e(TAG,res.body.toString());
            return res;
        }

        /**
         * Runs on the main thread and parses a body like {"totalCount": n, "products": [...]} into
         * Product objects appended to offerProducts. Any parse failure inside the try stops the
         * loop, but products added before it stay in the list, and the adapter and scroll listener
         * steps below still run.
         */
        protected void handleResponse(ApiResponse raw_result) {

            Log.d(TAG, raw_result.body.toString());
            JSONArray productsArrayObj = null;

            if (raw_result != null) {
                try {

                    // The body is turned into a string and parsed again, so it must hold a JSON
                    // object; a JSON array or plain text throws and is caught below.
                    JSONObject jsonObject = new JSONObject(raw_result.body.toString());

                    Log.d(TAG, "Response: " + raw_result.body.toString().toString());

                    // Only logs the top level keys for debugging; nothing depends on them.
                    Iterator<?> keys = jsonObject.keys();

                    while (keys.hasNext()) {
                        String newKey = keys.next().toString();
                        Log.d(TAG, "JSON Key : " + newKey);

                    }

                    // Both totalCount and products are required; if either is missing, getInt or
                    // getJSONArray throws and no product from this page is added.
                    totalCount = jsonObject.getInt("totalCount");

                    Log.d(TAG, "Total Count: " + totalCount);

                    productsArrayObj = jsonObject.getJSONArray("products");

                    Log.d(TAG, "JSON ARRAY SIZE : " + productsArrayObj.length());

                    /* Checking whether results size is zero or not */
                    if (productsArrayObj.length() == 0) {
                        // An empty page marks the end of the data, and the loop below then adds
                        // nothing.
                        reachedEnd = true;

                    }

                    // Iterate through products and add them to the respective lists
                    for (int i = 0; i < productsArrayObj.length(); i++) {
                        // Each product object needs every field read below except brand; a missing
                        // or non numeric one throws, which aborts this product and the rest of the
                        // page.
                        JSONObject productObj = productsArrayObj.getJSONObject(i);

                        Log.d(TAG, "Product JSON : " + productObj.toString());

                        Product prod = new Product();

                        // Brand is optional: its failure is caught here, so the product is still
                        // built without a sub category.
                        try {
                            prod.setSubCategory(productObj.getString("brand"));
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                        prod.setShortDescription(productObj
                                .getString("name"));
                        // Fields are kept in Product setters that getView reads back:
                        // regular_price goes into category and is parsed as the struck-through
                        // price, is_discounted into index, img into entity id, product_id into
                        // review count, delivery_time into image url and childCount into stock
                        // status.
                        prod.setCategory(productObj.getString("regular_price"));
                        // final_price and offer_discount are read as strings and parsed, so "120"
                        // becomes 120.0; a non numeric string throws NumberFormatException, which
                        // the outer catch handles.
                        prod.setPrice(new Double(productObj.getString("final_price")));
                        prod.setSpecialPrice(new Double(productObj.getString("offer_discount")));
                        prod.setThumbnail(productObj.getString("category_ids"));
                        prod.setTagsJson(productObj.getJSONArray("category_ids").toString());
                        // Sets the special price a second time from the numeric value, so this
                        // value is the one kept.
                        prod.setSpecialPrice(productObj.getDouble("offer_discount"));
                        prod.setIndex(productObj.getInt("is_discounted"));
                        prod.setEntityId(productObj.getString("img"));
                        prod.setReviewCount(productObj.getInt("product_id"));
                        prod.setImageUrl(productObj.getString("delivery_time"));
                        // A stock status above zero later makes getView show a child instead of
                        // the product itself.
                        prod.setStockStatus(productObj.getInt("childCount"));

                        // Checking if sub products exist
                        if(productObj.getInt("childCount")>0){
                            // Children are read only when childCount is above zero; the childs
                            // array is then required and each entry is parsed with the parent's
                            // fields plus cweightvalue.
                            JSONArray childProductsObj=productObj.getJSONArray("childs");
                            ArrayList<Product> child_products=new ArrayList<>();
                            new Product();
                            for(int j=0;j<childProductsObj.length();j++){
                                Product child=new Product();


                                JSONObject childObj=childProductsObj.getJSONObject(j);

                                // Brand is optional for children too.
                                try {
                                    child.setSubCategory(childObj.getString("brand"));
                                } catch (Exception je) {
                                    je.printStackTrace();
                                }
                                child.setShortDescription(childObj.getString("name"));
                                child.setCategory(childObj.getString("regular_price"));
                                child.setPrice(new Double(childObj.getString("final_price")));
                                child.setSpecialPrice(new Double(childObj.getString("offer_discount")));
                                child.setThumbnail(childObj.getString("category_ids"));
                                child.setTagsJson(childObj.getJSONArray("category_ids").toString());
                                child.setSpecialPrice(childObj.getDouble("offer_discount"));
                                child.setIndex(childObj.getInt("is_discounted"));
                                child.setEntityId(childObj.getString("img"));
                                child.setReviewCount(childObj.getInt("product_id"));
                                // cweightvalue is optional; it becomes the stock text that getView
                                // shows as the selected child's label.
                                try{
                                    child.setStockText(childObj.getString("cweightvalue"));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                child.setImageUrl(childObj.getString("delivery_time"));
                                child_products.add(child);
                            }
                            // The child list is kept on the parent, and getView picks one of its
                            // entries by the parent's selected index.
                            prod.setChildren(child_products);
                            Log.d(TAG,"Childs: " + productObj.getString("name") + " : "+child_products.size());

                        }

                        // Adding product to all products list
                        offerProducts.add(prod);

                    }

                } catch (Exception e) {
                    // Catches JSON and number errors alike, so a bad response leaves offerProducts
                    // with whatever was added before the failure.
                    e.printStackTrace();

                }

                Log.d(TAG, "Products List size is : " + offerProducts.size());

                // The first page creates the adapter over the shared offerProducts list itself, so
                // later pages only need notifyDataSetChanged to show appended items.
                if (isLoadingMore != true) {
                    adapter = new ProductAdapter(getActivity(), offerProducts);
                    offersList.setAdapter(adapter);
                } else {
                    // Cleared here so the scroll listener may request the next page.
                    isLoadingMore = false;
                    adapter.notifyDataSetChanged();
                }

                // Adding scroll listener for loading more products on scrolling down
                offersList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    // Only scroll position matters for paging, so state changes are ignored.
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        Log.d(TAG, "Product list size :" + offerProducts.size() + " : " + totalItemCount + " : " + totalCount);
                        // Loads more when the last row is visible, no load is running, the end has
                        // not been reached and the list is no larger than totalCount. With 20
                        // rows, the first visible at 12 and 8 visible, 12 + 8 equals 20, so a load
                        // starts. This listener is replaced after every response.
                        if (((firstVisibleItem + visibleItemCount) == totalItemCount) && isLoadingMore != true && (offerProducts.size() <= totalCount) && reachedEnd != true) {
                            Log.d(TAG, "Load More before : " + startIndex + " : " + endIndex);
                            // The window moves from 0–20 to 21–40 on the first load, then forward
                            // by twenty each time, e.g. to 41–60.
                            if (startIndex == 0) {
                                startIndex = 21;
                            } else {
                                startIndex = startIndex + 20;
                            }
                            endIndex = endIndex + 20;
                            isLoadingMore = true;
                            Log.d(TAG, "Load More after: " + startIndex + " : " + endIndex);

                            // Starts the next page; its response appends to offerProducts and
                            // notifies the adapter because isLoadingMore is now true.
                            new FetchProductsTask().execute(new HashMap[0]);
                        }
                    }
                });

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }

            super.onPostExecute(raw_result);
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask type passes an Object array, which is cast to the HashMap array
            // given to execute.
            ApiResponse res = fetchProducts((HashMap[]) params);
            return res;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Once the fragment is detached getActivity() returns null, and building the adapter
            // needs an activity, so the response is dropped.
            if (getActivity() == null) {
                return;
            }
            ApiResponse res = (ApiResponse) o;
            handleResponse(res);
        }

        @Override
        protected void onPreExecute() {
            // Blocking dialog shown on each fetch, including loads of later pages.
            progressDialog = ProgressDialog.show(getActivity(), "", "Loading Products");
            super.onPreExecute();
        }
    }


    public OffersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reference view to root layout
        View fragment = inflater.inflate(R.layout.fragment_offers, container, false);
        // Setting the context of the fragment
        appContext = getActivity().getApplicationContext();
        // Stored statically for the row click handlers, which have no fragment reference.
        activity = getActivity();
        offersList = (ListView) fragment.findViewById(R.id.offersList);

        // Every new view clears the static list and starts a fetch from the first paging window.
        offerProducts.clear();
        // Each view restarts from the first page window with a cleared static list, so the first
        // response builds a new adapter.
        startIndex = 0;
        endIndex = 20;
        reachedEnd = false;
        isLoadingMore = false;
        new OffersFragment.FetchProductsTask().execute(new HashMap[0]);
        return fragment;

    }

    /**
     * Static adapter binding each Product to a detailslist row; it keeps the list object it was
     * given, so additions to offerProducts show after notifyDataSetChanged.
     */
    private static class ProductAdapter extends BaseAdapter {

        private List<Product> products;
        private Activity activity;

        public ProductAdapter(Activity context, List<Product> products) {
            this.activity = context;
            this.products = products;
            // Each new adapter replaces the shared static image loader.
            imageLoader=new ImageLoader(activity.getApplicationContext());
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
            // Positions serve as ids, so ids shift when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            currentRow = convertView;
            ProductViewHolder holder = null;

            // A recycled row already carries its view holder as its tag; only new rows are
            // inflated and looked up.
            if (currentRow == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                currentRow = inflater.inflate(R.layout.detailslist, null);

                //Reference views from vh layout

                holder=new ProductViewHolder();

                holder.productName = (TextView) currentRow.findViewById(R.id.productName);
                holder.currentPrice = (TextView) currentRow.findViewById(R.id.currentPrice);
                holder.regularPrice = (TextView) currentRow.findViewById(R.id.regularPrice);
                holder.itemPic = (ImageView)currentRow.findViewById(R.id.itemPic);
                holder.addItem = (ImageView)currentRow.findViewById(R.id.addItem);
                holder.minusPlusLayout = (LinearLayout)currentRow.findViewById(R.id.minusPlusLL);
                holder.productSpinner = (LinearLayout)currentRow.findViewById(R.id.productSpinner);
                holder.selectedChildProduct = (TextView)currentRow.findViewById(R.id.selectedChildProduct);
                holder.quantityText = (TextView)currentRow.findViewById(R.id.cNumber);
                holder.plusIcon = (ImageView)currentRow.findViewById(R.id.plusIV);
                holder.minusIcon = (ImageView)currentRow.findViewById(R.id.minusIV);
                holder.deliveryStatus = (LinearLayout)currentRow.findViewById(R.id.deliveryStatus);

                // Storing the holder as the tag lets recycled rows skip the findViewById calls.
                currentRow.setTag(holder);

            } else {
                // Recycling
                holder = (ProductViewHolder) currentRow.getTag();

            }

            // Stock status holds the child count, so zero shows the product itself and any other
            // value shows its selected child.
            Product p=products.get(position);


            //Setting product item layouts
            if(p.getStockStatus()==0){

                holder.selectedChildProduct.setText(p.getStockText());
                // A min quantity of 1 marks an item already added: the row shows the minus and
                // plus controls with the quantity kept in sort order; otherwise only the add
                // button shows.
                if(p.getMinQty()==1) {
                    holder.addItem.setVisibility(View.GONE);
                    holder.minusPlusLayout.setVisibility(View.VISIBLE);
                    holder.quantityText.setText(""+p.getSortOrder());
                } else{
                    holder.addItem.setVisibility(View.VISIBLE);
                    holder.minusPlusLayout.setVisibility(View.GONE);
                }
                holder.currentPrice.setText("Rs. " + p.getPrice());

                // An index of 1, filled from is_discounted, shows the regular price struck
                // through, so a stored "150" is shown as "Rs. 150.00"; the category value must
                // parse as a number.
                if (p.index == 1)
                {
                    holder.regularPrice.setText("Rs. " + String
                            .format("%.2f", new Double(p.getCategory())));
                    holder.regularPrice.setVisibility(View.VISIBLE);
                    holder.regularPrice.setPaintFlags(holder.regularPrice
                            .getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);

                }
                else
                {
                    holder.regularPrice.setVisibility(View.GONE);
                }

                // The delivery status view appears only when the image url value, which the fetch
                // fills from delivery_time, is non-null.
                if(p.getImageUrl()==null) {
                    holder.deliveryStatus.setVisibility(View.GONE);
                } else {
                    holder.deliveryStatus.setVisibility(View.VISIBLE);
                }
                // Buttons are tagged with the holder under the productName id and the position
                // under the currentPrice id. Listeners and tags are set again on every bind, so a
                // recycled row's buttons act on the product it now shows.
                holder.plusIcon.setTag(R.id.productName,holder);
                holder.plusIcon.setTag(R.id.currentPrice,position);
                holder.plusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ProductViewHolder vh=(ProductViewHolder)v.getTag(R.id.productName);
                            int position=(int)v.getTag(R.id.currentPrice);
                            Product p=products.get(position);
                            // Plus raises the quantity by one with no upper limit, so 2 becomes 3,
                            // and updates the row's text directly.
                            int currentOrders=p.getSortOrder();
                            currentOrders=currentOrders+1;
                            Log.d(TAG, "Quantity: "+currentOrders);
                            p.setSortOrder(currentOrders);
                            vh.quantityText.setText(""+currentOrders);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                holder.minusIcon.setTag(R.id.productName,holder);
                holder.minusIcon.setTag(R.id.currentPrice,position);

                holder.minusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {ProductViewHolder vh=(ProductViewHolder)v.getTag(R.id.productName);
                            int position=(int)v.getTag(R.id.currentPrice);

                            Product p=products.get(position);
                            int currentOrders=p.getSortOrder();

                            // Minus stops at zero: a quantity of 0 stays 0 and the row keeps
                            // showing its minus and plus controls.
                            if(currentOrders>0) {
                                currentOrders = currentOrders - 1;
                                Log.d(TAG,"Quantity: "+currentOrders);
                                p.setSortOrder(currentOrders);
                                vh.quantityText.setText("" + currentOrders);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                holder.addItem.setTag(R.id.productName,holder);
                holder.addItem.setTag(R.id.currentPrice,position);
                holder.addItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ProductViewHolder vh=(ProductViewHolder)v.getTag(R.id.productName);
                            int position=(int)v.getTag(R.id.currentPrice);
                            Product p=products.get(position);

                            vh.addItem.setVisibility(View.GONE);
                            vh.minusPlusLayout.setVisibility(View.VISIBLE);
                            // Adding marks the item added and sets its quantity to 1, which
                            // matches what getView shows on later binds.
                            p.setMinQty(1);
                            p.setSortOrder(1);
                            vh.quantityText.setText("1");
                        } catch (Exception e){e.printStackTrace();}
                    }
                });

                // Products without children have no child picker; INVISIBLE keeps its space in the
                // row.
                holder.productSpinner.setVisibility(View.INVISIBLE);

            } else {

                Product childproduct = null;
                // A selected index of -1 means no child was chosen yet, so the first child is
                // shown; getChildren must then hold at least one entry.
                if (p.getSelectedIndex() == -1) {
                    childproduct = p.getChildren().get(0);
                } else {
                    childproduct = p.getChildren().get(p.getSelectedIndex());
                }

                // Storing 0 makes the tags below and later binds address that same first child.
                if(p.getSelectedIndex()==-1){
                   p.setSelectedIndex(0);
                }

                // The row shows the chosen child's label, price and quantity, while the name and
                // picture below come from the parent.
                holder.selectedChildProduct.setText(childproduct.getStockText());
                if (childproduct.getMinQty() == 1) {
                    holder.addItem.setVisibility(View.GONE);
                    holder.minusPlusLayout.setVisibility(View.VISIBLE);
                    holder.quantityText.setText("" + childproduct.getSortOrder());
                } else {
                    holder.addItem.setVisibility(View.VISIBLE);
                    holder.minusPlusLayout.setVisibility(View.GONE);
                }

                holder.currentPrice.setText("Rs. " + childproduct.getPrice());

                if (childproduct.index == 1) {
                    holder.regularPrice.setText("Rs. " + String
                            .format("%.2f", new Double(childproduct.getCategory())));
                    holder.regularPrice.setVisibility(View.VISIBLE);
                    holder.regularPrice.setPaintFlags(holder.regularPrice
                            .getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);

                } else {
                    holder.regularPrice.setVisibility(View.GONE);
                }

                holder.plusIcon.setTag(R.id.productName,holder);
                holder.plusIcon.setTag(R.id.currentPrice,position);
                // The child index is also tagged under the cNumber id, so the buttons act on the
                // child selected at bind time; a new selection reaches them only after a rebind.
                holder.plusIcon.setTag(R.id.cNumber,p.getSelectedIndex());
                holder.plusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ProductViewHolder vh=(ProductViewHolder)v.getTag(R.id.productName);
                            int position=(int)v.getTag(R.id.currentPrice);
                            Product p=products.get(position);
                            Product child=p.getChildren().get((int)v.getTag(R.id.cNumber));
                            int currentOrders=child.getSortOrder();
                            currentOrders=currentOrders+1;
                            Log.d(TAG, "Quantity: "+currentOrders);
                            child.setSortOrder(currentOrders);
                            vh.quantityText.setText(""+currentOrders);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                holder.minusIcon.setTag(R.id.productName,holder);
                holder.minusIcon.setTag(R.id.currentPrice,position);
                holder.minusIcon.setTag(R.id.cNumber,p.getSelectedIndex());

                holder.minusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {ProductViewHolder vh=(ProductViewHolder)v.getTag(R.id.productName);
                            int position=(int)v.getTag(R.id.currentPrice);
                            Product p=products.get(position);
                            Product child=p.getChildren().get((int)v.getTag(R.id.cNumber));
                            int currentOrders=child.getSortOrder();

                            if(currentOrders>0) {
                                currentOrders = currentOrders - 1;
                                Log.d(TAG,"Quantity: "+currentOrders);
                                child.setSortOrder(currentOrders);
                                vh.quantityText.setText("" + currentOrders);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                holder.addItem.setTag(R.id.productName,holder);
                holder.addItem.setTag(R.id.currentPrice,position);
                // Adding sets the selected child's min quantity and quantity, not the parent's.
                holder.addItem.setTag(R.id.cNumber,p.getSelectedIndex());

                holder.addItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ProductViewHolder vh=(ProductViewHolder)v.getTag(R.id.productName);
                            int position=(int)v.getTag(R.id.currentPrice);
                            Product p=products.get(position);
                            Product child=p.getChildren().get((int)v.getTag(R.id.cNumber));
                            vh.addItem.setVisibility(View.GONE);
                            vh.minusPlusLayout.setVisibility(View.VISIBLE);
                            child.setMinQty(1);
                            child.setSortOrder(1);
                            vh.quantityText.setText("1");
                        } catch (Exception e){e.printStackTrace();}
                    }
                });

                holder.productSpinner.setVisibility(View.VISIBLE);
                holder.productSpinner.setTag(R.id.productName,holder);
                holder.productSpinner.setTag(R.id.currentPrice,position);
                // The cNumber tag here holds the adapter itself, not a child index.
                holder.productSpinner.setTag(R.id.cNumber,this);
                holder.productSpinner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Records the tapped row's holder and opens the child products screen
                            // with request code 1, passing the product and its position, which
                            // onActivityResult reads back from the returned extras.
                            selectedHolder=(ProductViewHolder)v.getTag(R.id.productName);
                            int index=(int)v.getTag(R.id.currentPrice);
                            Product p=products.get(index);
                            Log.d(TAG,"Child products count is : "+p.getChildren().size());
                            Intent goToChild=new Intent(OffersFragment.activity, ChildProductsActivity.class);
                            goToChild.putExtra("product",p);
                            goToChild.putExtra("position",index);
                            OffersFragment.activity.startActivityForResult(goToChild,1);
                        } catch (Exception e){e.printStackTrace();}
                    }
                });
            }
            // Runs for both row kinds; the picture url is the entity id that the fetch filled from
            // img.
            imageLoader.display(p.getEntityId(),holder.itemPic,activity);
            holder.productName.setText(p.getShortDescription());
            return currentRow;
        }

    }

    /**
     * Caches one row's views so getView and the click handlers can update them without searching
     * the layout again.
     */
    private static class ProductViewHolder {
        //Reference views from vh layout
        public android.widget.TextView productName;
        public android.widget.TextView currentPrice;
        public android.widget.TextView regularPrice;
        public ImageView itemPic;
        public ImageView addItem;
        public ImageView plusIcon;
        public ImageView minusIcon;
        public LinearLayout minusPlusLayout;
        public LinearLayout productSpinner;
        public TextView selectedChildProduct;
        public TextView quantityText;
        public LinearLayout deliveryStatus;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PositionCallback, or attaching fails with a RuntimeException.
        if (context instanceof PositionCallback) {
            listener = (PositionCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        // Preferences named ZIPIN are opened in private mode, and the editor is kept for later
        // writes.
        preferences = getActivity().getSharedPreferences(
                "ZIPIN", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // A city id of "1" is used when none has been saved.
        cityId = preferences.getString("cityId", "1");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only a successful result is handled and the request code is not checked, so any OK
        // result here must carry the product and position extras.
        if (resultCode == Activity.RESULT_OK) {
            Product childProduct = (Product)imageReturnedIntent.getSerializableExtra("SelectedProduct");
            int position=imageReturnedIntent.getIntExtra("position",-1);
            int selectedChildIndex=imageReturnedIntent.getIntExtra("SelectedChildProductPosition",-1);
            // A child index of -1 means none was chosen, so the current selection stays; otherwise
            // the product at the returned position gets the new index, and the refresh shows that
            // child.
            if(selectedChildIndex!=-1){
                adapter.products.get(position).setSelectedIndex(selectedChildIndex);
            }
            // Refreshing rebinds every visible row, which re-reads each product's selected index
            // and re-tags its buttons.
            adapter.notifyDataSetChanged();
            Log.d(TAG,"onActivityResult: "+position+" : "+childProduct.getStockText()+" : "+childProduct.getReviewCount());
        }
    }
}
