package de.norrebex.joinr.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;

import de.norrebex.joinr.application.JoinrApp;

/**
 * Bitmap helpers for drawables that may be vectors as well as bitmaps.
 */
public class ImageUtils {

    /**
     * Draws the drawable into a new bitmap whose longer side is sizePx; the shorter side keeps the
     * drawable's aspect ratio. A drawable without an intrinsic size fills a sizePx square.
     */
    public static Bitmap getSizedBitmap(@DrawableRes int resId, int sizePx) {
        Drawable drawable = AppCompatResources.getDrawable(JoinrApp.getContext(), resId);
        int width = sizePx, height = sizePx;
        int intrinsicWidth = drawable.getIntrinsicWidth(), intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            if (intrinsicWidth >= intrinsicHeight) {
                height = Math.max(1, Math.round(sizePx * intrinsicHeight / (float) intrinsicWidth));
            } else {
                width = Math.max(1, Math.round(sizePx * intrinsicWidth / (float) intrinsicHeight));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
