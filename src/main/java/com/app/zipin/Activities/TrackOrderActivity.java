/*
 * Shows the details of one order: summary values come from the launching intent's extras and the
 * ZIPIN preferences, and the ordered items are parsed from a JSON string saved under the "Items"
 * preference into Product objects that CartAdapter renders read-only in a list. Two buttons switch
 * between the summary panel and the items panel. notificationReceiver can raise a dialog with a
 * pushed message that may lead on to feedback or the main screen. orderReceiver is registered for
 * "com.send" only between onResume and onPause.
 */
package com.app.zipin.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import android.widget.Toast;

import com.app.zipin.R;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.data2.Product;
import com.app.zipin.imageloader.ImageLoader;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.MyBroadcastReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackOrderActivity extends Activity {

	/**
	 * Label and value pairs of the summary panel; onCreate gives all twelve the display typeface.
	 */
	TextView orderLabel, orderValue, itemsLabel, itemsValue, deliveryLabel,
			deliveryValue, paymentLabel, paymentValue, totalLabel, totalValue,
			statusLabel, statusValue;
	Typeface typeface;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	String customerId, cityId;
	ListView productsList;
	/**
	 * Holds the row view most recently handled by CartAdapter.getView; being static, it is shared
	 * by every instance of this activity.
	 */
	private static View recycledView = null;
	Button summaryButton, itemsButton;
	LinearLayout summaryLayout, itemsLayout;
	/**
	 * Filled in onCreate from the saved "Items" JSON and read by CartAdapter by position; it is
	 * cleared before parsing so each row matches one array entry.
	 */
	ArrayList<Product> cartItems = new ArrayList<Product>();
	CartAdapter cartAdapter;
	ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_order);
		typeface = new FontProvider().loadDisplayFont(this);
		new CartHelper().startDatabaseSync(this, "Track My Order Screen - Android");

        // Created here but registered only in onResume, so its broadcasts arrive only while the
        // screen is in the foreground.
        orderReceiver = new MyBroadcastReceiver(TrackOrderActivity.this);

		prefs = getSharedPreferences("ZIPIN", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		customerId = prefs.getString("customerid", "");
		cityId = prefs.getString("cityId", "");
		orderLabel = (TextView) findViewById(R.id.order_view);
		orderValue = (TextView) findViewById(R.id.order_value);
		itemsLabel = (TextView) findViewById(R.id.items_view);
		itemsValue = (TextView) findViewById(R.id.items_value);
		deliveryLabel = (TextView) findViewById(R.id.Delivery_view);
		deliveryValue = (TextView) findViewById(R.id.Delivery_value);
		paymentLabel = (TextView) findViewById(R.id.payment_view);
		paymentValue = (TextView) findViewById(R.id.payment_value);
		totalLabel = (TextView) findViewById(R.id.total_view);
		totalValue = (TextView) findViewById(R.id.total_value);
		statusLabel = (TextView) findViewById(R.id.status_view);
		statusValue = (TextView) findViewById(R.id.status_value);
		summaryButton = (Button) findViewById(R.id.summeryButton);
		itemsButton = (Button) findViewById(R.id.itemsButton);
		summaryLayout = (LinearLayout) findViewById(R.id.summerLayout);
		itemsLayout = (LinearLayout) findViewById(R.id.itemsLayout);
		productsList = (ListView) findViewById(R.id.productsList);

		// Obtain the shared Tracker instance.
		ZipInApplication application = (ZipInApplication) getApplication();
		// getTracker creates and caches this tracker on its first request for the id.
		Tracker mTracker = application
				.getTracker(ZipInApplication.TrackerId.APP_TRACKER);


		// The summary panel is the starting state: it is visible and its button is yellow, the
		// same state the summary button's listener restores.
		itemsLayout.setVisibility(View.GONE);
		summaryLayout.setVisibility(View.VISIBLE);
		summaryButton.setTextColor(getResources().getColor(R.color.yellow));
		itemsButton.setTextColor(getResources().getColor(R.color.white));

		summaryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				itemsLayout.setVisibility(View.GONE);
				summaryLayout.setVisibility(View.VISIBLE);
				summaryButton.setTextColor(getResources().getColor(
						R.color.yellow));
				itemsButton.setTextColor(getResources().getColor(R.color.white));
			}
		});

		// Mirror of the summary listener: it swaps which panel is GONE and which button is yellow,
		// so only one panel shows at a time.
		itemsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				itemsLayout.setVisibility(View.VISIBLE);
				summaryLayout.setVisibility(View.GONE);
				summaryButton.setTextColor(getResources().getColor(
						R.color.white));
				itemsButton.setTextColor(getResources().getColor(R.color.yellow));
			}
		});

		orderLabel.setTypeface(typeface);
		orderValue.setTypeface(typeface);
		itemsLabel.setTypeface(typeface);
		itemsValue.setTypeface(typeface);
		deliveryLabel.setTypeface(typeface);
		deliveryValue.setTypeface(typeface);
		paymentLabel.setTypeface(typeface);
		paymentValue.setTypeface(typeface);
		totalLabel.setTypeface(typeface);
		totalValue.setTypeface(typeface);
		statusValue.setTypeface(typeface);
		statusLabel.setTypeface(typeface);

		// The launching intent must carry extras; OrderId, deliverySlot, paymentMethod and status
		// are read as strings, and amount is read as a double.
		orderValue.setText(getIntent().getExtras().getString("OrderId"));
		// The item count text comes from the "KeyItems" preference, not from the intent.
		itemsValue.setText(prefs.getString("KeyItems", ""));
		deliveryValue.setText(getIntent().getExtras().getString("deliverySlot"));
		paymentValue.setText(getIntent().getExtras().getString("paymentMethod"));
		// The amount is concatenated as a double, so 250 shows as "Rs. 250.0", and a missing
		// amount reads as 0.0.
		totalValue.setText("Rs. "
				+ getIntent().getExtras().getDouble("amount"));
		statusValue.setText(getIntent().getExtras().getString("status"));

		Log.e("----track----", "---------------"
				+ prefs.getString("Items", "---------------"));

		// Parsing runs only when a non-empty "Items" string is saved; otherwise the list gets no
		// adapter.
		if (!prefs.getString("Items", "").equalsIgnoreCase("")) {
			Log.e("--------", "--------" + prefs.getString("Items", ""));
			JSONObject jsonResponse = null;
			try {
				jsonResponse = new JSONObject(prefs.getString("Items", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// A success value of "-1" makes the screen toast the response's message and list
				// no items.
				if (jsonResponse.getString("success").equals("-1")) {
					Toast.makeText(TrackOrderActivity.this,jsonResponse.getString("message"),Toast.LENGTH_LONG).show();
				} else {
					JSONArray jsonArray = null;

					// Items sit either under "cartInfo" or under "result.cartInfo"
					try {
						jsonArray = jsonResponse.getJSONObject("cartInfo")
								.getJSONArray("items");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The second shape is tried only when the first lookup failed and left
					// jsonArray null.
					if (jsonArray == null) {
						try {
							jsonArray = jsonResponse.getJSONObject("result")
									.getJSONObject("cartInfo")
									.getJSONArray("items");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					cartItems.clear();

					// When neither shape matched, onCreate ends here with an empty list and no
					// adapter.
					if (jsonArray == null) {
						return;
					}
					// Each field is read in its own try, so a missing or malformed key leaves only
					// that Product field unset and the item is still added.
					for (int i = 0; i < jsonArray.length(); i++) {

						// Product fields hold the item data as follows: brand goes to subCategory,
						// name to shortDescription, regular_price to category, subtotal to price,
						// offer_discount to specialPrice, category_ids to thumbnail and tagsJson,
						// img to entityId, product_id to reviewCount, delivery_time to imageUrl,
						// and qty to sortOrder. CartAdapter reads shortDescription, price,
						// entityId and sortOrder.
						Product orderItem = new Product();
						try {
							orderItem.setSubCategory(jsonArray.getJSONObject(i)
									.getString("brand"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							orderItem.setShortDescription(jsonArray
									.getJSONObject(i).getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							orderItem.setCategory(jsonArray.getJSONObject(i)
									.getString("regular_price"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							// subtotal arrives as a string and is parsed, so "149.00" becomes
							// 149.0.
							orderItem.setPrice(new Double(jsonArray
									.getJSONObject(i).getString("subtotal"))
									.doubleValue());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							orderItem.setSpecialPrice(new Double(jsonArray
									.getJSONObject(i)
									.getString("offer_discount"))
									.doubleValue());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							// category_ids is stored twice: once read as a string here, and once
							// as the JSON text of the array below.
							orderItem.setThumbnail(jsonArray.getJSONObject(i)
									.getString("category_ids"));
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						try {
							orderItem.setTagsJson(jsonArray.getJSONObject(i)
									.getJSONArray("category_ids").toString());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						try {
							// This is a second read of offer_discount, as a number; when it
							// succeeds it replaces the value set from the string parse above, so
							// this later step decides specialPrice.
							orderItem.setSpecialPrice(jsonArray
									.getJSONObject(i).getDouble(
											"offer_discount"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							orderItem.setEntityId(jsonArray.getJSONObject(i)
									.getString("img"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							orderItem.setReviewCount(Integer
									.parseInt(jsonArray.getJSONObject(i)
											.getString("product_id")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							orderItem.setImageUrl(jsonArray.getJSONObject(i)
									.getString("delivery_time"));
						} catch (JSONException e) {
							// A missing delivery_time leaves imageUrl as an empty string rather
							// than unset.
							orderItem.setImageUrl("");
							e.printStackTrace();
						}
						try {
							// qty drives the row layout in CartAdapter: 0 shows the add icon, and
							// any other value shows "Qty : n".
							orderItem.setSortOrder(jsonArray.getJSONObject(i)
									.getInt("qty"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						cartItems.add(orderItem);
					}
					// The adapter is attached only when at least one item was parsed.
					if (cartItems.size() > 0) {
						Log.e("---------", "----cartview Size------"
								+ cartItems.size());
						cartAdapter = new CartAdapter();
						productsList.setAdapter(cartAdapter);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Caches a row's child views on the row through setTag so that a recycled row skips
	 * findViewById; getView only ever hides several of these views.
	 */
	private class ViewHolder {

		public TextView productName;
		public TextView currentPrice;
		public TextView regularPrice;
		public ImageView itemPic;
		public ImageView addItem;
		public LinearLayout minusPlusLayout;
		public LinearLayout productSpinner;
		public TextView selectedChildProduct;
		public TextView quantityText;
		public ImageView plusIcon;
		public ImageView minusIcon;
		public LinearLayout deliveryStatus;
		public TextView days;
		public ImageView addToListIcon;
	}

	/**
	 * Read-only list over cartItems: each row shows name, price, image and quantity, and the
	 * editing controls are hidden.
	 */
	class CartAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cartItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, boxed, rather than the Product; a caller that needs the
			// item must index cartItems.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A null convertView means there is no row to recycle, so a new detailslist row is
			// inflated and given a holder; otherwise the holder stored on the row is reused.
			recycledView = convertView;
			ViewHolder holder;

			if (recycledView == null) {
				recycledView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.detailslist, null);
				holder = new ViewHolder();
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
				holder.minusPlusLayout = (LinearLayout) recycledView
						.findViewById(R.id.minusPlusLL);
				holder.productSpinner = (LinearLayout) recycledView
						.findViewById(R.id.productSpinner);
				holder.selectedChildProduct = (TextView) recycledView
						.findViewById(R.id.selectedChildProduct);
				holder.quantityText = (TextView) recycledView
						.findViewById(R.id.cNumber);
				holder.plusIcon = (ImageView) recycledView
						.findViewById(R.id.plusIV);
				holder.minusIcon = (ImageView) recycledView
						.findViewById(R.id.minusIV);
				holder.deliveryStatus = (LinearLayout) recycledView
						.findViewById(R.id.deliveryStatus);
				holder.days = (TextView) recycledView.findViewById(R.id.days);
				holder.addToListIcon = (ImageView) recycledView
						.findViewById(R.id.addToListIV);
				recycledView.setTag(holder);
			} else {
				holder = (ViewHolder) recycledView.getTag();
			}

			holder.productSpinner.setVisibility(View.INVISIBLE);
			holder.productName.setText(cartItems.get(position)
					.getShortDescription());

			// Both price fields show the parsed subtotal, so 149.0 gives "Rs. 149.0" in each.
			holder.currentPrice.setText("Rs. "
					+ cartItems.get(position).getPrice());

			holder.regularPrice.setText("Rs. "
					+ cartItems.get(position).getPrice());

			// A new ImageLoader is built on every call and replaces the field; the image address
			// comes from entityId, which holds the item's img value.
			imageLoader = new ImageLoader(TrackOrderActivity.this);
			imageLoader.display(cartItems.get(position)
					.getEntityId(), holder.itemPic, TrackOrderActivity.this);

			// Every control is reset to GONE first so a recycled row does not keep the previous
			// item's controls; the branch below then shows what this item needs.
			holder.quantityText.setVisibility(View.GONE);
			holder.plusIcon.setVisibility(View.GONE);
			holder.minusIcon.setVisibility(View.GONE);
			holder.deliveryStatus.setVisibility(View.GONE);
			holder.days.setVisibility(View.GONE);
			holder.addItem.setVisibility(View.GONE);
			holder.addToListIcon.setVisibility(View.GONE);

			// sortOrder holds qty. Qty 0 shows only the add icon; qty 3 shows the minus/plus
			// container with the text "Qty : 3", while the plus and minus icons stay hidden.
			if (cartItems.get(position).getSortOrder() == 0) {
				holder.addItem.setVisibility(View.VISIBLE);
				holder.minusPlusLayout.setVisibility(View.GONE);
				holder.plusIcon.setVisibility(View.GONE);
				holder.minusIcon.setVisibility(View.GONE);
			} else {

				holder.addItem.setVisibility(View.GONE);
				holder.minusPlusLayout.setVisibility(View.VISIBLE);
				holder.plusIcon.setVisibility(View.GONE);
				holder.minusIcon.setVisibility(View.GONE);
				holder.quantityText.setVisibility(View.VISIBLE);
				holder.quantityText.setText("Qty : "
						+ cartItems.get(position).getSortOrder());
			}
			return recycledView;
		}
	}
	MyBroadcastReceiver orderReceiver;

	/**
	 * dialog is built lazily by showDialog and kept for the activity's life; message holds the
	 * text of the latest notification.
	 */
	Dialog dialog;
	String message = "";
	/**
	 * Type 1 shows the message with only Cancel; with type 2, View opens feedback for actionValue;
	 * with type 3, View opens MainActivity with action and actionValue. All the work, show()
	 * included, sits inside the null check, so only the first call builds and shows the dialog,
	 * and later calls leave it unchanged.
	 */
	void showDialog(final String message, final int type) {


		if (dialog == null) {
			dialog = new Dialog(this);

			dialog.setCancelable(false);
			// requestWindowFeature has to come before setContentView, so the untitled window is
			// requested first.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A transparent window background leaves only the merge_cart layout's own drawing
			// visible.
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(
							android.R.color.transparent)));
			dialog.setContentView(R.layout.merge_cart);
			Button viewButton = (Button) dialog.findViewById(R.id.OK);
			Button cancelButton = (Button) dialog.findViewById(R.id.Dont);
			ImageView im_skip = (ImageView) dialog
					.findViewById(R.id.LoginSkip);
			TextView messageText = (TextView) dialog.findViewById(R.id.qwerty);
			TextView titleText = (TextView) dialog.findViewById(R.id.textName);
			im_skip.setVisibility(View.GONE);
			titleText.setText("Cartly");
			messageText.setText(message);
			if (type == 1) {
				viewButton.setVisibility(View.GONE);
			} else {
				viewButton.setVisibility(View.VISIBLE);
			}

			viewButton.setText("View");
			cancelButton.setText("Cancel");
			viewButton.setTypeface(new FontProvider().loadDisplayFont(this));
			cancelButton.setTypeface(new FontProvider().loadDisplayFont(this));
			messageText.setTypeface(new FontProvider().loadDisplayFont(this));
			titleText.setTypeface(new FontProvider().loadDisplayFont(this));
			viewButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Types 2 and 3 read actionValue and action when clicked, so they use the
					// field values current at click time, not at dialog creation.
					if (type == 2) {
						Intent i = new Intent(TrackOrderActivity.this, FeedBackActivity.class);
						i.putExtra("Value", false);
						i.putExtra("orderID", actionValue);
						startActivity(i);
					}else if(type == 3){

						Intent in = new Intent(TrackOrderActivity.this, MainActivity.class);
						// Activities above an existing MainActivity in the task, this one
						// included, are finished, so MainActivity is not stacked over this screen.
						in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						in.putExtra("fromNotification", false);
						in.putExtra("action_value", actionValue);
						in.putExtra("Action_Click",action);
						startActivity(in);

					}

					// The dialog is dismissed for every type after any navigation.
					dialog.dismiss();

				}
			});
			cancelButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();

				}
			});
			if (!dialog.isShowing()) {
				dialog.show();

			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so Analytics sees when this screen is shown and
		// hidden.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; the
			// catch keeps onPause from failing when registration in onResume did not happen.
			unregisterReceiver(orderReceiver);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// commit() writes the preference synchronously before onPause returns.
		prefs.edit().putBoolean("app_visibility", false).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Listens for the "com.send" action only while resumed; onPause undoes it.
			registerReceiver(orderReceiver, new IntentFilter("com.send"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Writes the same false value as onPause does.
		prefs.edit().putBoolean("app_visibility", false).commit();
	}
	/**
	 * Routes on the "action" extra: "" stores action_value and shows a message-only dialog (type
	 * 1); "feedback" shows type 2 with whatever actionValue is already stored; "click" stores
	 * action_value and action and shows type 3. Any other action shows nothing, and a missing
	 * extras bundle or action key throws inside the try and is caught.
	 */
	BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				message = intent.getExtras().getString("message");
				if (intent.getExtras().getString("action").equalsIgnoreCase("")) {
					actionValue = intent.getExtras().getString("action_value");
					showDialog(message, 1);
				}
				else if (intent.getExtras().getString("action").equalsIgnoreCase("feedback")) {
					showDialog(message, 2);
				}
				else if (intent.getExtras().getString("action").equalsIgnoreCase("click")) {
					actionValue = intent.getExtras().getString("action_value");
					action = intent.getExtras().getString("action");
					showDialog(message, 3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * action and actionValue are set by notificationReceiver and read when the dialog's View
	 * button is pressed; both start empty.
	 */
	String action = "";
	String actionValue = "";
}
