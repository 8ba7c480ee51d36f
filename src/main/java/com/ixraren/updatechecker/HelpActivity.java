/*
 * Opens a screen made only of the activity_help layout; JobsTest expects the help_text string
 * somewhere in it.
 */
package com.ixraren.updatechecker;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows how to use the app.
 */
public class HelpActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
