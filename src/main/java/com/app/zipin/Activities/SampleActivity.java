/*
 * Shows the sampleimage layout on creation and puts the banner drawable into its imageView2 view.
 */
package com.app.zipin.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.app.zipin.R;

public class SampleActivity extends Activity {
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sampleimage);
        imageView = (ImageView) findViewById(R.id.imageView2);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.banner));


    }
}
