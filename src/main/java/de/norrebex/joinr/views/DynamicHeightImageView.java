/*
 * Image view whose height can be tied to its measured width by a multiplier.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class DynamicHeightImageView extends AppCompatImageView {

    private float whRatio = 0;

    public DynamicHeightImageView(Context context) {
        super(context);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(float ratio) {
        whRatio = ratio;
    }

    /**
     * After normal measuring, a nonzero ratio replaces the height with width times ratio,
     * truncated: width 400 and ratio 0.75 give 300. A ratio of 0 keeps the normal measurement, and
     * a new ratio applies at the next measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (whRatio != 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width * whRatio));
        }
    }
}
