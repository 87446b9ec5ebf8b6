package app.settings;

import com.talvenix.polyglotitalian.R;

public final class ContainerIds {
	/**
	 * View ids of the fragment containers in the settings layouts.
	 */
	public static final int prefsContainer = R.id.prefs_container;
	public static final int settingsContainer = R.id.settings_container;
}
