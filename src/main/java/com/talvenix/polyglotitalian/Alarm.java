/*
 * Schedules and delivers weekly lesson reminders. Each weekday has its own PendingIntent, keyed by
 * its Calendar day number, that is set as a one-shot wake-up alarm at the next occurrence of the
 * stored time. scheduleAllAlarms walks the seven AlarmSettings days and schedules the enabled
 * ones. When an alarm fires, onReceive holds a partial wake lock while it posts notification id 0.
 * That notification opens MainActivity and shows a random phrase when PhraseProvider returns one.
 * AlarmSettings keeps per-day on/off flags and times in the private "Alarms" preferences.
 */
package com.talvenix.polyglotitalian;

import app.resources.ChannelFactory;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class Alarm extends BroadcastReceiver {

    /**
     * The request code is the day, so each day gets a distinct PendingIntent. Rebuilding it with
     * the same day, action and component yields a matching one, which is what lets cancelAlarm and
     * the re-scheduling cancel find the earlier alarm. FLAG_IMMUTABLE is required for
     * PendingIntents on Android 12 and later.
     */
    private static PendingIntent createPendingIntent(Context context, int day) {
        Intent intent = new Intent(context, Alarm.class);
        intent.setAction(context.getPackageName() + ".Alarms");
        return PendingIntent.getBroadcast(context, day, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelNotification(Context context) {
        // Id 0 is the same id used by notify in showLessonNotification, so this removes the lesson
        // notification.
        NotificationManagerCompat.from(context).cancel(0);
    }

    public static void cancelAlarm(Context context, int day) {
        PendingIntent pendingIntent = createPendingIntent(context, day);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private static void setExactAlarm(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Any earlier alarm for this PendingIntent is dropped first, so rescheduling a day never
        // leaves two alarms behind.
        am.cancel(pendingIntent);
        // Without permission for exact alarms, fall back to a 10-minute delivery window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, 10 * 60 * 1000L, pendingIntent);
        } else {
            // Taken below Android 12, or when exact alarms are permitted; it fires even in Doze
            // idle mode.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * day is a Calendar DAY_OF_WEEK value from 1 (Sunday) to 7 (Saturday); hour is 0 to 23.
     */
    public static void scheduleAlarm(Context context, int day, int hour, int minute) {
        PendingIntent pendingIntent = createPendingIntent(context, day);

        Calendar calendar = Calendar.getInstance();
        // Setting DAY_OF_WEEK moves the date to that day within the current week, which may be
        // earlier than today.
        calendar.set(Calendar.DAY_OF_WEEK, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long triggerAtMillis = calendar.getTimeInMillis();
        // A past time is pushed a week ahead. Example: on Wednesday at 15:00, Monday 12:00 of this
        // week has passed, so the alarm is set for next Monday at 12:00.
        if (triggerAtMillis < System.currentTimeMillis())
            triggerAtMillis += AlarmManager.INTERVAL_DAY * 7L;

        setExactAlarm(context, triggerAtMillis, pendingIntent);
    }

    public static void scheduleAllAlarms() {
        // Settings indices run 0 to 6 and map to Calendar days i + 1. By default isEnabled is true
        // for indices 1, 3 and 5, which are Calendar days 2, 4 and 6: Monday, Wednesday and
        // Friday.
        for (int i = 0; i < 7; i++) {
            if (AlarmSettings.isEnabled(i)) {
                int[] time = AlarmSettings.getTime(i);
                scheduleAlarm(Program.getContext(), i + 1, time[0], time[1]);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager, no notification is posted.
        if (powerManager == null) return;

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sampledev:polyglotitalian");
        try {
            // The 10-minute timeout releases the lock even if posting hangs; the finally block
            // releases it as soon as posting ends or throws.
            wakeLock.acquire(10 * 60 * 1000L);
            showLessonNotification(context);
        } finally {
            wakeLock.release();
        }
    }

    private void showLessonNotification(Context context) {
        // From Android 13, without the notification permission the reminder is skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Intent lessonIntent = new Intent(context, MainActivity.class);
        // Brings an existing MainActivity to the top instead of stacking a new one.
        lessonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26, and the builder's channel id must match the one
            // created there. Creating a channel that already exists does not add a second one.
            createNotificationChannel(context);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.talvenix.polyglotitalian.lesson");

        Drawable notificationIcon = context.getResources().getDrawable(R.mipmap.ic_launcher);
        Bitmap bitmap;
        // The launcher icon is drawn onto a canvas so that any drawable type becomes a bitmap. A
        // drawable with no intrinsic size reports -1, and createBitmap rejects sizes that are not
        // positive, so a 1x1 bitmap is used instead.
        if (notificationIcon.getIntrinsicWidth() > 0 && notificationIcon.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(notificationIcon.getIntrinsicWidth(), notificationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        notificationIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        notificationIcon.draw(canvas);
        // The large icon is scaled to 64 dp on each side.
        builder.setLargeIcon(Bitmap.createScaledBitmap(bitmap, Program.dpToPx(64.0f), Program.dpToPx(64.0f), true));

        builder.setContentTitle(context.getString(R.string.lessons));
        builder.setSmallIcon(R.drawable.ic_stat_notify);

        String text = context.getString(R.string.notification_text);
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setWhen(System.currentTimeMillis());

        PhraseProvider.Phrase phrase = PhraseProvider.getRandomPhrase(Program.getContext());
        // With no phrase, only the title and the short notification text are shown.
        if (phrase != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(phrase.formatPhrase())
                    .setSummaryText(PhraseProvider.mainPhrase));
        }

        // These defaults matter only below Android 8; from then on the channel's settings decide
        // sound, vibration and lights.
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, lessonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // Id 0 replaces any lesson notification still showing, so at most one is visible.
        NotificationManagerCompat.from(context).notify(0, builder.build());
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context) {
        // The id must equal the one given to NotificationCompat.Builder, or notifications posted
        // on Android 8 and later will not appear.
        NotificationChannel channel = ChannelFactory.createChannel("com.talvenix.polyglotitalian.lesson", context.getString(R.string.lessons), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Day arguments are the settings indices 0 to 6, not Calendar day numbers. Writes use commit,
     * so they are saved synchronously before returning.
     */
    public static class AlarmSettings {
        private static boolean getBooleanPref(String name, boolean defaultValue) {
            return Program.getContext().getSharedPreferences("Alarms", Context.MODE_PRIVATE).getBoolean(name, defaultValue);
        }

        private static void putBooleanPref(String name, boolean value) {
            Program.getContext().getSharedPreferences("Alarms", Context.MODE_PRIVATE).edit().putBoolean(name, value).commit();
        }

        private static String getStringPref(String name) {
            return Program.getContext().getSharedPreferences("Alarms", Context.MODE_PRIVATE).getString(name, null);
        }

        private static void putStringPref(String name, String value) {
            Program.getContext().getSharedPreferences("Alarms", Context.MODE_PRIVATE).edit().putString(name, value).commit();
        }

        public static boolean isEnabled(int day) {
            // Only indices 1, 3 and 5 are on until the user changes them.
            boolean defaultValue = (day == 1) || (day == 3) || (day == 5);
            return getBooleanPref("enabled_" + day, defaultValue);
        }

        public static void setEnabled(int day, boolean value) {
            putBooleanPref("enabled_" + day, value);
        }

        public static int[] getTime(int day) {
            // 12:00 is returned when no time is stored or the value does not split into exactly
            // two parts.
            int[] result = new int[]{12, 0};
            String value = getStringPref("time_" + day);
            if (TextUtils.isEmpty(value)) return result;

            String[] parts = value.split(":");
            if (parts.length != 2) return result;

            // Values are written by setTime in "hours:minutes" form. A part that is not a number
            // makes Integer.parseInt throw NumberFormatException.
            result[0] = Integer.parseInt(parts[0]);
            result[1] = Integer.parseInt(parts[1]);
            return result;
        }

        public static void setTime(int day, int hours, int minutes) {
            // No zero padding: setTime(d, 9, 5) stores "9:5", which getTime reads back as {9, 5}.
            String value = Integer.toString(hours) + ":" + Integer.toString(minutes);
            putStringPref("time_" + day, value);
        }
    }
}
