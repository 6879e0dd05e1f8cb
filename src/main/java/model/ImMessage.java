/*
 * A message pushed by the push server: JSON with an integer "type" and its "data", which is
 * handed on as text.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImMessage {
    private final int type;
    private final String data;

    private ImMessage(int type, String data) {
        this.type = type;
        this.data = data;
    }

    /** Returns null when the text is not a JSON object with an integer type. */
    public static ImMessage fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new ImMessage(object.getInt("type"), object.optString("data"));
        } catch (JSONException e) {
            return null;
        }
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
