/*
 * Broadcasts change events for users, groups, invites, feeds, messages, favorites, leaderboards
 * and loyality items to every registered ResourceUpdateListener through one shared instance.
 * Callers register and unregister listeners on the instance from getInstance. Each public call
 * method wraps its single ID argument in an OnCallListenerHook and passes it to callListeners.
 * callListeners snapshots the listener set and invokes that hook once per listener inside a
 * Runnable handed to AsyncTaskManager. Listeners that care about only a few events can extend
 * ResourceUpdateListenerClass instead of implementing every method.
 */
package de.norrebex.joinr.callbacks;

import android.support.annotation.NonNull;

import de.norrebex.joinr.application.AsyncTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ResourceUpdateCallback
{
	/**
	 * Carries one event to one listener, so the snapshot, loop and exception handling in
	 * callListeners are shared by all event types; having a single method, it can also be written
	 * as a lambda, as in the last two call methods.
	 */
	private interface OnCallListenerHook
	{
		void onCallListener( ResourceUpdateListener listener );
	}

	/**
	 * Created on the first getInstance call and returned unchanged on every later call.
	 */
	private static ResourceUpdateCallback msInstance;
	/**
	 * A synchronized HashSet: registering a listener that is already present (by equals/hashCode)
	 * keeps one entry, so each listener receives an event once, and removing an absent listener
	 * changes nothing.
	 */
	private Set< ResourceUpdateListener > mListeners = Collections.synchronizedSet( new HashSet< ResourceUpdateListener >() );

	public static ResourceUpdateCallback getInstance()
	{
		if ( msInstance == null )
			msInstance = new ResourceUpdateCallback();
		return msInstance;
	}

	public void registerCallback( @NonNull ResourceUpdateListener listener )
	{
		mListeners.add( listener );
	}

	public void unregisterCallback( @NonNull ResourceUpdateListener listener )
	{
		mListeners.remove( listener );
	}

	private void callListeners( OnCallListenerHook onCallListenerHook )
	{
		// Dispatch is handed as a Runnable to AsyncTaskManager's runOnCallbackBackgroundThread,
		// which decides when and on which thread the listeners run.
		AsyncTaskManager.getInstance().runOnCallbackBackgroundThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Copies the set before iterating, and the copy is taken through the synchronized
				// set. Listeners may therefore register or unregister during dispatch without
				// disturbing this loop, and such changes take effect from the next event on.
				for ( ResourceUpdateListener listener : new ArrayList<>( mListeners ) )
				{
					// An exception from one listener is caught and dropped so the remaining
					// listeners in the snapshot are still called.
					try
					{
						onCallListenerHook.onCallListener( listener );
					} catch ( Exception ignore )
					{
					}
				}
			}
		} );
	}

	/**
	 * Each call method captures its ID as final so the hook can use it when the Runnable runs; the
	 * ID is passed to listeners unchecked, null included.
	 */
	public void callUserInvalidated( final String userID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onUserInvalidated( userID );
			}
		} );

	}

	public void callGroupInvalidated( final String groupID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onGroupInvalidated( groupID );
			}
		} );
	}

	public void callGroupAdded( final String groupID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onGroupAdded( groupID );
			}
		} );
	}

	public void callGroupLeft( final String groupID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onGroupLeft( groupID );
			}
		} );
	}

	public void callGroupKicked( final String groupID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onGroupKicked( groupID );
			}
		} );
	}

	public void callInviteInvalidated( final String inviteID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onInviteInvalidated( inviteID );
			}
		} );
	}

	public void callNewInvite( final String inviteID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onNewInvite( inviteID );
			}
		} );
	}

	public void callFeedUpdate( final String feedID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onFeedUpdate( feedID );
			}
		} );
	}

	public void callNewMessage( final String messageID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onNewMessage( messageID );
			}
		} );
	}

	public void callUpdateMessage( final String messageID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onUpdateMessage( messageID );
			}
		} );
	}

	public void callDeleteMessage( final String messageID )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onDeleteMessage( messageID );
			}
		} );
	}

	public void callFavoriteAdded( final String userId )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onFavoriteAdded( userId );
			}
		} );
	}

	public void callFavoriteRemoved( final String userId )
	{
		callListeners( new OnCallListenerHook()
		{

			@Override
			public void onCallListener( ResourceUpdateListener listener )
			{
				listener.onFavoriteRemoved( userId );
			}
		} );
	}

	public void callGroupLeaderboardUpdated( final String groupId )
	{
		// Same dispatch as the methods above, written as a lambda for the single-method hook.
		callListeners( listener -> listener.onGroupLeaderboardUpdated( groupId ) );
	}

	public void callLoyalityItemCreated( final String itemID )
	{
		callListeners( listener -> listener.onLoyalityItemCreated( itemID ) );
	}

	/**
	 * Receives one ID per event, and every method is invoked only through callListeners.
	 */
	public interface ResourceUpdateListener
	{
		void onUserInvalidated( String userID );

		void onGroupInvalidated( String groupID );

		void onGroupAdded( String groupID );

		void onGroupLeft( String groupID );

		void onGroupKicked( String groupID );

		void onInviteInvalidated( String invireID );

		void onNewInvite( String invireID );

		void onFeedUpdate( String groupID );

		void onNewMessage( String messageID );

		void onUpdateMessage( String messageID );

		void onDeleteMessage( String messageID );

		void onFavoriteAdded( String userId );

		void onFavoriteRemoved( String userId );

		void onGroupLeaderboardUpdated( String groupId );

		void onLoyalityItemCreated( String itemID );
	}

	/**
	 * Gives every listener method an empty body, so a subclass overrides only the events it
	 * handles and the rest are ignored.
	 */
	public abstract static class ResourceUpdateListenerClass implements ResourceUpdateListener
	{
		@Override
		public void onUserInvalidated( final String userID )
		{

		}

		@Override
		public void onGroupInvalidated( final String groupID )
		{

		}

		@Override
		public void onGroupAdded( final String groupID )
		{

		}

		@Override
		public void onGroupLeft( final String groupID )
		{

		}

		@Override
		public void onGroupKicked( final String groupID )
		{

		}

		@Override
		public void onInviteInvalidated( final String invireID )
		{

		}

		@Override
		public void onNewInvite( final String invireID )
		{

		}

		@Override
		public void onFeedUpdate( final String groupID )
		{

		}

		@Override
		public void onNewMessage( final String messageID )
		{

		}

		@Override
		public void onUpdateMessage( final String messageID )
		{

		}

		@Override
		public void onDeleteMessage( final String messageID )
		{

		}

		@Override
		public void onFavoriteAdded( final String userId )
		{

		}

		@Override
		public void onFavoriteRemoved( final String userId )
		{

		}

		@Override
		public void onGroupLeaderboardUpdated( final String groupId )
		{

		}

		@Override
		public void onLoyalityItemCreated( final String itemID )
		{

		}
	}
}
