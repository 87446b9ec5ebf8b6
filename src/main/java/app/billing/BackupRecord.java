/*
 * Parse object of class "Backup" that stores an app string, a JSON data payload and an owning user
 * under fixed keys, with the payload read back through getData.
 */
package app.billing;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;

@ParseClassName("Backup")
public class BackupRecord extends ParseObject {

    public void setApp(String app) {
        put("app", app);
    }

    public void setData(JSONObject data) {
        put("data", data);
    }

    public void setUser(ParseUser user) {
        put("user", user);
    }

    public JSONObject getData() {
        return getJSONObject("data");
    }
}
