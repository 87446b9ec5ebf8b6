package app.settings;

import com.talvenix.polyglotitalian.R;

public final class LayoutIds {
	/**
	 * Layout resource ids passed to setContentView by the settings activities.
	 */
	public static final int settingsLayout = R.layout.activity_sync_settings;
	public static final int prefsLayout = R.layout.activity_preferences;
}
