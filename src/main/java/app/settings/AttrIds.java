package app.settings;

import com.talvenix.polyglotitalian.R;

public final class AttrIds {
	/**
	 * Theme attribute id resolved by EdgeToEdgeActivity for the parent background color.
	 */
	public static final int parentBackgroundAttr = R.attr.parentBackgroundColor;
}
