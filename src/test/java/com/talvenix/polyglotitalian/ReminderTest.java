/*
 * Tests the weekday reminders under Robolectric's alarm and notification shadows. Picking a time
 * on a day row schedules one alarm; firing that alarm posts a phrase notification only after
 * notification permission is granted; turning the row's switch off cancels the alarm. Other tests
 * cover the stored day defaults, rescheduling of the enabled days when the main screen starts, the
 * next-trigger arithmetic, the inexact fallback when exact alarms are not allowed, and reading
 * phrases from the XML resource. Two helpers turn scheduled alarms into calendars and collect the
 * expected phrase texts.
 */
package com.talvenix.polyglotitalian;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Turns each scheduled alarm's trigger time into a Calendar in the default time zone, so tests
     * can read its weekday, hour and minute.
     */
    private List<Calendar> triggers() {
        List<Calendar> result = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(alarm.getTriggerAtMs());
            result.add(c);
        }
        return result;
    }

    private List<String> phrases() throws Exception {
        List<String> result = new ArrayList<>();
        XmlResourceParser p = app.getResources().getXml(R.xml.phrases);
        // Walks the pull parser event by event; each phrase element gives its two attributes
        // joined by CRLF, the form the notification text and formatPhrase are compared against.
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next())
            if (e == XmlPullParser.START_TAG && p.getName().equals("phrase"))
                result.add(p.getAttributeValue(null, "it") + "\r\n" + p.getAttributeValue(null, "rus"));
        return result;
    }

    @Test
    public void reminderSetOnItsRowIsScheduledPostedAndSwitchedOff() throws Exception {
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Row 2 is Tuesday, since row 0 is Sunday, so the picked 07:05 must land on
        // Calendar.TUESDAY.
        list.performItemClick(null, 2, 0);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar when = triggers().get(0);
        // Packing the count, weekday, hour and minute into one list puts all four values in a
        // single failure message.
        assertEquals(Arrays.asList(1, Calendar.TUESDAY, 7, 5), Arrays.asList(triggers().size(),
                when.get(Calendar.DAY_OF_WEEK), when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE)));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the alarm's PendingIntent fires it; nothing is posted while POST_NOTIFICATIONS
        // is not granted.
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertTrue(phrases().contains(shadowOf(n).getBigText().toString()));
        // The summary line carries the fixed main phrase, and tapping the notification opens the
        // main screen.
        assertEquals(PhraseProvider.mainPhrase, n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The switch on a freshly built Tuesday row turns that reminder off, and its alarm is
        // cancelled.
        list.getAdapter().getView(2, null, list).findViewById(R.id.switcher).performClick();
        assertTrue(triggers().isEmpty());
    }

    @Test
    public void daysDefaultToMondayWednesdayFridayAtNoonAndStartReschedulesTheEnabled() {
        // Day 4 is set to 09:05. The raw string "9" stored under "time_6" is not used as a time:
        // day 6 still reads as the 12:00 default.
        Alarm.AlarmSettings.setTime(4, 9, 5);
        app.getSharedPreferences("Alarms", Context.MODE_PRIVATE).edit().putString("time_6", "9").commit();
        for (int day = 0; day < 7; day++) {
            assertEquals(day == 1 || day == 3 || day == 5, Alarm.AlarmSettings.isEnabled(day));
            assertArrayEquals(day == 4 ? new int[]{9, 5} : new int[]{12, 0}, Alarm.AlarmSettings.getTime(day));
        }
        // With Monday off and Thursday on, Wednesday, Thursday and Friday remain enabled.
        Alarm.AlarmSettings.setEnabled(1, false);
        Alarm.AlarmSettings.setEnabled(4, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Integer> days = new ArrayList<>();
        // Each trigger is encoded as weekday*100 + hour: Wednesday at noon is 4*100+12 = 412,
        // Thursday at nine is 509 and Friday at noon is 612.
        for (Calendar c : triggers()) days.add(c.get(Calendar.DAY_OF_WEEK) * 100 + c.get(Calendar.HOUR_OF_DAY));
        days.sort(null);
        assertEquals(Arrays.asList(412, 509, 612), days);
    }

    @Test
    public void nextTriggerIsThatDayAheadAndAPassedDayAWeekLater() {
        Calendar midnight = Calendar.getInstance();
        int today = midnight.get(Calendar.DAY_OF_WEEK);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Today at 00:00 has already passed, so the trigger lands exactly seven days after today's
        // midnight.
        Alarm.scheduleAlarm(app, today, 0, 0);
        assertEquals(midnight.getTimeInMillis() + 7 * AlarmManager.INTERVAL_DAY, triggers().get(0).getTimeInMillis());

        Alarm.cancelAlarm(app, today);
        // today % 7 + 1 is tomorrow in Calendar numbering, and Saturday (7) wraps to Sunday (1).
        Alarm.scheduleAlarm(app, today % 7 + 1, 0, 0);
        long ahead = triggers().get(0).getTimeInMillis() - midnight.getTimeInMillis();
        assertEquals(today % 7 + 1, triggers().get(0).get(Calendar.DAY_OF_WEEK));
        // Tomorrow's midnight is one day ahead; the extra hour leaves room for a daylight-saving
        // shift.
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY + 3600000);
    }

    @Test
    public void withoutExactAlarmPermissionOnAndroid13TheReminderFallsBackToAWindow() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to API 33 and restored in finally, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
        try {
            Alarm.scheduleAlarm(app, Calendar.MONDAY, 12, 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Without exact-alarm permission, the alarm is set with a ten-minute window, 600000 ms.
        assertEquals(10 * 60 * 1000L, alarms.getScheduledAlarms().get(0).getWindowLengthMs());
    }

    @Test
    public void phrasesAreReadWithTheMainPhrase() throws Exception {
        // The random phrase must be one of the resource's phrases, formatted the same way.
        PhraseProvider.Phrase phrase = PhraseProvider.getRandomPhrase(app);
        assertTrue(phrases().contains(phrase.formatPhrase()));
        assertEquals("Несколько минут в день — и итальянский станет вашим!", PhraseProvider.mainPhrase);
    }
}
