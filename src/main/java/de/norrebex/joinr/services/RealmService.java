/*
 * Gives bound clients one background thread for Realm work. Binding creates and starts a daemon
 * HandlerThread; unbinding quits it and clears its handler. doRealmAction posts a callback to that
 * thread, where a lazily made RealmHelper supplies the Realm. One static connection serves bind,
 * unbind, isRunning and getInstance.
 */
package de.norrebex.joinr.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.norrebex.joinr.realm.RealmHelper;
import de.norrebex.joinr.services.parents.BoundService;

import io.realm.Realm;

public class RealmService extends BoundService {

	public interface RealmActionInterface {
		void onRealmAction(Realm realm);
	}

	public interface OnGetRealmObjectListener<T> {
		void onGetRealmObject(T object);
	}

	@Override
	protected ServiceBinder<?> getServiceBinder() {
		return new ServiceBinder<>();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		try {
			mBackgroundHandlerThread = new HandlerThread("de.norrebex.joinr.services.RealmService.BackgroundThread");
			// Daemon so the thread does not keep the process from exiting.
			mBackgroundHandlerThread.setDaemon(true);
			mBackgroundHandlerThread.start();
			mBackgroundThreadHandler = new Handler(mBackgroundHandlerThread.getLooper());
		} catch (Exception e) {
			/* ignore */
		}

		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		try {
			mBackgroundHandlerThread.quit();
			mBackgroundHandlerThread = null;
			mBackgroundThreadHandler = null;
		} catch (Exception e) {
			/* ignore */
		}

		return super.onUnbind(intent);
	}

	private HandlerThread mBackgroundHandlerThread;
	private Handler mBackgroundThreadHandler;

	public void doRealmAction(RealmActionInterface rai) {
		// Needs onBind to have run; before that or after onUnbind the handler is null and this
		// call throws NullPointerException.
		mBackgroundThreadHandler.post(() -> {
			if (rai != null) try {
				// Created inside the posted task, so it is made on the same background thread that
				// runs every action.
				if (mRealmHelper == null) {
					mRealmHelper = new RealmHelper();
				}

				// Any exception thrown by the action is swallowed, so callers get no failure
				// signal.
				rai.onRealmAction(mRealmHelper.getRealm());
			} catch (Exception e) {
				/* ignore */
			}
		});
	}

	private RealmHelper mRealmHelper;

	public static void bind(Context context) {
		try {
			context.bindService(new Intent(context, RealmService.class), sRealmServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) { /* ignore */ }
	}

	public static void unbind(Context context) {
		try {
			context.unbindService(sRealmServiceConnection);
		} catch (Exception e) { /* ignore */ }
	}

	/**
	 * Shared by every caller, so all bind and unbind calls go through this one connection.
	 */
	private static ServiceConnection<RealmService> sRealmServiceConnection =
			new ServiceConnection<>();

	public static boolean isRunning() {
		return sRealmServiceConnection != null && sRealmServiceConnection.isBound();
	}

	/**
	 * Null when not bound or when reading the service throws.
	 */
	@Nullable
	public static RealmService getInstance() {
		try {
			if (isRunning())
				return sRealmServiceConnection.getService();
		} catch (Exception e) { /* ignore */ }
		return null;
	}

}
