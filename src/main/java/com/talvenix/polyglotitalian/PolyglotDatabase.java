/*
 * Stores per-user learning progress in an SQLite database through a nested SQLiteOpenHelper. There
 * is a Users table, one LessonInfo row per user and lesson with counters and a rating blob, and
 * one WordStat row per user, lesson, subdictionary and word. Reading lesson or word data creates a
 * default row when none exists. The matching update methods only change existing rows, so the get
 * call for a key must run before its set or update call has any effect.
 */
package com.talvenix.polyglotitalian;

import app.model.AnswerHistory;
import app.model.Tally;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class PolyglotDatabase {

    private DatabaseOpenHelper helper;

    PolyglotDatabase(Context context) {
        helper = new DatabaseOpenHelper(context, "PolyglotItalian");
    }

    /**
     * Returns the stored values when a row matches. Otherwise it inserts a row with zeroed
     * counters and the buffer of a fresh AnswerHistory, and returns that fresh object. HitCount is
     * left out of the insert, so the column default of 0 fills it, and when several rows match
     * only the first is read.
     */
    AnswerHistory getOrCreateLessonInfo(int userId, int lessonNum) throws Exception {
        AnswerHistory result = new AnswerHistory();
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor statusCursor = db.query("LessonInfo",
                null,
                "UserId = ? and LessonId = ?",
                new String[]{Integer.toString(userId), Integer.toString(lessonNum)},
                null,
                null,
                null);
        try {
            // Status maps to unlockState and RatingSummary to rating, and the Rating blob is
            // handed to loadBuffer.
            if (statusCursor.moveToFirst()) {
                result.hitCount = statusCursor.getInt(statusCursor.getColumnIndex("HitCount"));
                result.unlockState = statusCursor.getInt(statusCursor.getColumnIndex("Status"));
                result.totalGood = statusCursor.getInt(statusCursor.getColumnIndex("TotalGood"));
                result.totalBad = statusCursor.getInt(statusCursor.getColumnIndex("TotalBad"));
                result.rating = statusCursor.getDouble(statusCursor.getColumnIndex("RatingSummary"));
                result.loadBuffer(statusCursor.getBlob(statusCursor.getColumnIndex("Rating")));
            } else {
                ContentValues values = new ContentValues();
                values.put("UserId", userId);
                values.put("LessonId", lessonNum);
                values.put("Status", 0);
                values.put("TotalGood", 0);
                values.put("TotalBad", 0);
                values.put("RatingSummary", 0.0);
                values.put("Rating", result.getBuffer());
                db.insert("LessonInfo", null, values);
            }
        } finally {
            statusCursor.close();
        }

        return result;
    }

    /**
     * Overwrites every counter and the rating blob of the matching row. When no row matches,
     * nothing is written, because update does not insert.
     */
    void updateLessonInfo(int userId, int lessonIndex, AnswerHistory answers) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("UserId", userId);
        values.put("HitCount", answers.hitCount);
        values.put("Status", answers.unlockState);
        values.put("TotalGood", answers.totalGood);
        values.put("TotalBad", answers.totalBad);
        values.put("RatingSummary", answers.rating);
        values.put("Rating", answers.getBuffer());
        db.update("LessonInfo", values, "UserId = ? and LessonId = ?", new String[]{Integer.toString(userId), Integer.toString(lessonIndex)});
    }

    /**
     * Returns null when the insert fails, otherwise a Tally whose id holds the new row id cast
     * to int.
     */
    Tally addUser(String userName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Name", userName);
        long result = db.insert("Users", null, values);
        if (result == -1) {
            return null;
        } else {
            Tally info = new Tally();
            info.id = (int) result;
            info.name = userName;
            return info;
        }
    }

    /**
     * Only the Users row is removed, and LessonInfo and WordStat rows that carry this UserId are
     * left as they are.
     */
    void deleteUser(int userId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("Users", "Id = ?", new String[]{Integer.toString(userId)});
    }

    Tally getUserById(int userId) {
        Tally result = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("Users", null, "Id = ?", new String[]{Integer.toString(userId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                result = new Tally();
                result.id = cursor.getInt(cursor.getColumnIndex("Id"));
                result.name = cursor.getString(cursor.getColumnIndex("Name"));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Name has no unique constraint, so when names repeat, the first row the cursor returns is
     * used.
     */
    Tally getUserByName(String userName) {
        Tally result = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("Users", null, "Name = ?", new String[]{userName}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                result = new Tally();
                result.id = cursor.getInt(cursor.getColumnIndex("Id"));
                result.name = cursor.getString(cursor.getColumnIndex("Name"));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null rather than an empty list when the Users table has no rows, so callers must
     * check for null.
     */
    ArrayList<Tally> getAllUsers() {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("Users", null, null, null, null, null, null);
        ArrayList<Tally> result = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    Tally info = new Tally();
                    info.id = cursor.getInt(cursor.getColumnIndex("Id"));
                    info.name = cursor.getString(cursor.getColumnIndex("Name"));
                    result.add(info);
                } while (cursor.moveToNext());
            } else {
                result = null;
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the stored rating for this word, or inserts a row with rating 0 and returns 0 the
     * first time the word is seen, and that insert is why the database is opened writable. For
     * example, a first call inserts (userId, lessonId, index, word, 0) and returns 0, and after
     * that setWordRating can update that row.
     */
    int getWordRating(int userId, int lessonId, int index, String word) {
        SQLiteDatabase db = helper.getWritableDatabase();

        String[] args = new String[]{
                Integer.toString(userId),
                Integer.toString(lessonId),
                Integer.toString(index),
                word
        };

        Cursor ratingCursor = db.query("WordStat",
                new String[]{"Rating"},
                "UserId=? and LessonId=? and SubdictionaryId=? and Word=?",
                args,
                null,
                null,
                null);
        try {
            if (ratingCursor.moveToFirst()) {
                // Column 0 is Rating, the only column the query asks for.
                return ratingCursor.getInt(0);
            } else {
                ContentValues values = new ContentValues();
                values.put("UserId", userId);
                values.put("LessonId", lessonId);
                values.put("SubdictionaryId", index);
                values.put("Word", word);
                values.put("Rating", 0);
                db.insert("WordStat", null, values);
            }
        } finally {
            ratingCursor.close();
        }
        return 0;
    }

    /**
     * Only updates: if getWordRating has not yet created the row for this key, nothing is stored.
     */
    public void setWordRating(int userId, int lessonId, int index, String word, int rating) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Rating", rating);
        db.update("WordStat",
                values,
                "UserId=? and LessonId=? and SubdictionaryId=? and Word=?",
                new String[]{
                        Integer.toString(userId),
                        Integer.toString(lessonId),
                        Integer.toString(index),
                        word
                });
    }

    /**
     * onCreate builds the whole version 2 schema including HitCount, so a fresh install never runs
     * onUpgrade.
     */
    class DatabaseOpenHelper extends SQLiteOpenHelper {

        DatabaseOpenHelper(Context context, String dbName) {
            // Schema version 2: onUpgrade adds the HitCount column that version 1 lacked. Any
            // further schema change needs a version bump and upgrade code.
            super(context, dbName, null, 2);
        }

        /**
         * Both table helpers use "if not exists", so calling them on a database that already holds
         * the table does nothing.
         */
        private void createExamsTable(SQLiteDatabase db) {
            db.execSQL("create table if not exists Exams (" +
                    "Id integer primary key autoincrement," +
                    "UserId integer," +
                    "StartTime bigint NOT NULL," +
                    "FinishTime bigint NOT NULL," +
                    "LessonResults text NOT NULL" +
                    ");");
        }

        private void createWordStatTable(SQLiteDatabase db) {
            db.execSQL("create table if not exists WordStat (" +
                    "Id integer primary key autoincrement," +
                    "UserId integer," +
                    "LessonId integer," +
                    "SubdictionaryId integer," +
                    "Word text," +
                    "Rating integer" +
                    ");");
            // The index covers exactly the four columns that getWordRating and setWordRating
            // filter on.
            db.execSQL("create index if not exists WordStatIndex on WordStat" +
                    "(UserId, LessonId, SubdictionaryId, Word);");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table Users (" +
                    "Id integer primary key autoincrement," +
                    "Name text" +
                    ");");
            // Default user
            ContentValues values = new ContentValues();
            // In a fresh table this first autoincrement row gets Id 1, and its name comes from the
            // no_name string resource.
            values.put("Name", Program.getContext().getString(R.string.no_name));
            db.insert("Users", null, values);

            db.execSQL("create table LessonInfo (" +
                    "Id integer primary key autoincrement," +
                    "UserId integer," +
                    "LessonId integer," +
                    "HitCount integer default 0," +
                    "Status integer," +
                    "TotalGood integer," +
                    "TotalBad integer," +
                    "RatingSummary double," +
                    "Rating blob" +
                    ");");

            createExamsTable(db);
            createWordStatTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("alter table LessonInfo add column HitCount integer default 0;");
        }
    }
}
