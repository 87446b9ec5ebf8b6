/*
 * Robolectric tests of word study in the app. They open a sublesson from the list, pick answers in
 * WordsActivity and read the scores that Program saves for each lesson and sublesson. They also
 * cover the words list, the reset, the congratulations dialog, loading courses from
 * R.xml.dictionary and the rows of LessonListAdapter. The pick and tap helpers find the shown
 * word's place among the six grid choices and click it. Only pick then runs the main looper long
 * enough for the next word to appear.
 */
package com.talvenix.polyglotitalian;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.Course;
import data.LessonLoader;
import resources.LessonListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordStudyTest {
    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Clicks the positive button of the newest dialog, then idles the main looper so that work
     * posted by the click has run before the next assertion.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The lesson id is fixed at 1; sub 0 is used by open for the sublesson list, and 1 or 2 for a
     * sublesson's words.
     */
    static Intent lesson(Class<?> c, int sub) {
        return new Intent(getApplication(), c).putExtra("lesson_id", 1).putExtra("subdictionary_id", sub);
    }

    /** Picks the right or a wrong choice for the shown word; returns that word. */
    static Course.Option pick(WordsActivity w, boolean right) {
        Course.Option word = tap(w, right, 1);
        // A tap alone leaves the same word on screen. This 1600 ms wait lets the delayed advance
        // run, so the next pick sees a new word.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return word;
    }

    /** Taps the right or a wrong choice for the shown word n times, with no wait for the next word. */
    static Course.Option tap(WordsActivity w, boolean right, int n) {
        GridView grid = w.findViewById(R.id.variant_grid);
        // The word is shown either as its translation or as its Italian text, so both fields are
        // compared below.
        String shown = text(w.findViewById(R.id.word_text));
        int at = 0;
        Course.Option word = null;
        // Only the first six adapter items are searched; if several match, the last one wins, and
        // if none does, at stays 0 and word stays null.
        for (int p = 0; p < 6; p++) {
            Course.Option o = (Course.Option) grid.getAdapter().getItem(p);
            if (shown.equals(o.translation) || shown.equals(o.text)) { at = p; word = o; }
        }
        // A wrong choice is the neighbouring slot, wrapping at six: at 5 the wrong tap goes to 0.
        // Passing n above 1 clicks again before any advance.
        for (int k = 0; k < n; k++) grid.performItemClick(null, right ? at : (at + 1) % 6, 0);
        return word;
    }

    static SublessonsActivity open(int row) {
        // Row 0 of the sublesson list is the theory row, so row r is sublesson r, and the click is
        // expected to start that sublesson's activity.
        SublessonsActivity subs = Robolectric.buildActivity(SublessonsActivity.class, lesson(SublessonsActivity.class, 0)).setup().get();
        ((ListView) subs.findViewById(R.id.theory_list)).performItemClick(null, row, row);
        return subs;
    }

    @Test
    public void picksScoreAWordThatIsSavedAndListed() {
        // The intent that the sublesson list started is reused to build the WordsActivity.
        WordsActivity w = Robolectric.buildActivity(WordsActivity.class, shadowOf(open(1)).getNextStartedActivity()).setup().get();
        Course.Option first = pick(w, true), other = first;
        // One right pick raises a new word from 0 to 1, and that score is already saved.
        assertEquals(1, Program.loadScore(1, 1, first));
        // at 2 the word comes back in Italian; a wrong pick then resets it
        for (int k = 0; k < 99 && !(first.score == 2 && text(w.findViewById(R.id.word_text)).equals(first.text)); k++)
            other = pick(w, true);
        // Once first is at 2 and shown in Italian, this wrong pick must drop its saved score to 0.
        pick(w, false);
        assertEquals(0, Program.loadScore(1, 1, first));
        // other holds the last word picked right in the loop, so its score must survive the wrong
        // pick on first.
        assertTrue(other.score > 0);

        // The list menu item starts WordsListActivity. Its rows mix Option items with other rows,
        // so only Options are collected into text-to-score pairs.
        shadowOf(w).clickMenuItem(R.id.action_list);
        ListView rows = Robolectric.buildActivity(WordsListActivity.class, shadowOf(w).getNextStartedActivity()).setup().get().findViewById(R.id.theory_list);
        Map<String, Integer> listed = new HashMap<>();
        for (int r = 0; r < rows.getCount(); r++)
            if (rows.getItemAtPosition(r) instanceof Course.Option) {
                Course.Option o = (Course.Option) rows.getItemAtPosition(r);
                listed.put(o.text, o.score);
            }
        // The list shows the saved scores: first after its reset, and other at the score it
        // reached.
        assertEquals(0, (int) listed.get(first.text));
        assertEquals(other.score, (int) listed.get(other.text));

        // Reset asks for confirmation first. Only after confirm are the saved scores zero and the
        // percent text back to 0.0%.
        shadowOf(w).clickMenuItem(R.id.action_reset);
        confirm();
        assertEquals(0, Program.loadScore(1, 1, other));
        assertEquals("0.0%", text(w.findViewById(R.id.percent_text)));
    }

    /**
     * Sets every option of sublesson 2 of lesson 1 to score 3 and saves it; the tests treat 3 as
     * learned.
     */
    static void learnAll(Course.Lesson sub) {
        for (Course.Exercise e : sub.exercises)
            for (Course.Option o : e.options) { Program.loadScore(1, 2, o); o.score = 3; Program.saveScore(1, 2, o); }
    }

    @Test
    public void learnedSublessonAsksToRestartAndLastWordEndsIt() {
        Course.Lesson sub = LessonLoader.load(getApplication(), R.xml.dictionary, 1).findLesson(2);
        Course.Option last = sub.exercises.get(0).options.get(0);
        learnAll(sub);
        SublessonsActivity subs = open(2);
        // With every word learned, clicking the row starts nothing and shows a dialog instead;
        // confirming starts WordsActivity with reset_statistic set.
        assertNull(shadowOf(subs).getNextStartedActivity());
        confirm();
        Intent again = shadowOf(subs).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("reset_statistic", false));
        WordsActivity w = Robolectric.buildActivity(WordsActivity.class, again).setup().get();
        // The restart clears the statistic, so the percent text reads 0.0% and the saved score of
        // last is 0.
        assertEquals("0.0%", text(w.findViewById(R.id.percent_text)));
        assertEquals(0, Program.loadScore(1, 2, last));

        // all learned but one at 2: its right pick ends the sublesson
        learnAll(sub);
        // last at 2 is now the only unlearned word, so it is the one shown; its right pick brings
        // it to 3 and ends the sublesson.
        last.score = 2;
        Program.saveScore(1, 2, last);
        w = Robolectric.buildActivity(WordsActivity.class, lesson(WordsActivity.class, 2)).setup().get();
        assertEquals(last.text, pick(w, true).text);
        assertEquals(w.getString(R.string.dialog_congratulations_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        confirm();
        // Confirming the congratulations dialog finishes the activity.
        assertTrue(w.isFinishing());
    }

    @Test
    public void poolKeepsEightWordsAndATapBeforeTheNextWordCountsNothing() {
        WordsActivity w = Robolectric.buildActivity(WordsActivity.class, lesson(WordsActivity.class, 1)).setup().get();
        // The pool is the first eight option texts, in exercise order.
        List<String> pool = new ArrayList<>();
        for (Course.Exercise e : LessonLoader.load(getApplication(), R.xml.dictionary, 1).findLesson(1).exercises)
            for (Course.Option o : e.options) if (pool.size() < 8) pool.add(o.text);
        // wrong picks learn no word, so no word past the first eight comes
        for (int k = 0; k < 40; k++) assertTrue(pool.contains(pick(w, false).text));
        Course.Option word = tap(w, true, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Of two taps made before the next word, only the first counts: the score is 1 both in
        // memory and in storage.
        assertEquals(asList(1, 1), asList(word.score, Program.loadScore(1, 1, word)));
    }

    @Test
    public void learnedSublessonRotatesAndLeavingBeforeTheLastAdvanceShowsNoDialog() {
        Course.Lesson sub = LessonLoader.load(getApplication(), R.xml.dictionary, 1).findLesson(2);
        Course.Option last = sub.exercises.get(0).options.get(0);
        learnAll(sub);
        ActivityController<WordsActivity> c = Robolectric.buildActivity(WordsActivity.class, lesson(WordsActivity.class, 2)).setup();
        // Clears the shadow's dialog record, so the assertion below can only see a dialog from the
        // recreated activity.
        ShadowAlertDialog.reset();
        c.recreate(); // no word is shown, and the rotated screen congratulates again
        assertEquals(c.get().getString(R.string.dialog_congratulations_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        last.score = 2;
        Program.saveScore(1, 2, last);
        // With one word at 2, a right tap schedules the end of the sublesson. Destroying the
        // activity before the delay passes must leave no dialog afterwards.
        c = Robolectric.buildActivity(WordsActivity.class, lesson(WordsActivity.class, 2)).setup();
        tap(c.get(), true, 1);
        c.pause().stop().destroy();
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loaderReadsEveryCourse() {
        // Courses 1 to 16 must each load with at least two sublessons numbered from 1. Each
        // exercise needs at least six options, since tap reads six grid slots.
        for (int n = 1; n <= 16; n++) {
            Course course = LessonLoader.load(getApplication(), R.xml.dictionary, n);
            assertTrue("course " + n, course.lessons.size() >= 2);
            for (int l = 0; l < course.lessons.size(); l++) {
                Course.Lesson sub = course.lessons.get(l);
                assertEquals(l + 1, sub.number);
                for (Course.Exercise e : sub.exercises) {
                    assertTrue(e.options.size() >= 6);
                    // Each option's exerciseRef must give back the very exercise that holds it.
                    for (Course.Option o : e.options) assertSame(e, o.exerciseRef.get());
                }
            }
        }
        // Course 8, sublesson 1, eighth option of the first exercise: fields are joined with | and
        // compared in one string, including its skipped flag.
        Course.Lesson people = LessonLoader.load(getApplication(), R.xml.dictionary, 8).findLesson(1);
        Course.Option gli = people.exercises.get(0).options.get(7);
        assertEquals("Люди|мальчик, девочка, друг|gli|артикль мн. ч.|true",
                people.title + "|" + people.subtitle + "|" + gli.text + "|" + gli.translation + "|" + gli.skipped);
        // A course number past 16 loads with no sublessons.
        assertEquals(0, LessonLoader.load(getApplication(), R.xml.dictionary, 17).lessons.size());
    }

    static View row(LessonListAdapter adapter, int position) {
        return adapter.getView(position, null, new ListView(getApplication()));
    }

    @Test
    public void adapterRows() {
        // A null list still gives two rows, the theory row and the help row; the help row, at
        // position 1 here, hides its progress row.
        LessonListAdapter empty = new LessonListAdapter(null, 1);
        assertEquals(2, empty.getCount());
        assertEquals(View.GONE, row(empty, 1).findViewById(R.id.progress_row).getVisibility());

        Course course = LessonLoader.load(getApplication(), R.xml.dictionary, 1);
        Course.Lesson first = course.lessons.get(0);
        for (Course.Exercise e : first.exercises)
            for (Course.Option o : e.options) o.score = 1;
        LessonListAdapter adapter = new LessonListAdapter(course.lessons, 1);
        int n = course.lessons.size();
        // Rows are laid out as theory at 0, sublessons at 1 to n and help at n+1. Only the
        // sublesson rows return an item.
        assertEquals(n + 2, adapter.getCount());
        assertNull(adapter.getItem(0));
        assertNull(adapter.getItem(n + 1));
        assertSame(course.lessons.get(n - 1), adapter.getItem(n));
        assertEquals(getApplication().getString(R.string.adapter_theory_title), text(row(adapter, 0).findViewById(R.id.title)));
        assertEquals(getApplication().getString(R.string.adapter_help_title), text(row(adapter, n + 1).findViewById(R.id.title)));
        View sub = row(adapter, 1);
        assertEquals(first.title + first.subtitle, text(sub.findViewById(R.id.title)) + text(sub.findViewById(R.id.subtitle)));
        // With every option of the first sublesson at 1 out of the learned level 3, the row shows
        // a third, truncated to 33.
        assertEquals(33, ((ProgressBar) sub.findViewById(R.id.progress)).getProgress());
        assertEquals("33%", text(sub.findViewById(R.id.percent)));
    }
}
