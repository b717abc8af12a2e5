/*
 * Hosts a preference fragment built from the preferences XML in place of the activity's content
 * view. The switches it changes are written to the default SharedPreferences that Settings reads,
 * so they apply at the next read.
 */
package de.ixralio.onlinecheckin.activity;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import base.BaseActivity;

import res.R;

/**
 * Edits the switches and the camera id that util.Settings reads.
 */
public class SettingsActivity extends BaseActivity {

	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// The keys and defaults in this XML have to match those that Settings uses.
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the existing fragment, so a new one is
		// added only on first creation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
