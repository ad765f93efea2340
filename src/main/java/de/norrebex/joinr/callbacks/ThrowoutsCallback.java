package de.norrebex.joinr.callbacks;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.JoinrApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Listener für den Rausschmiss einer Person in einer Gruppe.
 */
public class ThrowoutsCallback
{
	/**
	 * Static, so listeners stay registered for the whole process until they are removed. The set
	 * delivers each event once per listener.
	 */
	private static Set< ThrowoutListener > sListeners = new HashSet<>();

	public static void registerListener( @NonNull ThrowoutListener listener )
	{
		sListeners.add( listener );
	}

	public static void unregisterListener( @NonNull ThrowoutListener listener )
	{
		sListeners.remove( listener );
	}

	/**
	 * Ruft den Listener auf um zu signalisieren, dass {@code deviceId} aus der
	 * Gruppe {@code groupId} rausgeflogen ist/wurde. Wenn {@code deviceId}
	 * {@code null}, leer oder gleich der aktuellen deviceId ist nichts
	 * passiert.
	 *
	 * @param groupId  ID der Gruppe, eigene deviceId wird nicht als throwout
	 *                 behandelt
	 * @param deviceId ID des Geräts
	 */
	public static void callThrowout( final String groupId, final String deviceId )
	{
		if ( TextUtils.isEmpty( deviceId ) )
			return;
		if ( deviceId.equals( JoinrApp.getDeviceId( JoinrApp.getContext() ) ) )
			return;

		// Listeners run on the UI thread here, unlike in ResourceUpdateCallback, so they may
		// update views but must not block.
		AsyncTaskManager.getInstance().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// A snapshot lets listeners unregister during delivery, and a listener that throws
				// does not stop the others.
				for ( ThrowoutListener listener : new ArrayList<>( sListeners ) )
				{
					try
					{
						listener.onThrowout( groupId, deviceId );
					} catch ( Exception ignore )
					{
					}
				}
			}
		} );
	}

	/**
	 * Listener für den Rausschmiss eines Geräts aus einer Gruppe.
	 */
	public interface ThrowoutListener
	{
		void onThrowout( String groupId, String deviceId );
	}
}
