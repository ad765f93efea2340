/*
 * Text tile for a group description: it gives TextTileView its bound EditText, no counter view and
 * a length limit of -1, and inflates item_tile_group_description.
 */
package de.norrebex.joinr.tiles.views.local;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.views.TextTileView;

public class GroupDescriptionTileView extends TextTileView {

    public static final String TAG = GroupNameTileView.class.getSimpleName();

    @BindView(R.id.tile_group_description_edit)
    EditText mEdit;

    public GroupDescriptionTileView(Context context) {
        super(context);
    }

    public GroupDescriptionTileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupDescriptionTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected EditText getTextInputView() {
        // Bound from tile_group_description_edit.
        return mEdit;
    }

    @Override
    protected @Nullable
    TextView getTextInputCounterView() {
        // No counter is shown for the description.
        return null;
    }

    @Override
    protected int getTextInputMaxInputLength() {
        // Returns -1 instead of a length; how that value is handled is up to TextTileView.
        return -1;
    }


    @Override
    public int getViewId() {
        return R.layout.item_tile_group_description;
    }
}
