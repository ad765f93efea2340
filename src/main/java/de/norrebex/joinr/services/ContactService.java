/*
 * Watches the device contacts for changes and reads email addresses and phone numbers from them.
 * While the service is bound, a content observer on the contacts table sets a persistent flag in
 * shared preferences on every change; unbinding removes the observer. The static getEmails and
 * getPhones wrap contact queries in deferred observables, so the queries run only when subscribed.
 * Cache keeps the last address book result in memory and, together with the changed flag, tells
 * callers when it must be rebuilt.
 */
package de.norrebex.joinr.services;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import de.norrebex.joinr.contacts.models.AddressBookResult;
import de.norrebex.joinr.services.parents.BoundService;
import de.norrebex.joinr.utils.Logr;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ContactService extends BoundService {
	private static final String TAG = "ContactService";

	private boolean mContentObserverRegistered = false;
	private ServiceBinder mBinder;

	/**
	 * The no-argument Handler uses the looper of the thread that creates the service, so onChange
	 * runs there. The flag goes to preferences, so it outlives this service object.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Logr.d(TAG, "onChange");
			ContactsChanged.set(ContactService.this, true);
		}
	};

	public ContactService() {
		super();
		mBinder = new ServiceBinder();
	}

	public void init() {
		if (!isContentObserverRegistered()) {
			registerContentObserver();
		}
	}

	/**
	 * Registers only when READ_CONTACTS is granted, watching the contacts URI and its descendants.
	 * Without permission, nothing is registered and init tries again on its next call.
	 */
	private void registerContentObserver(){
		try {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
				mContentObserverRegistered = true;
			}
		} catch (Exception ignore){}
	}

	private void unregisterContentObserver() {
		try {
			getContentResolver().unregisterContentObserver(mObserver);
			mContentObserverRegistered = false;
		} catch (Exception ignore){}
	}

	private boolean isContentObserverRegistered() { return mContentObserverRegistered; }

	@Override
	protected BoundService.ServiceBinder<?> getServiceBinder() {
		return new BoundService.ServiceBinder<>();
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		registerContentObserver();
		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		unregisterContentObserver();
		return super.onUnbind(intent);
	}

	public class ServiceBinder extends Binder {
		public ContactService getService() {
			return ContactService.this;
		}
	}

	public static Observable<List<String>> getEmails(Context context) {
		return Observable.fromCallable(() -> {
			HashSet<String> hs_emails = new HashSet<>();

			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { ContactsContract.CommonDataKinds.Email._ID,
					ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Email.PHOTO_ID,
					ContactsContract.CommonDataKinds.Email.DATA,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID, };
			// Skips rows with an empty address. The order puts display names without an "@" first,
			// then sorts by name and by address ignoring case.
			String filter = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
			String order = "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";

			Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, filter, null, order);
			if (cur != null) {
				if (cur.moveToFirst()) {
					do {
						// Column 3 is DATA in the projection above, the address itself. The set
						// drops an address that appears under several contacts.
						String address = cur.getString(3);
						hs_emails.add(address);
					} while (cur.moveToNext());
				}
				cur.close();
			}

			return new ArrayList<>(hs_emails);
		});

	}


	public static Observable<List<String>> getPhones(Context context) {
		return Observable.fromCallable(() -> {
			List<String> contacts = new ArrayList<>();

			//get all raw phone numbers currently used
			Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

			if (phones != null) {

				// The cursor starts before the first row, so moveToNext visits every row, and an
				// empty result adds nothing.
				while (phones.moveToNext()) {
					String contactName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					contacts.add(contactName);
				}

				phones.close();
			}

			return contacts;
		}).flatMap(list -> Observable.fromIterable(list)
				.map(rawPhoneNumber -> {
					// Numbers without a country prefix are read as local to the default locale's
					// country. With country DE, the raw "030 123456" becomes "+4930123456". A
					// number that fails to parse stays empty, and the filter below drops it.
					String countryCode = Locale.getDefault().getCountry();
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					String normalizedPhoneNumber = "";
					try {
						PhoneNumber numberProto = phoneUtil.parse(rawPhoneNumber, countryCode);
						normalizedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
					} catch (Exception e) {
						//ignore
					}
					return normalizedPhoneNumber;
				})
				.filter(number -> !TextUtils.isEmpty(number))
				.toList()
				.toObservable()
		);
	}

	public static class Cache {

		private static AddressBookResult sAddressBookResult;

		/**
		 * A refresh is needed when nothing is cached yet or the observer has flagged a contact
		 * change that no caller has reset.
		 */
		public static boolean isNeedRefreshEmailsAndPhones(Context context) {
			return sAddressBookResult == null || ContactService.ContactsChanged.get(context);
		}

		public static void setAddressBookResult(AddressBookResult addressBookResult) {
			sAddressBookResult = addressBookResult;
		}

		@Nullable
		public static AddressBookResult getAddressBookResult() {
			return sAddressBookResult;
		}

		@NonNull
		public static List<String> getCachedEmailAddresses() {
			// Returns the cached list itself, or a new empty list when there is no result or no
			// emails, so callers never get null.
			return sAddressBookResult != null && sAddressBookResult.emails != null ? sAddressBookResult.emails : new ArrayList<>();
		}

		@NonNull
		public static List<String> getCachedPhoneNumbers() {
			return sAddressBookResult != null && sAddressBookResult.phones != null ? sAddressBookResult.phones : new ArrayList<>();
		}

	}

	/**
	 * Reports either a non-null address book result or a bare error.
	 */
	public interface AddressBookCallback {
		void success(@NonNull AddressBookResult addressBookResult);

		void error();
	}

	public static class ContactsChanged {
		private static final String PREFERENCES_NAME = "ContactsChanged";
		private static final String PREF_STRING = "KeyContactsChanged";

		private static SharedPreferences getPreferences(Context context) {
			// Mode 0 keeps the file private to the app. The flag reads false until it is first
			// written.
			return context.getSharedPreferences(PREFERENCES_NAME, 0);
		}

		public static void set(Context context, boolean value) {
			getPreferences(context).edit()
					.putBoolean(PREF_STRING, value)
					.apply();
		}

		public static boolean get(Context context) {
			return getPreferences(context).getBoolean(PREF_STRING, false);
		}

	}

}
