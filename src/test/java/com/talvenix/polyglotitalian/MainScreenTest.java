/*
 * Runs the main screen under Robolectric: lesson taps, the locked-lesson dialogs, the banner, the
 * languages page, the exit confirmation on back, the user dialogs and the score loading that
 * decides which lessons are open. Small static helpers find a fragment's list, tap a row, take the
 * newest dialog, and press a button and then idle the main looper so that posted work runs before
 * the asserts. Several tests write answer history straight into Program.database and then read the
 * results back through Program's static methods.
 */
package com.talvenix.polyglotitalian;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.model.AnswerHistory;
import app.model.Tally;
import app.ui.LanguagesFragment;
import app.ui.LessonsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static ListView list(MainActivity a, Class<?> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f)) return f.getView().findViewById(R.id.list);
        return null;
    }

    static void tap(ListView l, int i) {
        // A null view is passed, and the position doubles as the row id.
        l.performItemClick(null, i, i);
    }

    static AlertDialog dialog() {
        // Returns only the newest dialog, so each call must come after the action that opens the
        // dialog the caller expects.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs work the click posted, such as showing the next dialog, before the caller
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This goes through three dialogs in order: the menu item opens the users dialog, positive
     * opens the name-entry dialog, and the typed name is confirmed with positive.
     */
    static void typeName(MainActivity a, String name) {
        shadowOf(a).clickMenuItem(R.id.languages);
        press(dialog(), BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.lfEditText)).setText(name);
        press(dialog(), BUTTON_POSITIVE);
    }

    static void hits(int user, int lesson, int n) throws Exception {
        // Fetches or creates the user's lesson row, records n hits in memory, then writes the row
        // back once.
        AnswerHistory h = Program.database.getOrCreateLessonInfo(user, lesson);
        for (int k = 0; k < n; k++) h.recordHit();
        Program.database.updateLessonInfo(user, lesson, h);
    }

    @Test
    public void mainScreenJob() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lessons = list(a, LessonsFragment.class);
        // Row 0 is lesson 1, which is open, so tapping it starts the sublessons screen with
        // lesson_id 1.
        tap(lessons, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SublessonsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("lesson_id", 0));
        // Row 1 is locked on a fresh install, and the dialog's positive button leads to
        // activation.
        tap(lessons, 1);
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(ActivationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Writing the activation flag straight into the "billing" preferences makes the same
        // locked row show the unavailable message instead.
        a.getSharedPreferences("billing", Context.MODE_PRIVATE).edit()
                .putBoolean("com.talvenix.polyglotitalian.activation", true).commit();
        tap(lessons, 1);
        assertEquals(a.getString(R.string.unavailable_message), shadowOf(dialog()).getMessage().toString());

        View banner = a.findViewById(R.id.banner_view);
        banner.performClick();
        // Clicking the banner opens the app's own store page, and the banner is hidden once the
        // looper has run.
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());

        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(a.getString(R.string.languages), a.getSupportActionBar().getSubtitle());
        // Taps the four rows of the languages page in order; each one opens the store page for the
        // matching package suffix.
        String[] apps = {"poliglot", "polyglotfrench", "polyglot1rusp", "polyglotgerman.lite"};
        for (int k = 0; k < 4; k++) {
            tap(list(a, LanguagesFragment.class), k);
            assertEquals("market://details?id=com.axidep." + apps[k], shadowOf(a).getNextStartedActivity().getDataString());
        }

        // Back only asks to exit; the running screen is not resumed again
        int[] resumed = {0};
        // The dynamic proxy implements every lifecycle callback, counts only onActivityResumed
        // calls and returns null for all the others.
        a.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (o, m, x) -> m.getName().equals("onActivityResumed") ? resumed[0]++ : null));
        a.onBackPressed();
        // Back only shows a confirmation dialog, so nothing is resumed and the activity finishes
        // only after the positive button.
        assertEquals(0, resumed[0]);
        assertFalse(a.isFinishing());
        press(dialog(), BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void usersDialogsSwitchByTapAddOrSwitchByTypedNameAndDeleteOthers() throws Exception {
        // Anna gets 100 hits on lesson 1 before launch, enough for lesson 2 to read as open once
        // she is the current user.
        Tally anna = Program.database.addUser("Anna");
        hits(anna.id, 1, 100);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.languages);
        // The default user is at position 0 and is checked; Anna is at position 1.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        tap(dialog().getListView(), 1);
        assertEquals(anna.id, Program.getCurrentUser().id);
        assertEquals(1, Program.getUnlockState(2));

        // An empty name changes nothing: the current user and the user count stay the same.
        typeName(a, "");
        assertEquals(anna.id, Program.getCurrentUser().id);
        assertEquals(2, Program.database.getAllUsers().size());
        // A new name creates a user and switches to it; that user has no rating on lesson 1, and
        // lesson 2 is locked.
        typeName(a, "Марко");
        Tally marco = Program.database.getUserByName("Марко");
        assertEquals(marco.id, Program.getCurrentUser().id);
        assertEquals(0f, Program.getRating(1), 0f);
        assertEquals(0, Program.getUnlockState(2));
        shadowOf(a).clickMenuItem(R.id.languages);
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        assertEquals("Марко", ((Tally) dialog().getListView().getItemAtPosition(2)).name);
        // An existing name switches back to that user without adding another, so the count stays
        // at three.
        typeName(a, "Anna");
        assertEquals(anna.id, Program.getCurrentUser().id);
        assertEquals(1, Program.getUnlockState(2));
        assertEquals(3, Program.database.getAllUsers().size());

        shadowOf(a).clickMenuItem(R.id.languages);
        // The neutral button opens a deletion list; all three rows are tapped and confirmed, yet
        // only Marco is removed and two users remain.
        press(dialog(), BUTTON_NEUTRAL);
        for (int k = 0; k < 3; k++) tap(dialog().getListView(), k);
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(2, Program.database.getAllUsers().size());
        assertNull(Program.database.getUserById(marco.id));
    }

    @Test
    public void loadScoresOpensLessonAfterFourAndHalfOrOwnRating() throws Exception {
        // Puts user 1's hits on lessons 1, 3 and 5; 90 hits give lesson 1 the 4.5 rating asserted
        // below.
        hits(1, 1, 90);
        hits(1, 3, 2);
        hits(1, 5, 89);
        Program.loadScores();
        assertEquals(4.5f, Program.getRating(1), 0f);
        // Worked case: lessons 1, 2, 3 and 5 are open. Lesson 2 opens because lesson 1 reached
        // 4.5. Lessons 3 and 5 open through their own hits. Lesson 4 stays shut because lesson 3
        // is below 4.5. Lesson 6 stays shut, so 89 hits stay below 4.5.
        int[] open = {1, 1, 1, 0, 1, 0};
        for (int n = 1; n <= 6; n++) assertEquals("lesson " + n, open[n - 1], Program.getUnlockState(n));
        // loadScores also stores the derived unlock state in lesson 2's database row.
        assertEquals(1, Program.database.getOrCreateLessonInfo(1, 2).unlockState);
        // Lesson 17 lies past the sixteen lessons and reads as locked, with a zero rating.
        assertEquals(0, Program.getUnlockState(17));
        assertEquals(0f, Program.getRating(17), 0f);
    }

    @Test
    public void databaseKeepsLessonRowsPerUserAndDeletesOneUser() throws Exception {
        AnswerHistory h = Program.database.getOrCreateLessonInfo(7, 3);
        assertEquals(0, h.unlockState);
        h.unlockState = 1;
        h.totalGood = 4;
        h.totalBad = 9;
        h.hitCount = 5;
        h.recordHit();
        Program.database.updateLessonInfo(7, 3, h);
        // The row is read back after recordHit, and every stored field and the hit buffer are
        // compared with the written row.
        AnswerHistory back = Program.database.getOrCreateLessonInfo(7, 3);
        assertEquals(1, back.unlockState);
        assertEquals(4, back.totalGood);
        assertEquals(9, back.totalBad);
        assertEquals(5, back.hitCount);
        assertEquals(h.rating, back.rating, 0);
        assertArrayEquals(h.getBuffer(), back.getBuffer());
        // Rows are kept per user, so user 8 gets its own fresh row for the same lesson.
        assertEquals(0, Program.database.getOrCreateLessonInfo(8, 3).unlockState);

        Tally anna = Program.database.addUser("Anna");
        Program.database.addUser("Boris");
        assertEquals(anna.id, Program.database.getUserByName("Anna").id);
        Program.database.deleteUser(anna.id);
        assertNull(Program.database.getUserByName("Anna"));
        // After Anna is deleted, Boris is at index 1, behind user id 1, whose name is the no_name
        // string.
        assertEquals("Boris", Program.database.getAllUsers().get(1).name);
        assertEquals(a(R.string.no_name), Program.database.getUserById(1).name);
    }

    static String a(int id) {
        return Program.getContext().getString(id);
    }
}
