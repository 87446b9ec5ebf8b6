package app.settings;

public final class AttrIds {
	/**
	 * Theme attribute id resolved by EdgeToEdgeActivity for the parent background color.
	 */
	public static final int parentBackgroundAttr = 2130968840;
}
