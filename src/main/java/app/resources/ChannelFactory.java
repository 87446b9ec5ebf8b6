/*
 * Builds a notification channel, passing its id, shown name and importance through unchanged.
 */
package app.resources;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public class ChannelFactory {
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
