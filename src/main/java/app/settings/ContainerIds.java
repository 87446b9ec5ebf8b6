package app.settings;

public final class ContainerIds {
	/**
	 * View ids of the fragment containers in the settings layouts.
	 */
	public static final int prefsContainer = 2131296449;
	public static final int settingsContainer = 2131296673;
}
