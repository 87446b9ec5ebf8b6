package app.settings;

import com.talvenix.polyglotitalian.R;

public final class PreferenceIds {
	/**
	 * Preference XML resource inflated by SyncSettingsFragment.
	 */
	public static final int settingsXml = R.xml.sync_settings;
}
