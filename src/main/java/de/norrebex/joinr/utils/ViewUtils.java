/*
 * Static helpers that apply one setting or one kind of touch feedback to each view in an array.
 * They add touch listeners that dim alpha or text colour while pressed, enable or disable views
 * with an alpha fade, switch visibility and editability, animate an icon's colour filter and build
 * a repeating pulse. The methods keep no state of their own; each touch listener captures its
 * view, and for buttons the text colour read at setup.
 */
package de.norrebex.joinr.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

public class ViewUtils {


    public static void setOnClickBackgroundColorAnimation(View... views) {
        // From API 21 the default press animator is removed, so the alpha change below is the only
        // press feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (View item : views) {
                item.setStateListAnimator(null);
            }
        }

        for (final View item : views) {
            item.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // A disabled view keeps the alpha that setButtonEnabled or
                            // setViewFadeEnabled gave it, for example 0.6, instead of being set to
                            // 0.8 or 1.
                            if (item.isEnabled()) {
                                item.setAlpha(0.8f);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            if (item.isEnabled()) {
                                item.setAlpha(1f);
                            }
                            break;
                        }
                    }
                    // Returning false leaves the event unconsumed, so the view's normal click
                    // handling still runs.
                    return false;
                }
            });
        }
    }


    public static void setOnClickListenerForViews(View[] views, View.OnClickListener onClickListener) {
        for (View item : views) {
            item.setOnClickListener(onClickListener);
        }
    }

    /** Call to activate the marquee effect on texts that are too long for the TextView */
    public static void prepareViewsForMarquee(View... views) {
        // Marquee text in a TextView only scrolls while the view is selected, which is why each
        // view is marked selected here.
        for (View item : views) {
            // For marquee scrolling effect
            item.setSelected(true);
        }
    }

    public static void setOnClickTextColorAnimation(final Button[] buttons) {
        // Remove state list animator for API 21+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Button b : buttons) {
                b.setStateListAnimator(null);
            }
        }

        for (final Button item : buttons) {
            // The colour is read once, when the listener is installed; on each release the text is
            // set back to this captured colour.
            final int color = item.getCurrentTextColor();
            item.setOnTouchListener(new View.OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Alpha 150 of 255 is about 59% opacity while pressed. Red, green and
                            // blue come from the captured colour, so only the transparency
                            // changes. The enabled state is not checked here.
                            item.setTextColor(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            // Restores full opacity whatever alpha the captured colour had: a
                            // captured 0x80FF0000 comes back as 0xFFFF0000.
                            item.setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                            break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A null view is ignored. ArgbEvaluator blends each colour channel separately, and each frame
     * replaces the image's colour filter, so the filter stays at toColor when the animation ends.
     */
    public static void animateIconColor(final ImageView imageView, int fromColor, int toColor, int duration) {
        if (imageView != null) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            colorAnimation.setDuration(duration); // milliseconds
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    imageView.setColorFilter((int) animator.getAnimatedValue());
                }

            });
            colorAnimation.start();
        }
    }

    public static void setViewsEnabled(View[] views, boolean enabled) {
        for (View v : views) {
            v.setEnabled(enabled);
        }
    }

    public static void setViewsVisibility(View[] views, int visibility) {
        for (View item : views) {
            item.setVisibility(visibility);
        }
    }
    public static void hideViews(View[] views) {
        for (View item : views) {
            item.setVisibility(View.GONE);
        }
    }

    public static void showViews(View[] views) {
        for (View item : views) {
            item.setVisibility(View.VISIBLE);
        }
    }

    public static void setButtonEnabled(View button, boolean buttonEnabled) {
        setButtonEnabled(button, buttonEnabled, false);
    }

    /**
     * Disable view
     *
     * @param buttonEnabled true enables the view
     */
    public static void setButtonEnabled(View button, boolean buttonEnabled, boolean instantly) {
        if (button != null) {
            try {
                button.setEnabled(buttonEnabled);
                if (buttonEnabled) {
                    // The enabled state changes at once; only alpha fades, to 1 when enabled or
                    // 0.6 when disabled, over 200 ms, or 0 ms when instantly is true.
                    button.animate().setDuration(instantly ? 0 : 200).alpha(1f).start();
                } else {
                    button.animate().setDuration(instantly ? 0 : 200).alpha(0.6f).start();
                }
            } catch (Exception ignore) {
            }
        }
    }

    public static void setButtonEnabledIfNecessary(View button, boolean buttonEnabled) {
        // Skips views already in the requested enabled state, so repeated calls do not restart the
        // fade.
        if (button != null && button.isEnabled() != buttonEnabled) {
            setButtonEnabled(button, buttonEnabled);
        }
    }

    public static void setViewFadeEnabled(View button, boolean enabled) {
        setViewFadeEnabled(button, enabled, false);
    }

    public static void setViewFadeEnabled(View button, boolean isEnabled, boolean instantly) {
        button.setEnabled(isEnabled);
        if (isEnabled) {
            button.animate().setDuration(instantly ? 0 : 200).alpha(1f).start();
        } else {
            // Unlike setButtonEnabled, a disabled view fades to alpha 0. It becomes invisible but
            // keeps its visibility setting and its space in the layout.
            button.animate().setDuration(instantly ? 0 : 200).alpha(0f).start();
        }
    }

    /** Disable EditText views so they can't be edited */
    public static void setEditTextsEditable(EditText[] editTexts, boolean editable) {
        for (EditText item : editTexts) {
            item.setClickable(editable);    // user navigates with wheel and selects widget
            item.setCursorVisible(editable); // user navigates with wheel and selects widget
            item.setFocusable(editable); // disable editing
            item.setFocusableInTouchMode(editable); // disable touch screen editing
        }
    }

    /** Creates an endlessly repeating fade out/in pulse animation */
    public static Animation createPulseAnimation() {
        // Alpha runs from 1 to 0 over 1000 ms, and REVERSE then plays it back to 1, so one full
        // pulse takes 2 seconds. It repeats until the caller clears it from the view.
        Animation pulseDot = new AlphaAnimation(1, 0);
        pulseDot.setDuration(1000);
        pulseDot.setInterpolator(new LinearInterpolator());
        pulseDot.setRepeatCount(Animation.INFINITE);
        pulseDot.setRepeatMode(Animation.REVERSE);

        return pulseDot;
    }
}
