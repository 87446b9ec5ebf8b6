package com.talvenix.polyglotitalian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.model.Course;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordStudyTest {
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the right or a wrong choice for the shown word; returns the shown word. */
    static Course.Option pick(WordsActivity w, boolean right) {
        GridView grid = w.findViewById(R.id.variant_grid);
        String shown = ((TextView) w.findViewById(R.id.word_text)).getText().toString();
        int at = 0;
        for (int p = 0; p < 6; p++) {
            Course.Option o = (Course.Option) grid.getAdapter().getItem(p);
            if (shown.equals(o.translation) || shown.equals(o.text)) at = p;
        }
        Course.Option word = (Course.Option) grid.getAdapter().getItem(at);
        grid.performItemClick(null, right ? at : (at + 1) % 6, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return word;
    }

    @Test
    public void picksScoreTheWordSaveItAndShowItInTheList() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SublessonsActivity.class).putExtra("lesson_id", 1);
        SublessonsActivity subs = Robolectric.buildActivity(SublessonsActivity.class, in).setup().get();
        ((ListView) subs.findViewById(R.id.theory_list)).performItemClick(null, 1, 1);
        WordsActivity w = Robolectric.buildActivity(WordsActivity.class, shadowOf(subs).getNextStartedActivity()).setup().get();
        TextView word = w.findViewById(R.id.word_text);

        Course.Option first = pick(w, true), other = null;
        assertEquals(1, first.score);
        assertEquals(1, Program.loadScore(1, 1, first));
        // right picks until the first word comes back at score 2, shown in Italian
        for (int k = 0; k < 100 && !(first.score == 2 && word.getText().toString().equals(first.text)); k++) {
            Course.Option o = pick(w, true);
            if (o != first) other = o;
        }
        assertEquals(first.text, word.getText().toString());
        pick(w, false);
        assertEquals(0, first.score);
        assertEquals(0, Program.loadScore(1, 1, first));
        assertTrue(other.score > 0);

        shadowOf(w).clickMenuItem(R.id.action_list);
        Intent list = shadowOf(w).getNextStartedActivity();
        ListView rows = Robolectric.buildActivity(WordsListActivity.class, list).setup().get().findViewById(R.id.theory_list);
        int found = 0;
        for (int r = 0; r < rows.getAdapter().getCount(); r++) {
            Object item = rows.getAdapter().getItem(r);
            if (!(item instanceof Course.Option)) continue;
            Course.Option o = (Course.Option) item;
            if (o.text.equals(first.text)) found += 1 + o.score;
            if (o.text.equals(other.text)) found += o.score == other.score ? 10 : 100;
        }
        assertEquals(11, found);

        shadowOf(w).clickMenuItem(R.id.action_reset);
        confirm();
        assertEquals(0, Program.loadScore(1, 1, other));
        assertEquals("0.0%", ((TextView) w.findViewById(R.id.percent_text)).getText().toString());
    }

    @Test
    public void learnedSublessonAsksBeforeStartingAgainAndLastWordCongratulates() {
        Course.Lesson sub = data.LessonLoader.load(RuntimeEnvironment.getApplication(), R.xml.dictionary, 1).findLesson(2);
        for (Course.Exercise e : sub.exercises)
            for (Course.Option o : e.options) { Program.loadScore(1, 2, o); o.score = 3; Program.saveScore(1, 2, o); }
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SublessonsActivity.class).putExtra("lesson_id", 1);
        SublessonsActivity subs = Robolectric.buildActivity(SublessonsActivity.class, in).setup().get();
        ListView rows = subs.findViewById(R.id.theory_list);
        assertEquals("100%", ((TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.percent)).getText().toString());
        rows.performItemClick(null, 2, 2);
        assertNull(shadowOf(subs).getNextStartedActivity());
        confirm();
        Intent again = shadowOf(subs).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("reset_statistic", false));
        WordsActivity w = Robolectric.buildActivity(WordsActivity.class, again).setup().get();
        assertEquals("0.0%", ((TextView) w.findViewById(R.id.percent_text)).getText().toString());
        assertEquals(0, Program.loadScore(1, 2, sub.exercises.get(0).options.get(0)));

        // every word learned but one at 2: one right pick ends the sublesson
        Course.Option last = sub.exercises.get(0).options.get(0);
        last.score = 2;
        Program.saveScore(1, 2, last);
        for (Course.Exercise e : sub.exercises)
            for (Course.Option o : e.options) if (o != last) Program.saveScore(1, 2, o);
        in = new Intent(RuntimeEnvironment.getApplication(), WordsActivity.class).putExtra("lesson_id", 1).putExtra("subdictionary_id", 2);
        w = Robolectric.buildActivity(WordsActivity.class, in).setup().get();
        assertEquals(last.text, pick(w, true).text);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(w.getString(R.string.dialog_congratulations_message), shadowOf(done).getMessage().toString());
        confirm();
        assertTrue(w.isFinishing());
    }
}
