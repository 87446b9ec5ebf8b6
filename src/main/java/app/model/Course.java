/*
 * Data model for course content: a course holds numbered lessons and a word set, a lesson holds
 * exercises, and an exercise holds answer options. Options score from 0 to 3, where 3 is full
 * marks, and skipped options are left out of lookups and scoring. Each option keeps a weak link
 * back to its exercise so that it can build a shuffled multiple-choice set from its siblings.
 */
package app.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Course {

    public int number;
    public List<Lesson> lessons = new ArrayList<>();
    public Set<String> words = new HashSet<>();

    /**
     * Linear scan returning the first lesson with that number, or null.
     */
    public Lesson findLesson(int number)
    {
        for (int i = 0; i < lessons.size(); i++) {
            Lesson l = lessons.get(i);
            if (l.number == number)
                return l;
        }
        return null;
    }

    public static class Lesson {
        public int number;
        public String title;
        public String subtitle;
        public List<Exercise> exercises = new ArrayList<>();
        
        /**
         * Searches the exercises in order and returns the first non-skipped option with exactly
         * this text, or null.
         */
        public Option findOption(String text)
        {
            for (int i = 0; i < exercises.size(); i++) {
                Exercise e = exercises.get(i);
                Option o = e.findOption(text);
                if (o != null)
                    return o;
            }
            return null;
        }
        
        /**
         * Each non-skipped option is worth up to 3 points; for example, scores 3 and 1 give 4 / 6
         * = 66.7. With no such option it is 0.
         */
        public float getScorePercent()
        {
            int score = 0;
            int maxScore = 0;
            for (Exercise e : exercises) {
                for (Option o : e.options) {
                    if (o.skipped) continue;
                    score += o.score;
                    maxScore += 3;
                }
            }
            return maxScore == 0 ? 0 : (score * 100.0f / maxScore);
        }

        /**
         * True as soon as any non-skipped option has scored below 3; a lesson with no scored
         * options returns false.
         */
        public boolean needsReview()
        {
            for (Exercise e : exercises) {
                for (Option o : e.options) {
                    if (o.skipped) continue;
                    if (o.score < 3)
                        return true;
                }
            }

            return false;
        }
    }

    public static class Exercise {
        public String title;
        public boolean done;
        public List<Option> options = new ArrayList<>();
        /**
         * Seeded from the clock, so exercises built in the same millisecond draw the same
         * sequence.
         */
        private Random random = new Random(System.currentTimeMillis());
        
        public Option findOption(String text)
        {
            for (int i = 0; i < options.size(); i++) {
                Option o = options.get(i);
                if (o.skipped)
                    continue;
                if (o.text.equals(text))
                    return o;
            }
            return null;
        }

        /**
         * May return a skipped option; an empty list makes nextInt throw IllegalArgumentException.
         */
        public Option pickRandomOption()
        {
            return options.get(random.nextInt(options.size()));
        }
    }
    
    public static class Option {
        
        public String text;
        public String translation;
        public int score;
        public boolean skipped;
        /**
         * Must point to the owning exercise; when it is null or cleared, buildChoices returns
         * null.
         */
        public WeakReference<Exercise> exerciseRef;

        /**
         * Builds six distinct options, this one included, in random order; an exercise with fewer
         * options gives all of them.
         */
        public List<Option> buildChoices()
        {
            if (exerciseRef == null)
                return null;

            Exercise e = exerciseRef.get();

            if (e == null)
                return null;

            List<Option> choices = new ArrayList<>();
            choices.add(this);

            // Rejection loop: draws until it has min(6, option count) distinct options, for
            // example 4 options give 4 choices. Skipped options can be drawn, and contains
            // compares by identity, since Option does not override equals.
            while (choices.size() < Math.min(6, e.options.size())) {
                Option o = e.pickRandomOption();
                if (choices.contains(o))
                    continue;
            
                choices.add(o);
            }

            // Shuffled so that this option is not always first.
            Collections.shuffle(choices);

            return choices;
        }
    }
}
