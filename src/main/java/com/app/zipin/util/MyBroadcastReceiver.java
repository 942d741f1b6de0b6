/*
 * Receives broadcasts carrying a message, an optional image URL, a heading and an action, and
 * shows them as a popup dialog on the activity given at construction. onReceive maps the action to
 * a popup type and stores its details in fields. The popup's View button reads those fields when
 * tapped, to open feedback, a banner or home, or an order. The dialog field tracks the newest
 * popup and is cleared when that popup is closed through either button.
 */
package com.app.zipin.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.zipin.Activities.FeedBackActivity;
import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.dao.FontProvider;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class MyBroadcastReceiver extends BroadcastReceiver {
	Activity activity;
	public MyBroadcastReceiver(Activity activity) {
		this.activity = activity;
	}

	Dialog dialog;
	/**
	 * A later broadcast overwrites these before an earlier popup is tapped. action and actionValue
	 * are only assigned on some branches, so otherwise they keep the values from a previous
	 * broadcast.
	 */
	String message, action, actionValue, heading;

		void showPopup(final Activity activity, String message, String heading, String img, final int type) {
			this.dialog = new Dialog(activity);
			// Each call builds a new dialog, and the field moves to the newest one. The local
			// stays bound to this dialog for both listeners.
			final Dialog popup = this.dialog;
			dialog.setCancelable(true);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(android.R.color.transparent)));
			dialog.setContentView(R.layout.notification_popup);
			Button ok = (Button) dialog.findViewById(R.id.OK);
			final Button dont=  (Button) dialog.findViewById(R.id.Dont);
			final ImageView cancel=  (ImageView) dialog.findViewById(R.id.LoginSkip);
			final TextView messageView = (TextView) dialog.findViewById(R.id.notification_text);
			TextView messageHeading = (TextView) dialog.findViewById(R.id.textName);
			ImageView picture = (ImageView) dialog.findViewById(R.id.notification_image);
			cancel.setVisibility(View.GONE);

			// With an image, Glide fills the picture and the text is hidden, so the message shows
			// only when img is null or empty.
			if(img != null && !img.equalsIgnoreCase("")){

				Glide.with(activity)
						.load(img)
						.skipMemoryCache(false)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(picture);

				messageView.setVisibility(View.GONE);
			}else{
				picture.setVisibility(View.GONE);
				messageView.setText(message);
			}
			// A null or empty heading falls back to a fixed app title.
			if(heading != null && !heading.equalsIgnoreCase("")){
				messageHeading.setText(heading);
			}else{
				messageHeading.setText("ZipIn");
			}
			// Type 1 comes from an empty action, so there is nothing to open and only Cancel stays
			// visible.
			if(type == 1){
				ok.setVisibility(View.GONE);
			}else{
				ok.setVisibility(View.VISIBLE);
			}
			ok.setText("View");
			dont.setText("Cancel");
			ok.setTypeface(new FontProvider().loadDisplayFont(activity));
			dont.setTypeface(new FontProvider().loadDisplayFont(activity));
			messageView.setTypeface(new FontProvider().loadDisplayFont(activity));
			messageHeading.setTypeface(new FontProvider().loadDisplayFont(activity));

			ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (popup.isShowing()){
						popup.dismiss();
					}

					if (type == 2) {
						// Navigation is skipped when the feedback screen is already showing;
						// otherwise the order id goes in the orderID extra.
						if(!activity.getClass().getSimpleName().equalsIgnoreCase("FeedBackActivity")) {
							Intent intents = new Intent(activity, FeedBackActivity.class);
							intents.putExtra("Value", false);
							intents.putExtra("orderID", actionValue);
							ScreenStack.getInstance().pop();
							activity.startActivity(intents);
						}

					}else if(type ==3){
						// On MainActivity the action is handed over directly. Elsewhere,
						// MainActivity is started with CLEAR_TOP, which brings an existing
						// instance forward and finishes the activities above it. The heading is
						// sent twice, as heading and as MainProductName.
						if(activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")){
							((MainActivity)activity).setPendingAction(action, actionValue, heading);
							((MainActivity)activity).openBannerOrHome();
						}else{
							Intent intents = new Intent(activity, MainActivity.class);
							intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intents.putExtra("action_value", actionValue);
							intents.putExtra("Action_Click", action);
							intents.putExtra("heading", heading);
							intents.putExtra("MainProductName", heading);
							ScreenStack.getInstance().pop();
							activity.startActivity(intents);
						}
					}else if(type ==4){
						if(activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")){
							((MainActivity)activity).openOrderFromHome(actionValue);
						}else{
							Intent intents = new Intent(activity, MainActivity.class);
							intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intents.putExtra("action_value", actionValue);
							intents.putExtra("Action_Click", action);
							intents.putExtra("heading", heading);
							intents.putExtra("MainProductName", heading);
							ScreenStack.getInstance().pop();
							activity.startActivity(intents);
						}
					}
					// Closes the popup this button belongs to, even if a later popup replaced the
					// dialog field.
					popup.dismiss();
					// The field is cleared only if no newer popup has replaced it, so that popup
					// stays tracked.
					if (dialog == popup) {
						dialog = null;
					}
				}

			});

			dont.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popup.dismiss();
					if (dialog == popup) {
						dialog = null;
					}

				}
			});


			// A newly built dialog is not showing yet, so this shows it on every call.
			if (!this.dialog.isShowing()){
				this.dialog.show();
			}
		}

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			// If the intent has no extras, getExtras returns null. The exception that follows goes
			// to the outer catch, and no popup is shown.
			message = intent.getExtras().getString("message");
			String img = "";
			heading="";
			try{
				img = intent.getExtras().getString("img");
			}catch (Exception e){};
			try{
				heading = intent.getExtras().getString("heading");
			}catch (Exception e){};
			// A missing action extra gives null, and calling equalsIgnoreCase on it throws to the
			// outer catch. Matches ignore case, so an action of "Order" becomes type 4.
			if(intent.getExtras().getString("action").equalsIgnoreCase("")) {
				showPopup(this.activity, message, heading, img, 1);
			}else if(intent.getExtras().getString("action").equalsIgnoreCase("feedback")){
				actionValue = intent.getExtras().getString("action_value");
				showPopup(this.activity, message, heading, img, 2);

			}else if(intent.getExtras().getString("action").equalsIgnoreCase("click")){
				actionValue = intent.getExtras().getString("action_value");
				action = intent.getExtras().getString("action");
				showPopup(this.activity, message, heading, img, 3);
			}else if(intent.getExtras().getString("action").equalsIgnoreCase("order")){
				actionValue = intent.getExtras().getString("action_value");
				action = intent.getExtras().getString("action");
				showPopup(this.activity, message, heading, img, 4);
			}else{
				actionValue = intent.getExtras().getString("action_value");
				action = intent.getExtras().getString("action");
				// An unknown action gets type 5. The View button is visible, but since no branch
				// handles 5, tapping it only dismisses the popup.
				showPopup(this.activity, message, heading, img, 5);
			}

		} catch (Exception e) {
			// Any failure is printed, and the broadcast is dropped without a popup.
			e.printStackTrace();
		}
	}
}
