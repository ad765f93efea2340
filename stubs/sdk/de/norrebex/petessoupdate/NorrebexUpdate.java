/*
 * Stand-in for NorrebexUpdate of the maker's update library (de.norrebex.petessoupdate, the maker's
 * own and never fetched). Its update service is not part of this build, so no update is ever
 * offered and the icon and button drawable of the update prompt are not kept.
 */
package de.norrebex.petessoupdate;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class NorrebexUpdate {

    private NorrebexUpdate() {
    }

    public static NorrebexUpdate initialize(Context context) {
        return new NorrebexUpdate();
    }

    public NorrebexUpdate setAppIcon(Drawable appIcon) {
        return this;
    }

    public NorrebexUpdate setCustomUpdateButtonDrawable(Drawable drawable) {
        return this;
    }
}
