/*
 * Wraps an org.json JSONArray and turns JSON errors into fallbacks: malformed input becomes an
 * empty array, failed writes are dropped, and reads return null, an empty container or a
 * caller-given default. Each put and remove returns the same instance, so calls can be chained.
 * The array lives in one transient field that writeObject and readObject carry through Java
 * serialization as its JSON text. EasyJSONObject does the same for objects, and each class hands
 * out the other for nested values.
 */
package de.norrebex.joinr.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class EasyJSONArray implements Serializable {

    /**
     * Not null after any constructor or readObject, because each falls back to a new empty array;
     * transient because it is serialized by hand as text.
     */
    private transient JSONArray mJSONArray;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields, and readObject must read it back in this same order.
        out.writeObject(mJSONArray.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final String data = (String) in.readObject();
        try {
            mJSONArray = new JSONArray(data);
        } catch (Exception e) {
            // A stored text that no longer parses yields an empty array instead of failing
            // deserialization.
            mJSONArray = new JSONArray();
        }
    }

    public EasyJSONArray() {
        mJSONArray = new JSONArray();
    }

    public static EasyJSONArray create() {
        return new EasyJSONArray();
    }

    /**
     * Example: create("[1,2]") has size 2, while create("not json") has size 0.
     */
    public EasyJSONArray(String data) {
        try {
            mJSONArray = new JSONArray(data);
        } catch (Exception e) {
            mJSONArray = new JSONArray();
        }
    }

    public static EasyJSONArray create(String data) {
        return new EasyJSONArray(data);
    }

    public EasyJSONArray(JSONArray jsonArray) {
        if (jsonArray != null) {
            // The given array is kept, not copied, so later puts through this wrapper also change
            // the caller's array.
            mJSONArray = jsonArray;
        } else {
            mJSONArray = new JSONArray();
        }
    }

    public static EasyJSONArray create(JSONArray jsonArray) {
        return new EasyJSONArray(jsonArray);
    }

    public EasyJSONArray put(boolean value) {
        try {
            mJSONArray.put(value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public EasyJSONArray put(int value) {
        try {
            mJSONArray.put(value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public EasyJSONArray put(long value) {
        try {
            mJSONArray.put(value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public EasyJSONArray put(double value) {
        try {
            mJSONArray.put(value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public EasyJSONArray put(Object object) {
        try {
            mJSONArray.put(object);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public EasyJSONArray remove(int index) {
        try {
            mJSONArray.remove(index);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public int size() {
        return mJSONArray.length();
    }

    /**
     * Any exception from the library, such as an index past the end, becomes null, so callers must
     * null-check.
     */
    public String getString(final int index) {
        try {
            return mJSONArray.getString(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing or unconvertible entries give defaultValue; for [5], getInt(0, -1) is 5 and
     * getInt(3, -1) is -1.
     */
    public int getInt(final int index, final int defaultValue) {
        return mJSONArray.optInt(index, defaultValue);
    }

    public long getLong(final int index, final long defaultValue) {
        return mJSONArray.optLong(index, defaultValue);
    }

    public double getDouble(final int index, final double defaultValue) {
        return mJSONArray.optDouble(index, defaultValue);
    }

    public boolean getBoolean(final int index, final boolean defaultValue) {
        return mJSONArray.optBoolean(index, defaultValue);
    }

    public JSONObject getJSONObject(final int index) {
        try {
            return mJSONArray.getJSONObject(index);
        } catch (Exception e) {
            // The fallback is a new object that is not part of this array, so writing to it leaves
            // the array unchanged.
            return new JSONObject();
        }
    }

    public EasyJSONObject getEasyJSONObject(final int index) {
        return new EasyJSONObject(getJSONObject(index));
    }

    public JSONArray getJSONArray(final int index) {
        try {
            return mJSONArray.getJSONArray(index);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public EasyJSONArray getEasyJSONArray(final int index) {
        return new EasyJSONArray(getJSONArray(index));
    }

    public JSONArray toJSONArray() {
        // Returns the wrapped instance itself, so changes made to it show up in this wrapper.
        return mJSONArray;
    }

    public String toString() {
        return mJSONArray.toString();
    }

}
