/*
 * Paints its background with one of nine fixed linear gradients, picked by a preset number from
 * XML or by a later call to applyPreset. Each preset chooses colors from resources, optional stop
 * positions and a direction. applyGradientBackground then wraps these in a shader factory on a
 * rectangular PaintDrawable, so the gradient is rebuilt for the view's current size. Callers can
 * also pass their own colors straight to applyGradientBackground.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import de.norrebex.joinr.R;

public class GradientView extends View {

    public GradientView(Context context) {
        super(context);
        init(context, null);
    }

    public GradientView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GradientView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public GradientView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * A missing attribute or any failure while reading leaves preset 0.
     */
    private void init(Context context, AttributeSet attrs) {
        int preset = 0;
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientView);

            preset = a.getInt(0, 0);
            a.recycle();
        } catch (Exception e) {
        }
        applyPreset(preset);
    }

    public void applyPreset(int preset) {
        Context c = getContext();
        // An unknown preset ends with this empty array, and applyGradientBackground then returns
        // without touching the current background.
        int[] colors = new int[0];
        float[] positions = null;
        boolean horizontal = true;
        switch (preset) {
            // No positions are given, so LinearGradient spreads the three colors evenly at 0, 0.5
            // and 1.
            case 0:
                colors = new int[]{
                        ContextCompat.getColor(c, R.color.group_color1),
                        ContextCompat.getColor(c, R.color.group_color2),
                        ContextCompat.getColor(c, R.color.group_color3)
                };
                break;
            // The stops crowd the first five colors into the first 70 percent, leaving the last 30
            // percent for the blend between the last two.
            case 1:
                colors = new int[]{
                        ContextCompat.getColor(c, R.color.contact_color6),
                        ContextCompat.getColor(c, R.color.contact_color5),
                        ContextCompat.getColor(c, R.color.contact_color4),
                        ContextCompat.getColor(c, R.color.contact_color3),
                        ContextCompat.getColor(c, R.color.contact_color2),
                        ContextCompat.getColor(c, R.color.contact_color1)
                };
                positions = new float[]{
                        0,
                        0.1f,
                        0.17f,
                        0.25f,
                        0.7f,
                        1
                };
                break;
            case 2:
                colors = new int[]{
                        ContextCompat.getColor(c, R.color.side_menu_background_image1),
                        ContextCompat.getColor(c, R.color.side_menu_background_image2)
                };
                positions = new float[]{
                        0,
                        1
                };
                horizontal = false;
                break;
            // Presets 3, 4 and 5 share the same four colors at thirds. Preset 3 runs them in
            // reverse from top to bottom, 4 from left to right, and 5 from top to bottom.
            case 3:
                colors = new int[]{
                        ContextCompat.getColor(c, R.color.side_menu_default4),
                        ContextCompat.getColor(c, R.color.side_menu_default3),
                        ContextCompat.getColor(c, R.color.side_menu_default2),
                        ContextCompat.getColor(c, R.color.side_menu_default1)
                };

                positions = new float[]{
                        0,
                        0.33f,
                        0.67f,
                        1
                };
                horizontal = false;
                break;
            case 4:
                colors = new int[]{
                        ContextCompat.getColor(c, R.color.side_menu_default1),
                        ContextCompat.getColor(c, R.color.side_menu_default2),
                        ContextCompat.getColor(c, R.color.side_menu_default3),
                        ContextCompat.getColor(c, R.color.side_menu_default4)
                };
                positions = new float[]{
                        0,
                        0.33f,
                        0.67f,
                        1
                };
                break;
            case 5:
                colors = new int[]{
                        ContextCompat.getColor(c, R.color.side_menu_default1),
                        ContextCompat.getColor(c, R.color.side_menu_default2),
                        ContextCompat.getColor(c, R.color.side_menu_default3),
                        ContextCompat.getColor(c, R.color.side_menu_default4)
                };
                positions = new float[]{
                        0,
                        0.33f,
                        0.67f,
                        1
                };
                horizontal = false;
                break;
            case 6:
                colors = new int[]{
                        ContextCompat.getColor(c, R.color.login_color1),
                        ContextCompat.getColor(c, R.color.login_color2),
                        ContextCompat.getColor(c, R.color.login_color3)
                };
                positions = new float[]{
                        0,
                        .5f,
                        1
                };
                horizontal = false;
                break;
            // Both presets fade in from transparent, hold a solid band between 30 and 60 percent,
            // and fade out again. Preset 7 uses the ping color and 8 the expired one. On a 300 px
            // wide view the band spans 90 to 180 px. As the last case it needs no break.
            case 7:
            case 8:
                colors = new int[]{
                        ContextCompat.getColor(c, android.R.color.transparent),
                        ContextCompat.getColor(c, preset == 7 ? R.color.chat_item_ping : R.color.chat_item_ping_expired),
                        ContextCompat.getColor(c, preset == 7 ? R.color.chat_item_ping : R.color.chat_item_ping_expired),
                        ContextCompat.getColor(c, android.R.color.transparent)
                };
                positions = new float[]{
                        0,
                        .3f,
                        .6f,
                        1
                };
        }
        applyGradientBackground(colors, positions, horizontal);
    }

    /**
     * When positions is not null it must be the same length as colors, or LinearGradient throws. A
     * single color becomes a plain background color with no drawable.
     */
    public void applyGradientBackground(final int[] colors, @Nullable final float[] positions, final boolean horizontal) {
        if (colors == null || colors.length == 0) {
            return;
        } else if (colors.length < 2) {
            setBackgroundColor(colors[0]);
            return;
        }
        // resize receives the drawable's bounds each time they change. The gradient line runs from
        // the top-left corner to the right edge when horizontal, or to the bottom edge otherwise,
        // so it always spans the full size.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // REPEAT only affects points beyond the end point, which lies on the edge of the
                // bounds.
                LinearGradient lg = new LinearGradient(0, 0, horizontal ? width : 0, horizontal ? 0 : height,
                        colors, positions, Shader.TileMode.REPEAT);
                return lg;
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        setBackground(p);
    }
}
