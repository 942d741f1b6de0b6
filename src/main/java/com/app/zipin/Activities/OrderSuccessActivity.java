/*
 * Shows the order confirmation from the launching intent's extras, sends a purchase event built
 * from the same values, and hands part of them to the tracking screen. The same extras feed the
 * message, the details block, the event and the track button, so a key renamed by the caller must
 * be renamed in all of them. The broadcast receiver and the "app_visibility" flag in the "ZIPIN"
 * preferences follow the resume and pause pair: on while the screen is in front, off when it
 * leaves.
 */
package com.app.zipin.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.zipin.R;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.MyBroadcastReceiver;

/**
 * The confirmation PaymentActivity opens once an order is placed (or paid): it shows the order,
 * reports the purchase, and leads to TrackOrderActivity. Back returns to the shop, not to the
 * payment of a placed order.
 */
public class OrderSuccessActivity extends Activity {

    TextView messageText, detailsText;
    Button trackButton;
    Typeface typeface;
    SharedPreferences prefs;
    MyBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_success);
        typeface = new FontProvider().loadDisplayFont(this);
        new CartHelper().startDatabaseSync(this, "Order Success Screen - Android");
        receiver = new MyBroadcastReceiver(OrderSuccessActivity.this);
        prefs = getSharedPreferences("ZIPIN", MODE_PRIVATE);
        messageText = (TextView) findViewById(R.id.textName);
        detailsText = (TextView) findViewById(R.id.orderDetails);
        trackButton = (Button) findViewById(R.id.trackOrder);
        messageText.setTypeface(typeface);
        detailsText.setTypeface(typeface);
        trackButton.setTypeface(typeface);

        // getExtras() returns null when the intent carries no extras, and the next line would then
        // throw, so callers must always send the order extras. It is final so the click listener
        // below can read it.
        final Bundle extras = getIntent().getExtras();
        // A missing "OrderId" is concatenated as the text "null" rather than failing.
        messageText.setText("Thank you! Your order " + extras.getString("OrderId") + " is placed.");
        // The default "" turns a missing coupon into an empty string, so the equals check below
        // cannot meet null.
        String couponCode = extras.getString("CouponCode", "");
        // An empty coupon leaves out its whole line. An amount of 199.5 prints as "Amount: Rs
        // 199.50", and missing delivery charges print as 0, the getInt default.
        detailsText.setText("Status: " + extras.getString("status")
                + "\nDelivery Slot: " + extras.getString("deliverySlot")
                + "\nItems: " + extras.getString("numberOfItems")
                + "\nPayment: " + extras.getString("paymentMethod")
                + "\nDelivery Charges: Rs " + extras.getInt("deliveryCharges")
                + (couponCode.equals("") ? "" : "\nCoupon: " + couponCode)
                + "\nAmount: Rs " + String.format("%.2f", extras.getDouble("amount")));
        // Passes the same order id, amount, delivery charges and coupon that the screen shows, so
        // the reported purchase matches what the user sees.
        new CartHelper().sendPurchaseEvent(6, extras.getString("paymentMethod"), this, "Order Success Screen - Android",
                extras.getString("OrderId"), extras.getDouble("amount"), extras.getInt("deliveryCharges"), couponCode);

        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only five values go on to the tracking screen; the item count, delivery charges
                // and coupon are not forwarded.
                Intent intent = new Intent(OrderSuccessActivity.this, TrackOrderActivity.class);
                intent.putExtra("OrderId", extras.getString("OrderId"));
                intent.putExtra("deliverySlot", extras.getString("deliverySlot"));
                intent.putExtra("paymentMethod", extras.getString("paymentMethod"));
                intent.putExtra("amount", extras.getDouble("amount"));
                intent.putExtra("status", extras.getString("status"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(OrderSuccessActivity.this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, every activity above it is
        // closed, so the checkout screens behind this one do not stay on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, for example when
        // registration failed in onResume; catching it keeps onPause from crashing.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // commit() writes synchronously, so the flag is stored by the time the pause finishes.
        prefs.edit().putBoolean("app_visibility", false).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The receiver only gets "com.send" broadcasts while this screen is resumed.
            registerReceiver(receiver, new IntentFilter("com.send"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putBoolean("app_visibility", true).commit();
    }
}
