/*
 * Button built from an inflated label and progress bar that can switch into a loading state. The
 * constructor sets the label and its color from XML, and outside the layout editor it hides the
 * spinner and enables clicks. setLoading fades the spinner in or out and sets whether clicks reach
 * the listener. setOnClickListener wraps the listener so it checks that flag at click time.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.utils.ViewUtils;

public class LoadingAnimationButton extends RelativeLayout {

    private TextView buttonText;
    private ProgressBar buttonProgress;

    private boolean loading;
    /**
     * Read by the wrapped listener on each click; while it is false, clicks are dropped.
     */
    private boolean acceptOnClickEvents;

    public LoadingAnimationButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_loading_animation_button, this);

        buttonText = (TextView) findViewById(R.id.text);
        buttonProgress = (ProgressBar) findViewById(R.id.progressbar);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingAnimationButton);
        int textColor = getResources().getColor(R.color.white);
        String text = null;
        try {
            text = a.getString(0);
            textColor = a.getColor(1, getResources().getColor(R.color.white));
        } catch (Exception e) {

        }
        a.recycle();
        // An empty or missing text attribute falls back to the dialog_done string.
        if (!TextUtils.isEmpty(text)) {
            setButtonText(text);
        } else {
            setButtonText(R.string.dialog_done);
        }
        buttonText.setTextColor(textColor);

        // The layout editor stops here, so in previews the spinner keeps its layout alpha and
        // clicks are never enabled.
        if (isInEditMode()) return;

        init();

    }

    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(this);
        // Zero duration hides the spinner at once.
        buttonProgress.animate().alpha(0).setDuration(0).start();
        acceptOnClickEvents = true;
    }

    public void setButtonText(int textRes) {
        buttonText.setText(textRes);
    }

    public void setButtonText(String text) {
        buttonText.setText(text);
    }

    /**
     * Takes a color resource id and resolves it, unlike the color value read in the constructor.
     */
    public void setButtonTextColor(int colorRes) {
        buttonText.setTextColor(getContext().getResources().getColor(colorRes));
    }

    /**
     * Shortcut that accepts clicks only while not loading.
     */
    public void setLoading(boolean loading) {
        setLoading(loading, !loading);
    }

    public void setLoading(boolean loading, boolean acceptOnClickEvents) {
        setLoading(loading, acceptOnClickEvents, false);
    }

    public void setLoading(boolean loading, boolean acceptOnClickEvents, boolean immediate) {
        // A call with the current loading state returns before anything else, so
        // acceptOnClickEvents and the label's enabled state are not updated. Since loading starts
        // false, a first setLoading(false, ...) does nothing.
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        ViewUtils.setButtonEnabled(buttonText, acceptOnClickEvents);

        // Showing fades in over 200 ms at once, while hiding waits 100 ms before a 200 ms fade.
        // With immediate set, both are instant with no delay.
        buttonProgress.animate().alpha(loading ? 1f : 0).setDuration(immediate ? 0 : 200).setStartDelay(!loading && !immediate ? 100 : 0).start();
        this.acceptOnClickEvents = acceptOnClickEvents;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The given listener is kept inside a wrapper, so later changes to acceptOnClickEvents apply
     * to it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (acceptOnClickEvents && l != null) {
                    l.onClick(v);
                }
            }
        });
    }
}
