/*
 * Wraps an org.json JSONObject so that bad input and failed calls become fallbacks: unparsable
 * text becomes an empty object, failed puts and removes are ignored, and getters return null, an
 * empty container or a caller-given default. Puts and remove return this for chaining. The object
 * is kept in a single transient field and crosses Java serialization as its JSON text through
 * writeObject and readObject. Nested values can be read back as further EasyJSONObject or
 * EasyJSONArray wrappers.
 */
package de.norrebex.joinr.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EasyJSONObject implements Serializable {

    /**
     * Not null after construction or deserialization, because every path falls back to a new empty
     * object.
     */
    private transient JSONObject mJsonObject;

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written last, matching the readObject sequence of the default fields first and then this
        // string.
        out.writeObject(mJsonObject.toString());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final String data = (String) in.readObject();
        try {
            mJsonObject = new JSONObject(data);
        } catch (Exception e) {
            // Text that fails to parse on read gives an empty object rather than an exception.
            mJsonObject = new JSONObject();
        }
    }

    public EasyJSONObject() {
        mJsonObject = new JSONObject();
    }

    public static EasyJSONObject createObject() {
        return new EasyJSONObject();
    }

    public EasyJSONObject(final String data) {
        try {
            mJsonObject = new JSONObject(data);
        } catch (Exception e) {
            mJsonObject = new JSONObject();
        }
    }

    public static EasyJSONObject createObject(final String data) {
        return new EasyJSONObject(data);
    }

    public EasyJSONObject(final JSONObject jsonObject) {
        if (jsonObject != null) {
            // Kept by reference, so the caller's object and this wrapper share one set of keys.
            mJsonObject = jsonObject;
        } else {
            mJsonObject = new JSONObject();
        }
    }

    public static EasyJSONObject createObject(final JSONObject jsonObject) {
        return new EasyJSONObject(jsonObject);
    }

    public EasyJSONObject put(final String key, final boolean value) {
        try {
            mJsonObject.put(key, value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public EasyJSONObject put(final String key, final double value) {
        try {
            mJsonObject.put(key, value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public EasyJSONObject put(final String key, final int value) {
        try {
            mJsonObject.put(key, value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public EasyJSONObject put(final String key, final long value) {
        try {
            mJsonObject.put(key, value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    /**
     * Used for any other type, including strings and nested objects or arrays; any exception from
     * the library is dropped silently.
     */
    public EasyJSONObject put(final String key, final Object value) {
        try {
            mJsonObject.put(key, value);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    public boolean has(final String key) {
        return mJsonObject.has(key);
    }

    public EasyJSONObject remove(final String key) {
        try {
            mJsonObject.remove(key);
        } catch (Exception e) {
            // Fehler ignorieren
        }
        return this;
    }

    /**
     * A missing key or any other library exception gives null.
     */
    public String getString(final String key) {
        try {
            return mJsonObject.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies a JSON array of strings into a new list. If the key is missing, the value is not an
     * array, or any element cannot be read as a string, the result is null rather than a partial
     * list; for {"tags":["a","b"]}, getListString("tags") gives [a, b].
     */
    public List<String> getListString(final String key) {
        try {
            JSONArray source = mJsonObject.getJSONArray(key);
            List<String> result = new ArrayList<>();
            for (int i=0; i<source.length(); i++) {
                result.add(source.getString(i));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * EasyJSONArray uses the opt methods, but these getters catch the exception from the strict
     * get call instead. A missing key or an unconvertible value returns defaultValue, so {"n":7}
     * gives 7 for "n" and the default for "m".
     */
    public int getInt(final String key, final int defaultValue) {
        try {
            return mJsonObject.getInt(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(final String key, final long defaultValue) {
        try {
            return mJsonObject.getLong(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public double getDouble(final String key, final double defaultValue) {
        try {
            return mJsonObject.getDouble(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        try {
            return mJsonObject.getBoolean(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public JSONObject getJSONObject(final String key) {
        try {
            return mJsonObject.getJSONObject(key);
        } catch (Exception e) {
            // The fallback is a fresh empty object detached from this one, so writing to it does
            // not add the key here.
            return new JSONObject();
        }
    }

    public EasyJSONObject getEasyJSONObject(final String key) {
        return new EasyJSONObject(getJSONObject(key));
    }

    public JSONArray getJSONArray(final String key) {
        try {
            return mJsonObject.getJSONArray(key);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public EasyJSONArray getEasyJSONArray(final String key) {
        return new EasyJSONArray(getJSONArray(key));
    }

    public JSONObject toJSONObject() {
        // Returns the wrapped instance itself, not a copy.
        return mJsonObject;
    }

    public String toString() {
        return mJsonObject.toString();
    }

}
