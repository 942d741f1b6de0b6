/*
 * Collects the delivery address, slot, coupon and wallet choice, then hands the resulting cart to
 * PaymentActivity. onCreate copies the cart totals from the extras into fields, draws them with
 * showTotals and starts LoadDetailsTask, which fills the address radio group, the slot spinner and
 * the coupon list. The coupon button and the wallet box run CartChangeTask, whose answer passes
 * through onCartChanged; that method overwrites the same fields and redraws them with showTotals.
 * The fields are the only state the two paths share, and the proceed button reads them when it
 * builds the payment intent.
 */
package com.app.zipin.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.api.ApiClient;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.dao.ProfileData;
import com.app.zipin.model.ApiResponse;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.MyBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout details, between the cart and the payment: the delivery address (the customer's
 * addresses, or a new one from CreateAddressActivity, result code 10), the delivery slot, a coupon
 * and the wallet. It starts with the cart's totals (CartViewFragment's extras); applying or
 * cancelling a coupon or the wallet answers with the server's cart, whose totals replace them.
 */
public class DeliveryDetailsActivity extends Activity {

    TextView titleText, subTotalView, chargesView, deliveryMessageView, savingsView, couponMessageView;
    RadioGroup addressGroup;
    Spinner slotSpinner;
    EditText couponInput;
    Button addAddressButton, couponButton, proceedButton;
    CheckBox walletCheck;
    LinearLayout couponsLayout;
    ImageView backButton;
    Typeface typeface;
    SharedPreferences prefs;
    String customerId, cityId;
    MyBroadcastReceiver receiver;
    ProgressDialog progressDialog;

    /**
     * The cart state drawn by showTotals and sent on to PaymentActivity; onCreate sets it from the
     * extras and each successful coupon or wallet answer replaces it.
     */
    double total, subTotal, appliedWallet;
    int charges;
    /**
     * An empty couponCode means no coupon is applied, which turns the coupon button into Apply; an
     * empty walletCredit hides the wallet box.
     */
    String walletCredit, couponCode, savingAmount, couponMessage, deliveryMessage;
    /**
     * A position in this list is also the id of that address's radio button, so the checked id
     * indexes it directly.
     */
    ArrayList<ProfileData> addresses = new ArrayList<ProfileData>();
    /**
     * Backs the slot spinner's adapter; the chosen entry's text goes to payment as slotTime.
     */
    ArrayList<String> slots = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_details);
        typeface = new FontProvider().loadDisplayFont(this);
        new CartHelper().startDatabaseSync(this, "Delivery Details Screen - Android");
        receiver = new MyBroadcastReceiver(DeliveryDetailsActivity.this);
        prefs = getSharedPreferences("ZIPIN", MODE_PRIVATE);
        customerId = prefs.getString("customerid", "");
        cityId = prefs.getString("cityId", "");

        // The starting intent must carry extras. Missing number keys read as 0, and missing string
        // keys read as the empty defaults given here.
        Bundle extras = getIntent().getExtras();
        total = extras.getDouble("total");
        charges = extras.getInt("charges");
        subTotal = extras.getDouble("subTotal");
        walletCredit = extras.getString("wallet_Amount", "");
        couponCode = extras.getString("CouponCode", "");
        savingAmount = extras.getString("SavingAmount", "");
        couponMessage = extras.getString("couponMessage", "");
        deliveryMessage = extras.getString("DeliveryMessage", "");
        appliedWallet = extras.getDouble("applied_walletamount");

        titleText = (TextView) findViewById(R.id.textName);
        backButton = (ImageView) findViewById(R.id.back);
        addressGroup = (RadioGroup) findViewById(R.id.addressGroup);
        addAddressButton = (Button) findViewById(R.id.addAddress);
        slotSpinner = (Spinner) findViewById(R.id.slotSpinner);
        couponInput = (EditText) findViewById(R.id.couponCode);
        couponButton = (Button) findViewById(R.id.applyCoupon);
        couponMessageView = (TextView) findViewById(R.id.couponMessage);
        couponsLayout = (LinearLayout) findViewById(R.id.couponsList);
        walletCheck = (CheckBox) findViewById(R.id.useWallet);
        subTotalView = (TextView) findViewById(R.id.subTotal);
        chargesView = (TextView) findViewById(R.id.deliveryCharges);
        deliveryMessageView = (TextView) findViewById(R.id.deliveryMessage);
        savingsView = (TextView) findViewById(R.id.savedAmount);
        proceedButton = (Button) findViewById(R.id.proceedpayment);
        titleText.setTypeface(typeface);
        couponInput.setTypeface(typeface);
        couponButton.setTypeface(typeface);
        addAddressButton.setTypeface(typeface);
        proceedButton.setTypeface(typeface);
        // Draws the extras' totals straight away, before any server answer arrives; later answers
        // redraw through the same method.
        showTotals();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeliveryDetailsActivity.this, CreateAddressActivity.class);
                intent.putExtra("EditAddress", false);
                // onActivityResult tests only the result code 10, not this request code.
                startActivityForResult(intent, 10);
            }
        });
        couponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a coupon applied, the button removes that code whatever the input holds.
                // Otherwise it needs a non-blank code. Two arguments send CartChangeTask down the
                // coupon path.
                if (!couponCode.equals("")) {
                    new CartChangeTask().execute("cancel", couponCode);
                } else if (couponInput.getText().toString().trim().length() <= 0) {
                    new CartHelper().showAlert(DeliveryDetailsActivity.this, "Please Enter the Coupon Code");
                } else {
                    new CartChangeTask().execute("apply", couponInput.getText().toString().trim());
                }
            }
        });
        walletCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so checked means apply. One argument
                // selects the wallet path. A refused change is undone visually, because showTotals
                // resets the box from appliedWallet.
                new CartChangeTask().execute(walletCheck.isChecked() ? "apply" : "cancel");
            }
        });
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId is -1 when nothing is checked. Example: with the third
                // address checked, the id is 2, and addresses.get(2) supplies addressId.
                if (addressGroup.getCheckedRadioButtonId() < 0) {
                    new CartHelper().showAlert(DeliveryDetailsActivity.this, "Please Select a Delivery Address");
                } else if (slotSpinner.getSelectedItem() == null) {
                    new CartHelper().showAlert(DeliveryDetailsActivity.this, "Please Select a Delivery Slot");
                } else {
                    Intent intent = new Intent(DeliveryDetailsActivity.this, PaymentActivity.class);
                    // The total as it stands after any coupon or wallet change on this screen.
                    intent.putExtra("PayableAmount", total);
                    intent.putExtra("SavedAmount", savingAmount);
                    intent.putExtra("addressId", addresses.get(addressGroup.getCheckedRadioButtonId()).getBio());
                    intent.putExtra("slotTime", slotSpinner.getSelectedItem().toString());
                    intent.putExtra("DeliveryCharges", charges);
                    intent.putExtra("CouponCode", couponCode);
                    startActivity(intent);
                }
            }
        });

        new LoadDetailsTask().execute();
    }

    /**
     * Redraws only from the fields and makes no request, so it can be called again to put the
     * controls back in step with the last known cart.
     */
    void showTotals() {
        subTotalView.setText("Sub Total: Rs " + String.format("%.2f", subTotal));
        chargesView.setText("Delivery Charges: Rs " + charges);
        deliveryMessageView.setText(deliveryMessage);
        // Drops that HTML entity text from the server's savings string, since the label already
        // says Rs.
        savingsView.setText("You Saved Rs: " + savingAmount.replace("&#8377;", ""));
        couponMessageView.setText(couponMessage);
        // The code can't be edited while a coupon is applied; it can only be removed.
        couponInput.setEnabled(couponCode.equals(""));
        if (!couponCode.equals("")) {
            couponInput.setText(couponCode);
        }
        couponButton.setText(couponCode.equals("") ? "Apply" : "Remove");
        // walletCredit must be empty or numeric text. The box is hidden when the credit is empty
        // or at most 0.
        walletCheck.setVisibility(walletCredit.equals("") || Double.parseDouble(walletCredit) <= 0 ? View.GONE : View.VISIBLE);
        walletCheck.setChecked(appliedWallet > 0);
        // Example: a credit of "150" with 50 applied reads "Use Wallet Balance Rs: 150 (Rs: 50.00
        // used)".
        walletCheck.setText("Use Wallet Balance Rs: " + walletCredit + (appliedWallet > 0 ? " (Rs: " + String.format("%.2f", appliedWallet) + " used)" : ""));
        // %.2f fixes two decimals, so a total of 245.5 shows as 245.50.
        proceedButton.setText("PAYABLE AMOUNT Rs : " + String.format("%.2f", total) + "\n PROCEED TO PAYMENT");
    }

    /**
     * Rebuilds every button from the list. A selected value of -1 leaves none checked.
     */
    void showAddresses(int selected) {
        addressGroup.removeAllViews();
        for (int i = 0; i < addresses.size(); i++) {
            RadioButton radio = new RadioButton(this);
            // The id equals the list index, which the proceed button relies on.
            radio.setId(i);
            radio.setTypeface(typeface);
            // The ProfileData fields hold the parts as both loaders set them: title, street,
            // locality, city and postcode.
            radio.setText(addresses.get(i).getMobile() + ": " + addresses.get(i).getCompany() + ", " + addresses.get(i).getDepartment()
                    + ", " + addresses.get(i).getFax() + " " + addresses.get(i).getIncome());
            addressGroup.addView(radio);
        }
        if (selected >= 0) {
            addressGroup.check(selected);
        }
    }

    /**
     * A coupon or wallet change answers with the cart (the body cartInfo gives): its totals are
     * shown and kept as the cart the later screens read; any other answer shows its message.
     */
    void onCartChanged(ApiResponse result) {
        // Code 10 is handled as a network failure. showTotals still runs so the wallet box returns
        // to its prior state.
        if (result.code == 10) {
            new CartHelper().showAlert(DeliveryDetailsActivity.this, "Please Check Internet Settings and Try Again");
            showTotals();
            return;
        }
        try {
            JSONObject cart = new JSONObject(result.body);
            // Only success "1" carries a cart; any other answer leaves every field unchanged.
            if (!cart.getString("success").equals("1")) {
                new CartHelper().showAlert(DeliveryDetailsActivity.this, cart.getString("message"));
                showTotals();
                return;
            }
            // The body is saved before any field is read, so if a key below is missing, the new
            // cart is still stored. The fields then keep the values assigned before the failing
            // key.
            prefs.edit().putString("cartItems", result.body).commit();
            JSONObject info = cart.getJSONObject("cartInfo");
            JSONObject totals = info.getJSONObject("totals");
            total = totals.getDouble("totalAmount");
            subTotal = totals.getDouble("subTotal");
            charges = totals.getInt("deliveryCharge");
            deliveryMessage = totals.getString("deliveryText");
            savingAmount = info.getString("totalSavings");
            walletCredit = info.getJSONObject("customerWallet").getString("credit_total");
            appliedWallet = info.getDouble("wallet_amount");
            // The server sends an empty coupon after a removal, which turns the button back to
            // Apply.
            couponCode = info.getString("coupon");
            JSONObject cashback = info.getJSONObject("cashback");
            // Example: a cashbackTotal of 20 shows cashback_message; 0 shows discountText.
            couponMessage = cashback.getDouble("cashbackTotal") != 0 ? cashback.getString("cashback_message") : cashback.getString("discountText");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after a JSONException too, drawing whatever the fields now hold.
        showTotals();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CreateAddressActivity returns the saved address with result code 10
        if (resultCode == 10 && data != null) {
            // The new address fills the same ProfileData slots as the loader, except that the
            // postcode arrives as "zipCode".
            ProfileData address = new ProfileData();
            address.setBio(data.getStringExtra("addressId"));
            address.setMobile(data.getStringExtra("title"));
            address.setCompany(data.getStringExtra("street"));
            address.setDepartment(data.getStringExtra("locality"));
            address.setFax(data.getStringExtra("city"));
            address.setIncome(data.getStringExtra("zipCode"));
            addresses.add(address);
            // The new address is appended and checked; its index, size - 1, is its radio id.
            showAddresses(addresses.size() - 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering throws if the receiver was never registered, for example when
            // registration failed in onResume. The catch keeps onPause going.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is false while this screen is paused and set back to true in onResume.
        prefs.edit().putBoolean("app_visibility", false).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            registerReceiver(receiver, new IntentFilter("com.send"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", true).commit();
    }

    /**
     * The customer's addresses (the default shipping one selected), the delivery slots and the
     * customer's coupons.
     */
    class LoadDetailsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the background thread. They are read only in onPostExecute, which AsyncTask runs
         * after doInBackground returns.
         */
        ApiResponse addressResponse, slotsResponse, couponsResponse;

        @Override
        protected void onPreExecute() {
            // progressDialog is shared with CartChangeTask; each task creates its own dialog and
            // dismisses it when done.
            progressDialog = new ProgressDialog(DeliveryDetailsActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The three requests run one after another on the same background thread, so a slow
            // one delays the rest.
            addressResponse = new ApiClient(DeliveryDetailsActivity.this).getUserData(DeliveryDetailsActivity.this, customerId, "addresses", cityId);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cityId", cityId);
            slotsResponse = new ApiClient(DeliveryDetailsActivity.this).getSlotsInfo(params, cityId);
            couponsResponse = new ApiClient(DeliveryDetailsActivity.this).getCustomerCoupons(DeliveryDetailsActivity.this, customerId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // A failed address or slot request abandons the whole screen load. A failed coupon
            // request only skips the coupon list.
            if (addressResponse.code == 10 || slotsResponse.code == 10) {
                new CartHelper().showAlert(DeliveryDetailsActivity.this, "Please Check Internet Settings and Try Again");
                return;
            }
            try {
                JSONArray list = new JSONObject(addressResponse.body).getJSONArray("addresses");
                // The first address is the default choice, replaced by any entry with
                // is_defaultShipping "1"; if several have it, the last wins. Example: with three
                // addresses and the second marked, selected ends as 1.
                int selected = list.length() > 0 ? 0 : -1;
                for (int i = 0; i < list.length(); i++) {
                    ProfileData address = new ProfileData();
                    address.setBio(list.getJSONObject(i).getString("address_id"));
                    address.setMobile(list.getJSONObject(i).getString("title"));
                    address.setCompany(list.getJSONObject(i).getString("street"));
                    address.setDepartment(list.getJSONObject(i).getString("locality"));
                    address.setFax(list.getJSONObject(i).getString("city"));
                    address.setIncome(list.getJSONObject(i).getString("postcode"));
                    address.setKnownLanguages(list.getJSONObject(i).getString("is_defaultShipping"));
                    if (address.getKnownLanguages().equals("1")) {
                        selected = i;
                    }
                    addresses.add(address);
                }
                // Skipped when an entry lacks a key. No buttons are drawn then, though the entries
                // parsed before it stay in addresses.
                showAddresses(selected);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONArray list = new JSONObject(slotsResponse.body).getJSONArray("slots");
                for (int i = 0; i < list.length(); i++) {
                    slots.add(list.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Built even when the slot parse failed, so an empty spinner makes proceed show its
            // slot alert.
            ArrayAdapter<String> slotAdapter = new ArrayAdapter<String>(DeliveryDetailsActivity.this, android.R.layout.simple_spinner_item, slots);
            slotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            slotSpinner.setAdapter(slotAdapter);
            if (couponsResponse.code == 10) {
                return;
            }
            try {
                JSONArray list = new JSONObject(couponsResponse.body).getJSONArray("coupons");
                for (int i = 0; i < list.length(); i++) {
                    // final so the click listener below can capture it.
                    final String code = list.getJSONObject(i).getString("code");
                    TextView couponView = new TextView(DeliveryDetailsActivity.this);
                    couponView.setTypeface(typeface);
                    couponView.setPadding(0, 8, 0, 8);
                    couponView.setText(code + " - " + list.getJSONObject(i).getString("description"));
                    // a tap on a coupon fills the code in
                    couponView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only fills the input, which is editable only when no coupon is
                            // applied; the customer still taps Apply.
                            if (couponCode.equals("")) {
                                couponInput.setText(code);
                            }
                        }
                    });
                    couponsLayout.addView(couponView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies (flag "apply") or cancels (flag "cancel") a coupon (arguments: flag, code) or, given
     * the flag alone, the wallet balance.
     */
    class CartChangeTask extends AsyncTask<String, Void, ApiResponse> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DeliveryDetailsActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ApiResponse doInBackground(String... args) {
            // Two arguments mean flag and coupon code. One argument means the wallet, sent with
            // the current walletCredit.
            if (args.length > 1) {
                return new ApiClient(DeliveryDetailsActivity.this).applyCoupon(DeliveryDetailsActivity.this, customerId, args[0], args[1]);
            }
            return new ApiClient(DeliveryDetailsActivity.this).applyCancelWallet(DeliveryDetailsActivity.this, customerId, walletCredit, args[0], cityId);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            progressDialog.dismiss();
            // Failure and success are both handled there, including the redraw.
            onCartChanged(result);
        }
    }
}
