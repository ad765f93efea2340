/*
 * Keeps groups, users and contacts as JSON text in three SQLite tables, one row per object id, and
 * rebuilds the model objects from that text on read. The constructor opens the database, which
 * creates the tables through onCreate on first use, and the two cached handles then serve every
 * query and write. Every public method is synchronized on this instance, so reads, single stores,
 * batch stores and deletes on one instance never overlap. Most failures are logged and turned into
 * null, false or a shorter list rather than thrown to the caller.
 */
package de.norrebex.joinr.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.utils.Logr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * this is direct access to the offline cache database.
 */

public class OfflineCacheDatabase extends SQLiteOpenHelper implements OfflineCacheKeys
{
	private final String DEBUG_LOG_TAG = "OFFLINE_CACHE_DB";

	/**
	 * Both handles are opened once in the constructor and reused by every method below.
	 */
	private SQLiteDatabase database_read;
	private SQLiteDatabase database_write;

	public OfflineCacheDatabase( Context pContext )
	{
		super( pContext, DATABASE_NAME, null, DATABASE_VERSION );
		// Opening the database here creates or upgrades the file, so onCreate, onUpgrade or
		// onDowngrade runs during construction, on the caller's thread.
		database_read = this.getReadableDatabase();
		database_write = this.getWritableDatabase();
	}

	@Override
	public void onCreate( SQLiteDatabase pDatabase )
	{
		// The statements use CREATE TABLE IF NOT EXISTS, so clearOfflineCache and onUpgrade can
		// call this again after dropping the tables.
		pDatabase.execSQL( SQL_CREATE_TABLE_GROUPS );
		pDatabase.execSQL( SQL_CREATE_TABLE_USERS );
		pDatabase.execSQL( SQL_CREATE_TABLE_CONTACTS );
	}

	@Override
	public void onUpgrade( SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion )
	{
		// Any version change drops all three tables and recreates them empty, so no cached object
		// survives a change of DATABASE_VERSION and no rows are migrated.
		pDatabase.execSQL( SQL_DROP_TABLE_GROUPS );
		pDatabase.execSQL( SQL_DROP_TABLE_USERS );
		pDatabase.execSQL( SQL_DROP_TABLE_CONTACTS );
		onCreate( pDatabase );
	}

	@Override
	public void onDowngrade( SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion )
	{
		// Downgrades take the same drop-and-recreate path; SQLiteOpenHelper's default onDowngrade
		// would throw instead.
		onUpgrade( pDatabase, pOldVersion, pNewVersion );
	}

	// fetching individual cached objects

	public synchronized Group fetchGroupFromCache( String pId )
	{
		Group group = null;
		// The id is bound through the ? placeholder. Only the first matching row is read; the
		// result stays null when no row matches, the JSON fails to parse, or reading throws.
		Cursor cursor = database_read.query( TABLE_NAME_GROUPS, new String[]{ COLUMN_OBJECT_JSON }, COLUMN_OBJECT_ID + " = ?", new String[]{ pId }, null, null, null );
		if ( cursor != null )
		{
			try
			{
				if ( cursor.moveToFirst() )
				{
					String groupJSON = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_OBJECT_JSON ) );
					group = new Group( new JSONObject( groupJSON ) );
				}
			}
			catch ( Exception pException )
			{
				Logr.e( DEBUG_LOG_TAG, "error fetching group object: " + pException.getLocalizedMessage() );
			}
			// Close runs after the catch, so a parse failure still releases the cursor.
			cursor.close();
		}
		return group;
	}

	public synchronized User fetchUserFromCache( String pId )
	{
		User user = null;
		// Same lookup and null cases as fetchGroupFromCache, against the users table.
		Cursor cursor = database_read.query( TABLE_NAME_USERS, new String[]{ COLUMN_OBJECT_JSON }, COLUMN_OBJECT_ID + " = ?", new String[]{ pId }, null, null, null );
		if ( cursor != null )
		{
			try
			{
				if ( cursor.moveToFirst() )
				{
					String userJSON = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_OBJECT_JSON ) );
					user = new User( new JSONObject( userJSON ) );
				}
			}
			catch ( Exception pException )
			{
				Logr.e( DEBUG_LOG_TAG, "error fetching user object: " + pException.getLocalizedMessage() );
			}
			cursor.close();
		}
		return user;
	}

	public synchronized Contact fetchContactFromCache( String pId )
	{
		Contact contact = null;
		// Same lookup and null cases as fetchGroupFromCache, against the contacts table.
		Cursor cursor = database_read.query( TABLE_NAME_CONTACTS, new String[]{ COLUMN_OBJECT_JSON }, COLUMN_OBJECT_ID + " = ?", new String[]{ pId }, null, null, null );
		if ( cursor != null )
		{
			try
			{
				if ( cursor.moveToFirst() )
				{
					String contactJSON = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_OBJECT_JSON ) );
					contact = new Contact( new JSONObject( contactJSON ) );
				}
			}
			catch ( Exception pException )
			{
				Logr.e( DEBUG_LOG_TAG, "error fetching contact object: " + pException.getLocalizedMessage() );
			}
			cursor.close();
		}
		return contact;
	}

	// storing a single cached object

	public synchronized boolean storeGroupObject( @NonNull Group pGroup )
	{
		boolean success = false;
		SQLiteDatabase db = database_write;
		ContentValues values = new ContentValues();
		values.put( COLUMN_OBJECT_ID, pGroup.getId() );
		// getId and toJSONObject run before the try, so an exception from them reaches the caller
		// instead of returning false.
		values.put( COLUMN_OBJECT_JSON, pGroup.toJSONObject().toString() );
		try
		{
			// update, insert if no row was updated
			success = db.updateWithOnConflict( TABLE_NAME_GROUPS, values, COLUMN_OBJECT_ID + " = ?", new String[]{ pGroup.getId() }, SQLiteDatabase.CONFLICT_REPLACE ) > 0;
			// Zero updated rows means the id is not cached yet, so a new row is inserted; insert
			// returns the new row id or -1 on failure, hence >= 0. Example: storing id "g1" the
			// first time updates 0 rows and inserts row 5, giving true; storing "g1" again updates
			// row 5 instead of adding a second row.
			if ( !success )
			{
				success = db.insert( TABLE_NAME_GROUPS, "null", values ) >= 0;
			}
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error storing group object " + pGroup.getId() + " " + pGroup.getTitle() );
		}
		return success;
	}

	public synchronized boolean storeUserObject( @NonNull User pUser )
	{
		boolean success = false;
		SQLiteDatabase db = database_write;
		ContentValues values = new ContentValues();
		values.put( COLUMN_OBJECT_ID, pUser.getId() );
		values.put( COLUMN_OBJECT_JSON, pUser.toJSONObject().toString() );
		try
		{
			// update, insert if no row was updated
			success = db.updateWithOnConflict( TABLE_NAME_USERS, values, COLUMN_OBJECT_ID + " = ?", new String[]{ pUser.getId() }, SQLiteDatabase.CONFLICT_REPLACE ) > 0;
			// Same update-then-insert rule as storeGroupObject, on the users table.
			if ( !success )
			{
				success = db.insert( TABLE_NAME_USERS, "null", values ) >= 0;
			}
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error storing user object " + pUser.getId() + " " + pUser.getDisplayname() );
		}
		return success;
	}

	public synchronized boolean storeContactObject( @NonNull Contact pContact )
	{
		boolean success = false;
		SQLiteDatabase db = database_write;
		ContentValues values = new ContentValues();
		values.put( COLUMN_OBJECT_ID, pContact.getId() );
		values.put( COLUMN_OBJECT_JSON, pContact.toJSONObject().toString() );
		try
		{
			// update, insert if no row was updated
			success = db.updateWithOnConflict( TABLE_NAME_CONTACTS, values, COLUMN_OBJECT_ID + " = ?", new String[]{ pContact.getId() }, SQLiteDatabase.CONFLICT_REPLACE ) > 0;
			// Same update-then-insert rule as storeGroupObject, on the contacts table.
			if ( !success )
			{
				success = db.insert( TABLE_NAME_CONTACTS, "null", values ) >= 0;
			}
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error storing contact object " + pContact.getId() + " " + pContact.getDisplayname() );
		}
		return success;
	}

	// fetching all objects

	public synchronized List<Group> getAllStoredGroups()
	{
		List<Group> groups = new ArrayList<>();
		SQLiteDatabase db = database_read;
		// A null selection reads every row in the table.
		Cursor cursor = db.query( TABLE_NAME_GROUPS, new String[]{ COLUMN_OBJECT_JSON }, null, null, null, null, null );
		if ( cursor != null )
		{
			try
			{
				while ( cursor.moveToNext() )
				{
					String groupJSON = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_OBJECT_JSON ) );
					// Parsing has its own try, so one unparsable row is logged and skipped while
					// the others are still returned; three rows with a bad middle one give a list
					// of two.
					try
					{
						groups.add( new Group( new JSONObject( groupJSON ) ) );
					}
					catch ( Exception pException )
					{
						Logr.e( DEBUG_LOG_TAG, "error parsing json " + pException.getLocalizedMessage() );
					}
				}
			}
			catch ( Exception pException )
			{
				// A failure while moving or reading the cursor ends the loop; objects parsed
				// before it are still returned.
				Logr.e( DEBUG_LOG_TAG, "error reading data " + pException.getLocalizedMessage() );
			}
			cursor.close();
		}
		return groups;
	}

	public synchronized List<User> getAllStoredUsers()
	{
		List<User> users = new ArrayList<>();
		SQLiteDatabase db = database_read;
		Cursor cursor = db.query( TABLE_NAME_USERS, new String[]{ COLUMN_OBJECT_JSON }, null, null, null, null, null );
		if ( cursor != null )
		{
			try
			{
				while ( cursor.moveToNext() )
				{
					String userJSON = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_OBJECT_JSON ) );
					try
					{
						users.add( new User( new JSONObject( userJSON ) ) );
					}
					catch ( Exception pException )
					{
						Logr.e( DEBUG_LOG_TAG, "error parsing json " + pException.getLocalizedMessage() );
					}
				}
			}
			catch ( Exception pException )
			{
				Logr.e( DEBUG_LOG_TAG, "error reading data " + pException.getLocalizedMessage() );
			}
			cursor.close();
		}
		return users;
	}

	@NonNull
	public synchronized List<Contact> getAllStoredContactsWithTypes( Contact.Type... pContactTypes )
	{
		List<Contact> contacts = new ArrayList<>();
		SQLiteDatabase db = database_read;
		Cursor cursor = db.query( TABLE_NAME_CONTACTS, new String[]{ COLUMN_OBJECT_JSON }, null, null, null, null, null );
		if ( cursor != null )
		{
			try
			{
				while ( cursor.moveToNext() )
				{
					String contactJSON = cursor.getString( cursor.getColumnIndexOrThrow( COLUMN_OBJECT_JSON ) );
					try
					{
						Contact contact = new Contact( new JSONObject( contactJSON ) );
						// A contact is kept if its type equals any of the given types; the break
						// stops it being added twice when a type is passed twice. Example: types
						// {A, B} and a contact of type B gives one entry. With no types passed the
						// array is empty, so the result is an empty list.
						for ( Contact.Type type : pContactTypes )
						{
							if ( contact.getType() == type )
							{
								contacts.add( contact );
								break;
							}
						}
					}
					catch ( Exception pException )
					{
						Logr.e( DEBUG_LOG_TAG, "error parsing json " + pException.getLocalizedMessage() );
					}
				}
			}
			catch ( Exception pException )
			{
				Logr.e( DEBUG_LOG_TAG, "error reading data " + pException.getLocalizedMessage() );
			}
			cursor.close();
		}
		return contacts;
	}


	// storing all cached objects

	public synchronized boolean storeGroupObjects( @NonNull List<Group> pGroups )
	{
		boolean success = true;
		SQLiteDatabase db = database_write;
		// The whole batch is written inside one transaction, which endTransaction commits only if
		// setTransactionSuccessful was reached.
		db.beginTransaction();
		try
		{
			for ( Group group : pGroups )
			{
				ContentValues values = new ContentValues();
				values.put( COLUMN_OBJECT_ID, group.getId() );
				// These calls sit outside the per-item try, so an exception here goes to the outer
				// catch, skips setTransactionSuccessful and rolls back every row of the batch,
				// returning false.
				values.put( COLUMN_OBJECT_JSON, group.toJSONObject().toString() );
				boolean groupSuccess = false;
				try
				{
					groupSuccess = db.updateWithOnConflict( TABLE_NAME_GROUPS, values, COLUMN_OBJECT_ID + " = ?", new String[]{ group.getId() }, SQLiteDatabase.CONFLICT_REPLACE ) > 0;
					if ( !groupSuccess )
					{
						// AUTOINCREMENT row ids start at 1, so any stored row yields a positive id
						// and -1 signals a failed insert.
						groupSuccess = db.insert( TABLE_NAME_GROUPS, "null", values ) > 0;
					}
				}
				catch ( Exception pException )
				{
					Logr.e( DEBUG_LOG_TAG, "error storing group object " + group.getId() + " " + group.getTitle() );
				}
				// A failed item only turns the result false; the transaction is still marked
				// successful, so the other items are kept. Example: three groups where the second
				// fails commit the first and third and return false. An empty list writes nothing
				// and returns true.
				success = success && groupSuccess;
			}
			db.setTransactionSuccessful();
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error inserting group objects into database" );
			success = false;
		}
		// Placed after the catch so the transaction is always closed, whether it commits or rolls
		// back.
		db.endTransaction();
		return success;
	}

	public synchronized boolean storeUserObjects( @NonNull List<User> pUsers )
	{
		boolean success = true;
		SQLiteDatabase db = database_write;
		// Same per-item and rollback rules as storeGroupObjects, on the users table.
		db.beginTransaction();
		try
		{
			for ( User user : pUsers )
			{
				ContentValues values = new ContentValues();
				values.put( COLUMN_OBJECT_ID, user.getId() );
				values.put( COLUMN_OBJECT_JSON, user.toJSONObject().toString() );
				boolean userSuccess = false;
				try
				{
					userSuccess = db.updateWithOnConflict( TABLE_NAME_USERS, values, COLUMN_OBJECT_ID + " = ?", new String[]{ user.getId() }, SQLiteDatabase.CONFLICT_REPLACE ) > 0;
					if ( !userSuccess )
					{
						userSuccess = db.insert( TABLE_NAME_USERS, "null", values ) > 0;
					}
				}
				catch ( Exception pException )
				{
					Logr.e( DEBUG_LOG_TAG, "error storing user object " + user.getId() + " " + user.getDisplayname() );
				}
				success = success && userSuccess;
			}
			db.setTransactionSuccessful();
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error inserting user objects into database" );
			success = false;
		}
		db.endTransaction();
		return success;
	}

	public synchronized boolean storeContactObjects( @NonNull List<Contact> pContacts )
	{
		boolean success = true;
		SQLiteDatabase db = database_write;
		// Same per-item and rollback rules as storeGroupObjects, on the contacts table.
		db.beginTransaction();
		try
		{
			for ( Contact contact : pContacts )
			{
				ContentValues values = new ContentValues();
				values.put( COLUMN_OBJECT_ID, contact.getId() );
				values.put( COLUMN_OBJECT_JSON, contact.toJSONObject().toString() );
				boolean contactSuccess = false;
				try
				{
					contactSuccess = db.updateWithOnConflict( TABLE_NAME_CONTACTS, values, COLUMN_OBJECT_ID + " = ?", new String[]{ contact.getId() }, SQLiteDatabase.CONFLICT_REPLACE ) > 0;
					if ( !contactSuccess )
					{
						contactSuccess = db.insert( TABLE_NAME_CONTACTS, "null", values ) > 0;
					}
				}
				catch ( Exception pException )
				{
					Logr.e( DEBUG_LOG_TAG, "error storing contact object " + contact.getId() + " " + contact.getDisplayname() );
				}
				success = success && contactSuccess;
			}
			db.setTransactionSuccessful();
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error inserting contact objects into database" );
			success = false;
		}
		db.endTransaction();
		return success;
	}

	// deleting single objects from cache

	public synchronized boolean deleteStoredGroup( String pGroupID )
	{
		boolean success = false;
		SQLiteDatabase db = database_write;
		try
		{
			// True only if at least one row matched the id; an unknown id returns false.
			success = db.delete( TABLE_NAME_GROUPS, COLUMN_OBJECT_ID + " = ?", new String[]{ pGroupID } ) > 0;
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error deleting group " + pGroupID + " - " + pException.getLocalizedMessage() );
		}
		return success;
	}

	public synchronized boolean deleteStoredUser( String pUserID )
	{
		boolean success = false;
		SQLiteDatabase db = database_write;
		try
		{
			success = db.delete( TABLE_NAME_USERS, COLUMN_OBJECT_ID + " = ?", new String[]{ pUserID } ) > 0;
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error deleting user " + pUserID + " - " + pException.getLocalizedMessage() );
		}
		return success;
	}

	public synchronized boolean deleteStoredContact( String pContactID )
	{
		boolean success = false;
		SQLiteDatabase db = database_write;
		try
		{
			success = db.delete( TABLE_NAME_CONTACTS, COLUMN_OBJECT_ID + " = ?", new String[]{ pContactID } ) > 0;
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error deleting contact " + pContactID + " - " + pException.getLocalizedMessage() );
		}
		return success;
	}

	// deleting object classes from cache

	public synchronized void deleteStoredGroups()
	{
		SQLiteDatabase db = database_write;
		try
		{
			// A null where clause deletes every row but keeps the table; errors are only logged,
			// so the caller cannot tell whether rows were removed.
			db.delete( TABLE_NAME_GROUPS, null, null );
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error deleting groups " + pException.getLocalizedMessage() );
		}
	}

	public synchronized void deleteStoredUsers()
	{
		SQLiteDatabase db = database_write;
		try
		{
			db.delete( TABLE_NAME_USERS, null, null );
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error deleting users " + pException.getLocalizedMessage() );
		}
	}

	public synchronized void deleteStoredContacts()
	{
		SQLiteDatabase db = database_write;
		try
		{
			db.delete( TABLE_NAME_CONTACTS, null, null );
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error deleting contacts " + pException.getLocalizedMessage() );
		}
	}

	// full cache clear

	public synchronized void clearOfflineCache()
	{
		SQLiteDatabase db = database_write;
		try
		{
			// Unlike the deleteStored methods, this drops and recreates the tables. An exception
			// partway is only logged and skips the rest, e.g. if dropping the users table fails,
			// the contacts table is kept and onCreate does not run.
			db.execSQL( SQL_DROP_TABLE_GROUPS );
			db.execSQL( SQL_DROP_TABLE_USERS );
			db.execSQL( SQL_DROP_TABLE_CONTACTS );
			onCreate( db );
		}
		catch ( Exception pException )
		{
			Logr.e( DEBUG_LOG_TAG, "error dropping tables " + pException.getLocalizedMessage() );
		}
	}
}
