/*
 * Shows a product's variants as a list and a radio group and returns the chosen one to the calling
 * activity. onCreate reads a Product and a position from the starting intent. If the stock status
 * is positive, it fills the list and adds one radio button per child; otherwise it adds a single
 * button for the product itself. Checking a radio button or tapping a list row builds a result
 * intent with the selected product, its index and the passed-in position, sets it on this activity
 * or its parent, and finishes. Touching outside the window also finishes, without setting a
 * result.
 */
package com.app.zipin.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.data2.Product;

import java.util.ArrayList;

public class ChildProductsActivity extends AppCompatActivity {
    private static final String TAG = ChildProductsActivity.class.getSimpleName();
    /**
     * Starts empty and is replaced by the product's children only when the stock status is
     * positive; both listeners treat an empty list as selecting the product itself.
     */
    public ArrayList<Product> childProducts = new ArrayList<>();
    ChildProductAdapter adapter;
    ListView listView;
    Product product;
    RadioGroup radioGroup;
    int sdkInt;
    TextView valueText;
    Typeface typeface;

    /**
     * Position passed in by the caller under "position" and sent back unchanged in every result.
     */
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child_products);
        setFinishOnTouchOutside(true);


        typeface = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Light.otf");

        radioGroup = (RadioGroup) findViewById(R.id.productsRadioGroup);

        valueText = (TextView) findViewById(R.id.value);
        valueText.setTypeface(typeface);

        // Registered before any buttons are added; it fires on each check change in the group.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int position) {
                // The checked button id is used as an index into childProducts, which holds
                // because each child button gets setId(i) with its list index. The parameter named
                // position shadows the field, so the field is read through
                // ChildProductsActivity.this.position below.
                position = radioGroup.getCheckedRadioButtonId();

                Intent intent = new Intent();
                if (childProducts.size() > 0) {
                    Log.d(TAG, position + " : " + childProducts.get(position).getShortDescription());
                    RadioButton rb = (RadioButton) findViewById(position);
                    intent.putExtra("SelectedChildProductPosition", position);
                    intent.putExtra("SelectedProduct", childProducts.get(position));
                } else {
                    intent.putExtra("SelectedProduct", product);
                }


                intent.putExtra("position", ChildProductsActivity.this.position);

                // The result goes to the parent activity when one exists, otherwise to this one.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    getParent().setResult(Activity.RESULT_OK, intent);
                }

                finish();
            }
        });

        // Any exception here, such as a missing product extra, is only printed; the activity stays
        // open with whatever views were already built.
        try {

            product = (Product) getIntent().getSerializableExtra("product");
            position = getIntent().getIntExtra("position", 0);
            Log.d(TAG, "count in child products: " + product.getStockStatus());

            listView = (ListView) findViewById(R.id.productChildsListView);

            if (product.getStockStatus() > 0) {
                childProducts = product.getChildren();


                adapter = new ChildProductAdapter(this,childProducts);
                listView.setAdapter(adapter);

                // Same result logic as the radio listener, but the index comes straight from the
                // clicked row.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Log.d(TAG,"Clicked: "+position);
                        Intent intent = new Intent();
                        if (childProducts.size() > 0) {
                            Log.d(TAG, position + " : " + childProducts.get(position).getShortDescription());
                            intent.putExtra("SelectedChildProductPosition", position);
                            intent.putExtra("SelectedProduct", childProducts.get(position));
                        } else {
                            intent.putExtra("SelectedProduct", product);
                        }


                        intent.putExtra("position", ChildProductsActivity.this.position);

                        if (getParent() == null) {
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            getParent().setResult(Activity.RESULT_OK, intent);
                        }

                        finish();

                    }
                });

                // One radio button per child; its id equals the child's index, so the checked id
                // maps back to childProducts.
                for (int i = 0; i < childProducts.size(); i++) {
                    Product tempProduct = childProducts.get(i);
                    RadioButton rb = new RadioButton(getApplicationContext());

                    rb.setText(tempProduct.getStockText() + " (Rs. " + tempProduct.getPrice() + " )");
                    rb.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                    rb.setId(i);
                    rb.setPadding(0, 30, 0, 30);

                    // Button tint: dark grey when unchecked, rgb(23, 183, 159) when checked.
                    ColorStateList colorStateList = new ColorStateList(
                            new int[][]{

                                    new int[]{-android.R.attr.state_checked}, // unchecked
                                    new int[]{android.R.attr.state_checked}  // checked
                            },
                            new int[]{
                                    Color.DKGRAY,
                                    Color.rgb(23, 183, 159)


                            }
                    );

                    // The tint is applied only when sdkInt is at least Lollipop, the level at
                    // which setButtonTintList exists.
                    if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                        rb.setButtonTintList(colorStateList);//set the color tint list

                    }
                    radioGroup.addView(rb);
                }
            } else {

                // Single button for a product without children. It has no explicit id, and
                // checking it sends back the product itself because childProducts is still empty.
                RadioButton rb = new RadioButton(getApplicationContext());
                Log.e("==========", "============" + product.getStockText());

                rb.setText(product.getStockText() + " (Rs. " + product.getPrice() + " )");
                rb.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                rb.setPadding(0, 30, 0, 30);

                ColorStateList colorStateList = new ColorStateList(
                        new int[][]{

                                new int[]{-android.R.attr.state_checked}, // unchecked
                                new int[]{android.R.attr.state_checked}  // checked
                        },
                        new int[]{
                                Color.DKGRAY,
                                Color.rgb(23, 183, 159)


                        }
                );

                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                    rb.setButtonTintList(colorStateList);//set the color tint list

                }
                radioGroup.addView(rb);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true after finishing so that ACTION_OUTSIDE is consumed; other events get the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "Inside on touch event ...." + event.getAction());
        if (event.ACTION_OUTSIDE == event.getAction()) {
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }




    /**
     * Adapter for the list: one row per child showing stock text and price, using the activity's
     * typeface.
     */
    public class ChildProductAdapter extends BaseAdapter {
        private Activity activity;
        private ArrayList products;
        private LayoutInflater inflater = null;
        private Product product;
        int position = 0;
        public ChildProductAdapter(Activity activity, ArrayList products) {
            super();
            this.activity = activity;
            this.products = products;
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public int getCount() {
            // Reports at least one row, so an empty list still shows a single row that getView
            // leaves without text.
            return products.size()<=0 ? 1 : products.size();
        }

        /**
         * Returns the index itself rather than a product; the click listener reads childProducts
         * directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder{

            public TextView quantityText,priceText;

        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            final ChildProductAdapter.ViewHolder holder;
            Log.d(TAG,"Inside get view ..."+products.size() +" : "+position  );

            // On first use it inflates the row and caches both text views in a ViewHolder set as
            // the tag; recycled rows reuse that holder.
            if(convertView==null){
                vi = inflater.inflate(R.layout.child_products_layout, null);
                holder = new ChildProductAdapter.ViewHolder();
                holder.quantityText = (TextView)vi.findViewById(R.id.quantityTV);
                holder.priceText = (TextView)vi.findViewById(R.id.priceTV);
                holder.quantityText.setTypeface(typeface);
                holder.priceText.setTypeface(typeface);
                vi.setTag(holder);
            } else {
                holder = (ChildProductAdapter.ViewHolder) vi.getTag();
            }


            if (products.size() <= 0){
                Log.d(TAG,"Data is null");
            } else {
                product = null;
                // products is a raw ArrayList, so each item is cast to Product here.
                product = (Product) products.get(position);
                Log.d(TAG,"Product Details: "+product.getStockText());
                holder.quantityText.setText(product.getStockText());
                holder.priceText.setText("Rs. "+product.getPrice());

            }

            return vi;
        }
    }
}
