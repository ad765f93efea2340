/*
 * Base class for tile views: each constructor inflates the subclass's layout, given by getViewId,
 * into this ConstraintLayout and binds its ButterKnife fields. Subclasses then fill the view from
 * a TileModel in bindView.
 */
package de.norrebex.joinr.tiles.base;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.norrebex.joinr.tiles.base.model.TileModel;

public abstract class TileView<T> extends ConstraintLayout {

    private Unbinder unbinder;

    public TileView(Context context) {
        super(context);
        init();
    }


    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Runs from the constructors before any subclass constructor body, so getViewId must not
     * depend on subclass fields set there.
     */
    protected void init() {
        inflate(getContext(),getViewId(), this);
        unbinder = ButterKnife.bind(this);
    }


    /**
     * Releases the ButterKnife bindings when the view is collected; errors are swallowed so
     * super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try{
            if(unbinder!=null )
                unbinder.unbind();
        }catch (Exception e){
            // unbinding errors are ignored
        }
        super.finalize();
    }

    public abstract void bindView(TileModel model);

    public abstract int getViewId();
}
