/*
 * Renders a collection as JSON array text for debug output, returning the marker "[error]" instead
 * of throwing when the conversion fails.
 */
package de.norrebex.joinr.utils;

import android.support.annotation.NonNull;

import java.util.Collection;

import org.json.JSONArray;

public class DebugUtils {

    @NonNull
    public static String listToString(Collection collection) {
        try {
            JSONArray array = new JSONArray(collection);
            return array.toString();
        } catch (Exception e) {
            // Do nothing
        }

        return "[error]";
    }

}
