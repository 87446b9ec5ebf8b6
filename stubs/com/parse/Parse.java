// Stand-in for the Parse Android SDK and its server: the "backend" is one JSON file,
// parse_backend.json in the app's files dir, that maps each objectId to its stored object
// ({"objectId", "className", "createdAt" in ms, "fields"}).
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Parse {
    private static final String BACKEND_FILE = "parse_backend.json";

    private static Context context;

    /** Objects are always kept on this device, so there is nothing to enable. */
    public static void enableLocalDatastore(Context context) {
    }

    /** Uses the configuration's app storage; the current user is read again from it. */
    public static void initialize(Configuration configuration) {
        context = configuration.context;
        ParseUser.currentUser = null;
    }

    /** The backend is the local file, so no server is used. */
    public static void setServer(String server) {
    }

    static SharedPreferences prefs() {
        return context.getSharedPreferences("com.parse", Context.MODE_PRIVATE);
    }

    static synchronized JSONObject getRecord(String objectId) throws ParseException {
        return read().optJSONObject(objectId);
    }

    static synchronized List<JSONObject> getRecords() throws ParseException {
        JSONObject all = read();
        List<JSONObject> records = new ArrayList<>();
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            records.add(all.optJSONObject(ids.next()));
        }
        return records;
    }

    static synchronized void putRecord(JSONObject record) throws ParseException {
        JSONObject all = read();
        try {
            all.put(record.getString("objectId"), record);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        write(all);
    }

    static synchronized void removeRecords(Collection<String> objectIds) throws ParseException {
        JSONObject all = read();
        for (String objectId : objectIds) {
            all.remove(objectId);
        }
        write(all);
    }

    private static AtomicFile file() {
        return new AtomicFile(new File(context.getFilesDir(), BACKEND_FILE));
    }

    private static JSONObject read() throws ParseException {
        try {
            return new JSONObject(new String(file().readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            return new JSONObject();
        } catch (IOException | JSONException e) {
            throw unreachable(e);
        }
    }

    private static void write(JSONObject all) throws ParseException {
        AtomicFile file = file();
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(all.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw unreachable(e);
        }
    }

    /** A backend file that cannot be read or written is a backend that cannot be reached. */
    private static ParseException unreachable(Exception cause) {
        return new ParseException(ParseException.CONNECTION_FAILED, cause.toString());
    }

    public static class Configuration {
        final Context context;

        private Configuration(Context context) {
            this.context = context;
        }

        public static class Builder {
            private final Context context;

            public Builder(Context context) {
                this.context = context.getApplicationContext();
            }

            public Builder applicationId(String applicationId) {
                return this;
            }

            public Builder server(String server) {
                return this;
            }

            public Builder enableLocalDataStore() {
                return this;
            }

            public Configuration build() {
                return new Configuration(context);
            }
        }
    }
}
