/*
 * Presents an address form that either creates a customer address or edits an existing one, chosen
 * by the "EditAddress" boolean argument. onCreateView reads arguments and the "ZIPIN" prefs,
 * prefills or clears the fields, and wires a default-address toggle and a save button that
 * validates input, fills the shared addressData map and starts an AsyncTask. Creation runs through
 * SaveAddressTask and editing through updateAddress; on success both pop two ScreenStack entries
 * and one back-stack entry, then notify the host through OnAddressSavedListener, which the host
 * activity must implement.
 */
package com.app.zipin.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ScreenStack;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressFragment extends Fragment {

    EditText titleInput, nameInput, streetInput, localityInput,
            mobileInput, pinCodeInput, landmarkInput;

    TextInputLayout titleLayout, nameLayout, streetLayout, localityLayout, mobileLayout,
            postCodeLayout, landmarkLayout;
    Bundle arguments;
    Button saveButton;
    TextView searchText;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Reused across saves: each save puts the same eleven keys, so earlier values are overwritten
     * rather than piling up, and both tasks read this map.
     */
    HashMap<String, String> addressData = new HashMap<>();
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    OnAddressSavedListener listener;
    Typeface typeface;
    /**
     * Read from prefs in onCreateView with "" as fallback and sent with the create request.
     */
    String cityId;

    /**
     * False until the toggle is tapped or edit mode reads the "default" argument; on save it
     * decides whether both default flags are sent as "1" or "0".
     */
    boolean isDefaultAddress;


    ImageView rememberCheck;

    /**
     * execute() is called with no parameters, so the varargs array is empty and the request
     * content comes from the addressData, cityId and prefs fields.
     */
    class SaveAddressTask extends AsyncTask<HashMap<String, Object>, Void, ApiResponse> {

        /**
         * Runs on the UI thread before the background call and replaces the shared progressDialog
         * field with a new dialog that a touch outside cannot dismiss.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected ApiResponse doInBackground(HashMap<String, Object>... requestData) {
            ApiClient apiClient = new ApiClient(getActivity());

            // The customer id falls back to null when the "customerid" preference is missing.
            ApiResponse response = apiClient.createCustomerAddress(addressData, cityId, prefs.getString("customerid", null));

            progressDialog.dismiss();
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse result) {

            super.onPostExecute(result);
            progressDialog.dismiss();
            // code 10 marks a failed request
            if (result.code == 10) {
                // On a failed request the server body, when present, becomes the alert text;
                // otherwise a generic connectivity message is shown.
                if (result.body != null) {
                    CartHelper cartHelper = new CartHelper();
                    cartHelper.showAlert(context, result.body);
                } else {
                    new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");
                }

            } else {
                Log.e("=======", "========Alex Sample++++");
                JSONObject jObj;
                try {
                    // Example: {"success":1} pops two ScreenStack entries and one back-stack
                    // fragment, then calls onAddressSaved(1); {"success":0,"message":"X"} shows
                    // alert X. getInt also accepts a numeric string such as "1". A body that is
                    // not JSON, or that lacks "success" or "message" where needed, throws
                    // JSONException and shows the generic message.
                    jObj = new JSONObject(result.body);
                    if (jObj.getInt("success") == 1) {
                        ScreenStack.getInstance().pop();
                        ScreenStack.getInstance().pop();
                        getActivity().getSupportFragmentManager().popBackStack();
                        // The listener is called after the pops are requested, with 1 as the only
                        // value this class passes.
                        listener.onAddressSaved(1);
                    } else {
                        new CartHelper().showAlert(context, jObj.getString("message") + "");
                    }

                } catch (JSONException e) {
                    new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Sends an edit of an existing address off the UI thread. The request uses the captured
     * hashMap instead of the task parameters, which are empty because execute() gets no arguments,
     * plus the "Addresid" argument and the customer id, which falls back to "" here.
     */
    private void updateAddress(final HashMap<String, Object> hashMap) {

        new AsyncTask<HashMap, Void, ApiResponse>() {
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
            }

            @Override
            protected ApiResponse doInBackground(HashMap... requestData) {
                return sendRequest(requestData);
            }

            protected ApiResponse sendRequest(HashMap... requestData) {
                ApiClient apiClient = new ApiClient(getActivity());

                ApiResponse response = apiClient.updateCustomerAddress(arguments.getString("Addresid"), prefs.getString("customerid", ""), hashMap);

                return response;
            }

            protected void onPostExecute(final ApiResponse response) {
                handleResponse(response);
            }

            // Called from onPostExecute on the UI thread. Unlike SaveAddressTask, "success" is
            // read as a string defaulting to "0", so a reply without that key, or with any value
            // but 1, goes to the message branch; org.json renders the number 1 as "1", so
            // {"success":1} and {"success":"1"} both count as success.
            protected void handleResponse(ApiResponse response) {
                super.onPostExecute(response);
                progressDialog.dismiss();
                // code 10 marks a failed request
                if (response.code == 10) {
                    if (response.body != null) {
                        CartHelper cartHelper = new CartHelper();
                        cartHelper.showAlert(context, response.body);
                    } else {
                        new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");
                    }

                } else {
                    Log.e("--------", "=-=====" + response.body.toString());
                    JSONObject jObj = null;
                    try {
                        // A body that is not valid JSON leaves jObj null, so after the dialog is
                        // dismissed no alert or navigation follows.
                        jObj = new JSONObject(response.body.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (jObj != null) {
                        String status = "0";
                        try {
                            status = jObj.getString("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (status.equals("1")) {
                            ScreenStack.getInstance().pop();
                            ScreenStack.getInstance().pop();
                            getActivity().getSupportFragmentManager().popBackStack();
                            listener.onAddressSaved(1);
                        } else {
                            // When "message" is missing, the generic connectivity alert is shown
                            // instead.
                            try {
                                new CartHelper().showAlert(context, jObj.getString("message"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                new CartHelper().showAlert(context, "Please Check Internet Settings and Try Again");
                            }
                        }
                    }
                }
            }
        }.execute();
    }




    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.address_form, null);

        final FontProvider fonts = new FontProvider();
        typeface = fonts.loadDisplayFont(getActivity());


        // arguments must be non-null: it is read unguarded below, in the save handler and in onHiddenChanged().
        arguments = getArguments();
        context = getActivity();

        titleInput = (EditText) view.findViewById(R.id.title);
        nameInput = (EditText) view.findViewById(R.id.name);
        streetInput = (EditText) view.findViewById(R.id.streetadd);
        localityInput = (EditText) view.findViewById(R.id.locality);
        mobileInput = (EditText) view.findViewById(R.id.mobilenumber);
        pinCodeInput = (EditText) view.findViewById(R.id.pinCode);
        landmarkInput = (EditText) view.findViewById(R.id.landMark);

        // Loads the unfilled filter icon into the shared MainActivity.filterIcon; setupToolbar
        // repeats the same load.
        Glide.with(context)
                .load(Integer.valueOf(R.drawable.unfilledfilter))
                .placeholder(R.drawable.unfilledfilter)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(MainActivity.filterIcon);

        titleLayout = (TextInputLayout) view.findViewById(R.id.input_layout_Title);
        nameLayout = (TextInputLayout) view.findViewById(R.id.input_layout_name);
        streetLayout = (TextInputLayout) view.findViewById(R.id.input_layout_street);
        localityLayout = (TextInputLayout) view.findViewById(R.id.input_layout_locality);
        mobileLayout = (TextInputLayout) view.findViewById(R.id.input_layout_mobileNumber);
        postCodeLayout = (TextInputLayout) view.findViewById(R.id.input_layout_postCode);
        landmarkLayout = (TextInputLayout) view.findViewById(R.id.input_layout_landmark);

        new CartHelper().startDatabaseSync(getActivity(), "Address Details Screen - Android");

        saveButton = (Button) view.findViewById(R.id.saveAddress);

        rememberCheck = (ImageView) view.findViewById(R.id.rememberChk);

        searchText = (TextView) view.findViewById(R.id.tv_searchTech);

        // setupToolbar and both tasks read context, prefs and editor, so these fields must be
        // assigned before any of them runs.
        prefs = getActivity().getSharedPreferences("ZIPIN", getActivity().MODE_PRIVATE);
        editor = prefs.edit();

        cityId = prefs.getString("cityId", "");

        // Flips isDefaultAddress and swaps the checkbox image to match; the flag is read only when
        // the form is saved.
        rememberCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("123456789----", "0987654321----" + isDefaultAddress);
                if (!isDefaultAddress) {
                    isDefaultAddress = true;

                    rememberCheck.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.check_box));
                } else {
                    isDefaultAddress = false;
                    rememberCheck.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.unselected_checkbox));
                }

            }
        });
        // In edit mode fields are prefilled from argument strings, and the "default" argument must
        // be present because equalsIgnoreCase is called on it; "1" in any case marks the address
        // as default. In create mode every field is cleared and the toggle shown unchecked.
        if (arguments.getBoolean("EditAddress")) {

            titleInput.setText(arguments.getString("Title"));
            nameInput.setText(arguments.getString("FirstName"));
            streetInput.setText(arguments.getString("Street"));
            localityInput.setText(arguments.getString("Locality"));
            mobileInput.setText(arguments.getString("PHONENO"));
            pinCodeInput.setText(arguments.getString("Zip"));
            landmarkInput.setText(arguments.getString("Landmark"));

            if(arguments.getString("default").equalsIgnoreCase("1")) {
                isDefaultAddress = true;
                rememberCheck.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.check_box));
            }
            else {
                isDefaultAddress = false;
                rememberCheck.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.unselected_checkbox));
            }

        } else {
            titleInput.setText("");
            nameInput.setText("");
            streetInput.setText("");
            localityInput.setText("");
            mobileInput.setText("");
            pinCodeInput.setText("");
            landmarkInput.setText("");

            rememberCheck.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.unselected_checkbox));
        }


        titleInput.setTypeface(typeface);
        nameInput.setTypeface(typeface);
        streetInput.setTypeface(typeface);
        localityInput.setTypeface(typeface);
        mobileInput.setTypeface(typeface);
        pinCodeInput.setTypeface(typeface);
        landmarkInput.setTypeface(typeface);
        saveButton.setTypeface(typeface);
        searchText.setTypeface(typeface);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Checks run in order: title, street, locality, landmark, pin code, mobile. Only
                // the first failure is toasted and nothing is sent. The pin code needs at least 6
                // characters and the mobile number at least 10, with no upper limit; for example a
                // 4-character pin code with all earlier fields filled shows "Please Enter Valid
                // Post Code".
                if (titleInput.getText().toString().length() <= 0) {

                    Toast.makeText(getActivity(), "Please Enter the Name", Toast.LENGTH_LONG).show();
                } else if (streetInput.getText().toString().length() <= 0) {

                    Toast.makeText(getActivity(), "Please Enter the Street Name", Toast.LENGTH_LONG).show();
                } else if (localityInput.getText().toString().length() <= 0) {

                    Toast.makeText(getActivity(), "Please Enter the Locality Name", Toast.LENGTH_LONG).show();
                } else if (landmarkInput.getText().toString().length() <= 0) {

                    Toast.makeText(getActivity(), "Please Enter the LandMark", Toast.LENGTH_LONG).show();
                } else if (pinCodeInput.getText().toString().length() <= 0) {
                    Toast.makeText(getActivity(), "Please Enter the Post Code", Toast.LENGTH_LONG).show();


                } else if (pinCodeInput.getText().toString().length() < 6) {
                    Toast.makeText(getActivity(), "Please Enter Valid Post Code", Toast.LENGTH_LONG).show();


                } else if (mobileInput.getText().toString().length() <= 0) {
                    Toast.makeText(getActivity(), "Please Enter the Mobile Number", Toast.LENGTH_LONG).show();

                } else if (mobileInput.getText().toString().length() < 10) {
                    Toast.makeText(getActivity(), "Please Enter the Valid Mobile Number", Toast.LENGTH_LONG).show();

                } else {
                    if (arguments.getBoolean("EditAddress")) {

                        addressData.put("street", streetInput.getText().toString());
                        addressData.put("city", prefs.getString("cityName", ""));
                        addressData.put("postcode", pinCodeInput.getText().toString());
                        addressData.put("telephone", mobileInput.getText().toString());
                        addressData.put("locality", localityInput.getText().toString());
                        addressData.put("landmark", landmarkInput.getText().toString());
                        addressData.put("title", titleInput.getText().toString());
                        addressData.put("firstname", nameInput.getText().toString());
                        addressData.put("emailId", "" + prefs.getString("email", ""));

                        if (isDefaultAddress) {
                            addressData.put("defaultbilling", "1");
                            addressData.put("defaultshipping", "1");
                        } else {
                            addressData.put("defaultbilling", "0");
                            addressData.put("defaultshipping", "0");
                        }


                        // The edit request wraps addressData with the address id, customer id and
                        // city id; when the device is offline a toast is shown and nothing is
                        // sent.
                        HashMap<String, Object> hashMap = new HashMap<>();

                        hashMap.put("addressId", arguments.getString("Addresid"));
                        hashMap.put("customerId", prefs.getString("customerid", ""));
                        hashMap.put("addressdata", addressData);
                        hashMap.put("cityId", prefs.getString("cityId", ""));


                        if (CartHelper.isNetworkConnected(getActivity()))
                            updateAddress(hashMap);
                        else
                            CartHelper.showNoInternetToast();
                    } else {

                        addressData.put("street", streetInput.getText().toString());
                        addressData.put("city", prefs.getString("cityName", ""));
                        addressData.put("postcode", pinCodeInput.getText().toString());
                        addressData.put("telephone", mobileInput.getText().toString());
                        addressData.put("locality", localityInput.getText().toString());
                        addressData.put("landmark", landmarkInput.getText().toString());
                        addressData.put("title", titleInput.getText().toString());
                        addressData.put("firstname", nameInput.getText().toString());
                        addressData.put("emailId", "" + prefs.getString("email", ""));

                        if (isDefaultAddress) {
                            addressData.put("defaultbilling", "1");
                            addressData.put("defaultshipping", "1");
                        } else {
                            addressData.put("defaultbilling", "0");
                            addressData.put("defaultshipping", "0");
                        }
                        Log.e("-------", "User Address :" + addressData);

                        // The create path starts SaveAddressTask directly; the task reads
                        // addressData and cityId from the fields set above.
                        new SaveAddressTask().execute();
                    }
                }
            }
        });
        setupToolbar();

        // commit removes "current_fragmet" synchronously before the screen is registered.
        editor.remove("current_fragmet").commit();

        // The ScreenStack name gets the address id appended when one is given, so each edited
        // address registers separately: id "42" gives
        // "com.app.zipin.Fragments.NewAddressFragment_42", while a new address uses the plain
        // class name.
        String classname = NewAddressFragment.class.getName();
        if (arguments.getString("Addresid") != null) {
            classname = classname + "_" + arguments.getString("Addresid");
        }


        ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, classname);
        return view;
    }

    /**
     * Uses the context field for Glide, so it must not run before onCreateView assigns it; it is
     * called at the end of onCreateView and when the form is shown again.
     */
    void setupToolbar() {
        MainActivity.titleText.setText("My Address");
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.filterIcon.setVisibility(View.GONE);
        Glide.with(context)
                .load(Integer.valueOf(R.drawable.unfilledfilter))
                .placeholder(R.drawable.unfilledfilter)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(MainActivity.filterIcon);
        MainActivity.appBarLayout.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Casts the host once at attach, so a host that does not implement OnAddressSavedListener
     * fails here with a ClassCastException rather than later, when a save succeeds.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnAddressSavedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Both the create and the edit handler call this with 1 after a successful save.
     */
    public interface OnAddressSavedListener {
        public void onAddressSaved(int i);
    }

    /**
     * The framework passes true when hidden, so this runs when the form is shown again; it
     * rebuilds the same name as onCreateView so the ScreenStack entry matches, then restores the
     * toolbar.
     */
    @Override
    public void onHiddenChanged(boolean isVisible) {
        super.onHiddenChanged(isVisible);

        if (!isVisible) {

            String classname = NewAddressFragment.class.getName();
            if (arguments.getString("Addresid") != null) {
                classname = classname + "_" + arguments.getString("Addresid");
            }
            ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, classname);
            setupToolbar();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
