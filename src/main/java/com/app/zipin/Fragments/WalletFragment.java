/*
 * Shows the stored customer's wallet as a balance line and a list of credit transactions fetched
 * from the server. onCreateView reads the customer and city ids from the "ZIPIN" preferences,
 * restyles the shared MainActivity toolbar and starts WalletLoadTask. That task shows a blocking
 * progress dialog, fetches the wallet in the background and, back on the UI thread, parses each
 * transaction into a ProductFilter in the transactions list. WalletAdapter then renders that list
 * with the typeface loaded in onCreateView. The fragment also registers itself on ScreenStack when
 * created and again whenever it is shown after being hidden.
 */
package com.app.zipin.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.ProductFilter;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ScreenStack;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment extends Fragment {

    Context context;
    Typeface typeface;
    TextView headerText,balanceText;
    LinearLayout noOrdersLayout;
    ListView listView;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Defaults to "1" when unset, but the background task rereads "cityId" itself with an empty
     * default and does not use this field.
     */
    String cityId;
    /**
     * Overwritten by getView for every row it binds, so it only holds the row currently being
     * drawn.
     */
    ProductFilter currentTransaction;
    WalletAdapter adapter;
    /**
     * Backing list for WalletAdapter; it is filled only in WalletLoadTask.onPostExecute.
     */
    ArrayList<ProductFilter> transactions=new ArrayList<ProductFilter>();
    /**
     * Read once in onCreateView; the wallet request sends this value, not a fresh preference read.
     */
    String customerId;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater inf = LayoutInflater.from(getActivity());
        View convertView = inf.inflate(R.layout.wallet_view, null);

        context=getActivity();
        typeface=new FontProvider().loadDisplayFont(context);
        prefs=getActivity().getSharedPreferences("ZIPIN", getActivity().getApplicationContext().MODE_PRIVATE);
        prefsEditor=prefs.edit();
        cityId=prefs.getString("cityId", "1");
        customerId=prefs.getString("customerid","");

        listView = (ListView)convertView.findViewById(R.id.addressList);

        noOrdersLayout=(LinearLayout)convertView.findViewById(R.id.noOrdersLayout);
        // Kept hidden until the load finds a transactions array with no entries.
        noOrdersLayout.setVisibility(View.GONE);

        headerText=(TextView)convertView.findViewById(R.id.text_1);
        balanceText=(TextView)convertView.findViewById(R.id.text_2);

        balanceText.setTypeface(typeface);
        headerText.setTypeface(typeface);

        new CartHelper().startDatabaseSync(context, "My Wallet Screen - Android");

        setupToolbar();

        // Started on every view creation; onPostExecute writes into the views inflated just above.
        new WalletLoadTask().execute();

        prefsEditor.remove("current_fragmet").commit();

        return convertView;
    }

    /**
     * Writes to static views on MainActivity, so it needs that activity's toolbar views set up and
     * this fragment attached, because getActivity() supplies the color resource.
     */
    public void setupToolbar(){

        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("Wallet");
        MainActivity.filterIcon.setVisibility(View.GONE);
        MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment on ScreenStack under the current tab index when it is created.
        ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, WalletFragment.class.getName());
    }



    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        if(!isVisibleToUser){
            ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, WalletFragment.class.getName());
            setupToolbar();
        }
    }

    class WalletLoadTask extends AsyncTask<ApiRequest, Integer, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(ApiRequest... items) {

            HashMap<String,String> map=new HashMap<String, String>();
            map.put("customerid",prefs.getString("customerid",""));

            return  new ApiClient(getActivity()).getUserData(getActivity(),customerId,"wallet",prefs.getString("cityId",""));
        }

        @Override
        protected void onPostExecute(final ApiResponse result) {
            super.onPostExecute(result);

            if (result.body != null) {
                Log.e("123456789-----","1234567890-----"+result.body.toString());

                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject(result.body.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    JSONArray jArray = null;

                    try {
                        jArray = jsonObject.getJSONObject("wallet").getJSONArray("transactions");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jArray != null) {
                        // Cleared only once a transactions array was found, so a response without
                        // one keeps the previous rows.
                        transactions.clear();
                        if (jArray.length() > 0) {
                            for (int i = 0; i < jArray.length(); i++) {

                                // Each JSON entry is stored in ProductFilter slots: size holds
                                // created_date, sortKey holds type, color holds credit_used, sku
                                // holds credit_added, category holds order_id and brand holds
                                // status.
                                ProductFilter productFilter = new ProductFilter();

                                try {
                                    productFilter.setSize(jArray.getJSONObject(i).getString("created_date"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    productFilter.setSortKey(jArray.getJSONObject(i).getString("type"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // A missing credit_used is stored as "-1", so setColor is
                                    // called with a value on both paths.
                                    productFilter.setColor(jArray.getJSONObject(i).getString("credit_used"));
                                } catch (JSONException e) {
                                    productFilter.setColor("-1");
                                    e.printStackTrace();
                                }

                                try {
                                    productFilter.setSku(jArray.getJSONObject(i).getString("credit_added"));
                                } catch (JSONException e) {
                                    productFilter.setSku("-1");
                                    e.printStackTrace();
                                }

                                try {
                                    productFilter.setCategory(jArray.getJSONObject(i).getString("order_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    productFilter.setBrand(jArray.getJSONObject(i).getString("status"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {

                                    // Read inside the loop, so the balance is rewritten once per
                                    // row with the same total and is set only when at least one
                                    // transaction exists; for example, total "150.00" shows "Rs.
                                    // 150.00".
                                    String k = jsonObject.getJSONObject("wallet").getString("credit_total");

                                    balanceText.setText("Rs. " + k);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Appends to the field list, which is cleared before this loop
                                // so a rerun of the task does not repeat rows.
                                transactions.add(productFilter);
                            }

                            if (transactions.size() > 0) {
                                noOrdersLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                // A new adapter is set on each successful load, replacing any
                                // earlier one instead of notifying it.
                                adapter = new WalletAdapter();
                                listView.setAdapter(adapter);
                            } else {
                                noOrdersLayout.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                        } else {
                            // An empty transactions array shows the empty-state layout and hides
                            // the list.
                            noOrdersLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    }
                }

            }
            // Dismissed on every path through this method, including a null body, so the
            // non-cancelable dialog does not stay on screen.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            // The user cannot dismiss the dialog; only onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Reads the fragment's transactions list directly, so any change to that list must be followed
     * by a new setAdapter or a change notification.
     */
    class WalletAdapter extends BaseAdapter{

        public int getCount() {
            return transactions.size();
        }

        /**
         * Returns the position itself rather than the ProductFilter at that position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row and caches its views in a ViewHolder on first use and reuses them
         * afterwards. Every branch below sets visibility explicitly because a recycled row may
         * have been hidden for an earlier transaction.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wallet_detailsview, parent, false);
                holder = new ViewHolder();

                holder.dateText = (TextView)convertView.findViewById(R.id.createdDate);

                holder.orderIdText= (TextView)convertView.findViewById(R.id.orderId);

                holder.cashBackText=(TextView)convertView.findViewById(R.id.CashBackData);
                holder.costText=(TextView)convertView.findViewById(R.id.cost);
                holder.statusButton=(Button) convertView.findViewById(R.id.status);
                holder.moreImage=(ImageView)convertView.findViewById(R.id.more);

                holder.dateText.setTypeface(typeface);
                holder.orderIdText.setTypeface(typeface);
                holder.costText.setTypeface(typeface);
                holder.cashBackText.setTypeface(typeface);
                holder.statusButton.setTypeface(typeface);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            currentTransaction = transactions.get(position);

            holder.dateText.setText(currentTransaction.getSize());

            holder.orderIdText.setText("Order Id : "+currentTransaction.getCategory());

            // "-1" marks a missing credit_added value; then the used credit is shown instead
            if(!currentTransaction.getSku().equalsIgnoreCase("-1")){
                // The check is a text match, so only exactly "0.00" hides the amount; "0" would
                // show "(+) Rs. 0". Whenever credit_added is present, credit_used is not shown.
                if(currentTransaction.getSku().equalsIgnoreCase("0.00")) {
                    holder.cashBackText.setVisibility(View.GONE);
                    holder.costText.setVisibility(View.GONE);
                }
                else {
                    holder.cashBackText.setVisibility(View.VISIBLE);
                    holder.costText.setVisibility(View.VISIBLE);
                    holder.cashBackText.setText("Cash Back (Added)");
                    holder.costText.setText("(+) Rs. " + currentTransaction.getSku());
                    holder.cashBackText.setTextColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
                    holder.costText.setTextColor(getActivity().getResources().getColor(R.color.colorPrimaryDark));
                }
            }
            else{
                // For example, credit_used "25.00" with credit_added missing shows "Cash Back
                // (deducted)" and "(-) Rs. 25.00" in red.
                if(currentTransaction.getColor().equalsIgnoreCase("0.00")) {
                    holder.cashBackText.setVisibility(View.GONE);
                    holder.costText.setVisibility(View.GONE);
                }
                else {
                    holder.cashBackText.setVisibility(View.VISIBLE);
                    holder.costText.setVisibility(View.VISIBLE);
                    holder.cashBackText.setText("Cash Back (deducted)");
                    holder.costText.setText("(-) Rs. " + currentTransaction.getColor());
                    holder.cashBackText.setTextColor(getActivity().getResources().getColor(R.color.color_red));
                    holder.costText.setTextColor(getActivity().getResources().getColor(R.color.color_red));
                }
            }


            try {
                // A null status hides the button; if a resource lookup throws NotFoundException,
                // the button is hidden as well.
                if (currentTransaction.getBrand() != null) {
                    holder.statusButton.setText(currentTransaction.getBrand());
                    holder.statusButton.setVisibility(View.VISIBLE);
                    holder.statusButton.setBackgroundResource(R.drawable.rounded_corners);
                } else {
                    holder.statusButton.setVisibility(View.GONE);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                holder.statusButton.setVisibility(View.GONE);
            }

            return convertView;

        }

        /**
         * Caches one row's views and is stored as that row's tag so recycled rows skip
         * findViewById.
         */
        class ViewHolder{
            TextView dateText,orderIdText,cashBackText,costText;
            Button statusButton;
            ImageView moreImage;
        }

    }

}
