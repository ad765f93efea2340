/*
 * Reads the device's contact e-mail addresses and phone numbers together once READ_CONTACTS is
 * granted. They are combined into one AddressBookResult, which is cached in ContactService.Cache
 * and passed to the caller's callback. Without the permission, the callback's error method is
 * called immediately.
 */
package de.norrebex.joinr.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import de.norrebex.joinr.contacts.models.AddressBookResult;
import de.norrebex.joinr.services.ContactService;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.RxUtils;

import io.reactivex.Observable;

public class ContactsHandler
{
	private static final String TAG = "CONTACTS_HANDLER";

	/**
	 * Prüft, ob die Berechtigung zum Lesen der Kontakte vorliegt
	 *
	 * @param context Kontext
	 * @return Berechtigung vorhanden
	 */
	@SuppressWarnings ( "WeakerAccess" )
	public static boolean hasPermissionsGranted( Context context )
	{
		return ContextCompat.checkSelfPermission( context, Manifest.permission.READ_CONTACTS ) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Lädt alle Telefonnummern und E-Mail-Adressen.
	 *
	 * @param context       Kontext
	 * @param addressBookCb Callback mit {@link AddressBookResult}
	 */
	public static void getEmailsAndPhones( Context context, @NonNull final ContactService.AddressBookCallback addressBookCb )
	{
		if ( hasPermissionsGranted( context ) )
		{
			// zip pairs the first item of the e-mail stream with the first item of the phone
			// stream; an error in either stream goes to the error handler.
			Observable.zip(
					ContactService.getEmails( context ),
					ContactService.getPhones( context ),
					AddressBookResult::new )
					.compose( RxUtils.applySchedulers() )
					.subscribe
							(
									( result ) ->
									{
										// The cache is filled before success is called, so the
										// callback already finds the result stored.
										ContactService.Cache.setAddressBookResult( result );
										addressBookCb.success( result );
									},
									e ->
									{
										addressBookCb.error();
										Logr.d( TAG, e.toString() );
									}
							);
		}
		else
		{
			addressBookCb.error();
		}
	}
}
