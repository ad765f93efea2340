/*
 * A settings entry built from a background image, an icon and a title. init inflates
 * view_settings_button into this view, binds the three fields, then reads the SettingsButton
 * styleable attributes and falls back to a default colour and the app logo when they are absent.
 * The title is set from the text attribute, or cleared when there is none.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.views.parents.CustomView;

public class SettingsButton extends CustomView {

    @BindView(R.id.background)
    ImageView background;
    @BindView(R.id.icon)
    ImageView icon;
    @BindView(R.id.title)
    TextView title;

    public SettingsButton(Context context) {
        super(context);
    }

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public SettingsButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        String text = null;
        // With attachToRoot true, the returned root is this view itself, so binding against it
        // finds the inflated children.
        View root = LayoutInflater.from(context).inflate(R.layout.view_settings_button, this, true);
        ButterKnife.bind(this, root);

        // defaults stay in effect if reading the attributes fails
        int backgroundRes = R.color.settings_button_default;
        int iconRes = R.drawable.joinr_logo;
        try {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SettingsButton);
            // Indexes 0 to 2 are positions in the R.styleable.SettingsButton array, so they must
            // follow that array's attribute order.
            backgroundRes = attributes.getResourceId(0, R.color.settings_button_default);
            iconRes = attributes.getResourceId(1, R.drawable.joinr_logo);
            // getString returns null when the attribute is missing, which leaves the title empty.
            text = attributes.getString(2);
            attributes.recycle();
        } catch (Exception ex) {
            Logr.e("SettingsButton", "error: " + ex.getLocalizedMessage());
        }

        background.setImageResource(backgroundRes);
        icon.setImageResource(iconRes);
        title.setText(text);
    }
}
