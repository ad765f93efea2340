/*
 * Supplies a ViewPager with one page per ImageItem, each inflated from the picture layout and
 * showing that item's drawable resource; the pager creates pages on demand and removes them when
 * they leave its range.
 */
package de.norrebex.joinr.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.norrebex.joinr.R;

public class ProfilePictureAdapter extends PagerAdapter {

    Context context;
    ImageItem[] imageItem;

    public ProfilePictureAdapter(Context context,ImageItem[] imageItem) {
        this.context = context;
        this.imageItem = imageItem;
    }
    @Override
    public int getCount() {
        // The page count is the array length, so the array must not be null.
        return imageItem.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.item_picture_viewpager, container, false);

            ImageView imageView = (ImageView) view.findViewById(R.id.picture);

            // Position indexes the array directly, from zero to getCount() minus one.
            imageView.setImageResource(imageItem[position].getResourceId());

            container.addView(imageView);


        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched to their keys by identity.
        return view == (object);
    }
}
