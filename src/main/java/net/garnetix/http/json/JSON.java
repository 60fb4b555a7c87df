/*
 * Wraps an org.json object so callers can read typed fields without handling JSONException. Every
 * getter first checks isNull, which is true both for a missing key and for a JSON null, and in
 * that case returns a fallback of 0, false or null instead of throwing. Read errors are printed
 * and turned into the same fallbacks. Nested objects and arrays come back wrapped again, as JSON
 * and JSONArray, so a whole response can be walked with these two types alone. The key list is
 * copied once in the constructor.
 */
package net.garnetix.http.json;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
    private JSONObject        object;
    private ArrayList<String> keys;

    public JSON(JSONObject object) {
        this.object = object;

        // Snapshot of the key set, taken once here. Keys added later through setString are not in
        // it, and keys() returns this same list instance.
        keys = new ArrayList<>();

        for (Iterator<String> iterator = this.object.keys(); iterator.hasNext(); ) {
            keys.add(iterator.next());
        }
    }

    public JSON(String contentOfObject) {
        // On a parse error the stack trace is printed, and both object and keys stay null.
        try {
            this.object = new JSONObject(contentOfObject);
            this.keys = new ArrayList<>();

            for (Iterator<String> iterator = this.object.keys(); iterator.hasNext(); ) {
                keys.add(iterator.next());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int size() {
        return object.length();
    }

    public Integer getInt(String key) {
        // A missing key or JSON null gives 0, and so does a value that org.json can't read as an
        // int. A returned 0 therefore can't tell an absent field from a real zero.
        if (object.isNull(key)) return 0;
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Parses large numbers.
     * For example: 53453534534534534
     *
     * @return parsed number
     */
    public long getLong(String key) {
        if (object.isNull(key)) return 0;
        try {
            return object.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getString(String key) {
        // Absent, JSON null, empty text and the literal text null all map to null, so callers need
        // only one null check.
        if (object.isNull(key)) return null;
        try {
            String value = object.getString(key);
            if (value.equals("")) return null;
            if (value.equals("null")) return null;
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setString(String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean contains(String key) {
        // Because isNull is also true for a missing key, a key whose value is JSON null counts as
        // not contained.
        return !object.isNull(key);
    }

    public Boolean getBoolean(String key) {
        if (object.isNull(key)) return false;
        try {
            return object.getBoolean(key);
        } catch (JSONException e) {
            // Non-boolean values fall back to the int reading: a numeric 1 gives true, and any
            // other number or unreadable value gives false.
            if (getInt(key) == 1) return true;
        }
        return false;
    }

    public float getFloat(String key) {
        if (object.isNull(key)) return 0;
        try {
            return (float) object.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public JSONArray getArray(String key) {
        // Returns null for a missing key, a JSON null, or a value that is not an array.
        if (object.isNull(key)) return null;
        try {
            return new JSONArray(object.getJSONArray(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return object.toString();
    }

    public JSON getJSONObject(String key) {

        if (object.isNull(key)) return null;

        try {

            JSONObject child = object.getJSONObject(key);

            return new JSON(child);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<String> keys() {
        return keys;
    }
}
