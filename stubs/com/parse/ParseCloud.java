// Stand-in for the Parse Android SDK's cloud functions, run against the local backend:
// getAppPurchases (no paid purchase), getInvoice (no invoice) and deleteAccount.
package com.parse;

import bolts.Task;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs the named function in this process against the local records, where Parse would call cloud
 * code on a server. Only three names are handled; deleteAccount removes the current user and each
 * record whose fields point to it.
 */
public class ParseCloud {

    @SuppressWarnings("unchecked")
    public static <T> Task<T> callFunctionInBackground(String name, Map<String, ?> params) {
        try {
            switch (name) {
                case "getAppPurchases":
                    return Task.forResult((T) new ArrayList<Map<String, Object>>());
                case "getInvoice":
                    Map<String, Object> invoice = new HashMap<>();
                    invoice.put("result", false);
                    return Task.forResult((T) invoice);
                case "deleteAccount":
                    deleteAccount();
                    return Task.forResult(null);
                default:
                    return Task.forError(new ParseException(ParseException.SCRIPT_ERROR,
                            "Invalid function: \"" + name + "\""));
            }
        } catch (ParseException e) {
            return Task.forError(e);
        }
    }

    /** Deletes the current user and every object that points to it. */
    private static void deleteAccount() throws ParseException {
        ParseUser user = ParseUser.getCurrentUser();
        String userId = user == null ? null : user.getObjectId();
        if (userId == null) {
            throw new ParseException(ParseException.INVALID_SESSION_TOKEN, "invalid session token");
        }
        List<String> objectIds = new ArrayList<>();
        objectIds.add(userId);
        for (JSONObject record : Parse.getRecords()) {
            JSONObject fields = record.optJSONObject("fields");
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                if (userId.equals(ParseObject.pointerId(fields.opt(keys.next())))) {
                    objectIds.add(record.optString("objectId"));
                    break;
                }
            }
        }
        Parse.removeRecords(objectIds);
    }
}
