/*
 * Shows one tutorial page: an image, plus a title and a description converted to styled text by
 * API.getSpannedText. The item can be supplied before or after the view exists, because both
 * setTutorialItem and onCreateView call initViews. initViews does nothing until the fragment is
 * added, then posts the fill to the image view's message queue. A missing item, or any failure
 * while filling, clears all three views.
 */
package de.norrebex.joinr.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

public class TutorialItemFragment extends Fragment {

    @BindView(R.id.fragment_tutorial_image) ImageView imageView;
    @BindView(R.id.fragment_tutorial_title) TextView titleTxt;
    @BindView(R.id.fragment_tutorial_description) TextView descriptionTxt;

    private Unbinder mUnbinder;
    private TutorialItem mTutorialItem;

    /**
     * Returns this so it can be chained, for example new
     * TutorialItemFragment().setTutorialItem(item).
     */
    public TutorialItemFragment setTutorialItem(TutorialItem tutorialItem) {
        mTutorialItem = tutorialItem;
        initViews();
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_item, container, false);
        // The Unbinder is kept so onDestroyView can release the bound views.
        mUnbinder = ButterKnife.bind(this, view);

        initViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        // unbind throws if it was already called, and mUnbinder is null if onCreateView never ran;
        // both cases are ignored.
        try {
            mUnbinder.unbind();
        } catch (Exception e) {
            // ignore
        }
        super.onDestroyView();
    }

    private void initViews() {
        try {
            // Before attachment this returns early, and onCreateView repeats the fill later. If
            // the fragment is added but its views are not bound yet, imageView is null, and the
            // outer catch swallows the exception.
            if (!isAdded())
                return;

            // Posting delays the fill until the view's queued work runs on the UI thread, after
            // the current setup step.
            imageView.post(() -> {
                try {
                    if (mTutorialItem != null) {
                        PicassoImageLoader.getInstance(getContext()).loadImage(mTutorialItem.getImage(), imageView);
                        titleTxt.setText(API.getSpannedText(mTutorialItem.getTitle()));
                        descriptionTxt.setText(API.getSpannedText(mTutorialItem.getDescription()));
                    } else {
                        // A null item is thrown on purpose so it shares the clearing path in the
                        // catch below.
                        throw  new Exception();
                    }
                } catch (Exception e) {
                    imageView.setImageBitmap(null);
                    titleTxt.setText(null);
                    descriptionTxt.setText(null);
                }
            });
        } catch (Exception ignore) {}
    }

}
