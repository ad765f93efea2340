/*
 * Loads contacts from the Android contacts provider on an AsyncTask and hands the list to a
 * listener. doInBackground walks the contacts cursor and, for each contact ID, queries that
 * contact's phone and e-mail rows through getPhoneDataCursor and getEmailDataCursor. From these it
 * builds a PhoneContact, which is kept only if isValid returns true. onPreExecute and
 * onPostExecute bracket the work with timestamps, so the load time is logged before the listener
 * receives the result.
 */
package de.norrebex.joinr.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import de.norrebex.joinr.contacts.models.ContactEmailAddress;
import de.norrebex.joinr.contacts.models.ContactPhoneNumber;
import de.norrebex.joinr.contacts.models.PhoneContact;
import de.norrebex.joinr.utils.Logr;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhoneContactsHandler
{
	private static final String TAG = "CONTACTS_PHONE";

	public interface PhoneContactsListener
	{
		void onGetPhoneContacts( @NonNull List< PhoneContact > contacts );
	}

	public static void loadContacts( final Context context, final PhoneContactsListener listener )
	{
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
		// the default serial queue.
		new AsyncTask< Void, Void, List< PhoneContact > >()
		{
			// Set in onPreExecute and onPostExecute; getTimeConsumed reads both.
			Date start;
			Date end;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				start = new Date();
			}

			@Override
			protected void onPostExecute( List< PhoneContact > phoneContacts )
			{
				super.onPostExecute( phoneContacts );
				end = new Date();

				Logr.e( TAG, "loading " + phoneContacts.size() + " contacts took " + getTimeConsumed() );
				// A null listener is allowed; the contacts are then only counted in the log.
				if ( listener != null )
				{
					listener.onGetPhoneContacts( phoneContacts );
				}
			}

			public CharSequence getTimeConsumed()
			{
				try
				{
					// Converts milliseconds to seconds: a 1234 ms delta gives "1.234 seconds". If
					// either timestamp is missing, the exception path returns "unknown".
					long delta = end.getTime() - start.getTime();
					return String.format( Locale.getDefault(), "%.3f seconds", delta / 1000d );
				} catch ( Exception e )
				{
					return "unknown";
				}
			}

			@Override
			protected List< PhoneContact > doInBackground( Void... voids )
			{
				// The loop below stops on an empty cursor or once moveToNext passes the last row.
				List< PhoneContact > phoneContacts = new ArrayList<>();
				//Hole alle Kontakte
				Cursor cursor = getContactsCursor( context );

				//     Für jeden Kontakt ...
				while ( cursor.getCount() > 0 && cursor.moveToNext() )
				{
					// A failure on one contact, such as a missing column or a PhoneContact that
					// cannot be built, is logged and that contact is skipped, so one bad row does
					// not end the load.
					try
					{
						//Hole ID und Name und Telefonnummer und E-Mail-Adresse
						String id = cursor.getString( cursor.getColumnIndexOrThrow( ContactsContract.Contacts._ID ) );
						String name = cursor.getString( cursor.getColumnIndexOrThrow( ContactsContract.Contacts.DISPLAY_NAME ) );
						Cursor phones =
								getPhoneDataCursor( context, id );
						Cursor email =
								getEmailDataCursor( context, id );

						PhoneContact phoneContact = new PhoneContact(
								name,
								id,
								ContactPhoneNumber.fromCursor( phones ),
								ContactEmailAddress.fromCursor( email ) );

						if ( phoneContact.isValid() )
							phoneContacts.add( phoneContact );

					} catch ( Exception e )
					{
						Logr.e( TAG, "error: " + e.getMessage() );
					}
				}
				//Vergiss nicht den Cursor zu schließen
				cursor.close();
				return phoneContacts;
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	private static Cursor getContactsCursor( Context context )
	{
		return context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[]{
						ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME
				},
				null,
				null,
				null );
	}

	/**
	 * The contactId is bound to the "?" placeholder, so only that contact's rows are returned,
	 * with their number and type columns.
	 */
	private static Cursor getPhoneDataCursor( Context context, String contactId )
	{
		return context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				new String[]{ contactId },
				null );
	}

	private static Cursor getEmailDataCursor( Context context, String contactId )
	{
		return context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{
						ContactsContract.CommonDataKinds.Email.ADDRESS,
						ContactsContract.CommonDataKinds.Email.TYPE },
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
				new String[]{ contactId },
				null );
	}
}
