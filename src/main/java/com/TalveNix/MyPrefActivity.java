/*
 * Puts whatever fragment newFragment returns into the content area and closes itself when the up
 * arrow is pressed. A subclass overrides only newFragment to get the same hosting and navigation.
 */
package com.TalveNix;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts PrefFragment and shows an up arrow that closes the settings.
 */
public class MyPrefActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace rather than add, so the content area holds exactly one fragment; newFragment is
        // called here, during onCreate, which is why subclasses must not rely on their own fields
        // being set before super.onCreate.
        getFragmentManager().beginTransaction().replace(android.R.id.content, newFragment()).commit();

        ActionBar actionBar = getSupportActionBar();
        // The theme may provide no action bar, so the up arrow and flat elevation are set only
        // when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }
    }

    protected Fragment newFragment() {
        return new PrefFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
