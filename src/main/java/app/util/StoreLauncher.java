package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens an app's page in a store, with the same links as app.settings.StoreLinks.
 */
public class StoreLauncher {
    public static void openGooglePlay(Activity activity, String packageName) {
        open(activity, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void openAppMarket(Activity activity, String packageName) {
        open(activity, "appmarket://details?id=" + packageName, null);
    }

    public static void openRuStore(Activity activity, String packageName) {
        open(activity, "rustore://apps.rustore.ru/app/" + packageName, null);
    }

    /**
     * Falls back to the web page when no store app takes the link, or says so when there is none.
     */
    private static void open(Activity activity, String url, String webUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            if (webUrl != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } else {
                Toast.makeText(activity, "Магазин приложений не найден", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
