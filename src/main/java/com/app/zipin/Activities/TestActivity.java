/*
 * Empty AppCompatActivity with no layout or behavior of its own.
 */
package com.app.zipin.Activities;

import android.support.v7.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {
}
