/*
 * Runs the word quiz for one sub-lesson on top of the shared quiz activity, reading and saving
 * each word's rating through Program under the lesson and sub-dictionary ids the base class holds.
 */
package com.talvenix.polyglotitalian;

import app.model.Course;
import app.model.QuizActivity2;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

public class WordsActivity extends QuizActivity2 {
    @Override
    protected int computeRating(Course.Option option) { return Program.loadScore(lessonId, subdictionaryId, option); }

    @Override
    protected void persistWord(Course.Option option) {
        Program.saveScore(lessonId, subdictionaryId, option);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Routes the hardware volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Read before the base creation runs; it is true when the preference was never set.
        speakWords = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("speak_word_in_words", true);

        super.onCreate(savedInstanceState);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The list action opens the word list for the same lesson and sub-dictionary; every
        // handled action returns true.
        if (item.getItemId() == R.id.action_list) {
            Intent intent = new Intent(this, WordsListActivity.class);
            intent.putExtra("lesson_id", lessonId);
            intent.putExtra("title", lessonTitle);
            intent.putExtra("subdictionary_id", subdictionaryId);
            startActivity(intent);
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
