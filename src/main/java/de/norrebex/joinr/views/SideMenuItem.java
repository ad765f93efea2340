/*
 * A side-menu row with a gradient background picked by an integer style attribute, an optional
 * background image, a right-hand icon shown in a big or a small slot, and a title. init inflates
 * view_side_menu_item, binds the fields, reads the SideMenuItem styleable, and then builds the
 * gradient colours and stops for the chosen style. The style also decides which icon slot is
 * visible.
 */
package de.norrebex.joinr.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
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

public class SideMenuItem extends CustomView {

    /**
     * Protected fields can be reached by subclasses within this package hierarchy.
     */
    @BindView(R.id.background_gradient)
    protected GradientView backgroundGradient;
    @BindView(R.id.background_image)
    protected ImageView backgroundImage;
    @BindView(R.id.big_icon)
    protected ImageView iconRightBig;
    @BindView(R.id.icon)
    protected ImageView iconRight;
    @BindView(R.id.title)
    protected TextView title;

    public SideMenuItem(Context context) {
        super(context);
    }

    public SideMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }


    public SideMenuItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }


    @Override
    protected void init(Context context, AttributeSet attrs) {
        String text = null;
        View root = LayoutInflater.from(context).inflate(R.layout.view_side_menu_item, this, true);
        ButterKnife.bind(this, root);

        // -1 marks a resource as not given; later >= 0 checks then leave the layout's own image in
        // place.
        int backgroundRes = -1;
        int backgroundStyle = 0;
        int iconRightRes = -1;
        try {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SideMenuItem);
            // Indexes 0 to 3 are positions in the R.styleable.SideMenuItem array and must match
            // its attribute order.
            backgroundRes = attributes.getResourceId(1, -1);
            backgroundStyle = attributes.getInteger(0, 0);
            iconRightRes = attributes.getResourceId(2, -1);
            text = attributes.getString(3);
            attributes.recycle();
        } catch (Exception ex) {
            Logr.e("SideMenuItem", "error: " + ex.getLocalizedMessage());
        }

        int[] colors;
        float[] stops;
        // Styles 1, 2 and 3 give two-colour gradients with stops at 0 and 1. Style 0 and any
        // unknown value, such as 7, fall to the four-colour default with stops at 0, 0.33, 0.67
        // and 1.
        switch (backgroundStyle) {
            case 1: {
                colors = new int[]{
                        ContextCompat.getColor(context, R.color.side_menu_dash1),
                        ContextCompat.getColor(context, R.color.side_menu_dash2) };
                stops = new float[]{0, 1};
                break;
            }
            case 2: {
                colors = new int[]{
                        ContextCompat.getColor(context, R.color.side_menu_facebook1),
                        ContextCompat.getColor(context, R.color.side_menu_facebook2) };
                stops = new float[]{0, 1};
                break;
            }
            case 3: {
                colors = new int[]{
                        ContextCompat.getColor(context, R.color.side_menu_twitter1),
                        ContextCompat.getColor(context, R.color.side_menu_twitter2) };
                stops = new float[]{0, 1};
                break;
            }
            case 0:
            default:{
                colors = new int[]{
                        ContextCompat.getColor(context, R.color.side_menu_default1),
                        ContextCompat.getColor(context, R.color.side_menu_default2),
                        ContextCompat.getColor(context, R.color.side_menu_default3),
                        ContextCompat.getColor(context, R.color.side_menu_default4) };
                stops = new float[]{0f, 0.33f, 0.67f, 1.0f};
                break;
            }
        }




        backgroundGradient.applyGradientBackground(colors, stops, false);
        // A missing attribute yields -1, so the image is only replaced when a resource was
        // actually given.
        if (backgroundRes >= 0) {
            backgroundImage.setImageResource(backgroundRes);
        }
        if (iconRightRes >= 0) {
            // The same icon goes into both slots, so the style choice below only switches
            // visibility.
            iconRightBig.setImageResource(iconRightRes);
            iconRight.setImageResource(iconRightRes);
        }
        // Style 1 shows the big icon and keeps the small slot's space as INVISIBLE. Every other
        // style removes the big icon with GONE and shows the small one.
        if (backgroundStyle == 1) {
            iconRightBig.setVisibility(VISIBLE);
            iconRight.setVisibility(INVISIBLE);
        } else {
            iconRightBig.setVisibility(GONE);
            iconRight.setVisibility(VISIBLE);
        }

        // A null text, when the attribute is missing, leaves the title empty.
        title.setText(text);
    }
}
