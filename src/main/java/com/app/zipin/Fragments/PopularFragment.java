/*
 * Shows a list of products in a ListView and lets the user set a count for each one, or for one of
 * a product's child items. onCreate opens the "ZIPIN" preferences and their editor. onCreateView
 * builds a ProductAdapter over the fragment's own product list, stores screen code 4 and pushes
 * the fragment on ScreenStack. The adapter binds each row either from the product itself or from
 * its chosen child, and wires plus, minus and add buttons that change counts held in the Product
 * objects. A child picker opens ChildProductsActivity, and onActivityResult writes the returned
 * child index back and redraws the list.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.app.zipin.R;
import com.app.zipin.data2.Product;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.util.FilterState;
import com.app.zipin.util.ScreenStack;

import java.util.ArrayList;
import java.util.List;

/**
 * The host must implement PositionCallback; onAttach enforces this by throwing otherwise.
 */
public class PopularFragment extends Fragment {

    private static final String logTag = PopularFragment.class.getSimpleName();
    Activity activity;
    private String firstArgument;
    private String secondArgument;
    SharedPreferences.Editor editor;
    Context context;
    SharedPreferences preferences;
    private String cityId;
    ListView listView = null;
    /**
     * The adapter gets this same list object in onCreateView, so items added here show up after
     * notifyDataSetChanged without giving the adapter a new list.
     */
    private ArrayList<Product> products = new ArrayList<Product>();
    int currentPosition = 0;
    int pageSize = 50;
    int pageOffset = 0;
    boolean isLoading = false;
    boolean isDataLoaded = false;
    private List<Object> pendingItems = new ArrayList<Object>();
    /**
     * Static, so every instance of this fragment shares it; getView overwrites it with the row it
     * is binding and returns it.
     */
    private static View recycledView = null;
    private PositionCallback listener;
    /**
     * Set by the child-picker click to the holder of the row that opened ChildProductsActivity.
     */
    FilterState selectedHolder;
    ImageLoader imageLoader;
    ProductAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popular, container, false);
        context = getActivity().getApplicationContext();
        activity = getActivity();
        listView = (ListView) view.findViewById(R.id.popularList);
        adapter = new ProductAdapter();
        adapter.products = products;
        adapter.activity = activity;
        adapter.parentFragment = this;
        listView.setAdapter(adapter);
        // The editor is created in onCreate, which runs before onCreateView, so this commit relies
        // on that order; 4 is the code this fragment stores under "current_fragmet" and also
        // passes to ScreenStack.
        editor.putInt("current_fragmet", 4).commit();
        ScreenStack.getInstance().push(this, 4, null, false, "Popular");
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        getActivity();
        // Any result other than RESULT_OK, such as a cancel where data may be null, leaves the
        // list untouched.
        if (responseCode != Activity.RESULT_OK) {
            return;
        }
        Product product = (Product) data.getSerializableExtra("SelectedProduct");
        int position = data.getIntExtra("position", -1);
        // A missing child index reads as -1 and leaves the stored index alone; otherwise, for
        // example, position 3 with child 2 sets row 3's selected index to 2, so the next getView
        // for row 3 shows child 2's price and stock text.
        int selectedIndex = data.getIntExtra("SelectedChildProductPosition", -1);
        if (selectedIndex != -1) {
            adapter.products.get(position).setSelectedIndex(selectedIndex);
        }
        // Redraws the visible rows so getView rebinds them from the updated selected index.
        adapter.notifyDataSetChanged();

        // The returned product is read only for this log line; the list keeps its own Product
        // objects.
        Log.d(logTag, "onActivityResult: " + position + " : " + product.getStockText() + " : " + product.getReviewCount());

    }

    /**
     * products, activity and parentFragment must be set before the adapter is attached, as
     * onCreateView does; getView also reads parentFragment.imageLoader and
     * parentFragment.activity.
     */
    private class ProductAdapter extends BaseAdapter {

        private List<Product> products;
        private Activity activity;
        PopularFragment parentFragment;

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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FilterState holder;
            recycledView = convertView;
            // A null convertView means no row can be reused, so the layout is inflated and each
            // child view is looked up once into a FilterState kept in the tag; a recycled row
            // takes its holder back from the tag and skips the lookups.
            if (recycledView == null) {
                recycledView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(
                                R.layout.detailslist,
                                null
                        );
                holder = new FilterState();
                holder.productName = (TextView) recycledView
                        .findViewById(R.id.productName);
                holder.currentPrice = (TextView) recycledView
                        .findViewById(R.id.currentPrice);
                holder.regularPrice = (TextView) recycledView
                        .findViewById(R.id.regularPrice);
                holder.itemPic = (ImageView) recycledView
                        .findViewById(R.id.itemPic);
                holder.addItem = (ImageView) recycledView
                        .findViewById(R.id.addItem);
                holder.minusPlusLL = (LinearLayout) recycledView
                        .findViewById(R.id.minusPlusLL);
                holder.productSpinner = (LinearLayout) recycledView
                        .findViewById(R.id.productSpinner);
                holder.selectedChildProduct = (TextView) recycledView
                        .findViewById(R.id.selectedChildProduct);
                holder.cNumber = (TextView) recycledView
                        .findViewById(R.id.cNumber);
                holder.plusIV = (ImageView) recycledView
                        .findViewById(R.id.plusIV);
                holder.minusIV = (ImageView) recycledView
                        .findViewById(R.id.minusIV);
                holder.deliveryStatus = (LinearLayout) recycledView
                        .findViewById(R.id.deliveryStatus);
                recycledView.setTag(holder);
            } else {
                holder = (FilterState) recycledView.getTag();
            }
            final Product product = products.get(position);

            // Stock status 0 binds the row from the product itself and hides the child picker; any
            // other value treats the product as having children and binds from the selected child.
            if (product.getStockStatus() == 0) {
                holder.selectedChildProduct.setText(product.getStockText());

                holder.currentPrice.setText("Rs. " + product.getPrice());
                // With index 1 the row also shows the struck-through regular price from
                // getCategory at two decimals, so a value of 120 shows as "Rs. 120.00"; any other
                // index hides it.
                if (product.index == 1) {
                    holder.regularPrice.setText("Rs. " + String.format("%.2f", new Double(product.getCategory())));
                    holder.regularPrice.setVisibility(View.VISIBLE);
                    holder.regularPrice.setPaintFlags(holder.regularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else
                    holder.regularPrice.setVisibility(View.GONE);

                // The delivery status block is shown only when the product has a non-null image
                // URL.
                if (product.getImageUrl() == null)
                    holder.deliveryStatus.setVisibility(View.GONE);
                else
                    holder.deliveryStatus.setVisibility(View.VISIBLE);
                // view ids double as tag keys: holder, row position and (for variants) the selected child index
                holder.plusIV.setTag(R.id.productName, holder);
                holder.plusIV.setTag(R.id.currentPrice, position);
                // Each listener reads the holder and the row position back from the view's tags
                // rather than from the bind-time variables.
                holder.plusIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            FilterState holder = (FilterState) view.getTag(R.id.productName);
                            int position = (Integer) view.getTag(R.id.currentPrice);
                            Product product = products.get(position);


                            // The sortOrder value serves as the count shown in cNumber; plus adds
                            // one with no upper bound, so 2 becomes 3.
                            int q = product.getSortOrder();
                            q++;
                            Log.d(logTag, "Quantity: " + q);
                            product.setSortOrder(q);
                            holder.cNumber.setText(q + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.minusIV.setTag(R.id.productName, holder);
                holder.minusIV.setTag(R.id.currentPrice, position);
                holder.minusIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            FilterState holder = (FilterState) view.getTag(R.id.productName);
                            int position = (Integer) view.getTag(R.id.currentPrice);
                            Product product = products.get(position);


                            int q = product.getSortOrder();
                            // The count stops at zero: 1 becomes 0, and at 0 the click returns
                            // before logging or touching the product.
                            if (q > 0)
                                q--;
                            else
                                return;
                            Log.d(logTag, "Quantity: " + q);
                            product.setSortOrder(q);
                            holder.cNumber.setText(q + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.addItem.setTag(R.id.productName, holder);
                holder.addItem.setTag(R.id.currentPrice, position);
                holder.addItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            FilterState holder = (FilterState) view.getTag(R.id.productName);
                            int position = (Integer) view.getTag(R.id.currentPrice);
                            Product product = products.get(position);


                            // Add swaps the add button for the minus/plus controls and records the
                            // product with minimum quantity 1 and a count of 1.
                            holder.addItem.setVisibility(View.GONE);
                            holder.minusPlusLL.setVisibility(View.VISIBLE);
                            product.setMinQty(1);
                            product.setSortOrder(1);
                            holder.cNumber.setText("1");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // INVISIBLE hides the picker but keeps its space in the row layout, unlike GONE.
                holder.productSpinner.setVisibility(View.INVISIBLE);
            } else {
                final Product selectedChild;
                // An index of -1 means no child has been chosen yet, so the first child is used
                // and 0 is stored, which gives the tags below a valid child index; this needs at
                // least one child.
                if (product.getSelectedIndex() == -1)
                    selectedChild = product.getChildren().get(0);
                else
                    selectedChild = product.getChildren().get(product.getSelectedIndex());
                if (product.getSelectedIndex() == -1)
                    product.setSelectedIndex(0);
                holder.selectedChildProduct.setText(selectedChild.getStockText());

                // Minimum quantity 1 marks a child that add was already tapped for, so its counter
                // shows with the stored count; otherwise the add button shows. Both branches set
                // both views because a recycled row may still show the other state.
                if (selectedChild.getMinQty() == 1) {
                    holder.addItem.setVisibility(View.GONE);
                    holder.minusPlusLL.setVisibility(View.VISIBLE);
                    holder.cNumber.setText(selectedChild.getSortOrder() + "");
                } else {
                    holder.addItem.setVisibility(View.VISIBLE);
                    holder.minusPlusLL.setVisibility(View.GONE);
                }
                holder.currentPrice.setText("Rs. " + selectedChild.getPrice());
                if (selectedChild.index == 1) {
                    holder.regularPrice.setText("Rs. " + String.format("%.2f", new Double(selectedChild.getCategory())));
                    holder.regularPrice.setVisibility(View.VISIBLE);
                    holder.regularPrice.setPaintFlags(holder.regularPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else
                    holder.regularPrice.setVisibility(View.GONE);

                holder.plusIV.setTag(R.id.productName, holder);
                holder.plusIV.setTag(R.id.currentPrice, position);
                // The child index is fixed at bind time; after a new pick, the redraw in
                // onActivityResult rebinds the row and refreshes this tag.
                holder.plusIV.setTag(R.id.cNumber, product.getSelectedIndex());
                holder.plusIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            FilterState holder = (FilterState) view.getTag(R.id.productName);
                            int position = (Integer) view.getTag(R.id.currentPrice);
                            // The count changes on the chosen child, not on the parent product, so
                            // each child keeps its own count.
                            Product product = products.get(position).getChildren().get((Integer) view.getTag(R.id.cNumber));


                            int q = product.getSortOrder();
                            q++;
                            Log.d(logTag, "Quantity: " + q);
                            product.setSortOrder(q);
                            holder.cNumber.setText(q + "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                holder.minusIV.setTag(R.id.productName, holder);
                holder.minusIV.setTag(R.id.currentPrice, position);
                holder.minusIV.setTag(R.id.cNumber, product.getSelectedIndex());
                holder.minusIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            FilterState holder = (FilterState) view.getTag(R.id.productName);
                            int position = (Integer) view.getTag(R.id.currentPrice);
                            Product product = products.get(position).getChildren().get((Integer) view.getTag(R.id.cNumber));


                            int q = product.getSortOrder();
                            if (q > 0)
                                q--;
                            else
                                return;
                            Log.d(logTag, "Quantity: " + q);
                            product.setSortOrder(q);
                            holder.cNumber.setText(q + "");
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
                    public void onClick(View view) {
                        try {
                            FilterState holder = (FilterState) view.getTag(R.id.productName);
                            int position = (Integer) view.getTag(R.id.currentPrice);
                            Product product = products.get(position).getChildren().get((Integer) view.getTag(R.id.cNumber));


                            holder.addItem.setVisibility(View.GONE);
                            holder.minusPlusLL.setVisibility(View.VISIBLE);
                            product.setMinQty(1);
                            product.setSortOrder(1);
                            holder.cNumber.setText("1");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                holder.productSpinner.setVisibility(View.VISIBLE);
                holder.productSpinner.setTag(R.id.productName, holder);
                holder.productSpinner.setTag(R.id.currentPrice, position);
                holder.productSpinner.setTag(R.id.cNumber, this);
                holder.productSpinner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Records which row's holder opened the picker before leaving the
                            // screen.
                            parentFragment.selectedHolder = (FilterState) view.getTag(R.id.productName);
                            int position = (Integer) view.getTag(R.id.currentPrice);
                            Product product = products.get(position);
                            Log.d(logTag, "Child products count is : " + product.getChildren().size());
                            Intent intent = new Intent(parentFragment.activity, ChildProductsActivity.class);
                            intent.putExtra("product", product);
                            intent.putExtra("position", position);
                            // The activity is started through the host activity with request code
                            // 1, so the host activity receives the result, not the fragment
                            // directly.
                            parentFragment.activity.startActivityForResult(intent, 1);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Both branches load the row image by the parent product's entity id.
            parentFragment.imageLoader.display(product.getEntityId(), holder.itemPic, activity);

            // The name always comes from the parent product, even when a child is shown.
            holder.productName.setText(product.getShortDescription());
            return recycledView;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PositionCallback) {
            listener = (PositionCallback) context;
        } else {
            // Attaching to a host that does not implement PositionCallback fails right away
            // instead of failing later when the listener is used.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both arguments are optional; without arguments they stay null.
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
        setHasOptionsMenu(true);
        FragmentActivity activity = getActivity();
        getActivity().getApplicationContext();
        preferences = activity.getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // When no city has been stored, "1" is used.
        cityId = preferences.getString("cityId", "1");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps no reference to the host after detach.
        listener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The screen code and the ScreenStack push happen only when the hint is false. The null
        // check covers a call that comes before onCreate has created the editor.
        if (!isVisibleToUser) {
            if (editor != null)
                editor.putInt("current_fragmet", 4).commit();
            ScreenStack.getInstance().push(this, 4, null, false, "Popular");
        }
    }

}
