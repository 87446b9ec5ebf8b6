/*
 * Starts the main screen on a fresh Robolectric install and checks the lessons list: it has
 * sixteen rows, and only the first row's rating mark differs from the locked text.
 */
package com.talvenix.polyglotitalian;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.LessonsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void cleanInstallListsSixteenLessonsWithOnlyTheFirstOpen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The lessons list is found by fragment type, so the loop checks every attached
            // fragment and keeps the last match.
            if (fragment instanceof LessonsFragment) list = fragment.getView().findViewById(R.id.list);
        }
        assertEquals(16, list.getAdapter().getCount());
        String locked = activity.getString(R.string.adapter_lesson_locked);
        for (int i = 0; i < 16; i++) {
            // Each row is built straight from the adapter with no recycled view, so the mark shows
            // the adapter's current unlock state.
            TextView mark = list.getAdapter().getView(i, null, list).findViewById(R.id.rating);
            if (i == 0) assertNotEquals(locked, mark.getText().toString());
            else assertEquals("lesson " + (i + 1), locked, mark.getText().toString());
        }
    }
}
