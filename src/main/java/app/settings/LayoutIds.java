package app.settings;

public final class LayoutIds {
	/**
	 * Layout resource ids passed to setContentView by the settings activities.
	 */
	public static final int settingsLayout = 2131492893;
	public static final int prefsLayout = 2131492897;
}
