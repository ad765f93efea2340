/*
 * Turns a side menu item into a toggle: each click flips a stored checked flag. Every change
 * redraws the right icon, the title background and the optional background image, then notifies an
 * optional listener.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import de.norrebex.joinr.R;

public class CheckableSideMenuItem extends SideMenuItem {

    /**
     * -1 means no background image pair has been given, and backgroundImage is only touched once
     * both ids are set.
     */
    private int mBackgroundCheckedRes = -1, mBackgroundUncheckedRes = -1;
    private boolean mCheckedState = false;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;

    public CheckableSideMenuItem(Context context) {
        super(context);
    }

    public CheckableSideMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableSideMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckableSideMenuItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The parent init runs first. Then a click listener is installed that toggles the state, and
     * the unchecked look is drawn without notifying any listener.
     */
    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        setOnClickListener(v -> {
            setCheckedState(!mCheckedState);
        });
        initState(false);
    }

    /**
     * Hides the big right icon and the gradient on every call. It picks the done or close icon and
     * the matching title background for the given state.
     */
    private void initState(boolean checked) {
        iconRightBig.setVisibility(View.GONE);
        iconRight.setImageResource(checked ? R.drawable.ic_action_action_done : R.drawable.ic_action_navigation_close);
        title.setBackgroundResource(checked ? R.drawable.background_side_menu_item_title : R.drawable.background_side_menu_item_title_unchecked);
        backgroundGradient.setVisibility(View.GONE);
        if (mBackgroundCheckedRes >= 0 && mBackgroundUncheckedRes >= 0) {
            backgroundImage.setImageResource(checked ? mBackgroundCheckedRes : mBackgroundUncheckedRes);
        }
    }

    /**
     * Only stores the ids; the image changes on the next setCheckedState call.
     */
    public void setBackgroundResources(int checkedRes, int uncheckedRes) {
        mBackgroundCheckedRes = checkedRes;
        mBackgroundUncheckedRes = uncheckedRes;
    }

    /**
     * Notifies on every call, even when the state does not change. It passes null where a
     * CompoundButton would go, so listeners must not use the first argument.
     */
    public void setCheckedState(boolean checked) {
        mCheckedState = checked;
        initState(checked);
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(null, checked);
        }
    }

    public boolean isChecked() {
        return mCheckedState;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.mOnCheckedChangeListener = onCheckedChangeListener;
    }
}
