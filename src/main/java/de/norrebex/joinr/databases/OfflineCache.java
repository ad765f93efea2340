package de.norrebex.joinr.databases;

import android.content.Context;
import android.support.annotation.NonNull;

import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.utils.Logr;

import java.util.List;

/**
 * Front for the offline cache. Every call goes to the one OfflineCacheDatabase built by the first
 * getInstance call. Sync variants block the caller; Async variants start a new thread and drop the
 * result.
 */
public class OfflineCache
{
	private final String DEBUG_LOG_TAG = "OFFLINE_CACHE";

	private static OfflineCache msInstance;
	private Context mContext;
	private OfflineCacheDatabase mOfflineCacheDatabase;

	private OfflineCache( Context pContext )
	{
		mContext = pContext;
		mOfflineCacheDatabase = new OfflineCacheDatabase( mContext );
	}

	/**
	 * Only the first context opens the database. Later contexts just replace mContext, which this
	 * class never reads afterwards.
	 */
	public static OfflineCache getInstance( Context pContext )
	{
		if ( msInstance == null )
		{
			msInstance = new OfflineCache( pContext );
		}
		return msInstance.setContext( pContext );
	}

	private OfflineCache setContext( Context pContext )
	{
		mContext = pContext;
		return this;
	}

	/**
	 * Failures are logged, not thrown, so the caller cannot tell whether the tables were cleared.
	 */
	public void clearOfflineCache()
	{
		try
		{
			mOfflineCacheDatabase.clearOfflineCache();
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error clearing offline cache " + pException.getLocalizedMessage() );
		}
	}

	// fetching all offline cached objects

	public List<Group> fetchAllGroupObjects()
	{
		// Rows whose JSON fails to parse are left out, so the list can be shorter than the table.
		return mOfflineCacheDatabase.getAllStoredGroups();
	}

	/**
	 * As with groups, unparsable rows are skipped, and a read error returns what was read up to
	 * that point.
	 */
	public List<User> fetchAllUserObjects()
	{
		return mOfflineCacheDatabase.getAllStoredUsers();
	}

	/**
	 * Only contacts whose type is one of pContactTypes are returned. With no types the list is
	 * empty, never null.
	 */
	@NonNull
	public List<Contact> fetchContactsObjects( Contact.Type... pContactTypes )
	{
		return mOfflineCacheDatabase.getAllStoredContactsWithTypes( pContactTypes );
	}

	// fetching individual cached objects

	public Group fetchGroupObject( String pId )
	{
		// Null when no row has this id or its stored JSON cannot be turned back into a Group.
		return mOfflineCacheDatabase.fetchGroupFromCache( pId );
	}

	public User fetchUserObject( String pId )
	{
		return mOfflineCacheDatabase.fetchUserFromCache( pId );
	}

	public Contact fetchContactObject( String pId )
	{
		return mOfflineCacheDatabase.fetchContactFromCache( pId );
	}

	// storing lists of objects

	/**
	 * will erase the existing offline cache and store all new objects provided in this list.<br />
	 * <b>RUNS SYNCHRONOUSLY</b>
	 * @param pGroups the list of groups to store into the offline cache.
	 * @return true is successful, false if not (check logcat errors)
	 */
	public boolean storeGroupObjectsSync( List<Group> pGroups )
	{
		return storeGroupObjectsSync( pGroups, true );
	}

	/**
	 * <b>RUNS SYNCHRONOUSLY</b>
	 * @param pGroups the list of groups to store into the offline cache.
	 * @param pInitializeFirst pass true if you want the current offline cache to be ereased before storing new groups.
	 * @return true is successful, false if not (check logcat errors)
	 */
	public synchronized boolean storeGroupObjectsSync( List<Group> pGroups, boolean pInitializeFirst )
	{
		// The erase runs outside the store's transaction. If the store then rolls back, the groups
		// table stays empty rather than restored.
		if ( pInitializeFirst )
		{
			mOfflineCacheDatabase.deleteStoredGroups();
		}
		return mOfflineCacheDatabase.storeGroupObjects( pGroups );
	}

	/**
	 * will erase the existing offline cache and store all new objects provided in this list.<br />
	 * <b>RUNS ASYNCHRONOUSLY</b>
	 * @param pGroups the list of groups to store into the offline cache.
	 */
	public void storeGroupObjectsAsync( List<Group> pGroups )
	{
		storeGroupObjectsAsync( pGroups, true );
	}

	/**
	 * <b>RUNS ASYNCHRONOUSLY</b>
	 * @param pGroups the list of groups to store into the offline cache.
	 * @param pInitializeFirst pass true if you want the current offline cache to be ereased before storing new groups.
	 */
	public void storeGroupObjectsAsync( List<Group> pGroups, boolean pInitializeFirst )
	{
		// Returns before anything is written, so a fetch right after may still see old data. The
		// erase and store run together under this object's lock, so two such calls do not
		// interleave. Two quick calls may still run in either order.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				synchronized ( OfflineCache.this )
				{
					if ( pInitializeFirst )
					{
						mOfflineCacheDatabase.deleteStoredGroups();
					}
					mOfflineCacheDatabase.storeGroupObjects( pGroups );
				}
			}
		} ).start();
	}

	/**
	 * will erase the existing offline cache and store all new objects provided in this list.<br />
	 * <b>RUNS SYNCHRONOUSLY</b>
	 * @param pUsers the list of users to store into the offline cache.
	 * @return true is successful, false if not (check logcat errors)
	 */
	public boolean storeUserObjectsSync( List<User> pUsers )
	{
		return storeUserObjectsSync( pUsers, true );
	}

	/**
	 * <b>RUNS SYNCHRONOUSLY</b>
	 * @param pUsers the list of users to store into the offline cache.
	 * @param pInitializeFirst pass true if you want the current offline cache to be ereased before storing new users.
	 * @return true is successful, false if not (check logcat errors)
	 */
	public synchronized boolean storeUserObjectsSync( List<User> pUsers, boolean pInitializeFirst )
	{
		if ( pInitializeFirst )
		{
			mOfflineCacheDatabase.deleteStoredUsers();
		}
		return mOfflineCacheDatabase.storeUserObjects( pUsers );
	}

	/**
	 * will erase the existing offline cache and store all new objects provided in this list.<br />
	 * <b>RUNS ASYNCHRONOUSLY</b>
	 * @param pUsers the list of users to store into the offline cache.
	 */
	public void storeUserObjectsAsync( List<User> pUsers )
	{
		storeUserObjectsAsync( pUsers, true );
	}

	/**
	 * <b>RUNS ASYNCHRONOUSLY</b>
	 * @param pUsers the list of users to store into the offline cache.
	 * @param pInitializeFirst pass true if you want the current offline cache to be ereased before storing new users.
	 */
	public void storeUserObjectsAsync( List<User> pUsers, boolean pInitializeFirst )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( pInitializeFirst )
				{
					mOfflineCacheDatabase.deleteStoredUsers();
				}
				mOfflineCacheDatabase.storeUserObjects( pUsers );
			}
		} ).start();
	}

	/**
	 * Erases all stored contacts before storing pContacts, as the group and user variants do.
	 */
	public boolean storeContactObjectsSync( List<Contact> pContacts )
	{
		return storeContactObjectsSync( pContacts, true );
	}

	/**
	 * The erase is not part of the store's transaction; a rolled-back store leaves the contacts
	 * table empty.
	 */
	public synchronized boolean storeContactObjectsSync( List<Contact> pContacts, boolean pInitializeFirst )
	{
		if ( pInitializeFirst )
		{
			mOfflineCacheDatabase.deleteStoredContacts();
		}
		return mOfflineCacheDatabase.storeContactObjects( pContacts );
	}

	public void storeContactObjectsAsync( List<Contact> pContacts )
	{
		storeContactObjectsAsync( pContacts, true );
	}

	/**
	 * One new thread per call, as in storeGroupObjectsAsync; the boolean result is dropped and
	 * failures only reach the log.
	 */
	public void storeContactObjectsAsync( List<Contact> pContacts, boolean pInitializeFirst )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( pInitializeFirst )
				{
					mOfflineCacheDatabase.deleteStoredContacts();
				}
				mOfflineCacheDatabase.storeContactObjects( pContacts );
			}
		} ).start();
	}

	// storing a single cached object

	public boolean storeGroupObjectSync( Group pGroup )
	{
		// Upserts by id and leaves all other stored groups untouched.
		return mOfflineCacheDatabase.storeGroupObject( pGroup );
	}

	/**
	 * The result is discarded, so a failed store shows up only in the log.
	 */
	public void storeGroupObjectAsync( Group pGroup )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				mOfflineCacheDatabase.storeGroupObject( pGroup );
			}
		} ).start();
	}

	public boolean storeUserObjectSync( User pUser )
	{
		return mOfflineCacheDatabase.storeUserObject( pUser );
	}

	public void storeUserObjectAsync( User pUser )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				mOfflineCacheDatabase.storeUserObject( pUser );
			}
		} ).start();
	}

	public boolean storeContactObjectSync( Contact pContact )
	{
		return mOfflineCacheDatabase.storeContactObject( pContact );
	}

	public void storeContactObjectAsync( Contact pContact )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				mOfflineCacheDatabase.storeContactObject( pContact );
			}
		} ).start();
	}

	// deleting individual objects from cache

	/**
	 * deletes a specific group from the cache.
	 * @param pGroupID id of the group to be deleted
	 * @return true if all good, false otherwise
	 */
	public boolean deleteStoredGroup( String pGroupID )
	{
		return mOfflineCacheDatabase.deleteStoredGroup( pGroupID );
	}

	/**
	 * deletes a specific user from the cache.
	 * @param pUserID id of the user to be deleted
	 * @return true if all good, false otherwise
	 */
	public boolean deleteStoredUser( String pUserID )
	{
		return mOfflineCacheDatabase.deleteStoredUser( pUserID );
	}

	/**
	 * deletes a specific contact from the cache.
	 * @param pContactID id of the contact to be deleted
	 * @return true if all good, false otherwise
	 */
	public boolean deleteStoredContact( String pContactID )
	{
		return mOfflineCacheDatabase.deleteStoredContact( pContactID );
	}

	// deleting object classes from cache

	/**
	 * deletes all groups from the cache.
	 */
	public void deleteStoredGroups()
	{
		mOfflineCacheDatabase.deleteStoredGroups();
	}

	/**
	 * deletes all users from the cache.
	 */
	public void deleteStoredUsers()
	{
		mOfflineCacheDatabase.deleteStoredUsers();
	}

	/**
	 * deletes all contacts from the cache.
	 */
	public void deleteStoredContacts()
	{
		mOfflineCacheDatabase.deleteStoredContacts();
	}
}
