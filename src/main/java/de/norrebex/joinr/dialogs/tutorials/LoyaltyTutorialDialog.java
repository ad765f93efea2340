/*
 * Shows a gold-accented tutorial for a group by requesting its loyalty tutorial items for
 * mGroupId. It passes the items, or an empty list with a matching placeholder message, to the
 * parent's setTutorialItems.
 */
package de.norrebex.joinr.dialogs.tutorials;

import android.support.v4.content.ContextCompat;

import de.norrebex.joinr.R;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.TutorialsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.TutorialItem;
import de.norrebex.joinr.dialogs.tutorials.parent.GroupTutorialDialog;

import java.util.List;

/**
 * Activity which shows {@link TutorialItem} in a swipeable {@link android.support.v4.view.ViewPager}
 */
public class LoyaltyTutorialDialog extends GroupTutorialDialog {

	@Override
	protected int getAccentColor() {
		return ContextCompat.getColor(mContext, R.color.tutorial_loyality_gold);
	}

	@Override
	protected void initTutorial() {
		TutorialsAPI.getLoyalityTutorial(
				mGroupId,
				new API.TutorialListener() {
					@Override
					public void onSuccess(List<TutorialItem> items) {
						setTutorialItems(items, R.string.placeholder_no_data_available);
					}

					@Override
					public void onFailure(ApiErrorType apiErrorType, int statusCode) {
						// No-connection and timeout errors get their own placeholder text and
						// return early; a null type or any other error ends in the generic no-data
						// placeholder.
						if (apiErrorType != null) {
							switch (apiErrorType) {
								case ERROR_NO_CONNECTION:
									setTutorialItems(null, R.string.toast_not_connected_to_the_internet);
									return;

								case ERROR_TIMEOUT:
									setTutorialItems(null, R.string.toast_default_timeout);
									return;

								default:
									break;

							}
						}
						setTutorialItems(null, R.string.placeholder_no_data_available);
					}
				}
		);
	}

}
