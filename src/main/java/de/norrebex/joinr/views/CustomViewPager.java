/*
 * Lets page swiping be switched off at runtime. While the flag is set, both touch hooks return
 * false without reaching ViewPager, so drags are neither intercepted from children nor used to
 * move pages.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be blocked.
 */

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mSwipeBlocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mSwipeBlocked && super.onTouchEvent(ev);
    }

    /**
     * Read on every touch event, so a change takes effect with the next event.
     */
    private boolean mSwipeBlocked = false;

    public boolean isSwipeBlocked() {
        return mSwipeBlocked;
    }

    public void setSwipeBlocked(boolean swipeBlocked) {
        this.mSwipeBlocked = swipeBlocked;
    }
}
