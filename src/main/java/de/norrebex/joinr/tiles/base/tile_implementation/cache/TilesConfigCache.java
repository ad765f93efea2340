/*
 * Persists tile layout JSON strings under caller-chosen keys in one private SharedPreferences
 * file, always reached through the application context; failures while writing or clearing are
 * swallowed.
 */
package de.norrebex.joinr.tiles.base.tile_implementation.cache;

import android.content.Context;
import android.content.SharedPreferences;

import de.norrebex.joinr.application.JoinrApp;

public class TilesConfigCache {
    private static SharedPreferences getSharedPreferences(Context context) {
        context = context.getApplicationContext();
        return context.getSharedPreferences("cached_tile_config", Context.MODE_PRIVATE);
    }

    public static void writeCache(String key, String config) {
        try {
            // apply() writes asynchronously, so a failed disk write is not reported back to the
            // caller.
            getSharedPreferences(JoinrApp.getContext()).edit().putString(key, config).apply();
        } catch (Exception ignored) {}
    }

    public static String readCache(String key, String dfValue) {
        try {
            return getSharedPreferences(JoinrApp.getContext()).getString(key, dfValue);
        } catch (Exception e) {
            // On any exception the caller gets null, not dfValue.
            return null;
        }
    }

    public static void clearCache() {
        try {
            getSharedPreferences(JoinrApp.getContext()).edit().clear().apply();
        } catch (Exception ignored) {
        }
    }

}
