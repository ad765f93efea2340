/*
 * Keeps the selected Theme in a lazily created singleton, loading it from preferences when first
 * built and saving it on every setTheme call. The static helpers resolve theme attributes of a
 * given Context into color values or resource ids, returning a caller-supplied default when the
 * attribute cannot be resolved or the lookup throws. The placeholder getters use these helpers
 * with a logo drawable as fallback.
 */
package de.norrebex.joinr.application.themes;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import de.norrebex.joinr.R;
import de.norrebex.joinr.utils.Preferences;

public class JoinrThemeManager
{
    // -----------------------------------------------------------------------------------------------------------------
    // Static & Members

    private static JoinrThemeManager msInstance;

    private static String PREFERENCES_KEY_THEME = "de.norrebex.joinr.JoinrThemeManager.THEME";

    private Theme mCurrentTheme;

    // -----------------------------------------------------------------------------------------------------------------
    // Construction

    private JoinrThemeManager()
    {
        super();
        try {
            // fromString already maps unknown or missing names to JOINR_DEFAULT; the catch covers
            // a failing preference read.
            mCurrentTheme = Theme.fromString(Preferences.getStringPreference(PREFERENCES_KEY_THEME));
        } catch (Exception e) {
            mCurrentTheme = Theme.JOINR_DEFAULT;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Getters & Setters

    public static JoinrThemeManager getInstance()
    {
        if (msInstance == null)
            msInstance = new JoinrThemeManager();

        return msInstance;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Setters

    public void setTheme(Theme pTheme) {
        if (pTheme != null) {
            mCurrentTheme = pTheme;
            // Stores the short name from toString, which fromString maps back when the manager is
            // next built.
            Preferences.setStringPreference(PREFERENCES_KEY_THEME, pTheme.toString());
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Getters

    @NonNull
    public Theme getCurrentTheme() {
        return mCurrentTheme;
    }

    public static int getUserBackgroundPlaceholderId(Context context) {
        // Falls back to the logo placeholder when the current theme defines no such attribute.
        return getAttrResourceId(context, R.attr.userBackgroundPlaceholder, R.drawable.joinr_logo_placeholder);
    }

    public static int getGroupBackgroundPlaceholderId(Context context) {
        return getAttrResourceId(context, R.attr.groupBackgroundPlaceholder, R.drawable.joinr_logo_placeholder);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Attributes

    public static int getAttrColor(Context context, int attrId) {
        // A default of -1 as an ARGB int is 0xFFFFFFFF, opaque white.
        return getAttrColor(context, attrId, -1);
    }

    public static int getAttrColor(Context context, int attrId, int defaultColor) {
        try {
            TypedValue typedValue = new TypedValue();
            // Passing true follows attribute references to the final value, whose data field holds
            // the color int.
            if (context.getTheme().resolveAttribute(attrId, typedValue, true)) {
                return typedValue.data;
            }
            return defaultColor;
        } catch (Exception ignored) {
        }
        return defaultColor;
    }

    public static int getAttrResourceId(Context context, int attrId) {
        return getAttrResourceId(context, attrId, -1);
    }

    public static int getAttrResourceId(Context context, int attrId, int defaultResourceId) {
        try {
            int[] attributes = new int[]{attrId};
            TypedArray ta = context.getTheme().obtainStyledAttributes(attributes);
            try {
                // Only one attribute was requested, so it sits at index 0; the default is returned
                // when it is not a resource reference.
                return ta.getResourceId(0 /* index */, defaultResourceId);
            }
            finally {
                // Recycling in finally releases the TypedArray even when getResourceId throws.
                ta.recycle();
            }
        }
        catch (Exception ignored) {}
        return defaultResourceId;
    }
}
