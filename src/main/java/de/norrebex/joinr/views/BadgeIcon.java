/*
 * Builds an icon with an optional count badge from an inflated layout, configured through XML
 * attributes. The constructor reads a drawable, an active flag, a count, two tint colors, a badge
 * style and an icon size. It then resizes the badge for the style and, if asked, forces the icon
 * to a square size. Last, it applies the tint and the count through the same public setters
 * callers use later. The colors must be read before setIconActive runs, because that method only
 * picks between the two stored values.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norrebex.joinr.R;

public class BadgeIcon extends RelativeLayout {

    private ImageView iconImg;
    private View badgeView;
    private View iconView;
    private TextView badgeText;

    /**
     * Tint colors for setIconActive. They start as the blue and light grey resources and are
     * replaced by attribute colors when those are set.
     */
    private int colorActive, colorInactive;

    public BadgeIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_badge_icon, this);
        iconImg = (ImageView) findViewById(R.id.icon);
        badgeView = findViewById(R.id.badge);
        iconView = findViewById(R.id.icon_layout);
        badgeText = (TextView) findViewById(R.id.badge_text);
        colorActive = ContextCompat.getColor(getContext(), R.color.blue);
        colorInactive = ContextCompat.getColor(getContext(), R.color.light_grey);

        int badgeStyle = 0, iconSize = 0;
        Drawable iconDrawable = null;
        // stays inactive if the icon attributes can't be read
        boolean isIconActive = false;
        int badgeCount = 0;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BadgeIcon);
        // Any exception here is swallowed, so values read before the failure are kept and the
        // later ones stay at the defaults above.
        try {
            iconDrawable = a.getDrawable(5);
            isIconActive = a.getBoolean(0, true);
            badgeCount = a.getInt(1, 0);
            colorActive = a.getColor(3, colorActive);
            colorInactive = a.getColor(4, colorInactive);
            badgeStyle = a.getInt(2, BADGE_STYLE_DEFAULT);
            iconSize = a.getDimensionPixelSize(6, 0);
        } catch (Exception e) {
        }
        a.recycle();

        if (iconDrawable != null) {
            iconImg.setImageDrawable(iconDrawable);
        }
        // A style other than the two known ones leaves the badge at the size given in the layout
        // file.
        switch (badgeStyle) {
            case BADGE_STYLE_DEFAULT:
                setLayoutParams(badgeView, 4, 18);
                break;
            case BADGE_STYLE_SMALL_CIRCLE:
                setLayoutParams(badgeView, 2, 16);
                break;
        }
        // A positive size sets the icon container's margins to zero and makes it a square of that
        // many pixels. Zero keeps the layout's own size.
        if (iconSize > 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            params.width = iconSize;
            params.height = iconSize;
            iconView.setLayoutParams(params);
        }
        setIconActive(isIconActive);
        setBadge(badgeCount);
    }

    /**
     * Tints the icon with the active or inactive color and mirrors the flag in the view's enabled
     * state.
     */
    public void setIconActive(boolean active) {
        iconImg.setColorFilter(active ? colorActive : colorInactive);
        setEnabled(active);
    }

    public ImageView getIcon() {
        return iconImg;
    }

    /**
     * A count of zero or less hides the badge. The text is updated either way, so a negative count
     * is still written into the hidden text.
     */
    public void setBadge(int count) {
        badgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        badgeText.setText(String.valueOf(count));
    }

    private static final int BADGE_STYLE_DEFAULT = 0;
    private static final int BADGE_STYLE_SMALL_CIRCLE = 1;

    /**
     * Converts dp to whole pixels with Math.round. For example, the default style on a 2.0 density
     * screen gives an 8 px margin on every side and a 36 by 36 px badge. Failures, such as layout
     * params of another type, are ignored and leave the badge unchanged.
     */
    private void setLayoutParams(View view, float margin, float size) {
        try {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            int m = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics()));
            int s = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics()));
            params.setMargins(m, m, m, m);
            params.width = s;
            params.height = s;
            badgeView.setLayoutParams(params);
        } catch (Exception e) {
        }
    }
}
