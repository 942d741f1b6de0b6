/*
 * Shows the signed-in customer's saved addresses, loaded from the server by AddressListTask and
 * copied field by field into ProfileData entries. onCreateView sets up the shared MainActivity
 * toolbar, the city picker and two add buttons, then starts the first load. The list is loaded
 * again when the city picker returns OK, when NewAddressFragment reports a save, and after a
 * delete succeeds. Each row offers edit, which opens NewAddressFragment with the row's fields, and
 * delete, which asks for confirmation and then runs DeleteAddressTask. Both tasks and the adapter
 * share the addresses list, the progressDialog field, customerid and the "ZIPIN" preferences.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.Activities.CitiesActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.ContactDetails;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.ProfileData;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ScreenStack;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the save callback of NewAddressFragment, so that any saved address triggers a fresh
 * load from the server instead of a local list edit.
 */
public class AddressFragment extends Fragment implements NewAddressFragment.OnAddressSavedListener {

    ListView addressListView;
    AddressAdapter addressAdapter;
    Dialog deleteDialog;
    /**
     * getView overwrites this with each row as it binds it, so it holds the row bound most
     * recently. The click handlers read addresses.get(position) to find the row they act on.
     */
    ProfileData selectedAddress;
    /**
     * AddressAdapter reads this list directly. AddressListTask clears it at the start of each load
     * and refills it from the response.
     */
    public ArrayList<ProfileData> addresses = new ArrayList<ProfileData>();
    public ArrayList<ContactDetails> regions = new ArrayList<ContactDetails>();
    /**
     * Shared by both tasks. Each onPreExecute replaces it with a new dialog, so the dismiss calls
     * act on whichever task started most recently.
     */
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    SharedPreferences.Editor prefs_editor;
    /**
     * Read once in onCreateView and sent with every list and delete request. If the "customerid"
     * key is missing, it is the empty string.
     */
    String customerid;
    Button addnewaddressButton, addNew;
    LinearLayout content, nocontent;
    Context context;
    Typeface font;

    @Override
    public void onResume() {
        Log.e("----------", "--------onResume----------------");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LayoutInflater inflater_res = LayoutInflater.from(getActivity());
        View v = inflater_res.inflate(R.layout.address_listview, null);

        // The customer id, city id, cached address array and screen-tracking keys all live in this
        // private "ZIPIN" preferences file.
        prefs = getActivity().getSharedPreferences("ZIPIN", getActivity().MODE_PRIVATE);
        prefs_editor = prefs.edit();
        customerid = prefs.getString("customerid", "");

        addressListView = (ListView) v.findViewById(R.id.addressList);
        addnewaddressButton = (Button) v.findViewById(R.id.AddnewAddress);

        context = getActivity();
        CartHelper cartHelper = new CartHelper();
        cartHelper.startDatabaseSync(context, "My Address Screen - Android");

        FontProvider fontProvider = new FontProvider();
        font = fontProvider.loadDisplayFont(context);

        content = (LinearLayout) v.findViewById(R.id.AddressLayout);
        nocontent = (LinearLayout) v.findViewById(R.id.noAddressLayout);

        addNew = (Button) v.findViewById(R.id.addNew);

        // The toolbar views are static fields on MainActivity that other screens also change, so
        // this runs again in onHiddenChanged whenever the fragment is shown.
        setupToolbar();

        // editCityIcon is a static view owned by MainActivity. Every onCreateView replaces its
        // listener, so the address screen created last receives the city result.
        MainActivity.editCityIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close the navigation drawer before opening the city selection
                if (MainActivity.drawerLayout.isDrawerOpen(GravityCompat.START))
                    MainActivity.drawerLayout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(context, CitiesActivity.class);
                i.putExtra("fromMainActivity", false);
                // Request code 106 is matched in onActivityResult, where a successful city change
                // reloads the list.
                startActivityForResult(i, 106);

            }
        });

        addnewaddressButton.setTypeface(font);
        addNew.setTypeface(font);

        // EditAddress false marks a new entry. The row edit button instead sets it true and adds
        // the row's fields.
        addnewaddressButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Bundle bundle = new Bundle();
                // add your data to bundle
                bundle.putBoolean("productName", true);
                bundle.putBoolean("EditAddress", false);

                FragmentManager fm = getActivity().getSupportFragmentManager();

                FragmentTransaction ft = fm.beginTransaction();
                // If a fragment already exists under this tag, it is shown again with its original
                // arguments, and the bundle built above is discarded.
                String tag = CartHelper.keyWithSuffix(NewAddressFragment.class.getName(), fm);
                Fragment fragment = fm.findFragmentByTag(tag);

                if (null == fragment) {
                    fragment = new NewAddressFragment();
                    fragment.setArguments(bundle);
                    ft.add(R.id.realtabcontent2, fragment, tag);
                }
                ft.show(fragment);
                // The back stack entry makes Back undo this transaction and return to the list.
                ft.addToBackStack(tag);
                CartHelper.removeTopFragment(fm, ft);
                ft.commit();

            }
        });

        // This listener runs the same transaction as the one above, so both buttons open the same
        // new-address screen.
        addNew.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Bundle bundle = new Bundle();
                // add your data to bundle
                bundle.putBoolean("productName", true);
                bundle.putBoolean("EditAddress", false);

                FragmentManager fm = getActivity().getSupportFragmentManager();

                FragmentTransaction ft = fm.beginTransaction();
                String tag = CartHelper.keyWithSuffix(NewAddressFragment.class.getName(), fm);
                Fragment fragment = fm.findFragmentByTag(tag);

                if (null == fragment) {
                    fragment = new NewAddressFragment();
                    fragment.setArguments(bundle);
                    ft.add(R.id.realtabcontent2, fragment, tag);
                }
                ft.show(fragment);
                ft.addToBackStack(tag);
                CartHelper.removeTopFragment(fm, ft);
                ft.commit();

            }
        });

        // The empty HashMap array is only there to satisfy the cast in doInBackground;
        // requestAddresses takes nothing from it.
        new AddressListTask().execute(new HashMap[0]);

        prefs_editor.remove("current_fragmet").commit();
        // Registers this screen with the current tab index. onHiddenChanged repeats the push each
        // time the fragment becomes visible again.
        ScreenStack.getInstance().push(AddressFragment.this, ScreenStack.getInstance().getTabIndex(),
                null, false, AddressFragment.class.getName());
        return v;
    }

    /**
     * Sets the title, hides search and the filter icon, and shows the title text. It also reloads
     * the unfilled filter image into filterIcon even though the icon is hidden here.
     */
    void setupToolbar()
    {
        MainActivity.titleText.setText("My Address");
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.filterIcon.setVisibility(View.GONE);
        Glide.with(context).load(R.drawable.unfilledfilter).placeholder(R.drawable.unfilledfilter).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).into(MainActivity.filterIcon);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reloads, because the list request sends the "cityId" preference. A
        // cancelled picker leaves the current list as it is.
        if (requestCode == 106 && resultCode == Activity.RESULT_OK) {
            new AddressListTask().execute(new HashMap[0]);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("----------", "-----onAttach-------------------");
    }

    @Override
    public void onAddressSaved(int acKey) {
        Log.e("===========", "-------------------------------" + acKey);
        new AddressListTask().execute(new HashMap[0]);
    }

    @Override
    public void onStart() {
        Log.e("----------", "-----onStart-------------------");
        super.onStart();
    }



    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This runs when a later transaction stops hiding this fragment. Other screens change the
        // shared toolbar and screen stack, so both are restored here.
        if (!hidden) {
            ScreenStack.getInstance().push(AddressFragment.this, ScreenStack.getInstance().getTabIndex(),
                    null, false, AddressFragment.class.getName());
            setupToolbar();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.e("=================", "--------------OnView Restored--------------");
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Reads the outer addresses list directly, so the list must not change without a later
     * notifyDataSetChanged or a new adapter.
     */
    class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the boxed position, not the ProfileData. Callers must index addresses
            // themselves.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Reuses convertView through the holder stored in its tag, so findViewById and setTypeface
         * run only when a row is first inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            AddressViewHolder holder = null;
            View v = convertView;

            if (null == v) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                v = inflater.inflate(R.layout.profile_address_item, parent, false);

                holder = new AddressViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.tv_name);
                holder.streetView = (TextView) v.findViewById(R.id.tv_street);
                holder.cityZipView = (TextView) v.findViewById(R.id.tv_city_zip);
                holder.regionView = (TextView) v.findViewById(R.id.tv_region);
                holder.mobileView = (TextView) v.findViewById(R.id.tv_mobileNo);
                holder.editButton = (ImageView) v.findViewById(R.id.btn_edit);
                holder.deleteButton = (ImageView) v.findViewById(R.id.btn_delete);
                holder.defaultButton = (Button) v.findViewById(R.id.default_button);
                holder.addressEditView = (ImageView) v.findViewById(R.id.address_edit);

                holder.nameView.setTypeface(font);
                holder.streetView.setTypeface(font);
                holder.cityZipView.setTypeface(font);
                holder.regionView.setTypeface(font);
                holder.mobileView.setTypeface(font);
                holder.defaultButton.setTypeface(font);

                v.setTag(holder);
            } else {
                holder = (AddressViewHolder) v.getTag();
            }

            // Fields are taken from ProfileData under the setters the loader used. title appears
            // as the name, then street and locality joined by a space, city and postcode joined by
            // " - ", region, and telephone. If a getter returns null, Java string joining prints
            // the word "null".
            selectedAddress = addresses.get(position);
            holder.nameView.setText(selectedAddress.getMobile());
            holder.streetView.setText(selectedAddress.getCompany()+ " "+selectedAddress.getDepartment());
            holder.cityZipView.setText(selectedAddress.getFax()+" - "+selectedAddress.getIncome());
            holder.regionView.setText(selectedAddress.getEmail());
            holder.mobileView.setText(selectedAddress.getHobby());
            // The default badge follows the is_defaultbilling field, stored in location. Only the
            // exact value "1" (any case) shows it. A null location hides it.
            if("1".equalsIgnoreCase(selectedAddress.getLocation()))
            {
                holder.defaultButton.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.defaultButton.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind and captures the final position. It reads
            // addresses at click time, so it uses the list as it stands when tapped.
            holder.editButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // add your data to bundle
                    bundle.putBoolean("productName", true);

                    // Bundle keys and their JSON sources: Title from title, Addresid from
                    // address_id, PHONENO from telephone, Street from street, Locality from
                    // locality, Landmark from landmark, Zip from postcode. "default" carries
                    // is_defaultShipping, while the badge above uses is_defaultbilling.
                    bundle.putString("Title", addresses.get(position).getMobile());
                    bundle.putString("Addresid", addresses.get(position).getBio());
                    bundle.putString("FirstName", addresses.get(position).getBirthday());
                    bundle.putString("PHONENO", addresses.get(position).getHobby());
                    bundle.putString("Street", addresses.get(position).getCompany());
                    bundle.putString("Locality", addresses.get(position).getDepartment());
                    bundle.putString("Landmark", addresses.get(position).getGender());
                    bundle.putString("Zip", addresses.get(position).getIncome());
                    bundle.putString("default",addresses.get(position).getKnownLanguages());
                    bundle.putBoolean("EditAddress", true);

                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    // The address id is part of the tag, so each address gets its own edit
                    // fragment. Opening the same address again shows the existing fragment with
                    // the values it was first given.
                    String tag = CartHelper.keyWithSuffix(NewAddressFragment.class.getName()+"_"+addresses.get(position).getBio(), fm);
                    Fragment fragment = fm.findFragmentByTag(tag);

                    if (null == fragment) {
                        fragment = new NewAddressFragment();
                        fragment.setArguments(bundle);
                        ft.add(R.id.realtabcontent2, fragment, tag);
                    }
                    CartHelper.removeTopFragment(fm, ft);
                    ft.show(fragment);
                    ft.addToBackStack(tag);
                    ft.commit();

                }
            });

            holder.deleteButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A new dialog is built on each tap and kept in the field, which the yes and
                    // no listeners then use to close it.
                    deleteDialog = new Dialog(getActivity());
                    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                    deleteDialog.setContentView(R.layout.delete_or_logout_dialog);
                    TextView title = (TextView) deleteDialog.findViewById(R.id.tv_title);
                    title.setTypeface(font);

                    TextView tv_message = (TextView) deleteDialog.findViewById(R.id.tv_message);
                    tv_message.setTypeface(font);

                    Button btn_yes = (Button) deleteDialog.findViewById(R.id.btn_yes);
                    Button no = (Button) deleteDialog.findViewById(R.id.no);
                    btn_yes.setTypeface(font);
                    no.setTypeface(font);

                    tv_message.setText("Do you want to delete your address?");
                    btn_yes.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HashMap<String, String> parameters = new HashMap<String, String>();

                            // The request sends the address_id of the tapped row, in a
                            // single-entry map that requestDelete reads as params[0].
                            parameters.put("addressid", addresses.get(position).getBio());
                            Log.e("add_id" + selectedAddress.getBio(), addresses.get(position).getBio());
                            System.out.println("Address ID>>>" + selectedAddress.getBio());

                            // The dialog closes in both branches. When offline, only a toast is
                            // shown and no request is sent.
                            if (CartHelper.isNetworkConnected(getActivity())) {
                                deleteDialog.dismiss();
                                deleteDialog.cancel();
                                new DeleteAddressTask().execute(new HashMap[]{parameters});
                            } else {
                                deleteDialog.dismiss();
                                deleteDialog.cancel();

                                CartHelper.showNoInternetToast();
                            }

                        }
                    });

                    // No just closes the dialog and leaves the list untouched.
                    no.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            deleteDialog.dismiss();
                            deleteDialog.cancel();

                        }
                    });

                    deleteDialog.show();

                }
            });
            return v;

        }

        class AddressViewHolder {
            TextView nameView;
            TextView streetView;
            TextView cityZipView;
            TextView regionView;
            TextView mobileView;
            Button defaultButton;
            ImageView editButton;
            ImageView deleteButton;
            ImageView addressEditView;
        }

    }

    /**
     * Raw AsyncTask. onPreExecute shows the dialog, doInBackground fetches, and onPostExecute
     * parses on the UI thread and updates the views.
     */
    public class AddressListTask extends AsyncTask {

        protected ApiResponse requestAddresses(HashMap... params) {
            ApiClient api = new ApiClient(context);
            // Requests the "addresses" data for this customer, filtered by the stored city id. The
            // city id is the empty string when no city is saved.
            return api.getUserData(context, customerid, "addresses", prefs.getString("cityId", ""));

        }

        protected void handleAddressesResult(ApiResponse response) {
            super.onPostExecute(response);


            // Code 10 is handled as a failed request. The server body is shown if there is one,
            // otherwise a fixed message. The lists are not cleared on this path, so the old rows
            // stay on screen.
            if (response.code == 10) {

                progressDialog.dismiss();
                if (null != response.body)

                    new CartHelper().showAlert(context, response.body);
                else
                    new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");
                return;
            }

            try {

                // Both lists are emptied before parsing. If parsing then fails, addresses stays
                // empty; the adapter already on screen is notified, and visibility is not changed.
                regions.clear();
                addresses.clear();

                JSONObject jsonObject = new JSONObject(response.body.toString());

                try {
                    // The "success" value is stored through setSelectedCategoryId. If the key is
                    // missing, "0" is stored instead and parsing goes on.
                    String selectedCategoryId = jsonObject.getString("success");
                    CartHelper.setSelectedCategoryId(selectedCategoryId);
                } catch (Exception e) {
                    CartHelper.setSelectedCategoryId("0");
                }

                // A missing "addresses" key throws here to the outer catch, after both lists have
                // already been emptied.
                JSONArray addressArray = jsonObject.getJSONArray("addresses");
                // The raw array is saved under "addr" before any entry is built, so the saved copy
                // is the server array as received.
                prefs.edit().putString("addr", addressArray.toString()).commit();

                // Each field has its own try. A missing key leaves only that setter uncalled, and
                // the entry is still added. If element i is not an object, getJSONObject throws in
                // every try, and an entry with no fields set is added.
                for (int i = 0; i < addressArray.length(); i++) {

                    // Build an address entry from each JSON object
                    ProfileData address = new ProfileData();

                    try {
                        address.setBio(addressArray.getJSONObject(i)
                                .getString("address_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setJobTitle(addressArray.getJSONObject(i)
                                .getString("country_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setKnownLanguages(addressArray.getJSONObject(i)
                                .getString("is_defaultShipping"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // On Android, getString coerces non-string values, so a numeric 1 becomes
                        // "1" and still turns on the default badge in getView.
                        address.setLocation(addressArray.getJSONObject(i)
                                .getString("is_defaultbilling"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setCompany(addressArray.getJSONObject(i)
                                .getString("street"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setDepartment(addressArray.getJSONObject(i)
                                .getString("locality"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setFax(addressArray.getJSONObject(i)
                                .getString("city"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setEmail(addressArray.getJSONObject(i)
                                .getString("region"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setHobby(addressArray.getJSONObject(i)
                                .getString("telephone"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setIncome(addressArray.getJSONObject(i)
                                .getString("postcode"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // title is stored through setMobile, and getView and the edit bundle read
                        // it back with getMobile. Renaming one side means renaming all three.
                        address.setMobile(addressArray.getJSONObject(i)
                                .getString("title"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setNickname(addressArray.getJSONObject(i)
                                .getString("parent_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        address.setGender(addressArray.getJSONObject(i)
                                .getString("landmark"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    addresses.add(address);
                }
                // Passes the parsed list on to CartHelper after every successful parse, including
                // an empty one.
                CartHelper.setItemList(addresses);

                Log.e("--------", "===Nag===="+addresses.size());



                // A new adapter is set only when entries exist. With zero entries, the old adapter
                // stays attached but its layout is hidden and the empty-state layout is shown.
                if (addresses.size() > 0) {
                    content.setVisibility(View.VISIBLE);
                    nocontent.setVisibility(View.GONE);
                    addressAdapter = new AddressAdapter();
                    addressListView.setAdapter(addressAdapter);

                } else {
                    content.setVisibility(View.GONE);
                    nocontent.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                progressDialog.dismiss();
                e.printStackTrace();
                // On a parse failure, the adapter already on screen is told to redraw from the
                // now-emptied list, if it exists.
                if (null != addressAdapter)
                    addressAdapter.notifyDataSetChanged();
            }

            // Runs after the normal path and after the catch. The code 10 path dismisses earlier
            // and returns before reaching this line.
            progressDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // execute was called with a HashMap array, and varargs passes that array through as
            // arg0, so this cast succeeds.
            return requestAddresses((HashMap[]) arg0);
        }

        @Override
        protected void onPostExecute(Object res) {
            handleAddressesResult((ApiResponse) res);
        }

    }

    public class DeleteAddressTask extends AsyncTask {

        /**
         * Sends the single parameter map built by the delete dialog together with the stored
         * customer id.
         */
        protected ApiResponse requestDelete(HashMap... params) {
            ApiClient api = new ApiClient(context);

            ApiResponse response = api.deleteCustomerAddress(params[0],
                    customerid);
            progressDialog.dismiss();
            return response;
        }

        protected void handleDeleteResult(ApiResponse response) {
            super.onPostExecute(response);

            progressDialog.dismiss();

            // Code 10 ends the delete without a message or a reload, so the row stays in the list.
            if (response.code == 10) {

                return;
            }

            Log.e("check_result", response.body.toString());

            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(response.body.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            try {
                System.out.println("User Address Status>>>" + jsonObject.getString("success"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Log.e("user_adres",
                        jsonObject.getString("success"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {

                // The "success" string is parsed as an int. 1 starts a new AddressListTask with
                // its own progress dialog. Any other number is only logged, and the deleted row
                // stays on screen until the next load.
                int message = Integer.parseInt(jsonObject
                        .getString("success"));

                if (message == 1) {
                    new AddressListTask().execute(new HashMap[0]);

                } else {
                    Log.e("check_result_else", response.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

            // Uses the context field saved in onCreateView rather than calling getActivity, as
            // AddressListTask does.
            progressDialog = new ProgressDialog(context);

            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            return requestDelete((HashMap[]) arg0);
        }

        @Override
        protected void onPostExecute(Object res) {
            handleDeleteResult((ApiResponse) res);
        }
    }

}
