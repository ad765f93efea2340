/*
 * Registers the app's five notification channels with the system on Android O and later, and does
 * nothing on older versions. createAllNotificationChannels calls one helper per channel, and each
 * helper passes an id, two string resources, an importance and two flags to
 * createNotificationChannel, which builds and registers the channel. The channel id constants are
 * public so that notifications can be posted to the matching channel.
 */
package de.norrebex.joinr.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.norrebex.joinr.R;

/**
 * Statische Klasse die ausschließlich zum Erstellen von Notification-Channels dient.
 */
public class JNotificationChannelManager {

	public static final String CHANNEL_ID_DASHRADIO = "NOTIFICATION_CHANNEL_DASHRADIO";
	public static final String CHANNEL_ID_TRACKING = "NOTIFICATION_CHANNEL_TRACKING";
	public static final String CHANNEL_ID_DEFAULT = "NOTIFICATION_CHANNEL_DEFAULT";
	public static final String CHANNEL_ID_CHAT = "NOTIFICATION_CHANNEL_CHAT";
	public static final String CHANNEL_ID_LOYALTY = "NOTIFICATION_CHANNEL_LOYALTY";

	/**
	 * Below Android O these become 0, but createNotificationChannel returns there before using
	 * them, so the 0 never reaches a channel.
	 */
	private static final int IMPORTANCE_LOW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
		? NotificationManager.IMPORTANCE_LOW
		: 0;

	private static final int IMPORTANCE_DEFAULT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
		? NotificationManager.IMPORTANCE_DEFAULT
		: 0;

	private static final int IMPORTANCE_HIGH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
		? NotificationManager.IMPORTANCE_HIGH
		: 0;

	/**
	 * Erstellt alle notwendigen Notification-Channels
	 */
	public static void createAllNotificationChannels(Context context) {
		// Every id is registered on each call; re-creating an existing channel id does not reset
		// the importance or other settings the user may have changed.
		createDashradioNotificationChannel(context);
		createTrackingNotificationChannel(context);
		createDefaultNotificationChannel(context);
		createChatNotificationChannel(context);
		createLoyaltyNotificationChannel(context);
	}

	private static void createDashradioNotificationChannel(Context context) {
		// Low importance, no badge and the silent flag set, giving the same settings as the
		// tracking channel.
		createNotificationChannel(
			context,
			CHANNEL_ID_DASHRADIO,
			R.string.notification_channel_dashradio_name,
			R.string.notification_channel_dashradio_description,
			IMPORTANCE_LOW,
			false,
			true
		);
	}

	private static void createTrackingNotificationChannel(Context context) {
		createNotificationChannel(
			context,
			CHANNEL_ID_TRACKING,
			R.string.notification_channel_currently_tracking_name,
			R.string.notification_channel_currently_tracking_description,
			IMPORTANCE_LOW,
			false,
			true
		);
	}

	private static void createDefaultNotificationChannel(Context context) {
		// This channel uses default importance, shows badges, and keeps lights, vibration and Do
		// Not Disturb behaviour as normal.
		createNotificationChannel(
			context,
			CHANNEL_ID_DEFAULT,
			R.string.notification_channel_default_name,
			R.string.notification_channel_default_description,
			IMPORTANCE_DEFAULT,
			true,
			false
		);
	}

	private static void createChatNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(
				context,
				CHANNEL_ID_CHAT,
				R.string.notification_channel_chat_name,
				R.string.notification_channel_chat_description,
				IMPORTANCE_HIGH,
				true,
				false
			);
		}
	}

	private static void createLoyaltyNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(
				context,
				CHANNEL_ID_LOYALTY,
				R.string.notification_channel_loyalty_name,
				R.string.notification_channel_loyalty_description,
				IMPORTANCE_HIGH,
				false,
				true
			);
		}
	}

	/**
	 * The last flag drives three settings at once: true lets the channel bypass Do Not Disturb and
	 * turns off its lights and vibration, and false does the reverse. As a result, Dashradio,
	 * tracking and loyalty bypass DnD silently, while default and chat light up and vibrate.
	 */
	private static void createNotificationChannel(Context context, String uniqueId, int displayNameResource, int descriptionStringResource, int importance, boolean badge, boolean onlyTextInSilentMode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String displayNameString = context.getResources().getString(displayNameResource);
			String descriptionString = context.getResources().getString(descriptionStringResource);

			NotificationChannel channel = new NotificationChannel(uniqueId, displayNameString, importance);

			channel.setDescription(descriptionString);
			channel.setBypassDnd(onlyTextInSilentMode);
			channel.setShowBadge(badge);
			// Each channel shows its notifications in full on the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.enableLights(! onlyTextInSilentMode);
			channel.enableVibration(! onlyTextInSilentMode);

			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

			// Without a NotificationManager, the channel is not registered and no error is raised.
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

}
