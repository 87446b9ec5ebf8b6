/*
 * Holds the app-wide state of the course: on creation it keeps the Application for a static
 * context, opens the database, restores the current user from a private preference, builds the
 * sixteen course items and starts billing. Per-lesson results are cached in a sixteen-entry list
 * that loadScores fills lazily, indexed by lesson id minus one. Each lesson getter and the hit,
 * miss and unlock updates load that list on first use and give 0, null or no change for ids past
 * its size. Lesson changes go to the cached entry and are then written to the database for the
 * current user, while per-word ratings go straight to the database.
 */
package com.talvenix.polyglotitalian;

import app.billing.CloudBilling;
import app.model.AnswerHistory;
import app.model.Course;
import app.model.Tally;
import app.resources.LessonItem;
import util.ErrorReporter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class Program extends Application {
    /**
     * Set first in onCreate; getContext and everything that reaches it, including initData,
     * loadUser and saveCurrentUser, depend on it being set.
     */
    private static Application app;

    /**
     * Replaced as a whole by saveCurrentUser, while loadUser writes its defaults into whichever
     * instance is held at that moment.
     */
    private static Tally currentUser = new Tally();
    /**
     * Null until loadScores first runs; afterwards it holds sixteen entries, entry n-1 belonging
     * to lesson n, as read for the user current at the last load.
     */
    private static ArrayList<AnswerHistory> scores;

    public static PolyglotDatabase database;

    public static Context getContext() {
        return app.getApplicationContext();
    }

    public static Tally getCurrentUser() {
        return currentUser;
    }

    /**
     * Loads the cache if needed, then indexes by id minus one, so lesson 3 reads entry 2; ids
     * larger than the cached count give 0.
     */
    public static float getRating(int lessonId) {
        if (scores == null)
            loadScores();
        if (scores == null || scores.size() < lessonId)
            return 0;

        AnswerHistory hist = (scores.get(lessonId - 1));
        return hist.getRating();
    }

    public static byte[] getScoreData(int lessonId) {
        if (scores == null)
            loadScores();
        if (scores == null || scores.size() < lessonId)
            return null;

        AnswerHistory hist = (scores.get(lessonId - 1));
        return hist.getBuffer();
    }

    public static int getUnlockState(int lessonId) {
        if (scores == null)
            loadScores();
        if (scores == null || scores.size() < lessonId)
            return 0;
        // The unlock state: 0 means locked, 1 means the lesson is open.
        return (scores.get(lessonId - 1)).unlockState;
    }

    /**
     * Reads a word's rating straight from the database, keyed by the current user id, lesson,
     * sub-dictionary and option text; any failure is reported and yields 0.
     */
    public static int loadScore(int lessonId, int subdictionaryId, Course.Option option) {
        try {
            return database.getWordRating(getCurrentUser().id, lessonId, subdictionaryId, option.text);
        } catch (Exception e) {
            ErrorReporter.reportJobAndContinue(e);
            return 0;
        }
    }

    /**
     * Starts from a default user with id 1 and the localized default name; it is replaced only
     * when the database knows userId, so an unknown id leaves the default in memory without
     * rewriting the preference.
     */
    private static void loadUser(int userId) {
        currentUser.id = 1;
        currentUser.name = getContext().getString(R.string.user_name);

        Tally user = database.getUserById(userId);
        if (user == null) {
            return;
        }

        // Going through saveCurrentUser means a found user also rewrites the stored preference
        // with its own id.
        saveCurrentUser(user);
    }

    /**
     * Filled in onCreate with sixteen items, in order item1 to item16, each built from a title
     * resource, a text resource and the flag true.
     */
    public static ArrayList<LessonItem> courses;

    private void initCourses() {
        courses = new ArrayList<LessonItem>();

        courses.add(new LessonItem(
                getString(R.string.item1_title),
                getString(R.string.item1_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item2_title),
                getString(R.string.item2_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item3_title),
                getString(R.string.item3_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item4_title),
                getString(R.string.item4_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item5_title),
                getString(R.string.item5_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item6_title),
                getString(R.string.item6_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item7_title),
                getString(R.string.item7_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item8_title),
                getString(R.string.item8_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item9_title),
                getString(R.string.item9_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item10_title),
                getString(R.string.item10_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item11_title),
                getString(R.string.item11_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item12_title),
                getString(R.string.item12_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item13_title),
                getString(R.string.item13_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item14_title),
                getString(R.string.item14_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item15_title),
                getString(R.string.item15_text),
                true));
        courses.add(new LessonItem(
                getString(R.string.item16_title),
                getString(R.string.item16_text),
                true));
    }

    private static void initData() {
        // The database and the preferences both need the context, so this must run after onCreate
        // has set app.
        database = new PolyglotDatabase(getContext());

        SharedPreferences prefs = getContext().getSharedPreferences("com.axidep.polyglotfull_preferences", Context.MODE_PRIVATE);
        // With no stored value the id defaults to 1, the same id loadUser uses for its default
        // user.
        int userId = prefs.getInt("current_user", 1);
        loadUser(userId);
    }

    public static int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * density);
    }

    /**
     * Makes the user current and persists its id as the preference read by initData on the next
     * start.
     */
    static void saveCurrentUser(Tally user) {
        currentUser = user;
        // apply saves asynchronously, so the in-memory user changes at once while the preference
        // is written later.
        getContext().getSharedPreferences("com.axidep.polyglotfull_preferences", Context.MODE_PRIVATE).edit().putInt("current_user", currentUser.id).apply();
    }

    /**
     * Records a hit (a right answer) on the cached entry and writes it back for the current user.
     */
    public static void upgradeScore(int lessonId) {
        try {
            if (scores == null)
                loadScores();
            if (scores == null || scores.size() < lessonId)
                return;
            // The cached object is changed in place, so later getRating calls return the value
            // just written to the database.
            AnswerHistory info = (scores.get(lessonId - 1));
            info.recordHit();
            database.updateLessonInfo(getCurrentUser().id, lessonId, info);
        } catch (Exception e) {
            ErrorReporter.reportJobAndContinue(e);
        }
    }

    /**
     * Records a miss (a wrong answer) on the cached entry and writes it back for the current user.
     */
    public static void downgradeScore(int lessonId) {
        try {
            if (scores == null)
                loadScores();
            if (scores == null || scores.size() < lessonId)
                return;
            AnswerHistory info = (scores.get(lessonId - 1));
            info.recordMiss();
            database.updateLessonInfo(getCurrentUser().id, lessonId, info);
        } catch (Exception e) {
            ErrorReporter.reportJobAndContinue(e);
        }
    }

    /**
     * Marks the cached entry open and stores it; a lesson past the cached count is ignored, and
     * any failure is reported without being rethrown.
     */
    public static void unlockPage(int lessonId) {
        try {
            if (scores == null)
                loadScores();
            if (scores == null || scores.size() < lessonId)
                return;
            AnswerHistory info = (scores.get(lessonId - 1));
            info.unlockState = 1; // 1 - урок открыт
            database.updateLessonInfo(getCurrentUser().id, lessonId, info);
        } catch (Exception e) {
            ErrorReporter.reportJobAndContinue(e);
        }
    }

    /*
     * Загрузка результатов уроков и открытие следующих
     */
    public static void loadScores() {
        try {
            // The placeholder list is created once so that setting by index below works; later
            // calls reuse it and overwrite every entry.
            if (scores == null) {
                scores = new ArrayList<AnswerHistory>();
                for (int i = 1; i <= 16; i++) {
                    scores.add(new AnswerHistory());
                }
            }
            AnswerHistory prevInfo = null;
            AnswerHistory info = null;
            for (int lessonId = 1; lessonId <= 16; lessonId++) {
                // Each call reads all sixteen lessons again for the current user, so a user switch
                // followed by this call refreshes the cache.
                info = database.getOrCreateLessonInfo(getCurrentUser().id, lessonId);

                // Lesson 1 is forced open in the cached entry only; this branch does not write it
                // back.
                if (lessonId == 1)
                    info.unlockState = 1; // первый урок всегда открыт
                // A locked lesson opens when its predecessor rates at least 4.5 or it already has
                // a rating of its own: a predecessor at 4.6 opens it, while 4.4 leaves it locked
                // unless the lesson itself rates above 0. Only newly opened lessons are written
                // back.
                if (prevInfo != null && info.unlockState == 0) {
                    if (prevInfo.getRating() >= 4.5F || info.getRating() > 0) {
                        info.unlockState = 1;
                        database.updateLessonInfo(getCurrentUser().id, lessonId, info);
                    }
                }
                scores.set(lessonId - 1, info);
                // Each lesson is judged against its immediate predecessor only, whatever that
                // predecessor's unlock state.
                prevInfo = info;
            }
        } catch (Exception e) {
            // A failure partway leaves earlier entries refreshed and later ones as they were.
            ErrorReporter.reportJobAndContinue(e);
        }
    }

    public static void saveScore(int lessonId, int subdictionaryId, Course.Option option) {
        try {
            // Writes the option's current score under the same key that loadScore reads.
            database.setWordRating(getCurrentUser().id, lessonId, subdictionaryId, option.text, option.score);
        } catch (Exception e) {
            ErrorReporter.reportJobAndContinue(e);
        }
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so the static context is ready for initData.
        Program.app = this;
        super.onCreate();
        // User data loads before the course list and billing; lesson scores stay unloaded until a
        // lesson getter or loadScores needs them.
        initData();
        initCourses();
        CloudBilling.initialize(this, "italian.base");
    }
}
