/*
 * Wraps the JSONArray of one bridge call's arguments. The opt methods give org.json's defaults for
 * a missing index (null, "" or false), while getJSONObject throws JSONException.
 */
package fox.ninetales;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The positional arguments of one bridge call.
 */
public class FXArgs {
    private final JSONArray args;

    public FXArgs(JSONArray args) {
        this.args = args;
    }

    public int length() {
        return args.length();
    }

    public Object opt(int index) {
        return args.opt(index);
    }

    public String optString(int index) {
        return args.optString(index);
    }

    public boolean optBoolean(int index) {
        return args.optBoolean(index);
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        return args.getJSONObject(index);
    }
}
