/*
 * Opens the Settings screen under Robolectric and checks its preferences. Turning auto-check off
 * changes how a lesson reacts to a finished answer, choosing the dark theme relaunches the app
 * dark, a recreated screen keeps a single working preference fragment, and two entries start the
 * reminders and cloud screens. The helpers build Settings from an intent and click a preference,
 * returning the short class name of the activity it started.
 */
package com.talvenix.polyglotitalian;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import app.settings.ContainerIds;
import util.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static PreferenceFragmentCompat open(Intent intent) {
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(ContainerIds.prefsContainer);
    }

    private static String started(PreferenceFragmentCompat f, String key) {
        f.findPreference(key).performClick();
        // The short class name is relative to the package, for example ".NotificationsActivity".
        return shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void autoCheckSwitchedOffInSettingsLeavesTheCompleteAnswerUnchecked() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.settings);
        // Opens Settings with the exact intent the main screen started, then clicks
        // autoCheckTestResult once to switch it off.
        open(shadowOf(main).getNextStartedActivity()).findPreference("autoCheckTestResult").performClick();

        // Clears the lesson's static caches so the lesson loads afresh under the new setting.
        LessonActivity.testData = null; LessonActivity.dictionary = null; LessonActivity.currentTest = null;
        LessonActivity lesson = Robolectric.buildActivity(LessonActivity.class, new Intent().putExtra("lesson_id", 1)).setup().get();
        GridView grid = lesson.findViewById(R.id.leftGrid);
        // Taps the first grid cell until the grid is hidden, at most 50 times; with auto-check
        // off, the finished answer leaves the check prompt showing.
        for (int i = 0; i < 50 && grid.getVisibility() == View.VISIBLE; i++) grid.performItemClick(null, 0, 0);
        assertEquals(lesson.getString(R.string.feedback_check), ((TextView) lesson.findViewById(R.id.actionView)).getText().toString());
    }

    @Test
    public void darkThemeChosenInSettingsRelaunchesTheAppDark() {
        PreferenceFragmentCompat f = open(null);
        // Nothing is relaunched before the theme is changed.
        assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
        f.findPreference("pref_key_theme").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent relaunch = shadowOf(f.getActivity()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        // A main screen built from the relaunch intent resolves quizTextColor to the dark text
        // color.
        assertEquals(main.getColor(R.color.dark_text), ThemeHelper.getAttrColor(main, R.attr.quizTextColor));
    }

    @Test
    public void recreatedSettingsKeepOneFilledScreen() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().recreate().get();
        // After recreation only one fragment is attached, and its entries still start activities.
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(ContainerIds.prefsContainer);
        assertEquals(".NotificationsActivity", started(f, "pref_notifications"));
    }

    @Test
    public void entriesOpenRemindersAndCloud() {
        PreferenceFragmentCompat f = open(null);
        assertEquals(".NotificationsActivity", started(f, "pref_notifications"));
        assertEquals(".CloudActivity", started(f, "pref_cloud"));
    }
}
