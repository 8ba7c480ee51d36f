/*
 * Opens a screen made only of the activity_about layout; JobsTest expects the about_text string
 * somewhere in it.
 */
package com.ixraren.updatechecker;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
