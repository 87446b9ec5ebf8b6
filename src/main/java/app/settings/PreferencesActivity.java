package app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

public class PreferencesActivity extends EdgeToEdgeActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	// Hosts a preferences fragment built from the XML resource set by subclasses.

	public static class PreferencesFragment extends PreferenceFragmentCompat {
		/**
		 * Stays 0 unless setPreferencesXml is called before the fragment is created; a restored
		 * fragment reads it back from its saved state.
		 */
		private int xmlRes;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				xmlRes = savedInstanceState.getInt("xmlRes");
			}
			addPreferencesFromResource(xmlRes);
			// Every preference in the inflated tree is passed the same false flag, recursively
			// through groups.
			removeIconSpace(getPreferenceScreen());

			// The cloud preference is removed from the root screen unless this is a Google Play
			// build.
			if (!StoreLinks.isGooglePlayBuild()) {
				// On non Google Play builds the cloud option is hidden
				Preference preference = findPreference("pref_cloud");
				if (preference != null) {
					getPreferenceScreen().removePreference(preference);
				}
			}
		}

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		}

		private void removeIconSpace(Preference preference) {
			// Apply the same flag to every preference in the tree
			preference.setIconSpaceReserved(false);
			if (preference instanceof PreferenceGroup) {
				// Recurse
				PreferenceGroup group = (PreferenceGroup) preference;
				for (int i = 0; i < group.getPreferenceCount(); i++) {
					removeIconSpace(group.getPreference(i));
				}
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("xmlRes", xmlRes);
		}

		void setXmlRes(int id) {
			xmlRes = id;
		}
	}

	/**
	 * One fragment instance per activity; subclasses must set its XML before onCreate adds it. A
	 * recreated activity keeps the fragment restored with it instead.
	 */
	private final PreferencesFragment fragment = new PreferencesFragment();

	protected void setPreferencesXml(int id) {
		fragment.setXmlRes(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.prefsLayout);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// Start the fragment
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(ContainerIds.prefsContainer, fragment)
					.commit();
		}

		// Subscribe changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and unregistered in onDestroy so the listener's lifetime matches the
		// activity's.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		// Navigate up when the home button is clicked
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The key can be null when preferences are cleared on newer Android versions, so this
		// comparison can throw.
		if (key.equals("pref_key_theme")) {
			// Relaunch the app to apply the new theme
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// CLEAR_TOP starts the launcher activity again so the new theme is read when it is
			// recreated.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

}
