package app.settings;

import android.content.Context;

public class StoreLinks {
	public static boolean isGooglePlayBuild() {
		return true;
	}

	public static boolean isRuStoreBuild() {
		return false;
	}

	public static boolean isAppMarketBuild() {
		return false;
	}

	public static String buildStoreUrl(Context context) {
		String url;
		// The checks run in a fixed order: app market, then RuStore, then the Play Store URL as
		// the fallback.
		if (StoreLinks.isAppMarketBuild()) {
			url = "appmarket://details?id=";
		} else if (StoreLinks.isRuStoreBuild()) {
			url = "rustore://apps.rustore.ru/app/";
		} else {
			url = "market://details?id=";
		}
		return url + context.getPackageName();
	}
}
