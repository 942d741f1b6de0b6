/*
 * Shows a customer care screen with call and email buttons, and sets up the shared main-activity
 * toolbar for it. onCreateView loads the prefs that both button handlers read and wires the
 * handlers, so makeCall and the email handler depend on onCreateView having run first. The
 * fragment registers itself with ScreenStack in onCreate, and registers again and restores the
 * toolbar each time it is shown after being hidden.
 */
package com.app.zipin.Fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.app.zipin.Activities.MainActivity;
import com.app.zipin.R;
import com.app.zipin.dao.FontProvider;
import com.app.zipin.util.CartHelper;
import com.app.zipin.util.ScreenStack;

public class CustomerCareFragment extends Fragment {

    TextView titleText, infoText, detailText, footerText;
    Button emailButton, callButton;
    Typeface appTypeface;
    SharedPreferences prefs;

    /**
     * Builds a tel: URI from the "phone" preference, with a built-in fallback, and starts the call
     * only when CALL_PHONE is already granted; without the permission the tap does nothing and no
     * permission request is made.
     */
    private void makeCall() {

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + prefs.getString("phone", "040-55550100")));

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {

            startActivity(callIntent);
        }
    }

    /**
     * Runs after onCreateView, so the title set here replaces the one written by setupToolbar
     * whenever the fragment resumes; the app bar colour stays as setupToolbar left it.
     */
    @Override
    public void onResume() {
        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("CustomerCare");
        MainActivity.filterIcon.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.customer_care, null);

        setupToolbar();

        titleText = (TextView) view.findViewById(R.id.t1);
        infoText = (TextView) view.findViewById(R.id.t2);
        detailText = (TextView) view.findViewById(R.id.t3);
        footerText = (TextView) view.findViewById(R.id.t4);

        FontProvider fonts = new FontProvider();
        appTypeface = fonts.loadDisplayFont(getActivity());

        new CartHelper().startDatabaseSync(getActivity(), "Customer Care Screen - Android");

        emailButton = (Button) view.findViewById(R.id.email_us);
        callButton = (Button) view.findViewById(R.id.call_us);

        // Assigned before any click listener can fire; both handlers read prefs at click time, so
        // they pick up later changes to the "ZIPIN" file.
        prefs = getActivity().getSharedPreferences("ZIPIN", getActivity().MODE_PRIVATE);

        titleText.setTypeface(appTypeface);
        infoText.setTypeface(appTypeface);
        detailText.setTypeface(appTypeface);
        footerText.setTypeface(appTypeface);
        callButton.setTypeface(appTypeface);
        emailButton.setTypeface(appTypeface);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCall();
            }
        });

        // Sends a plain-text message through a chooser, addressed to the "companyemail" preference
        // or a built-in fallback, with a fixed subject and body; if no app can take it, the
        // ActivityNotFoundException is caught and a toast is shown.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setData(Uri.parse("mailto:"));
                Email.setType("text/plain");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        prefs.getString("companyemail", "help@support.example")});
                Email.putExtra(Intent.EXTRA_SUBJECT, "subject");
                Email.putExtra(Intent.EXTRA_TEXT, "Message Body");
                try {
                    startActivity(Intent.createChooser(Email, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There is no email client installed.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // commit writes synchronously, so the "current_fragmet" key is gone before the view is
        // returned.
        prefs.edit().remove("current_fragmet").commit();

        return view;
    }

    /**
     * Called from onCreateView and when the fragment is shown again, because the toolbar views are
     * static fields of MainActivity that other screens also change.
     */
    public void setupToolbar() {

        MainActivity.toolbar.setLogo(null);
        MainActivity.searchEditText.setVisibility(View.GONE);
        MainActivity.titleText.setVisibility(View.VISIBLE);
        MainActivity.titleText.setText("Customer Care");
        MainActivity.filterIcon.setVisibility(View.GONE);
        MainActivity.appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, CustomerCareFragment.class.getName());
    }

    /**
     * The framework passes true when the fragment becomes hidden, so this branch runs when it is
     * shown again.
     */
    @Override
    public void onHiddenChanged(boolean isVisible) {
        super.onHiddenChanged(isVisible);

        if (!isVisible) {
            ScreenStack.getInstance().push(this, ScreenStack.getInstance().getTabIndex(), null, false, CustomerCareFragment.class.getName());
            setupToolbar();
        }
    }
}
