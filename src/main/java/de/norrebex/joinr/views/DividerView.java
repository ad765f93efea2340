/*
 * Draws a dashed line through the middle of the view, either across its width or down its height.
 * Gap, dash length, thickness, color and orientation are read from XML once, and only the color
 * can be changed afterwards.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.norrebex.joinr.R;

/**
 * Custom dashed divider view whose color can be changed.
 */

public class DividerView extends View {

    public static int ORIENTATION_HORIZONTAL = 0,
            ORIENTATION_VERTICAL = 1;

    private int mDashGap;
    private int mDashLength;
    private int mDashThickness;
    private int mColor;
    private int mOrientation;

    private Paint mPaint;


    public DividerView(Context context) {
        this(context, null);
    }

    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DividerView,
                0, 0);

        try {
            // Fallback values are raw pixels, not dp: 5 px gaps, 5 px dashes and 3 px thickness.
            mDashGap = a.getDimensionPixelSize(1, 5);
            mDashLength = a.getDimensionPixelSize(2, 5);
            mDashThickness = a.getDimensionPixelSize(3, 3);
            mColor = a.getColor(0, Color.BLACK);
            mOrientation = a.getInt(4, ORIENTATION_HORIZONTAL);
        } finally {
            a.recycle();
        }

        // Init paint.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDashThickness);
        // The interval array alternates drawn and blank lengths. With the defaults the line is 5
        // px drawn, then 5 px blank, starting with a dash at phase 0.
        mPaint.setPathEffect(new DashPathEffect(new float[]{mDashLength, mDashGap}, 0));
    }

    /**
     * Updates the paint and redraws. Dash shape and thickness stay as they were read at
     * construction.
     */
    public void setColor(int color) {
        mColor = color;
        mPaint.setColor(mColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A view 10 px tall and 200 px wide gets a line from (0, 5) to (200, 5). Any orientation
        // value other than horizontal draws a vertical line.
        if (mOrientation == ORIENTATION_HORIZONTAL) {
            float center = getHeight() * .5f;
            canvas.drawLine(0, center, getWidth(), center, mPaint);
        } else {
            float center = getWidth() * .5f;
            canvas.drawLine(center, 0, center, getHeight(), mPaint);
        }
    }
}
