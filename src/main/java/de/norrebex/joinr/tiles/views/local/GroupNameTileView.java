/*
 * Text tile for the group name: it gives TextTileView its bound EditText, a counter TextView and a
 * limit of 25 characters, and inflates item_tile_group_name.
 */
package de.norrebex.joinr.tiles.views.local;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.tiles.views.TextTileView;

public class GroupNameTileView extends TextTileView {

    public static final String TAG = "GroupNameTileView";
    /**
     * Limit passed to TextTileView through getTextInputMaxInputLength.
     */
    private static final int MAX_INPUT = 25;

    @BindView(R.id.bg_view)
    View mBgView;

    @BindView(R.id.text_input)
    EditText mEdit;

    /**
     * Counter view returned to TextTileView through getTextInputCounterView.
     */
    @BindView(R.id.count_text)
    TextView mCountText;

    public GroupNameTileView(Context context) {
        super(context);
    }

    public GroupNameTileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupNameTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected EditText getTextInputView() {
        return mEdit;
    }

    @Override
    protected @Nullable TextView getTextInputCounterView() {
        // Unlike the description tile, a counter is returned here.
        return mCountText;
    }

    @Override
    protected int getTextInputMaxInputLength() {
        return MAX_INPUT;
    }

    @Override
    public int getViewId() {
        return R.layout.item_tile_group_name;
    }
}
