package de.norrebex.joinr.views.parents;

import android.content.Context;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

/**
 * Base of the views whose content is one layout: every constructor inflates getLayoutId() into
 * this frame, binds the subclass's @BindView fields with this view as the root, and then calls
 * afterViewsCreated().
 */
public abstract class BoundCustomView extends FrameLayout {

    public BoundCustomView(Context context) {
        super(context);
        init();
    }

    public BoundCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoundCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BoundCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Runs inside the super constructor. Fields the subclass initializes in their declaration are
     * set only afterwards, and so overwrite anything afterViewsCreated() stored in them.
     */
    private void init() {
        inflate(getContext(), getLayoutId(), this);
        ButterKnife.bind(this);
        afterViewsCreated();
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Called once the layout is inflated and the views are bound.
     */
    protected void afterViewsCreated() {
    }
}
