package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

public class SyncSettingsActivity extends EdgeToEdgeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is used without a null check, so the theme must provide one.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		setContentView(LayoutIds.settingsLayout);

		// Create fragment with bundle to pass parameters
		Intent intent = getIntent();
		// These three keys must match the ones SyncSettingsFragment reads from its arguments; a
		// missing extra is passed on as null.
		Bundle bundle = new Bundle();
		bundle.putString("pref_sync_cloud_title", intent.getStringExtra("pref_sync_cloud_title"));
		bundle.putString("pref_delete_account_title", intent.getStringExtra("pref_delete_account_title"));
		bundle.putString("pref_delete_account_confirmation", intent.getStringExtra("pref_delete_account_confirmation"));

		Fragment settingsFragment = new SyncSettingsFragment();
		settingsFragment.setArguments(bundle);
		// The fragment is added on every create, including re-creation after a configuration
		// change.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(ContainerIds.settingsContainer, settingsFragment)
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
