// Stand-in for the Parse Android SDK: an object kept on the local backend (see Parse) under the
// class name of its @ParseClassName, with JSON fields; a ParseObject field is kept as a pointer.
package com.parse;

import bolts.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ParseObject {
    private static final Map<String, Class<? extends ParseObject>> subclasses = new HashMap<>();

    private final Map<String, Object> fields = new HashMap<>();
    String objectId;
    private Date createdAt;

    public static void registerSubclass(Class<? extends ParseObject> subclass) {
        subclasses.put(classNameOf(subclass), subclass);
    }

    static String classNameOf(Class<?> type) {
        return type.getAnnotation(ParseClassName.class).value();
    }

    /** A new object of the subclass registered for the class name. */
    static ParseObject create(String className) {
        try {
            return subclasses.get(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objectId that a kept field points to, or null when it is no pointer. */
    static String pointerId(Object value) {
        if (value instanceof JSONObject && "Pointer".equals(((JSONObject) value).optString("__type"))) {
            return ((JSONObject) value).optString("objectId", null);
        }
        return null;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public JSONObject getJSONObject(String key) {
        Object value = fields.get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public final Task<Void> saveInBackground() {
        try {
            save();
            return Task.forResult(null);
        } catch (ParseException e) {
            return Task.forError(e);
        }
    }

    /** Reads this object again from the backend. */
    @SuppressWarnings("unchecked")
    public <T extends ParseObject> Task<T> fetchInBackground() {
        try {
            JSONObject record = objectId == null ? null : Parse.getRecord(objectId);
            if (record == null) {
                // A user that is no longer on the backend has no valid session
                return Task.forError(this instanceof ParseUser
                        ? new ParseException(ParseException.INVALID_SESSION_TOKEN, "invalid session token")
                        : new ParseException(ParseException.OBJECT_NOT_FOUND, "object not found"));
            }
            fromRecord(record);
            return Task.forResult((T) this);
        } catch (ParseException | JSONException e) {
            return Task.forError(e);
        }
    }

    /** Stores the object, giving it an objectId and createdAt the first time. */
    void save() throws ParseException {
        if (objectId == null) {
            objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            createdAt = new Date();
        }
        try {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                data.put(field.getKey(), encode(field.getValue()));
            }
            Parse.putRecord(new JSONObject()
                    .put("objectId", objectId)
                    .put("className", classNameOf(getClass()))
                    .put("createdAt", createdAt.getTime())
                    .put("fields", data));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void fromRecord(JSONObject record) throws JSONException {
        objectId = record.getString("objectId");
        createdAt = new Date(record.getLong("createdAt"));
        JSONObject data = record.getJSONObject("fields");
        fields.clear();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, data.get(key));
        }
    }

    private static Object encode(Object value) throws JSONException {
        if (value instanceof ParseObject) {
            ParseObject object = (ParseObject) value;
            return new JSONObject()
                    .put("__type", "Pointer")
                    .put("className", classNameOf(object.getClass()))
                    .put("objectId", object.objectId);
        }
        return value;
    }
}
