/*
 * Builds, posts and cancels the app's notifications for Bluetooth tracking, invites, group kicks,
 * saved QR codes and active location tracking. Each notification starts from
 * createDefaultNotification, gets its text through addTextToNotification, and is posted by jNotify
 * under a fixed id per kind. The matching cancel method passes the same id to jCancel, and posting
 * again with that id replaces the shown notification instead of adding another. The Bluetooth and
 * tracking builders are public and return the builder, so callers can obtain that content without
 * posting it.
 */
package de.norrebex.joinr.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.InvitesActivity;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.map.MapActivity;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.helpers.GroupSessionStopTrackingReceiver;
import de.norrebex.joinr.receivers.DeleteFileReceiver;

import java.io.File;
import java.util.Locale;

import static de.norrebex.joinr.notifications.JNotificationChannelManager.CHANNEL_ID_DEFAULT;
import static de.norrebex.joinr.notifications.JNotificationChannelManager.CHANNEL_ID_TRACKING;

public class JNotificationManager {

	/**
	 * Public, unlike the other ids, which are written out inline; showNotificationBluetooth and
	 * cancelNotificationBluetooth both use it.
	 */
	public static final int NOTIFICATION_ID_BLUETOOTH = 201606082;

	/**
	 * Ongoing notifications cannot be swiped away and stay after a tap, while the others set
	 * auto-cancel so that a tap dismisses them. The title defaults to the app name and can be
	 * overridden afterwards, as showNotificationKicked does.
	 */
	private static NotificationCompat.Builder createDefaultNotification(Context context, boolean ongoing, String channelId) {
		return new NotificationCompat.Builder(context, channelId)
			.setSmallIcon(R.drawable.joinr_logo)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
			.setContentTitle(context.getResources().getString(R.string.app_name))
			.setAutoCancel(!ongoing)
			.setOngoing(ongoing);
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT means each call reuses and updates the same
	 * PendingIntent for TabActivity rather than creating a new one.
	 */
	private static PendingIntent createDefaultPendingIntentTabActivity(Context context) {
		return PendingIntent.getActivity(
			context,
			0,
			new Intent(context, TabActivity.class),
			PendingIntent.FLAG_UPDATE_CURRENT
		);
	}

	private static NotificationCompat.Builder addTextToNotification(Context context, CharSequence message, NotificationCompat.Builder builder) {
		// Sets the same text twice: as the single collapsed line and as BigTextStyle, so long
		// messages show in full when expanded.
		return builder.setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
	}

	private static void jNotify(Context context, NotificationCompat.Builder notificationBuilder, int id) {
		// The notification is built only at post time; if no NotificationManager is available,
		// nothing is shown and no error is raised.
		NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (systemService != null) {
			systemService.notify(id, notificationBuilder.build());
		}
	}

	private static void jCancel(Context context, int id) {
		NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (systemService != null) {
			systemService.cancel(id);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////Reconnect

	public static void showNotificationReconnecting(Context context) {
	}

	public static void cancelNotificationReconnecting(Context context) {
	}

	////////////////////////////////////////////////////////////////////////////////////////////////Bluetooth

	public static void showNotificationBluetooth(Context context) {
		showNotificationBluetooth(context, null);
	}

	public static void showNotificationBluetooth(Context context, @Nullable String lastEmptyTime) {
		jNotify(
			context,
			createNotificationBluetooth(context, lastEmptyTime),
			NOTIFICATION_ID_BLUETOOTH
		);
	}

	public static NotificationCompat.Builder createNotificationBluetooth(Context context, @Nullable String lastEmptyTime) {
		String contentText = context.getResources().getString(R.string.notification_string_bluetooth_active);
		// A null or empty lastEmptyTime uses the plain text; with "10:15", the with-time string is
		// formatted with that value as its argument.
		CharSequence timeString = !TextUtils.isEmpty(lastEmptyTime)
			? context.getResources().getString(R.string.notification_string_bluetooth_active_with_time, lastEmptyTime)
			: contentText;

		// Ongoing and posted on the low-importance tracking channel.
		return addTextToNotification(
			context,
			timeString,
			createDefaultNotification(context, true, CHANNEL_ID_TRACKING)
		);
	}

	public static void cancelNotificationBluetooth(Context context) {
		jCancel(context, NOTIFICATION_ID_BLUETOOTH);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////Invitation

	private static void showNotificationInvite(Context context) {
		showNotificationInvite(context, context.getResources().getString(R.string.notification_string_new_invite));
	}

	public static void showNotificationInvite(Context context, @NonNull Invite invite) {
		User invitee = invite.getInvitedBy();
		Group group = invite.getGroup();

		if (invitee == null || !invitee.isValid() || group == null || !group.isValid()) {
			//Einladung hat nicht die notwendigen Informationen über den Einladenden oder die Gruppe
			showNotificationInvite(context);
		} else {
			// The format string receives the inviter's display name first and the group title
			// second, using the device's default locale.
			showNotificationInvite(context, String.format(
				Locale.getDefault(),
				context.getResources().getString(R.string.notification_string_new_invite_2),
				invitee.getDisplayname(),
				group.getTitle()
			));
		}
	}

	private static void showNotificationInvite(Context context, @NonNull String message) {
		// Request code 0 does not clash with the TabActivity PendingIntent, because the two
		// intents name different activities.
		int requestCode = 0;
		PendingIntent pendingIntent = PendingIntent.getActivity(
			context,
			requestCode,
			new Intent(context, InvitesActivity.class),
			PendingIntent.FLAG_UPDATE_CURRENT
		);

		// DEFAULT_ALL and PRIORITY_HIGH shape the presentation on versions before Android O; from
		// O on, the default channel's settings apply instead.
		NotificationCompat.Builder notificationBuilder = createDefaultNotification(context, false, CHANNEL_ID_DEFAULT)
			.setDefaults(Notification.DEFAULT_ALL)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setContentIntent(pendingIntent);

		addTextToNotification(context, message, notificationBuilder);

		// One fixed id serves all invites, so a new invite replaces the previous notification
		// rather than stacking, and cancelNotificationInvite removes whichever is shown.
		jNotify(context, notificationBuilder, 201606083);
	}

	public static void cancelNotificationInvite(Context context) {
		jCancel(context, 201606083);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////Kicked

	public static void showNotificationKicked(Context context, String groupTitle) {
		String message = context.getResources().getString(R.string.notification_string_kicked);
		// Uses the group title as the heading when one is given and otherwise keeps the app name;
		// tapping opens TabActivity.
		NotificationCompat.Builder notificationBuilder = createDefaultNotification(context, false, CHANNEL_ID_DEFAULT)
			.setContentTitle(groupTitle == null ? context.getResources().getString(R.string.app_name) : groupTitle)
			.setDefaults(Notification.DEFAULT_ALL)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.setContentIntent(createDefaultPendingIntentTabActivity(context));

		addTextToNotification(context, message, notificationBuilder);

		jNotify(context, notificationBuilder, 201606084);
	}

	public static void cancelNotificationKicked(Context context) {
		jCancel(context, 201606084);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////QR Code

	public static void showNotificationQRCodeSaved(Context context, @NonNull File file) {
		String message = context.getResources().getString(R.string.notification_string_qr_code_saved);
		// The authority must match a FileProvider declared in the manifest, and the file must lie
		// under one of its configured paths, or getUriForFile throws.
		Uri fileUri = FileProvider.getUriForFile(context, "de.norrebex.joinr.FileProvider", file);

		Intent openIntent = new Intent(Intent.ACTION_VIEW);
		openIntent.setDataAndType(fileUri, "image/png");
		// The read grant lets the viewing app open the content URI, which it could not read
		// otherwise.
		openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Each of the three PendingIntents has its own request code, 100, 101 and 102, so they
		// stay separate.
		PendingIntent openPendingIntent = PendingIntent.getActivity(
			context,
			100,
			openIntent,
			PendingIntent.FLAG_UPDATE_CURRENT
		);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		shareIntent.setType("image/png");
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Wrapped in a chooser so the user picks the target app each time; it backs the Share
		// button.
		PendingIntent sharePendingIntent = PendingIntent.getActivity(
			context,
			101,
			Intent.createChooser(shareIntent, context.getResources().getString(R.string.group_share_string_share)),
			PendingIntent.FLAG_UPDATE_CURRENT
		);

		// Fired when the user dismisses the notification, it passes the file's URI with read and
		// write grants to DeleteFileReceiver.
		Intent deleteIntent = new Intent(context, DeleteFileReceiver.class);
		deleteIntent.setAction(Intent.ACTION_DELETE);
		deleteIntent.setDataAndType(fileUri, "image/png");
		deleteIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
			context,
			102,
			deleteIntent,
			PendingIntent.FLAG_UPDATE_CURRENT
		);

		// Not ongoing, so tapping opens the image through openPendingIntent and dismisses the
		// notification; the share action sits beside it.
		NotificationCompat.Builder notificationBuilder = createDefaultNotification(context, false, CHANNEL_ID_DEFAULT)
			.setPriority(NotificationCompat.PRIORITY_HIGH)
			.addAction(new NotificationCompat.Action.Builder(
				R.drawable.ic_share,
				context.getResources().getString(R.string.group_share_string_share),
				sharePendingIntent
			).build())
			.setContentIntent(openPendingIntent)
			.setDeleteIntent(deletePendingIntent);

		addTextToNotification(context, message, notificationBuilder);

		jNotify(context, notificationBuilder, 201606085);
	}

	public static void cancelNotificationQRCodeSaved(Context context) {
		jCancel(context, 201606085);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////Tracking

	public static NotificationCompat.Builder createNotificationCurrentlyTracking(Context context) {
		// Reads the current group from GroupSessionHelper on each call, so calling this again
		// refreshes the message. A missing group or an empty title gives the generic tracking
		// text.
		Group group = GroupSessionHelper.getInstance(context).getGroup();

		String message;
		if (group != null && !TextUtils.isEmpty(group.getTitle())) {
			message = context.getResources().getString(R.string.notification_currently_tracking_in_group, group.getTitle());
		} else {
			message = context.getResources().getString(R.string.notification_currently_tracking);
		}

		// An explicit intent with a custom action, addressed to GroupSessionStopTrackingReceiver
		// and used by the stop-tracking button.
		Intent stoppedTrackingIntent = new Intent(
			"de.norrebex.joinr.BROADCAST.ACTION.STOP_TRACKING",
			null,
			context,
			GroupSessionStopTrackingReceiver.class
		);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
			context,
			0,
			stoppedTrackingIntent,
			PendingIntent.FLAG_UPDATE_CURRENT
		);

		// REORDER_TO_FRONT brings an existing MapActivity to the front instead of starting a new
		// one. Request code 0 does not collide with the stop-tracking one, because one is an
		// activity PendingIntent and the other a broadcast.
		PendingIntent showMapPendingIntent = PendingIntent.getActivity(
			context,
			0,
			new Intent(context, MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
			PendingIntent.FLAG_UPDATE_CURRENT
		);

		// Ongoing on the tracking channel; tapping the body opens TabActivity, while the two
		// actions stop tracking or show the map.
		NotificationCompat.Builder notificationBuilder = createDefaultNotification(context, true, CHANNEL_ID_TRACKING)
			.setContentIntent(createDefaultPendingIntentTabActivity(context))
			.addAction(new NotificationCompat.Action(
				R.drawable.ic_stat_notification_location,
				context.getResources().getString(R.string.notification_currently_tracking_action_stop_tracking),
				pendingIntent
			))
			.addAction(new NotificationCompat.Action(
				R.drawable.ic_stat_notification_map_search,
				context.getResources().getString(R.string.notification_currently_tracking_action_show_map),
				showMapPendingIntent
			));

		return addTextToNotification(context, message, notificationBuilder);
	}

	public static void showNotificationCurrentlyTracking(Context context) {
		// Posting under the same id updates a shown tracking notification in place, for example
		// after the group changes.
		jNotify(
			context,
			createNotificationCurrentlyTracking(context),
			201606086
		);
	}

	public static void cancelNotificationCurrentlyTracking(Context context) {
		jCancel(context, 201606086);
	}

}
