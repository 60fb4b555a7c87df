/*
 * Wraps an org.json array with index-based getters that print and swallow JSONException, in the
 * same way as the JSON class. Elements that are objects or arrays come back wrapped in JSON or
 * JSONArray. The element count is cached when the wrapper is built, and size() returns that cached
 * value.
 */
package net.garnetix.http.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONArray {
    private org.json.JSONArray array;
    private int                length;

    public JSONArray(org.json.JSONArray array) {
        this.array = array;
        length = array.length();
    }

    public JSONArray(String contentOfArray) {
        try {
            this.array = new org.json.JSONArray(contentOfArray);
            // On a parse error the stack trace is printed, array stays null and length keeps its
            // default 0.
            length = array.length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Integer getInt(int index) {
        // isNull also holds for an index outside the array. An out-of-range read therefore returns
        // the same fallback as a JSON null instead of throwing.
        if (array.isNull(index)) return 0;
        try {
            return array.getInt(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getString(int index) {
        if (array.isNull(index)) return null;
        try {
            String value = array.getString(index);
            if ("" .equals(value)) return null;
            if ("null" .equals(value)) return null;
            return value;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Boolean getBoolean(int index) {

        // Unlike JSON.getBoolean, a JSON null here gives null rather than false, while an
        // unreadable value still gives false. Callers that unbox the result must check for null.
        if (array.isNull(index)) return null;

        try {
            return array.getBoolean(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Float getFloat(int index) {

        // The same split applies here: null for a JSON null or missing index, and 0f for a value
        // that can't be read as a number.
        if (array.isNull(index)) return null;

        try {
            return (float) array.getDouble(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0f;
    }

    public JSONArray getArray(int index) {
        if (array.isNull(index)) return null;
        try {
            return new JSONArray(array.getJSONArray(index));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSON getJSONObject(int index) {

        if (array.isNull(index)) return null;

        try {

            JSONObject object = array.getJSONObject(index);

            return new JSON(object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int size() {
        return length;
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
