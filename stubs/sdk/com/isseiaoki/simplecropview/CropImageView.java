/*
 * Stand-in for SimpleCropView's CropImageView (com.isseiaoki.simplecropview, not served): an
 * ImageView that shows a bitmap (fit to the view) under a crop frame and hands out the part inside
 * the frame. The frame is the largest centred rectangle of the crop ratio (square unless
 * setCustomRatio gives one) that fits the image; the user can drag it across the image. Rotating
 * turns the image a further step and re-centres the frame. Layout attributes of the real view are
 * not read.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum RotateDegrees {
        ROTATE_90D
    }

    private Bitmap mRotated;
    private int mRatioX;
    private int mRatioY;
    private RectF mFrame;
    private Paint mOverlayPaint;
    private Paint mFramePaint;
    private boolean mDragging;
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRatioX = 1;
        mRatioY = 1;
        setScaleType(ScaleType.FIT_CENTER);
        mOverlayPaint = new Paint();
        mOverlayPaint.setColor(0xBB000000);
        mOverlayPaint.setStyle(Paint.Style.FILL);
        mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFramePaint.setColor(0xFFFFFFFF);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Width to height of the crop frame; values of 0 or less are ignored.
     */
    public void setCustomRatio(int ratioX, int ratioY) {
        if (ratioX <= 0 || ratioY <= 0) {
            return;
        }
        mRatioX = ratioX;
        mRatioY = ratioY;
        resetFrame();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mRotated = bitmap;
        super.setImageBitmap(bitmap);
        resetFrame();
    }

    /**
     * ROTATE_90D, the only step there is, turns the image a quarter clockwise.
     */
    public void rotateImage(RotateDegrees degrees) {
        if (mRotated == null) {
            return;
        }
        mRotated = rotateQuarter(mRotated);
        super.setImageBitmap(mRotated);
        resetFrame();
    }

    /**
     * The crop frame in pixels of the (rotated) image, or null while no image is set.
     */
    public RectF getActualCropRect() {
        return mFrame == null ? null : new RectF(mFrame);
    }

    /**
     * A new bitmap of the (rotated) image's part inside the crop frame, or null while no image is
     * set.
     */
    public Bitmap getCroppedBitmap() {
        if (mRotated == null || mFrame == null) {
            return null;
        }
        int left = Math.max(0, Math.round(mFrame.left));
        int top = Math.max(0, Math.round(mFrame.top));
        int width = Math.min(mRotated.getWidth() - left, Math.round(mFrame.width()));
        int height = Math.min(mRotated.getHeight() - top, Math.round(mFrame.height()));
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        mRotated.getPixels(pixels, 0, width, left, top, width, height);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private void resetFrame() {
        if (mRotated == null) {
            mFrame = null;
        } else {
            float width = mRotated.getWidth();
            float height = mRotated.getHeight();
            float frameWidth = width;
            float frameHeight = width * mRatioY / mRatioX;
            if (frameHeight > height) {
                frameHeight = height;
                frameWidth = height * mRatioX / mRatioY;
            }
            float left = (width - frameWidth) / 2f;
            float top = (height - frameHeight) / 2f;
            mFrame = new RectF(left, top, left + frameWidth, top + frameHeight);
        }
        invalidate();
    }

    /**
     * The bitmap turned 90 degrees clockwise.
     */
    private static Bitmap rotateQuarter(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] src = new int[width * height];
        bitmap.getPixels(src, 0, width, 0, 0, width, height);
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst[x * height + (height - 1 - y)] = src[y * width + x];
            }
        }
        return Bitmap.createBitmap(dst, height, width, Bitmap.Config.ARGB_8888);
    }

    /**
     * Maps image pixels to view coordinates.
     */
    private Matrix imageToView() {
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFrame == null) {
            return;
        }
        RectF frame = new RectF(mFrame);
        imageToView().mapRect(frame);
        float width = getWidth();
        float height = getHeight();
        canvas.drawRect(0, 0, width, frame.top, mOverlayPaint);
        canvas.drawRect(0, frame.bottom, width, height, mOverlayPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mOverlayPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mOverlayPaint);
        canvas.drawRect(frame, mFramePaint);
    }

    /**
     * A drag that starts inside the frame moves it, kept within the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mFrame == null || mRotated == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF frame = new RectF(mFrame);
                imageToView().mapRect(frame);
                mDragging = frame.contains(event.getX(), event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                return mDragging || super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    float[] values = new float[9];
                    imageToView().getValues(values);
                    float scale = values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
                    float dx = (event.getX() - mLastX) / scale;
                    float dy = (event.getY() - mLastY) / scale;
                    dx = Math.max(-mFrame.left, Math.min(mRotated.getWidth() - mFrame.right, dx));
                    dy = Math.max(-mFrame.top, Math.min(mRotated.getHeight() - mFrame.bottom, dy));
                    mFrame.offset(dx, dy);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
