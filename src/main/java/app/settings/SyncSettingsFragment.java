package app.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.billing.CloudBilling;

import bolts.Task;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncSettingsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	String syncCloudTitle;
	String deleteAccountTitle;
	String deleteAccountConfirmation;

	CheckBoxPreference syncCloudPref;
	Preference deleteAccountPref;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments must be set before this runs; the titles are read before the preferences
		// are inflated.
		Bundle arguments = getArguments();

		syncCloudTitle = arguments.getString("pref_sync_cloud_title");
		deleteAccountTitle = arguments.getString("pref_delete_account_title");
		deleteAccountConfirmation = arguments.getString("pref_delete_account_confirmation");

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(PreferenceIds.settingsXml);

		// Populate preferences values
		syncCloudPref = findPreference("pref_sync_cloud");
		syncCloudPref.setTitle(syncCloudTitle);

		// A last sync time of 0 means no sync yet, so the summary is left empty.
		if (CloudBilling.getLastSyncTime() != 0) {
			// Formats in the default locale, for example "05 March, 14:30".
			DateFormat formatter = new SimpleDateFormat("dd MMMM, HH:mm");
			syncCloudPref.setSummary(formatter.format(new Date(CloudBilling.getLastSyncTime())));
		}

		deleteAccountPref = findPreference("dummy_remove_account");
		deleteAccountPref.setTitle(deleteAccountTitle);

		// Disable if either sync is disabled or not linked
		deleteAccountPref.setEnabled(isCloudSyncEnabled() && CloudBilling.isGoogleLinked());

		deleteAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDeleteAccountDialog();
				// Returning false leaves the click for normal preference handling as well.
				return false;
			}
		});

		// Subscribe changes
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		// The listener is removed before the superclass teardown, matching the registration in onCreate.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_sync_cloud")) {
			// Disable if either sync is disabled or not linked
			deleteAccountPref.setEnabled(isCloudSyncEnabled() && CloudBilling.isGoogleLinked());
		}
	}

	private boolean isCloudSyncEnabled() {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Sync counts as enabled until the preference is stored, the same default
		// CloudSignInActivity uses.
		return defaultPrefs.getBoolean("pref_sync_cloud", true);
	}

	private void setCloudSyncEnabled(boolean enabled) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		defaultPrefs.edit().putBoolean("pref_sync_cloud", enabled).apply();
	}

	private void deleteCloudAccount() {
		// The follow-up runs on the UI thread and only if the deletion succeeds.
		CloudBilling.deleteAccount().onSuccessTask(this::onAccountDeleted, Task.UI_THREAD_EXECUTOR);
	}

	private Task onAccountDeleted(Task task) throws Exception {
		// After deletion, sync is switched off, the checkbox cleared and deletion disabled before
		// logging out.
		setCloudSyncEnabled(false);
		syncCloudPref.setChecked(false);
		deleteAccountPref.setEnabled(false);
		return CloudBilling.logout();
	}

	private void showDeleteAccountDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(deleteAccountTitle);
		dialog.setMessage(deleteAccountConfirmation);
		dialog.setPositiveButton(android.R.string.yes, this::onDeleteConfirmed);
		dialog.setNegativeButton(android.R.string.no, SyncSettingsFragment::onDeleteCancelled);
		dialog.show();
	}

	private void onDeleteConfirmed(DialogInterface dialog, int which) {
		deleteCloudAccount();
	}

	private static void onDeleteCancelled(DialogInterface dialog, int which) {
	}
}
