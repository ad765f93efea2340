/*
 * Tracks the device while a client is bound. Binding starts one-second, high-accuracy fused
 * location updates, a partial wake lock and a foreground notification; unbinding undoes these and
 * stops the service. Each fix reaches onLocationChanged, which resets a 15-second stillness timer
 * and, on a worker thread, caches the location, notifies CurrentPositionCallback and sends it over
 * TCP. A loss of availability starts a second 15-second timer that reports a location timeout if
 * availability has not returned. mShouldProvideLocationUpdates, set only after updates are
 * requested, gates both timers and the last-known-location fetch.
 */
package de.norrebex.joinr.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.LastLocationCache;
import de.norrebex.joinr.callbacks.CurrentPositionCallback;
import de.norrebex.joinr.debug.DebugRawTrackingDataCallback;
import de.norrebex.joinr.helpers.TrackLocationTCPConnectionManager;
import de.norrebex.joinr.notifications.JNotificationManager;
import de.norrebex.joinr.services.parents.BoundService;
import de.norrebex.joinr.utils.Logr;

import java.util.Date;
import java.util.Iterator;

public class TrackLocationService extends BoundService {

	public static final int REQUEST_CODE_LOCATION_SETTINGS_DIALOG = 235;

	/**
	 * Gives AsyncTaskManager the worker thread name; the timeout checks and location forwarding
	 * are scheduled through GPSAsyncTaskManager.getInstance().
	 */
	private static class GPSAsyncTaskManager extends AsyncTaskManager {
		public GPSAsyncTaskManager(String names) {
			super(names);
		}

		@Override
		public String getWorkerThreadName() {
			return ".track_location_service";
		}
	}

	/**
	 * Carries the timestamp taken when a check is scheduled; run compares it with the latest
	 * stored timestamp, so only the newest pending check can act.
	 */
	private abstract static class TimeoutRunnable implements Runnable {
		protected long mTime;
		private TimeoutRunnable(long time) {
			mTime = time;
		}
	}

	@Override
	protected ServiceBinder<?> getServiceBinder() {
		return new ServiceBinder<>();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		startTracking();
		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		stopTracking();
		return super.onUnbind(intent);
	}

	private void startTracking() {
		startLocationUpdates();

		try {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A new wake lock is made on each start and held until stopTracking releases it.
			mWakeLock = ((PowerManager) powerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
			mWakeLock.acquire();
		} catch (Exception e) { /* ignore */ }

		// Entering the foreground lets tracking continue with the notification shown while the
		// service is bound.
		startForeground(201606086, JNotificationManager.createNotificationCurrentlyTracking(getApplicationContext()).build());
	}

	private void stopTracking() {
		stopLocationUpdates();
		try {
			mWakeLock.release();
		} catch (Exception e) { /* ignore */ }

		stopForeground(true);
		// Stops the service once the last client has unbound, after location updates, wake lock
		// and notification are released.
		stopSelf();
	}

	private LocationManager mLocationManager;
	private FusedLocationProviderClient mLocationProvider;
	private PowerManager.WakeLock mWakeLock;
	private final String WAKELOCK_TAG = "TAG_WAKELOCK_TRACK";

	/**
	 * True only after updates were requested without error; cleared when they stop.
	 */
	private boolean mShouldProvideLocationUpdates = false;

	private void startLocationUpdates() {
		// With neither permission granted, the method returns and the flag stays false, so no
		// timeouts or last-location fetches happen.
		if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		try {
			mLocationProvider = LocationServices.getFusedLocationProviderClient(getApplicationContext());
			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(1000);
			// With no looper given, callbacks arrive on the calling thread's looper; since this
			// runs from onBind, that is the main thread.
			mLocationProvider.requestLocationUpdates(locationRequest, CALLBACK, null /* looper */);
			// Set before the next call because checkAndSendLastKnownLocation does nothing while it
			// is false.
			mShouldProvideLocationUpdates = true;

			checkAndSendLastKnownLocation();
		} catch (Exception e) { /* ignore */ }

	}

	private void stopLocationUpdates() {
		try {
			// Cleared first so pending timeout checks and fetches stop acting even if removing the
			// callback throws.
			mShouldProvideLocationUpdates = false;
			mLocationProvider.removeLocationUpdates(CALLBACK);
		} catch (Exception e) { /* ignore */ }
	}

	// registers the listener that logs GPS status events; not called anywhere
	@SuppressWarnings("unused")
	private void registerGPSListener() {
		try {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (mLocationManager != null)
				mLocationManager.addGpsStatusListener(GPS_STATUS_LISTENER);
		} catch (Exception e) {
		}
	}

	// counterpart of registerGPSListener; not called anywhere
	@SuppressWarnings("unused")
	private void unregisterGPSListener() {
		try {
			if (mLocationManager != null) {
				mLocationManager.removeGpsStatusListener(GPS_STATUS_LISTENER);
				mLocationManager = null;
			}
		} catch (Exception e) { /* ignore */ }
	}

	/**
	 * Logs GPS engine events; for satellite status it counts the non-null satellites in the
	 * current status.
	 */
	private GpsStatus.Listener GPS_STATUS_LISTENER = event -> {
		try {
			GpsStatus status = mLocationManager != null ? mLocationManager.getGpsStatus(null) : null;
			switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					Logr.d("TRACK", "gps first fix: " + (status != null ? status.getTimeToFirstFix() : -1));
					break;
				case GpsStatus.GPS_EVENT_STARTED:
					Logr.d("TRACK", "gps started");
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					Logr.d("TRACK", "gps stopped");
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					String statusString = "";
					try {
						int numOfSatellites = 0;
						// If status is null this throws, the inner catch swallows it, and an empty
						// count string is logged.
						Iterable<GpsSatellite> satellites = status.getSatellites();
						Iterator<GpsSatellite> satellitesIterator = satellites.iterator();

						while (satellitesIterator.hasNext()) {
							GpsSatellite gpsSatellite = satellitesIterator.next();
							if (gpsSatellite != null) {
								numOfSatellites++;
							}
						}
						statusString = numOfSatellites + " available";
					} catch (Exception e) { /* ignore */ }
					Logr.d("TRACK", "gps satellite status: " + statusString);
					break;
				default:
					break;
			}
		} catch (Exception e) { /* ignore */ }
	};

	/**
	 * Set by any location result or positive availability report; cleared only when availability
	 * reports no location.
	 */
	private boolean mGPSAvailable = false;

	private LocationCallback CALLBACK = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			super.onLocationResult(locationResult);
			DebugRawTrackingDataCallback.onLocationResult(locationResult);

			try {
				if (!mGPSAvailable)
					mGPSAvailable = true;

				// The newest location in the batch is forwarded.
				onLocationChanged(locationResult.getLastLocation());
			} catch (Exception e) { /* ignore */ }

		}

		@Override
		public void onLocationAvailability(LocationAvailability availability) {
			super.onLocationAvailability(availability);
			DebugRawTrackingDataCallback.onLocationAvailability(availability);

			if (availability != null) {
				if (!availability.isLocationAvailable()) {
					mGPSAvailable = false;
					// Schedules the 15-second check that reports a timeout if location stays
					// unavailable.
					handleGPSTimeout();

				} else if (!mGPSAvailable)
					mGPSAvailable = true;
			}
		}
	};

	/**
	 * True when either fine or coarse location is granted, the opposite of the guard in
	 * startLocationUpdates.
	 */
	private boolean hasLocationPermissions() {
		return ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onDestroy() {
		// Removes the update callback even if the service is destroyed without passing through
		// onUnbind.
		stopLocationUpdates();
		super.onDestroy();
	}

	private Date mLastAvailabilityUpdate;
	private Date mLastLocationUpdate;

	/**
	 * Each call stores a new timestamp, replacing the one any pending check holds. Unavailable at
	 * 0 s schedules a check for 15 s; another report at 5 s stores 5000 ms, so the first check
	 * sees a mismatch and stops, and the second acts at 20 s if location is still unavailable.
	 */
	private void handleGPSTimeout() {
		mLastAvailabilityUpdate = new Date();

		if (mShouldProvideLocationUpdates) {
			GPSAsyncTaskManager.getInstance().runOnWorkerThread(new TimeoutRunnable(mLastAvailabilityUpdate.getTime()) {
				@Override
				public void run() {
					// Only the latest scheduled check acts, and only if location is still
					// unavailable at that moment.
					if (!mGPSAvailable && mShouldProvideLocationUpdates
							&& mLastAvailabilityUpdate != null && mLastAvailabilityUpdate.getTime() == mTime) {
						DebugRawTrackingDataCallback.onGPSTimeout();
						CurrentPositionCallback.getInstance().callOnLocationTimeout();
					}
				}
			}, 1000 * 15);
		}
	}

	/**
	 * Each location restarts the timer. After 15 s with no newer location, the last known location
	 * is fetched; passing it to onLocationChanged restarts the timer, so the fetch repeats about
	 * every 15 s while no fresh fix arrives and a last location exists.
	 */
	private void handleNotMovingTimeout() {
		mLastLocationUpdate = new Date();

		if (mShouldProvideLocationUpdates) {
			GPSAsyncTaskManager.getInstance().runOnWorkerThread(new TimeoutRunnable(mLastLocationUpdate.getTime()) {
				@Override
				public void run() {
					if (mLastLocationUpdate != null && mLastLocationUpdate.getTime() == mTime) {
						DebugRawTrackingDataCallback.onNotMovingTimeout();
						checkAndSendLastKnownLocation();
					}
				}
			}, 1000 * 15);
		}
	}

	@SuppressWarnings({"MissingPermission", "deprecation"})
	private void checkAndSendLastKnownLocation() {

		try {

			if (mShouldProvideLocationUpdates) {
				// The last location is requested only after the availability task succeeds.
				mLocationProvider.getLocationAvailability().addOnSuccessListener(new OnSuccessListener<LocationAvailability>() {
					@Override
					public void onSuccess(LocationAvailability availability) {
						mLocationProvider.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
							@Override
							public void onSuccess(Location lastLocation) {
								DebugRawTrackingDataCallback.onLastKnownLocation(lastLocation);
								TrackLocationService.this.onLocationChanged(lastLocation);
							}
						});
					}
				});


			}
		} catch (SecurityException ignore) {}
	}

	public void onLocationChanged(final Location location) {
		// Null locations are dropped without restarting the stillness timer.
		if (location == null) return;

		// Runs on the calling thread before the hand-off, so the timestamp marks when the location
		// arrived.
		handleNotMovingTimeout();

		GPSAsyncTaskManager.getInstance().runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				// Caching, the position callback and the TCP send run in this order on the worker
				// thread.
				LastLocationCache.getInstance().setLastLocation(location);
				CurrentPositionCallback.getInstance().callOnGetLocation(location);

				TrackLocationTCPConnectionManager.sendLocationUpdate(getApplicationContext(), location);
			}
		});

	}

}
