package app.settings;

public final class PreferenceIds {
	/**
	 * Preference XML resource inflated by SyncSettingsFragment.
	 */
	public static final int settingsXml = 2132082731;
}
