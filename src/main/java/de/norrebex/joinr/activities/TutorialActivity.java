package de.norrebex.joinr.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.TutorialsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.dialogs.tutorials.AppTutorial;
import de.norrebex.joinr.fragments.TutorialItemFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All app tutorials, one page each showing its first item; the button opens the whole tutorial.
 */
public class TutorialActivity extends EasyContextActivity {

	private ViewPager mViewPager;
	private TextView mPlaceholder;
	private View mShowButton;
	/**
	 * The items of each shown tutorial, in the server's order; one page per entry.
	 */
	private final List<List<TutorialItem>> mTutorials = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		setBar(findViewById(R.id.toolbar));
		setTitle(R.string.tutorials_title);

		mViewPager = findViewById(R.id.tutorial_pager);
		mPlaceholder = findViewById(R.id.tutorial_placeholder);
		mShowButton = findViewById(R.id.tutorial_button_show);
		mShowButton.setVisibility(View.GONE);
		mShowButton.setOnClickListener(v -> {
			int position = mViewPager.getCurrentItem();
			if (position < mTutorials.size())
				AppTutorial.showDialog(mContext, new ArrayList<>(mTutorials.get(position)));
		});

		TutorialsAPI.getAllJoinrTutorials(new API.AllTutorialsListener() {
			@Override
			public void onSuccess(Map<String, JSONObject> tutorialsByKey, List<JSONObject> tutorials, Map<String, List<TutorialItem>> itemsByKey, int maxWidth) {
				for (JSONObject tutorial : tutorials) {
					List<TutorialItem> items = itemsByKey.get(tutorial.optString("key"));
					if (items != null && !items.isEmpty()) mTutorials.add(items);
				}
				showTutorials();
			}

			@Override
			public void onFailure(ApiErrorType errorType, int responseCode) {
				showTutorials();
			}
		});
	}

	private void showTutorials() {
		if (isFinishing()) return;
		boolean empty = mTutorials.isEmpty();
		mPlaceholder.setText(R.string.placeholder_no_data_available);
		mPlaceholder.setVisibility(empty ? View.VISIBLE : View.GONE);
		mShowButton.setVisibility(empty ? View.GONE : View.VISIBLE);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new TutorialItemFragment().setTutorialItem(mTutorials.get(position).get(0));
			}

			@Override
			public int getCount() {
				return mTutorials.size();
			}
		});
	}
}
