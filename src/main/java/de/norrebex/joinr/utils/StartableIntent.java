/*
 * Wraps an Android Intent with chainable setters that store animation and finish choices in three
 * boolean fields and add task flags, so a launch can be set up and run in one expression.
 * startActivity launches the intent and then calls execute. execute applies at most one slide
 * transition, with forward winning over back, and can finish the calling activity.
 * startActivityForResult applies the same transition choice but never finishes. The overridden
 * Intent setters return this object, so a chain keeps access to the subclass methods.
 */
package de.norrebex.joinr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import de.norrebex.joinr.R;

/**
 * Extended intent that provides convenience functions for starting activities
 */
public class StartableIntent extends Intent {
    /**
     * Reuses Intent's parcel creator, so an instance rebuilt from a parcel is a plain Intent and
     * does not carry the three fields below.
     */
    public static final Creator CREATOR = Intent.CREATOR;
    private boolean mForwardAnimation = false;
    private boolean mBackAnimation = false;
    private boolean mFinish = false;

    public StartableIntent() {
    }

    public StartableIntent(Intent o) {
        super(o);
    }

    public StartableIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    public StartableIntent(String action) {
        super(action);
    }

    public StartableIntent(String action, Uri uri) {
        super(action, uri);
    }

    public StartableIntent(String action, Uri uri, Context packageContext, Class<?> cls) {
        super(action, uri, packageContext, cls);
    }


    /**
     * If both animation flags are set, execute uses this forward slide and ignores the back slide.
     */
    public StartableIntent withForwardAnimation() {
        mForwardAnimation = true;
        return this;
    }

    public StartableIntent withBackAnimation() {
        mBackAnimation = true;
        return this;
    }

    /**
     * Only startActivity and execute act on this flag; startActivityForResult leaves the current
     * activity running.
     */
    public StartableIntent finishCurrent() {
        mFinish = true;
        return this;
    }

    public StartableIntent clearTop() {
        addFlags(FLAG_ACTIVITY_CLEAR_TOP);
        return this;
    }

    public StartableIntent reorderToFront() {
        addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        return this;
    }

    /**
     * CLEAR_TASK only takes effect together with NEW_TASK, so both are added and the target starts
     * as the root of a fresh task.
     */
    public StartableIntent clearTask() {
        addFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK);
        return this;
    }

    /**
     * Order matters: overridePendingTransition has to come right after the launch to apply to it,
     * and finish comes last, once the new activity has been requested.
     */
    public void startActivity(Activity currentActivity) {
        currentActivity.startActivity(this);
        execute(currentActivity);
    }

    /**
     * Can also be called on its own after a launch made elsewhere, to apply the stored transition
     * and finish step to that launch.
     */
    public void execute(Activity currentActivity) {
        if (mForwardAnimation) {
            currentActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
        } else if (mBackAnimation) {
            currentActivity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        }

        if (mFinish) {
            currentActivity.finish();
        }
    }

    /**
     * Repeats execute's animation choice without the finish step, so the calling activity stays
     * alive to receive the result in onActivityResult.
     */
    public void startActivityForResult(Activity currentActivity, int requestCode) {
        currentActivity.startActivityForResult(this, requestCode);
        if (mForwardAnimation) {
            currentActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
        } else if (mBackAnimation) {
            currentActivity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        }
    }

    /**
     * Same methods as from Intent, but returning instances of StartableIntent
     */

    @Override
    public StartableIntent putExtra(String name, boolean value) {
        // Each override calls the Intent setter and returns this, so a chain such as
        // putExtra(...).withForwardAnimation() keeps the StartableIntent type.
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, byte value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, char value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, short value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, int value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, long value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, float value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, double value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, String value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public StartableIntent putExtra(String name, CharSequence value) {
        super.putExtra(name, value);
        return this;
    }

    @Override
    public Intent putExtra(String name, Parcelable value) {
        return super.putExtra(name, value);
    }

    @Override
    public StartableIntent setAction(String action) {
        super.setAction(action);
        return this;
    }

    @Override
    public StartableIntent setData(Uri data) {
        super.setData(data);
        return this;
    }
}
