/*
 * Lists the selectable themes, each tied to the string stored in preferences; toString returns
 * that string and fromString maps it back, giving JOINR_DEFAULT for unknown or null input.
 */
package de.norrebex.joinr.application.themes;

import android.support.annotation.NonNull;

public enum Theme {
    JOINR_DEFAULT("default"),
    JOINR_V1("joinr_v1"),
    GOLDRUSH_RALLY("goldrush_rally");

    private String name;

    Theme(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @NonNull
    public static Theme fromString(String text) {
        for (Theme theme : Theme.values()) {
            if (theme.name.equals(text)) {
                return theme;
            }
        }

        return JOINR_DEFAULT;
    }
}
