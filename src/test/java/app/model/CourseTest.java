/*
 * Checks Course's option lookup, score percent, review flag and choice building on hand-made
 * lessons. The option helper wires each option both into its exercise's list and back to that
 * exercise through a weak reference. Lookups are exact and case-sensitive, and they skip options
 * marked skipped.
 */
package app.model;

import org.junit.Test;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

public class CourseTest {
    /**
     * Both links are needed: exercise lookups scan options, and buildChoices goes back through
     * exerciseRef.
     */
    static Course.Option option(Course.Exercise e, String text, int score, boolean skipped) {
        Course.Option o = new Course.Option();
        o.text = text;
        o.score = score;
        o.skipped = skipped;
        o.exerciseRef = new WeakReference<>(e);
        e.options.add(o);
        return o;
    }

    @Test
    public void findOptionScorePercentAndReview() {
        Course.Lesson lesson = new Course.Lesson();
        Course.Exercise a = new Course.Exercise(), b = new Course.Exercise();
        lesson.exercises.add(a);
        lesson.exercises.add(b);
        option(a, "io", 3, false);
        option(a, "di", 0, true);
        Course.Option parlo = option(b, "parlo", 1, false);
        assertSame(parlo, lesson.findOption("parlo"));
        assertNull(lesson.findOption("di"));
        assertNull(lesson.findOption("Parlo"));
        assertNull(a.findOption("parlo"));
        // The expected 66.67 matches 3 plus 1 out of 3 for each of the two unskipped options, that
        // is 4 of 6. Raising parlo to 3 gives 100 and clears the review flag.
        assertEquals(66.67f, lesson.getScorePercent(), 0.01f);
        assertTrue(lesson.needsReview());
        parlo.score = 3;
        assertEquals(100f, lesson.getScorePercent(), 0.01f);
        assertFalse(lesson.needsReview());
    }

    @Test(timeout = 10000)
    public void buildChoicesGivesSixDistinctWithTheWord() {
        Course.Exercise e = new Course.Exercise();
        Course.Option word = option(e, "w0", 0, false);
        for (int i = 1; i < 9; i++) option(e, "w" + i, 0, false);
        // Run 20 times because each call may draw a different set. Every draw must hold six
        // distinct options, and the word itself must be among them.
        for (int n = 0; n < 20; n++) {
            List<Course.Option> choices = word.buildChoices();
            assertEquals(6, new HashSet<>(choices).size());
            assertEquals(6, choices.size());
            assertTrue(choices.contains(word));
        }
        Course.Exercise small = new Course.Exercise();
        Course.Option io = option(small, "io", 0, false);
        option(small, "tu", 0, false);
        // With only two options in the exercise, the choices hold both of them and nothing else.
        assertEquals(2, new HashSet<>(io.buildChoices()).size());
        word.exerciseRef = null;
        // Without its exercise link, the option has nothing to draw from and returns null.
        assertNull(word.buildChoices());
    }
}
