/*
 * Checks the data rules behind cloud use: the backup JSON made by UserBackupAgent and how it is
 * restored, and when AnswerHistory accepts a loaded or replaced hit buffer. It also checks how
 * CloudBilling moves between its two servers when parse_backend.json no longer holds a working
 * backend. The tests share Program.database and the Parse session, and log out wherever a fresh
 * login is needed.
 */
package com.talvenix.polyglotitalian;

import android.content.SharedPreferences;
import android.util.Base64;

import app.billing.CloudBilling;
import app.model.AnswerHistory;
import app.model.Tally;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import bolts.Task;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    /**
     * Builds a history from lenient JSON such as {pos:3,buf:'01'}, whose unquoted keys and single
     * quotes org.json accepts.
     */
    private static AnswerHistory history(String json) throws Exception {
        AnswerHistory h = new AnswerHistory();
        h.loadJson(new JSONObject(json));
        return h;
    }

    @Test
    public void backupJsonKeepsBase64NamesLessonsWithHistoryAndVersion() throws Exception {
        Tally user = Program.database.addUser("Маша");
        Program.database.getOrCreateLessonInfo(user.id, 3);
        Program.database.updateLessonInfo(user.id, 3, history("{pos:3,buf:'01'}"));

        // The backup holds version 1 and a users array. The default user comes first with empty
        // data. The added user comes second, with her name Base64 encoded from UTF-8 and only
        // lesson 3, the one given a history, in data.
        JSONObject backup = UserBackupAgent.toBackupJson();
        assertEquals(1, backup.getInt("version"));
        JSONArray users = backup.getJSONArray("users");
        assertEquals(2, users.length());
        JSONObject masha = users.getJSONObject(1);
        assertEquals("Маша", new String(Base64.decode(masha.getString("name"), 0), "UTF-8"));
        assertEquals(1, masha.getJSONArray("data").length());
        assertEquals(3, masha.getJSONArray("data").getJSONObject(0).getInt("id"));
        assertEquals(0, users.getJSONObject(0).getJSONArray("data").length());

        Program.database.deleteUser(user.id);
        // Restoring after the user was deleted brings back the same history JSON. A second restore
        // of the same backup, with the user present again, returns false, and so does a null
        // backup.
        assertTrue(UserBackupAgent.restoreBackup(backup));
        Tally restored = Program.database.getUserByName("Маша");
        assertEquals("{\"pos\":3,\"buf\":\"01\"}",
                Program.database.getOrCreateLessonInfo(restored.id, 3).toJson().toString());
        assertFalse(UserBackupAgent.restoreBackup(backup));
        assertFalse(UserBackupAgent.restoreBackup(null));
    }

    @Test
    public void loadedHistoryReplacesOnlyWithMoreHits() throws Exception {
        AnswerHistory h = history("{pos:4,buf:'101'}");
        // The first buffer byte holds pos, 4 here.
        assertEquals(4, h.getBuffer()[0]);
        assertEquals("{\"pos\":4,\"buf\":\"101\"}", h.toJson().toString());
        // Counting ones as hits: loading '0110' (two hits) over '101' (two hits) is refused, and
        // so is replacing it with '1' (one hit). '0111', with three hits, is accepted and brings
        // its pos along.
        assertFalse(h.loadJson(new JSONObject("{pos:5,buf:'0110'}")));
        assertFalse(h.replaceBuffer(history("{pos:2,buf:'1'}").getBuffer()));
        assertEquals("101", h.toJson().getString("buf"));
        assertTrue(h.loadJson(new JSONObject("{pos:2,buf:'0111'}")));
        assertEquals("{\"pos\":2,\"buf\":\"0111\"}", h.toJson().toString());
        try {
            // A 100-byte buffer is rejected with an exception.
            h.replaceBuffer(new byte[100]);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void connectionFailureSwitchesServerAndRetriesOnce() throws Exception {
        // Writing "down" into this file makes the backend unreachable. The server in use is kept
        // under the key server in spurchases.
        File backend = new File(Program.getContext().getFilesDir(), "parse_backend.json");
        SharedPreferences prefs = Program.getContext().getSharedPreferences("spurchases", 0);
        Map<String, String> account = new HashMap<>();
        account.put("id", "g1");
        ParseUser.logOut();
        assertTrue(CloudBilling.login("google", account).getResult().isLinked("google"));
        byte[] good = Files.readAllBytes(backend.toPath());
        // The first server is unreachable; the backend answers again once the server changed
        SharedPreferences.OnSharedPreferenceChangeListener heal = (p, key) -> {
            try {
                Files.write(backend.toPath(), good);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(heal);
        Files.write(backend.toPath(), "down".getBytes());
        // ensureUser recovers on Server_2, and the next failed login moves back to Server_1, so
        // each failure switches to the other server.
        assertTrue(CloudBilling.ensureUser().getResult().isLinked("google"));
        assertEquals("Server_2", prefs.getString("server", null));
        ParseUser.logOut();
        Files.write(backend.toPath(), "down".getBytes());
        assertNotNull(CloudBilling.login("google", account).getResult());
        assertEquals("Server_1", prefs.getString("server", null));
        prefs.unregisterOnSharedPreferenceChangeListener(heal);
        // Both servers down: one retry, then the failure
        ParseUser.logOut();
        Files.write(backend.toPath(), "down".getBytes());
        // With the listener gone the file stays broken. The failure comes back as the task's error
        // rather than as a thrown exception.
        Task<ParseUser> failed = CloudBilling.login("google", account);
        assertEquals(ParseException.CONNECTION_FAILED, ((ParseException) failed.getError()).getCode());
    }
}
