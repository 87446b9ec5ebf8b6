/*
 * Converts all users and their lesson results to JSON and back. toBackupJson wraps a version
 * number and one object per user from userToJson, which stores the name as Base64 of its UTF-8
 * bytes and keeps only lessons whose score JSON has a non-empty buf. restoreBackup passes each
 * user to restoreUser, which finds or adds the user by name and overwrites each lesson row whose
 * score loads.
 */
package com.talvenix.polyglotitalian;

import app.model.AnswerHistory;
import app.model.Tally;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBackupAgent extends BackupAgent {
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
	}

	public static JSONObject toBackupJson() {
		try {
			ArrayList<Tally> userlist = Program.database.getAllUsers();
			JSONArray data = new JSONArray();
			for (Tally user : userlist) {
				data.put(userToJson(user));
			}

			JSONObject result = new JSONObject();
			result.put("version", 1);
			result.put("users", data);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception caught here makes the whole result null.
		return null;
	}

	public static JSONObject userToJson(Tally user) {
		try {
			JSONArray userScores = new JSONArray();
			for (int lessonId = 1; lessonId <= 16; ++lessonId) {
				AnswerHistory history = Program.database.getOrCreateLessonInfo(
						user.id, lessonId);
				JSONObject data = new JSONObject();
				JSONObject score = history.toJson();
				// Only lessons with a non-empty buf are kept, each as its id and score object; a
				// user with results in lessons 2 and 5 gets a two-element array.
				if (!TextUtils.isEmpty(score.optString("buf"))) {
					data.put("id", lessonId);
					data.put("score", score);
					userScores.put(data);
				}
			}

			JSONObject result = new JSONObject();
			// NO_WRAP keeps the encoded name on one line; restoreUser decodes it back as UTF-8.
			result.put("name", Base64.encodeToString(user.name
					.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			result.put("data", userScores);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean restoreBackup(JSONObject root) {
		if (root == null)
			return false;
		try {
			// True once any user restored at least one lesson; an exception, such as a missing
			// users array, returns false.
			boolean result = false;
			JSONArray users = root.getJSONArray("users");
			for (int i = 0; i < users.length(); ++i) {
				if (restoreUser(users.getJSONObject(i)))
					result = true;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean restoreUser(JSONObject root) {
		boolean result = false;
		try {
			String userName = new String(Base64.decode(
					root.getString("name"), Base64.DEFAULT), "UTF-8");
			// Users are matched by decoded name, so restoring into a database that already has
			// that name overwrites that user's lessons.
			Tally user = Program.database.getUserByName(userName);
			if (user == null) {
				user = Program.database.addUser(userName);
			}
			JSONArray data = root.getJSONArray("data");
			for (int i = 0; i < data.length(); ++i) {
				JSONObject dataItem = data.getJSONObject(i);
				int lessonId = dataItem.getInt("id");
				AnswerHistory history = Program.database
						.getOrCreateLessonInfo(user.id, lessonId);
				// Only entries whose score loads are written; a failure midway keeps rows already
				// written and returns whether any was.
				if (history.loadJson(dataItem.getJSONObject("score"))) {
					Program.database.updateLessonInfo(user.id, lessonId,
							history);
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
