/*
 * Adds a group id to the tutorial dialog. The static helpers build and start an intent carrying it
 * under the key "groupId", and assignArguments reads it back from that key into mGroupId before
 * subclasses load their tutorials.
 */
package de.norrebex.joinr.dialogs.tutorials.parent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Activity which shows {@link TutorialItem} in a swipeable {@link android.support.v4.view.ViewPager}
 */
public abstract class GroupTutorialDialog extends TutorialDialog {

	// Class / Instance Variables
	// -------------------------------------------------------------------------------

	protected String mGroupId;

	// Lifecycle Methods
	// -------------------------------------------------------------------------------

	@Override
	protected void assignArguments(@NonNull Bundle arguments) {
		// A missing key yields null, for example when the activity starts without extras and the
		// parent passes an empty Bundle.
		mGroupId = arguments.getString("groupId");
	}

	// Static Methods
	// -------------------------------------------------------------------------------

	public static Intent createDialogIntent(Context context, Class<?> clazz, String groupId) {
		return new Intent(context, clazz).putExtra("groupId", groupId);
	}

	public static void showDialog(Context context, Class<?> clazz, String groupId) {
		// Any failure to start the activity is swallowed, so the call then does nothing.
		try {
			context.startActivity(
					createDialogIntent(context, clazz, groupId)
			);
		} catch (Exception e) { }
	}

}
