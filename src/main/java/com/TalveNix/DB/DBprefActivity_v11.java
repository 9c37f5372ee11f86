/*
 * Reuses MyPrefActivity's onCreate and up-arrow handling and swaps only the fragment, through the
 * newFragment hook.
 */
package com.TalveNix.DB;

import android.app.Fragment;

import com.TalveNix.MyPrefActivity;

/**
 * Hosts DBprefFragment_v11 the way MyPrefActivity hosts the settings, with the up arrow closing it.
 */
public class DBprefActivity_v11 extends MyPrefActivity {

    @Override
    protected Fragment newFragment() {
        return new DBprefFragment_v11();
    }
}
