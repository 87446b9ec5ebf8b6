// Stand-in for the Parse Android SDK: a query for the kept objects of one class by equal fields.
package com.parse;

import bolts.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Scans the local backend records in file order for the first of the query's class whose fields
 * equal every whereEqualTo value, where Parse would query a server. Only equality conditions
 * exist, and an object value matches a pointer by its objectId.
 */
public class ParseQuery<T extends ParseObject> {
    private final String className;
    private final Map<String, Object> equalTo = new HashMap<>();

    private ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(Class<T> subclass) {
        return new ParseQuery<>(ParseObject.classNameOf(subclass));
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    /** The first match, as the subclass registered for the class; fails with OBJECT_NOT_FOUND. */
    @SuppressWarnings("unchecked")
    public Task<T> getFirstInBackground() {
        try {
            for (JSONObject record : Parse.getRecords()) {
                if (className.equals(record.getString("className"))
                        && matches(record.getJSONObject("fields"))) {
                    T object = (T) ParseObject.create(className);
                    object.fromRecord(record);
                    return Task.forResult(object);
                }
            }
            return Task.forError(
                    new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query"));
        } catch (ParseException | JSONException e) {
            return Task.forError(e);
        }
    }

    private boolean matches(JSONObject fields) {
        for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
            Object wanted = condition.getValue();
            Object value = fields.opt(condition.getKey());
            if (wanted instanceof ParseObject) {
                // An object is matched by a pointer to it
                wanted = ((ParseObject) wanted).getObjectId();
                value = ParseObject.pointerId(value);
            }
            if (!Objects.equals(wanted, value)) {
                return false;
            }
        }
        return true;
    }
}
