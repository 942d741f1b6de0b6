package com.app.zipin.Activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.app.zipin.R;
import com.app.zipin.dao.FontProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sort and brand filter of a listing. In: "sortOrder" (RequestManager's sort code: 0 price
 * ascending, 1 price descending, 2 popular, 3 offer, -1 none), "brandsData" (the listing's
 * layered_filters JSON; its "brands" are offered) and "appliedBrands" (applied_filters JSON; its
 * "brands" start checked). Out, when the choice changed: result code 0 with "selectedSortValue",
 * its label "selectedSort" and "selectedList", the checked brands comma-separated as the server's
 * productList reads "brands". Result code 1 when nothing changed.
 */
public class FilterActivity extends AppCompatActivity {
    /** Labels of the sort codes 0 to 3; each radio button's id is its code. */
    static final String[] SORT_LABELS = {"Price - Low to High", "Price - High to Low", "Popularity", "Discount"};
    /**
     * Any code but 0 means unchanged to the listings; 1 equals RESULT_FIRST_USER.
     */
    static final int RESULT_UNCHANGED = 1;

    RadioGroup sortGroup;
    ArrayList<CheckBox> brandBoxes = new ArrayList<>();
    int sortOrder;
    String appliedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        Typeface typeface = new FontProvider().loadTextFont(this);

        // -1, the default, checks no sort option.
        sortOrder = getIntent().getIntExtra("sortOrder", -1);
        sortGroup = (RadioGroup) findViewById(R.id.sortGroup);
        for (int i = 0; i < SORT_LABELS.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setText(SORT_LABELS[i]);
            rb.setTypeface(typeface);
            // With the id equal to the sort code, getCheckedRadioButtonId returns the code, or -1
            // when none is checked.
            rb.setId(i);
            sortGroup.addView(rb);
        }
        // check(-1) clears the group, so "no sort" shows nothing checked.
        sortGroup.check(sortOrder);

        ArrayList<String> applied = brandsOf(getIntent().getStringExtra("appliedBrands"));
        LinearLayout brandList = (LinearLayout) findViewById(R.id.brandList);
        for (String brand : brandsOf(getIntent().getStringExtra("brandsData"))) {
            CheckBox box = new CheckBox(this);
            box.setText(brand);
            box.setTypeface(typeface);
            // Applied brands that aren't offered are dropped, and they count as not applied in the
            // comparison below.
            box.setChecked(applied.contains(brand));
            brandList.addView(box);
            brandBoxes.add(box);
        }
        // A snapshot of the starting choice. Both lists come from checkedBrands in offered order,
        // so they compare equal exactly when the same boxes are checked.
        appliedList = checkedBrands();

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only unchecks; Apply then sends sort -1, an empty label and an empty list.
                sortGroup.clearCheck();
                for (CheckBox box : brandBoxes) {
                    box.setChecked(false);
                }
            }
        });
        findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int sort = sortGroup.getCheckedRadioButtonId();
                String list = checkedBrands();
                if (sort == sortOrder && list.equals(appliedList)) {
                    setResult(RESULT_UNCHANGED);
                } else {
                    Intent data = new Intent();
                    data.putExtra("selectedSortValue", sort);
                    // sort is -1 or a radio id in 0 to 3, so the label lookup stays in range.
                    data.putExtra("selectedSort", sort == -1 ? "" : SORT_LABELS[sort]);
                    data.putExtra("selectedList", list);
                    // The listings take a changed choice from result code 0 (the search listing
                    // reads it only under RESULT_CANCELED).
                    setResult(RESULT_CANCELED, data);
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back discards any edits, even when the boxes were changed.
        setResult(RESULT_UNCHANGED);
        finish();
    }

    /** The checked brands, comma-separated, in the order offered. */
    String checkedBrands() {
        StringBuilder list = new StringBuilder();
        for (CheckBox box : brandBoxes) {
            if (box.isChecked()) {
                // For example, Alpha, Beta and Gamma with Alpha and Gamma checked give
                // "Alpha,Gamma".
                list.append(list.length() > 0 ? "," : "").append(box.getText());
            }
        }
        return list.toString();
    }

    /** The "brands" array of a filters JSON text; none when the text is empty or has no such array. */
    static ArrayList<String> brandsOf(String json) {
        ArrayList<String> brands = new ArrayList<>();
        try {
            // Null becomes "", which JSONObject rejects, so the list comes back empty.
            JSONArray array = new JSONObject(json == null ? "" : json).getJSONArray("brands");
            for (int i = 0; i < array.length(); i++) {
                brands.add(array.getString(i));
            }
        } catch (JSONException e) {
            // no brands to offer or apply
        }
        return brands;
    }
}
