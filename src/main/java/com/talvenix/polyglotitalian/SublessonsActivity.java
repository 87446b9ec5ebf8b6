/*
 * Shows one lesson's sub-lessons as a list. The lesson id, title and description come from the
 * launching intent, the lesson is loaded from the dictionary XML, and its sub-lessons feed the
 * adapter. The first row opens LessonActivity, the last opens HtmlHelp with a per-lesson help
 * file, and each row between opens one sub-lesson in the word quiz. Every time the screen resumes,
 * word scores are reloaded from the database into the loaded options and the list is redrawn.
 */
package com.talvenix.polyglotitalian;

import app.model.Course;
import resources.LessonListAdapter;
import app.settings.EdgeToEdgeActivity;
import data.LessonLoader;
import util.ThemeHelper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talvenix.polyglotitalian.engine.HtmlHelp;

import java.util.Locale;

public class SublessonsActivity extends EdgeToEdgeActivity implements AdapterView.OnItemClickListener {
    private String description;
    private LessonListAdapter adapter;
    private int lessonId;
    private String title;
    private Course lesson;

    /**
     * Skipped options keep their score; all others take the rating stored for this lesson and the
     * sub-lesson's number.
     */
    private void refreshScores() {
        for (Course.Lesson sub : lesson.lessons) {
            for (Course.Exercise ex : sub.exercises) {
                for (Course.Option op : ex.options) {
                    if (op.skipped) continue;

                    op.score = Program.loadScore(this.lessonId, sub.number, op);
                }
            }
        }
    }

    private void openWords(Course.Lesson sub, boolean resetStatistic) {
        Intent intent = new Intent(this, WordsActivity.class);
        intent.putExtra("lesson_id", lessonId);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", sub.title);
        intent.putExtra("subdictionary_id", sub.number);
        // The item click handler passes true here only after the user confirms the dialog.
        intent.putExtra("reset_statistic", resetStatistic);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);

        lessonId = getIntent().getIntExtra("lesson_id", 0);
        title = getIntent().getStringExtra("title");
        description = getIntent().getStringExtra("desc");

        try {
            // If loading fails the error is printed and lesson stays null, so the adapter is given
            // a null list.
            lesson = LessonLoader.load(this, R.xml.dictionary, lessonId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter = new LessonListAdapter(lesson == null? null : lesson.lessons, lessonId);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words);

        ((TextView) findViewById(R.id.text)).setText(description);

        ListView list = findViewById(R.id.theory_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            getSupportActionBar().setTitle(title);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final Course.Lesson sub;

        try {
            // Position 0 is the lesson row, so sub-lesson rows are offset by one: position 3 reads
            // lessons.get(2).
            if (i == 0) {
                Intent intent = new Intent(this, LessonActivity.class);
                intent.putExtra("lesson_id", lessonId);
                intent.putExtra("title", title);
                intent.putExtra("desc", description);
                startActivity(intent);
            } else if (i == adapter.getCount() - 1) {
                Intent intent = new Intent(this, HtmlHelp.class);
                // The id is zero-padded to two digits, so lesson 7 gives lesson07_help; the
                // ENGLISH locale keeps the digits ASCII.
                intent.putExtra("fileName", String.format(Locale.ENGLISH, "lesson%02d_help", lessonId));
                intent.putExtra("title", title);
                startActivity(intent);
            } else {
                sub = lesson.lessons.get(i - 1);

                // A sub-lesson that needs review opens directly; otherwise the user is asked
                // first, and only Yes opens it with the reset flag set.
                if (sub.needsReview()) {
                    openWords(sub, false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.finish_lesson_confirmation)
                            .setIcon(android.R.drawable.ic_dialog_alert);

                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            openWords(sub, true);
                        }
                    });

                    // No leaves the sub-lesson unopened and only closes the dialog.
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                }
            }
        } catch (Exception e) {
            // An error in any branch is printed and the click is otherwise dropped.
            e.printStackTrace();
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

    @Override
    protected void onResume() {
        // Runs on each return from the quiz, so ratings saved there show in the list.
        refreshScores();
        adapter.notifyDataSetChanged();
        super.onResume();
    }
}
