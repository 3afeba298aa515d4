/*
 * Puts one settings fragment in the activity's content area and swaps in sub-screens on request.
 * Each swap goes on the fragment back stack, so Back and the Up arrow unwind the sub-screens one
 * at a time before the activity itself closes. Subclasses can override createFragment to choose
 * the first screen.
 */
package com.branovik.hearbysee.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts a settings screen; the main one by default. A preference that names a fragment (the
 * advanced and about screens) opens that fragment in its place, and Back returns.
 */
public class SettingsActivity extends AppCompatActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    /**
     * Override point for the root screen, called only on a fresh start and not after recreation.
     */
    protected Fragment createFragment() {
        return new MainSettingsFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // After a configuration change the fragment manager restores the current fragment itself,
        // and adding another here would put a second copy over it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, createFragment()).commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // The class name and arguments come from the preference's fragment attribute and its
        // extras.
        Fragment fragment = Fragment.instantiate(this, pref.getFragment(), pref.getExtras());
        // The back stack entry is named by the preference key, and popBackStack later removes only
        // the latest entry.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(pref.getKey()).commit();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed, so it steps out of a sub-screen before leaving the
        // activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
