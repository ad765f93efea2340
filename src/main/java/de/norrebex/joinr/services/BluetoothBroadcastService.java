/*
 * Runs a bound foreground service that advertises a string over Bluetooth while a client stays
 * bound. Binding passes the intent to handleIntent. On the start action it records the live
 * instance in a static field, takes a partial wake lock, starts advertising and posts a
 * notification. A countdown timer then refreshes that notification and stops sharing when it runs
 * out. Unbinding, or the timer finishing, sends the stop action through the same method, which
 * undoes these steps and clears the static instance. The static accessors read that instance, so
 * code without a binding can query the sharing state.
 */
package de.norrebex.joinr.services;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;

import de.norrebex.joinr.bluetooth.RemainingTime;
import de.norrebex.joinr.bluetooth.SimpleBTAdvertiser;
import de.norrebex.joinr.bluetooth.SimpleBTAdvertiserCallbackManager;
import de.norrebex.joinr.notifications.JNotificationManager;
import de.norrebex.joinr.services.parents.BoundService;

public class BluetoothBroadcastService extends BoundService {

	public static final String ACTION_START_SHARING = "services.BluetoothBroadcastService.ACTION_START_SHARING";
	public static final String ACTION_STOP_SHARING = "services.BluetoothBroadcastService.ACTION_STOP_SHARING";

	private final String WAKELOCK_TAG = "wakelock.TAG.BTBroadcastService";

	/**
	 * Set by the first start action and cleared by stop. A second start while it is set only
	 * resets the timer, so the data of the later intent is not advertised.
	 */
	private static BluetoothBroadcastService msInstance;

	private PowerManager.WakeLock mWakeLock;
	private RemainingTime mRemainingTime;

	private String mData;

	@Override
	protected ServiceBinder<?> getServiceBinder() {
		return new ServiceBinder<>();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// The binding intent carries the action and the "data" extra, so binding with the start
		// action begins sharing before the binder is returned.
		handleIntent(intent);
		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
        stopSharingBluetooth();
		return super.onUnbind(intent);
	}

	private void stopSharingBluetooth() {
		handleIntent(new Intent(ACTION_STOP_SHARING));
	}

	public static boolean isRunning() {
		return msInstance != null && msInstance.isBound();
	}

	/**
	 * get the current broadcasting data.
	 * @return current broadcasting data while sharing<br>
	 * null otherwise
	 */
	@Nullable
	public static String getBroadcastingData() {
		return msInstance != null
				? msInstance.mData
				: null;
	}

	public void handleIntent(Intent intent) {

		if (intent == null) return;

		String action = intent.getAction();
		String data = intent.getStringExtra("data");

		if (action != null) {

			switch (action) {

				case ACTION_STOP_SHARING:

					// Works on the stored instance rather than this, so the instance that started
					// sharing is torn down. With no instance, only the foreground state is
					// dropped.
					if (msInstance != null) {

						msInstance.mRemainingTime.shutdown();

						// cancel advertisement
						SimpleBTAdvertiser.getInstance(getApplicationContext()).stopAdvertising();

						// release wake lock
						try {
							if (msInstance.mWakeLock != null) {
								msInstance.mWakeLock.release();
							}
						} catch (Exception ignore){}

						// terminate service
						msInstance.stopSelf();
						msInstance = null;
					}

					stopForeground(true);

					break;
				case ACTION_START_SHARING:

					if (msInstance == null) {
						msInstance = this;

						mRemainingTime = new RemainingTime() {
							@Override
							public void onTimeTick(RemainingTime remainingTime) {

								SimpleBTAdvertiserCallbackManager.onAdvertiseTimeEvent(remainingTime.getRemainingTimeString());

								// update notification
								startForeground(201606082,
										JNotificationManager.createNotificationBluetooth(getApplicationContext(),
												remainingTime.getRemainingTimeString())
												.build());
							}

							@Override
							public void onFinished() {
								super.onFinished();
								stopSharingBluetooth();
							}
						};

						// set wake lock
						try {
							PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
							mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
							mWakeLock.acquire();
						} catch (Exception ignore){}

						mData = data;
						SimpleBTAdvertiser.getInstance(getApplicationContext()).startAdvertising(data);

						Notification notification =
								JNotificationManager.createNotificationBluetooth(getApplicationContext(), null)
										.build();
						// Uses the same notification ID as the timer ticks, so each tick replaces
						// this notification with one showing the remaining time.
						startForeground(201606082, notification);
					} else {

						// reset timer
						msInstance.mRemainingTime.reset();
					}

					break;
				default: break;
			}

		}

	}
}
