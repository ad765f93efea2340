/*
 * Stand-in for NorrebexUpdate of the maker's update library (de.norrebex.petessoupdate, the maker's
 * own and never fetched): keeps the icon and button drawable an update prompt would use. Its update
 * service is not part of this build, so no update is ever offered.
 */
package de.norrebex.petessoupdate;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class NorrebexUpdate {

    private Drawable mAppIcon;
    private Drawable mCustomUpdateButtonDrawable;

    private NorrebexUpdate() {
    }

    public static NorrebexUpdate initialize(Context context) {
        return new NorrebexUpdate();
    }

    public NorrebexUpdate setAppIcon(Drawable appIcon) {
        mAppIcon = appIcon;
        return this;
    }

    public NorrebexUpdate setCustomUpdateButtonDrawable(Drawable drawable) {
        mCustomUpdateButtonDrawable = drawable;
        return this;
    }
}
