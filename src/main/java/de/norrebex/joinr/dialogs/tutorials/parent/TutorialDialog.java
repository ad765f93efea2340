/*
 * Provides the shared screen for tutorial dialogs: a pager of tutorial items with dot tabs, a
 * progress bar, a placeholder and top, bottom and extra buttons with a text input. onCreate
 * inflates the layout, binds the views, reads the extras through assignArguments and then calls
 * init, which colors the views and starts the subclass's initTutorial. Subclasses load data
 * asynchronously and report it through setTutorialItems, which refills mTutorialItems, attaches
 * the pager adapter on first use and switches between pager, tabs and placeholder. Subclasses
 * override getAccentColor to recolor the screen.
 */
package de.norrebex.joinr.dialogs.tutorials.parent;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.fragments.TutorialItemFragment;
import de.norrebex.joinr.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity which shows {@link TutorialItem} in a swipeable {@link android.support.v4.view.ViewPager}
 */
public abstract class TutorialDialog extends EasyContextActivity {

	/**
	 * Created on the first setTutorialItems call and reused afterwards; it reads mTutorialItems
	 * directly.
	 */
	private TutorialPagerAdapter mAdapter;
	/**
	 * The adapter serves this same list instance, which setTutorialItems clears and refills rather
	 * than replaces.
	 */
	private List<TutorialItem> mTutorialItems = new ArrayList<TutorialItem>();

    // Views
    // -------------------------------------------------------------------------------

	@BindView(R.id.dialog_tutorial_viewpager) protected ViewPager viewPager;
	@BindView(R.id.dialog_tutorial_tab_indicator) protected TabLayout tabLayout;
	@BindView(R.id.dialog_tutorial_progress) protected ProgressBar progressBar;
	@BindView(R.id.dialog_tutorial_placeholder) protected TextView placeholderView;

	@BindView(R.id.dialog_tutorial_button_top) protected View buttonTop;
	@BindView(R.id.dialog_tutorial_button_top_txt) protected TextView buttonTopTxt;
	@BindView(R.id.dialog_tutorial_button_top_background) protected ImageView buttonTopBackground;
	@BindView(R.id.dialog_tutorial_button_top_icon) protected ImageView buttonTopIcon;

	@BindView(R.id.dialog_tutorial_button_bottom) protected CardView buttonBottom;
	@BindView(R.id.dialog_tutorial_button_bottom_txt) protected TextView buttonBottomTxt;

	@BindView(R.id.dialog_tutorial_extra_text_input) protected View extraTextInput;
	@BindView(R.id.dialog_tutorial_extra_text_input_edit) protected EditText extraTextInputEdit;

	@BindView(R.id.dialog_tutorial_button_extra) protected CardView buttonExtra;
	@BindView(R.id.dialog_tutorial_button_extra_txt) protected TextView buttonExtraTxt;

	@BindView(R.id.dialog_tutorial_custom) protected LinearLayout customViewParent;

    // Lifecycle Methods
    // -------------------------------------------------------------------------------

    private Unbinder mUnbinder;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_tutorial);
		// Binding has to follow setContentView because the views are looked up in the window's
		// layout; the Unbinder is released in onDestroy.
		mUnbinder = ButterKnife.bind(this);
		getWindow().setBackgroundDrawableResource(R.color.blue_transparent74);
		try {
            // Arguments are assigned before init so fields such as a group id are set when
            // initTutorial starts loading; a missing intent or extras gives an empty Bundle, and
            // exceptions from subclasses are ignored.
            assignArguments((getIntent()!=null && getIntent().getExtras()!=null) ? getIntent().getExtras() : new Bundle());
        } catch (Exception e){ }
		init();
	}

    @Override
    protected void onDestroy() {
        try {
            // Unbinding sets the bound view fields to null, which the null checks in
            // setTutorialItems and subclasses rely on when late callbacks arrive.
            mUnbinder.unbind();
        } catch (Exception e) {}
        super.onDestroy();
    }

    // Initializing Methods
    // -------------------------------------------------------------------------------

    protected abstract void assignArguments(@NonNull Bundle arguments);

    protected void init() {
        ViewUtils.prepareViewsForMarquee();
        ViewUtils.setOnClickBackgroundColorAnimation(buttonTop, buttonBottom, buttonExtra);
		initAccentColor();
		// Each selection repaints the dot backgrounds, because selected and unselected tabs use
		// different markers.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				initTabs();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) { }

			@Override
			public void onTabReselected(TabLayout.Tab tab) { }
		});
		progressBar.setVisibility(View.VISIBLE);
		initTutorial();
	}

	protected void initAccentColor() {
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(getAccentColor()));
		buttonExtra.setCardBackgroundColor(getAccentColor());
		buttonBottom.setCardBackgroundColor(getAccentColor());
		initTabs();
	}

	private void initTabs() {
		try {
			// init tab dots
			Drawable selectedTabMarker = ContextCompat.getDrawable(mContext, R.drawable.pager_indicator_selected);
			selectedTabMarker.setColorFilter(getSelectedTabIndicatorColor(), PorterDuff.Mode.SRC_ATOP);
			Drawable mUnselectedTabMarker = ContextCompat.getDrawable(mContext, R.drawable.pager_indicator_unselected);
			mUnselectedTabMarker.setColorFilter(getUnselectedTabIndicatorColor(), PorterDuff.Mode.SRC_ATOP);
			for (int i = 0; i < tabLayout.getTabCount(); i++) {
				// The TabLayout's first child is used as the container of the tab views, so index
				// i matches tab i. For example, with three tabs and tab 1 selected, only the
				// middle view gets the selected marker; any exception leaves the dots unchanged.
				ViewGroup vg = ((ViewGroup)tabLayout.getChildAt(0));
				View tabView = vg.getChildAt(i);
				if (tabView!=null)
					tabView.setBackground(tabLayout.getSelectedTabPosition() == i ? selectedTabMarker : mUnselectedTabMarker);
			}
		} catch (Exception e){ }
	}

	protected int getAccentColor() {
        return ContextCompat.getColor(mContext, R.color.red);
    }

	protected int getSelectedTabIndicatorColor() {
		return getAccentColor();
	}

	protected int getUnselectedTabIndicatorColor() {
		return ContextCompat.getColor(mContext, R.color.warm_grey);
	}

    protected void enableInput(boolean yes) {
        if (yes) {
            ViewUtils.setButtonEnabled(extraTextInput,true);
            ViewUtils.setButtonEnabled(buttonExtra,true);
        } else {
            ViewUtils.setButtonEnabled(extraTextInput,false,true);
            ViewUtils.setButtonEnabled(buttonExtra,false,true);
        }
    }

	// Tutorial Item Adapter
	// -------------------------------------------------------------------------------

	protected void setTutorialItems(List<TutorialItem> tutorialItems, int placeholderResId) {
		// Returns early once onDestroy has cleared the views, so a late response is dropped.
		if (viewPager == null) return;
		mTutorialItems.clear();
		// A null or empty list leaves mTutorialItems empty, which shows the placeholder.
		if (tutorialItems != null && tutorialItems.size() > 0) mTutorialItems.addAll(tutorialItems);
		// setupWithViewPager runs only when the adapter is first attached; later calls only notify
		// the adapter.
		if (mAdapter == null) {
			mAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
			viewPager.setAdapter(mAdapter);
			tabLayout.setupWithViewPager(viewPager,true);
		} else mAdapter.notifyDataSetChanged();
		// Dots show only for more than one page; for example, one item hides the tabs and the
		// placeholder, while zero items shows the placeholder with placeholderResId.
		tabLayout.setVisibility(mTutorialItems.size() > 1 ? View.VISIBLE : View.INVISIBLE);
		placeholderView.setText(placeholderResId);
		placeholderView.setVisibility(mTutorialItems.size() == 0 ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is built for each requested position, and the state adapter may
			// destroy and recreate pages during swiping.
			return new TutorialItemFragment().setTutorialItem(mTutorialItems.get(position));
		}

		@Override
		public int getCount() {
			return mTutorialItems.size();
		}

	}

    // Update Methods
    // -------------------------------------------------------------------------------

	@OnClick(R.id.dialog_tutorial_button_bottom)
	protected void onButtonBottomClick() { try { finish(); } catch (Exception e) { } }

    @OnClick(R.id.dialog_tutorial_button_top)
    protected void onButtonTopClick() { }

    // Abstract Methods
    // -------------------------------------------------------------------------------

    protected abstract void initTutorial();

}
