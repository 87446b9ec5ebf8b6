package app.settings;

public final class StringIds {
	/**
	 * String resource id kept here with the other resource ids.
	 */
	public static final int titleString = 2131886111;
}
