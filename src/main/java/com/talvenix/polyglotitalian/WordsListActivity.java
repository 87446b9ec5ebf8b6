/*
 * Lists every word of one sub-lesson under a header per exercise, showing each word's rating, text
 * and translation. The lesson and sub-dictionary ids come from the intent, the sub-lesson is taken
 * from the loaded dictionary, and ratings are read once from the database before the adapter is
 * built. The adapter flattens the exercises into one position range: each section takes one header
 * row followed by its options, and a position is mapped back by walking the sections in order.
 */
package com.talvenix.polyglotitalian;

import app.model.Course;
import app.settings.EdgeToEdgeActivity;
import data.LessonLoader;
import util.ThemeHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talvenix.polyglotitalian.tools.RatingView;

import java.util.ArrayList;
import java.util.List;

public class WordsListActivity extends EdgeToEdgeActivity {
    protected int lessonId;
    protected String title;
    protected int subdictionaryId;

    private Course.Lesson subLesson;

    /**
     * Called only from onCreate, so ratings changed elsewhere show only after the screen is
     * created again.
     */
    private void refreshScores() {
        for (Course.Exercise ex : subLesson.exercises) {
            for (Course.Option op : ex.options) {
                if (op.skipped) continue;

                op.score = Program.loadScore(lessonId, subdictionaryId, op);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);

        lessonId = getIntent().getIntExtra("lesson_id", 0);
        title = getIntent().getStringExtra("title");
        subdictionaryId = getIntent().getIntExtra("subdictionary_id", 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words_list);

        // The whole lesson is loaded from the dictionary XML and narrowed to the sub-lesson for
        // the received id.
        subLesson = LessonLoader.load(this, R.xml.dictionary, lessonId).findLesson(subdictionaryId);

        // Scores are filled before the adapter reads them, so the first draw already shows
        // ratings.
        refreshScores();

        ListView list = findViewById(R.id.theory_list);
        list.setAdapter(new WordsAdapter(subLesson));

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(R.string.actionbar_words);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class WordsAdapter extends BaseAdapter {

        /**
         * One exercise in adapter positions: start is its header row and the options take the
         * positions after it.
         */
        static final class Section {
            private final int start;
            private final String title;
            private final List<Course.Option> items;

            Section(int start, String title, List<Course.Option> items) {
                this.start = start;
                this.title = title;
                this.items = items;
            }

            int getStart() { return start; }

            boolean containsPosition(int position) { return getStart() <= position && position < getEnd(); }

            int getEnd() { return start + getSize(); }

            Course.Option getWord(int position) { return items.get(toItemIndex(position)); }

            /**
             * Counts the header row too, so three options give size 4.
             */
            int getSize() { return items.size() + 1; }

            String getTitle() { return title; }

            /**
             * Skips the header row; with start 4, position 6 maps to option index 1.
             */
            int toItemIndex(int position) { return position - getStart() - 1; }
        }

        private final ArrayList<Section> sections = new ArrayList<>();

        public WordsAdapter(Course.Lesson lesson) {
            Section prev = null;
            for (Course.Exercise ex : lesson.exercises) {
                // Each section starts where the previous one ends: exercises with 2 and 3 options
                // give starts 0 and 3 and seven rows in all.
                prev = new Section(prev == null ? 0 : prev.getEnd(), ex.title, ex.options);
                sections.add(prev);
            }
        }

        @Override
        public int getCount() {
            int sum = 0;
            for (Section section : sections)
                sum += section.getSize();
            return sum;
        }

        @Override
        public Object getItem(int position) {
            for (Section section : sections) {
                if (!section.containsPosition(position)) continue;
                // The start position is the header and returns the Section itself; any later
                // position in the range returns its option.
                return section.getStart() == position
                        ? section
                        : section.getWord(position);
            }
            // Positions outside every section give null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() { return 2; }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            return (item instanceof Section) ?
                    0 :  // section view
                    1;  // item view
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            Object item = getItem(position);

            View view;

            if (item instanceof Section) {
                // section view
                TextView sectionView;
                if (convertView == null) {
                    view = sectionView = new TextView(context);
                    int padding = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
                    sectionView.setPadding(padding, padding, padding, padding);
                    // Padding and background are set only when the header view is created;
                    // recycled headers keep them.
                    sectionView.setBackgroundColor(ThemeHelper.getAttrColor(context, R.attr.theme_background_color));
                } else {
                    view = sectionView = (TextView) convertView;
                }

                sectionView.setText(((Section) item).getTitle());
            } else {
                // item view
                ViewHolder holder;
                if (convertView == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_word, parent, false);

                    holder = new ViewHolder();
                    holder.ratingView = view.findViewById(R.id.rating);
                    holder.wordView = view.findViewById(R.id.text);
                    holder.translationView = view.findViewById(R.id.translation);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    // The holder was stored in the tag when this row was inflated, so its child
                    // views are not looked up again.
                    holder = (ViewHolder) view.getTag();
                }

                Course.Option word = (Course.Option) item;

                holder.ratingView.setRating(word.score);
                holder.wordView.setText(word.text);
                holder.translationView.setText(word.translation);
            }
            return view;
        }

        static class ViewHolder {
            RatingView ratingView;
            TextView wordView;
            TextView translationView;
        }
    }
}
