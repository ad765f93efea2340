package de.norrebex.joinr.activities.parents;

import android.os.Bundle;
import android.support.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Activity whose content is the layout from getViewId(). The layout is set and the @BindView
 * fields are bound in onCreate, before the subclass's onCreate body runs, and unbound in
 * onDestroy.
 */
public abstract class RxRealmButterKnifeActivity extends EasyContextActivity {

    private Unbinder mUnbinder;

    public abstract int getViewId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, which looks the views up in it.
        setContentView(getViewId());
        mUnbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        // The subclass's onDestroy runs first and can still use its views; after this they are
        // null.
        if (mUnbinder != null) mUnbinder.unbind();
        super.onDestroy();
    }
}
