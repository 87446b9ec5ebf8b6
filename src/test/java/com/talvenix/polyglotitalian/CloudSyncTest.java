/*
 * Robolectric tests of cloud sync sign-in. MainActivity asks for a Google sign-in when it starts,
 * and the answer decides whether CloudBilling links the account and whether pref_sync_cloud stays
 * on. signIn drives that exchange by answering the captured request. The tests then restore a
 * backup on a simulated second device, turn sync off or cancel the sign-in, and delete the account
 * from the cloud settings screen.
 */
package com.talvenix.polyglotitalian;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.billing.CloudBilling;
import app.model.AnswerHistory;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /** Starts MainActivity and answers its Google sign-in with the account, else the offered one. */
    private static Intent signIn(ActivityController<MainActivity> main, int result, Intent account) {
        // setup runs the activity through to resume. Idling the looper lets the sign-in request
        // start before the test reads it.
        MainActivity activity = main.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.SIGN_IN", request.intent.getAction());
        // When no account is given, the request intent itself serves as the result data. The
        // returned intent lets a later call answer with the same account.
        shadowOf(activity).receiveResult(request.intent, result,
                account == null ? request.intent : account);
        shadowOf(Looper.getMainLooper()).idle();
        return request.intent;
    }

    @Test
    public void firstStartBacksUpAndAnotherDeviceRestores() throws Exception {
        // Two hits for user 1, lesson 2, are stored locally before the first sign-in, which backs
        // them up.
        AnswerHistory lesson = Program.database.getOrCreateLessonInfo(1, 2);
        lesson.recordHit();
        lesson.recordHit();
        Program.database.updateLessonInfo(1, 2, lesson);
        ParseUser.logOut();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        Intent account = signIn(main, Activity.RESULT_OK, null);
        assertTrue(CloudBilling.isGoogleLinked());

        // Another device: its own database and no sign-in yet; the same Google account
        main.get().deleteDatabase("PolyglotItalian");
        // Program.database is replaced, so later reads see the recreated, empty database.
        Program.database = new PolyglotDatabase(main.get());
        ParseUser.logOut();
        main.get().getSharedPreferences("google_sign_in", 0).edit().clear().commit();
        Program.loadScores();
        // The restored history appears only after signing in with the account the first device
        // used: index 2 of lesson 2's score data becomes 1.
        assertEquals(2, Program.getScoreData(2)[1]);
        signIn(Robolectric.buildActivity(MainActivity.class), Activity.RESULT_OK, account);
        assertEquals(1, Program.getScoreData(2)[2]);
    }

    @Test
    public void cancelledSignInTurnsSyncOffAndSyncOffSignsOut() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        signIn(main, Activity.RESULT_OK, null);
        MainActivity activity = main.get();
        // Turning pref_sync_cloud off and bringing the activity back through restart makes it
        // unlink Google and empty the google_sign_in preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("pref_sync_cloud", false).commit();
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CloudBilling.isGoogleLinked());
        assertTrue(activity.getSharedPreferences("google_sign_in", 0).getAll().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("pref_sync_cloud", true).commit();
        // With sync on again, a cancelled sign-in turns the preference off and leaves no Google
        // link.
        signIn(Robolectric.buildActivity(MainActivity.class), Activity.RESULT_CANCELED, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("pref_sync_cloud", true));
        assertFalse(CloudBilling.isGoogleLinked());
    }

    @Test
    public void deleteAccountFromSettingsTurnsSyncOffAndLogsOut() {
        signIn(Robolectric.buildActivity(MainActivity.class), Activity.RESULT_OK, null);
        // Clicking pref_cloud in Settings starts CloudActivity, which is built from that started
        // intent. Its first fragment holds the sync checkbox and the delete entry.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0))
                .findPreference("pref_cloud").performClick();
        CloudActivity cloud = Robolectric.buildActivity(CloudActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) cloud.getSupportFragmentManager().getFragments().get(0);
        CheckBoxPreference sync = fragment.findPreference("pref_sync_cloud");
        Preference delete = fragment.findPreference("dummy_remove_account");
        assertEquals(cloud.getString(R.string.pref_sync_cloud_title), sync.getTitle());
        assertNotNull(sync.getSummary());
        // While signed in, sync is checked and delete is enabled. Confirming the deletion must
        // uncheck sync, disable delete and unlink Google.
        assertTrue(sync.isChecked() && delete.isEnabled());

        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sync.isChecked() || delete.isEnabled());
        assertFalse(CloudBilling.isGoogleLinked());
    }
}
