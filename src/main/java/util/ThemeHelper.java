package util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.talvenix.polyglotitalian.R;

/**
 * Picks the light or dark theme from the pref_key_theme setting and reads theme colours.
 */
public class ThemeHelper {

    /**
     * Must run before super.onCreate and setContentView, so the views inflate with this theme.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(isDarkTheme(activity) ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    }

    public static boolean isDarkTheme(Context context) {
        return "dark".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_theme", "light"));
    }

    /**
     * Resolves a colour attribute of the context's theme, following a reference to a colour
     * resource.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }
}
