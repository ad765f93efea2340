/*
 * Base for services handed to clients in the same process. The binder returned by onBind gives
 * back the service object itself, and the nested ServiceConnection keeps that object while the
 * client is connected. The service's bound flag is set on bind and cleared on unbind.
 */
package de.norrebex.joinr.services.parents;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

public abstract class BoundService extends Service {

	private boolean mBound = false;
	private Binder mBinder;

	public BoundService() {
		super();
		// This runs inside the constructor, before subclass fields are initialised, so
		// getServiceBinder implementations must not depend on instance state.
		mBinder = getServiceBinder();
	}

	public boolean isBound() {
		return mBound;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		mBound = true;
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBound = false;
		// Returning false tells the system not to call onRebind later.
		return false;
	}

	protected abstract ServiceBinder<?> getServiceBinder();

	/* ServiceBinder class */
	public class ServiceBinder<T> extends Binder {
		public T getService() {
			// This is an unchecked cast, so T must be the concrete service class; otherwise the
			// caller gets a ClassCastException where the result is used.
			return (T) BoundService.this;
		}
	}

	/* ServiceConnection */
	public static class ServiceConnection<T> implements android.content.ServiceConnection {

		protected T mService = null;

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (service instanceof ServiceBinder) {
				// A binder of any other type leaves mService unchanged.
				mService = (T) ((ServiceBinder) service).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}

		@Override
		public void onBindingDied(ComponentName name) {
			mService = null;
		}

		public T getService() {
			return mService;
		}

		public boolean isBound() {
			// Returns true only while a BoundService is held and that service's own flag says it
			// is bound.
			return mService != null && mService instanceof BoundService && ((BoundService) mService).isBound();
		}
	}
}
