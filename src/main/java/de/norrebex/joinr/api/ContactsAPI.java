package de.norrebex.joinr.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import de.norrebex.joinr.adapters.models.ContactAdapterItemBase;
import de.norrebex.joinr.adapters.models.ContactAdapterItemContact;
import de.norrebex.joinr.adapters.models.ContactAdapterItemHeadline;
import de.norrebex.joinr.adapters.models.ContactAdapterItemPhone;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener2;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.contacts.PhoneContactsHandler;
import de.norrebex.joinr.contacts.models.PhoneContact;
import de.norrebex.joinr.databases.OfflineCache;
import de.norrebex.joinr.services.ContactService;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Api methods for contacts
 */
@SuppressWarnings({"unchecked", "WeakerAccess"})
public class ContactsAPI implements ApiConstantsInterface {

    /**
     * api methods for contacts/...
     */

    /**
     * Get own contacts incl. social contacts (facebook, twitter).
     * - {onSuccess} returns a list of {@link de.norrebex.joinr.api.models.Contact}s
     * - {onFailure} returns an {@link ApiErrorType}
     *
     * @param callback     {@link API.ContactsGetContactsCallback}
     */
    public static void requestContactsGetContacts(String accessToken, API.ContactsGetContactsCallback callback) {
        requestContactsGetContacts(accessToken, callback, true);
    }

    /**
     * Get own contacts incl. social contacts (facebook, twitter).
     * - {onSuccess} returns a list of {@link de.norrebex.joinr.api.models.Contact}s
     * - {onFailure} returns an {@link ApiErrorType}
     *
     * @param callback     {@link API.ContactsGetContactsCallback}
     * @param fromCache    if this flag is set, cached contacts are returned if there are any;
     *                     otherwise the contact list is requested from the api.
     */
    public static void requestContactsGetContacts(String accessToken, API.ContactsGetContactsCallback callback, boolean fromCache) {
        requestContactsGetContacts(accessToken, callback, fromCache, false, false, false, null, null);
    }

    // Central entry for the contact list. With fromCache or forceCache, cached contacts of every
    // type except PHONE are returned without a request if any exist. With forceCache the network
    // is never used, even when the cache is empty. The address-book sync runs afterwards only when
    // both emails and phones are non-null. Every callback is delivered on the UI thread.
    public static void requestContactsGetContacts(final String accessToken, final API.ContactsGetContactsCallback callback, final boolean fromCache, final boolean forceCache, final boolean loadAddressBookFromCache, final boolean forceCacheAddressBook, final List<String> emails, final List<String> phones) {
        // A null callback makes the call a no-op: nothing is fetched or cached.
        if (callback == null)
            return;
        // Without an application context the cache cannot be opened. Plain fromCache then falls
        // through to the network, while forceCache fails below.
        if (JoinrApp.getContext() != null && (fromCache || forceCache)) {
            // The cache is read only off the UI thread. From the UI thread, the same call with
            // identical arguments is reposted to a worker and this invocation ends.
            if (API.ApiThreadManager.isUiThread()) {
                API.ApiThreadManager.getInstance().runOnWorkerThread(() -> requestContactsGetContacts(accessToken, callback, fromCache, forceCache, loadAddressBookFromCache, forceCacheAddressBook, emails, phones));
                return;
            } else {
                List<Contact> cachedContacts = OfflineCache.getInstance(JoinrApp.getContext()).fetchContactsObjects(Contact.Type.getTypesWithoutPHONE());
                // An empty cache counts as a miss unless forceCache is set. In that case an empty
                // list is delivered, or used as the target of the address-book merge.
                if (cachedContacts.size() > 0 || forceCache) {
                    if (emails != null && phones != null) {
                        // cachedContacts becomes the target list and receives the address-book
                        // contacts in place.
                        requestContactsLocalSyncContacts(accessToken, callback, loadAddressBookFromCache, forceCacheAddressBook, emails, phones, cachedContacts);
                    } else {
                        API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(cachedContacts));
                    }
                    return;
                }
            }
        } else if (forceCache) {
            API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(ApiErrorType.ERROR_UNKNOWN));
            return;
        }
        // Social parameters are best effort. Any exception, such as a missing Facebook token, no
        // Twitter session or an unexpected session type, is logged, and the request is sent
        // without them.
        final RequestObject request = new RequestObject("/contacts", accessToken);
        //add the social url params
        try {
            User u = SessionCompat.getCurrentUser();
            if (u != null && u.isValid() && !TextUtils.isEmpty(u.getProvider())) {
                // Any other provider adds no parameters.
                switch (u.getProvider()) {

                    case "facebook":
                        request.addGETParameter("facebook_token", AccessToken.getCurrentAccessToken().getToken());
                        break;

                    case "twitter":
                        TwitterSession session = (TwitterSession) Twitter.getSessionManager().getActiveSession();
                        TwitterAuthToken authToken = session.getAuthToken();
                        request.addGETParameter("twitter_token", authToken.token);
                        request.addGETParameter("twitter_secret", authToken.secret);
                        break;
                }
            }
        } catch (Exception e) {
            Logr.e("CONTACTSGETCONTACTS", "exception raised while added social data: " + e.getLocalizedMessage());
        }
        //get the contacts
        RequestBuilder.getInstance().jsonObjectRequest(request, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject object) {
                API.ApiThreadManager.getInstance().runOnWorkerThread(() -> {
                    try {
                        //parse the contacts
                        List<Contact> list = new ArrayList<>();
                        // Order matters here. Favorites are added first and are not checked for
                        // duplicates. Twitter and then Facebook entries are skipped when their id
                        // is already present. A user who is both a favorite and a Twitter contact
                        // therefore keeps Contact.Type.FAVORITE.
                        JSONArray array = API.getJSONArraySafe(object, "users");
                        for (int i = 0; i < array.length(); i++) {
                            Contact c = new Contact(array.getJSONObject(i), Contact.Type.FAVORITE);
                            // Contacts failing isValid are dropped without being reported.
                            if (c.isValid())
                                list.add(c);
                        }
                        array = API.getJSONArraySafe(object, "twitter");
                        for (int i = 0; i < array.length(); i++) {
                            Contact c = new Contact(array.getJSONObject(i), Contact.Type.TWITTER);
                            if (c.isValid() && !contactAlreadyInList(list, c))
                                list.add(c);
                        }
                        array = API.getJSONArraySafe(object, "facebook");
                        for (int i = 0; i < array.length(); i++) {
                            Contact c = new Contact(array.getJSONObject(i), Contact.Type.FACEBOOK);
                            if (c.isValid() && !contactAlreadyInList(list, c))
                                list.add(c);
                        }
                        // A failed cache write is ignored; the parsed list is still delivered.
                        try {
                            OfflineCache.getInstance(JoinrApp.getContext()).storeContactObjectsSync(list);
                        } catch (Exception ignored) {
                        }
                        //if we want to send address data too
                        if (emails != null && phones != null) {
                            requestContactsLocalSyncContacts(accessToken, callback, loadAddressBookFromCache, forceCacheAddressBook, emails, phones, list);
                        } else {
                            //on ui thread call callback with our contacts
                            API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(list));
                        }
                    } catch (Exception e) {
                        Logr.e("CONTACTSGETCONTACTS", "exception thrown: " + e.getLocalizedMessage());
                        // Calls this listener's own onFailure, so parse errors reach the caller as
                        // ERROR_UNKNOWN on the UI thread, like network errors.
                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType type, final int statusCode) {
                Logr.e("CONTACTSGETCONTACTS", "onFailure: " + type.toString() + " " + statusCode);
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(type);
                    }
                });
            }
        });
    }

    /**
     * sends address book emails and phone numbers to server and merges them into our contacts list.
     * merge will only happen, if the user-id does not already exist in our {@link List<Contact>}. We
     * will parse the result, check for an user already in contact list and merge the parsed contacts
     * into our contact list.
     *
     * @param accessToken           api token for authenticated api call (if needed) or null
     * @param canLoadFromCache      if true, will check the cached contacts first
     *                              and return them immediately
     * @param toAddList             a list of all favorite joinr/facebook/twitter contacts
     * @param emailAddressesList    a list of all emails from the address book
     * @param phoneNumbersList      a list of all phone numbers from the address book
     * @param callback              {@link API.ContactsGetContactsCallback}
     *                              <ul>
     *                              <li>{@code onSuccess} will return an {@link List<Contact>} containing
     *                              our combined contact list</li>
     *                              <li>{@code onFailure} will return in {@link ApiErrorType}</li>
     *                              </ul>
     */
    private static void requestContactsLocalSyncContacts(final String accessToken, final API.ContactsGetContactsCallback callback, final boolean canLoadFromCache, final boolean forceCache, final List<String> emailAddressesList, final List<String> phoneNumbersList, @NonNull final List<Contact> toAddList) {
        if (callback == null)
            return;
        // Same cache rules as requestContactsGetContacts, but applied to cached Contact.Type.PHONE
        // entries. Without an application context, plain cache use falls through to the network,
        // while forceCache fails at once.
        if (JoinrApp.getContext() != null && (canLoadFromCache || forceCache)) {
            if (API.ApiThreadManager.isUiThread()) {
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        requestContactsLocalSyncContacts(accessToken, callback, canLoadFromCache, forceCache, emailAddressesList, phoneNumbersList, toAddList);
                    }
                });
                return;
            } else {
                List<Contact> cachedContacts = OfflineCache.getInstance(JoinrApp.getContext()).fetchContactsObjects(Contact.Type.PHONE);
                if (cachedContacts.size() > 0 || forceCache) {
                    List<Contact> _listContacts = new ArrayList<>();
                    // Cached entries whose id is already in toAddList are left out, so such a user
                    // is listed once.
                    for (final Contact contact : cachedContacts) {
                        if (!contactAlreadyInList(toAddList, contact)) {
                            _listContacts.add(contact);
                        }
                    }
                    toAddList.addAll(_listContacts);
                    API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(toAddList));
                    return;
                }
            }
        } else if (forceCache) {
            API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(ApiErrorType.ERROR_UNKNOWN));
            return;
        }
        final RequestObject request = new RequestObject("/contacts/localsync", accessToken);
        try {
            // The casts require ArrayList instances. With any other List implementation they
            // throw, the error is logged, and the request is sent without the address data.
            request.addParameter("emails", (ArrayList<String>) emailAddressesList);
            request.addParameter("phone_numbers", (ArrayList<String>) phoneNumbersList);
        } catch (final Exception e) {
            Logr.e("LOCALSYNCCONTACTS", "exception raised while added social data: " + e.getLocalizedMessage());
        }
        Logr.e("LOCALSYNCCONTACTS", request.toString());
        RequestBuilder.getInstance().jsonArrayRequest(request, 1, new OnJsonArrayRequestListener2() {
            @Override
            public void onSuccess(JSONArray array) {
                //ContactsChanged flag set to false, after contacts successfully updated
                ContactService.ContactsChanged.set(JoinrApp.getInstance(), false);
                API.ApiThreadManager.getInstance().runOnWorkerThread(() -> {
                    try {
                        List<Contact> _listContacts = new ArrayList<>();
                        User currentUser = SessionCompat.getCurrentUser();
                        for (int i = 0; i < array.length(); i++) {
                            // If there is no valid current user, no address-book contact passes
                            // this check, and only toAddList is returned. The current user's own
                            // id is always excluded.
                            Contact c = new Contact(array.getJSONObject(i), Contact.Type.ADDRESSBOOK);
                            //user not in list or cached list, but not ourselves
                            if (c.isValid() && !contactAlreadyInList(toAddList, c)
                                    && currentUser != null
                                    && currentUser.isValid()
                                    && !currentUser.getId().equals(c.getId()))
                                _listContacts.add(c);
                        }
                        //add all parsed and checked contacts into the combined contact list
                        toAddList.addAll(_listContacts);
                        // toAddList has just been extended in place, so the caller's list object
                        // now holds the merged result. The whole merged list, favorites and social
                        // contacts included, is written to the cache. A failed write is ignored.
                        try {
                            OfflineCache.getInstance(JoinrApp.getContext()).storeContactObjectsSync(toAddList);
                        } catch (Exception ignored) {
                        }
                        //call method {@code onSuccess} on main thread and emit all successfully
                        //merged contact lists, favorites and address book
                        API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(toAddList));
                    } catch (Exception e) {
                        Logr.e("LOCALSYNCCONTACTS", "exception thrown: " + e.getLocalizedMessage());
                        // Routed through this listener's onFailure, so the caller sees
                        // ERROR_UNKNOWN on the UI thread.
                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType type, final int statusCode) {
                Logr.e("LOCALSYNCCONTACTS", "onFailure: " + type.toString() + " " + statusCode);
                API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(type));
            }
        });
    }

    /**
     * Checks if a user-id is already in a {@link List<Contact>}. We need this method because a
     * user in contact list may have more than one contact type, for example {@link Contact.Type#TWITTER}
     * and {@link Contact.Type#FACEBOOK}
     *
     * @param list     {@link List<Contact>} our contact list to check if user id already exists
     * @param c        {@link Contact} the user to be checked, if he exists in our contact list
     * @return {@code true} if user id already exists in contact list, {@code false} otherwise.
     */
    private static boolean contactAlreadyInList(List<Contact> list, Contact c) {
        // Matches by id only, whatever the contact type. A null list, null contact or null id
        // gives false. An exception thrown by a list element is swallowed and also gives false.
        try {
            if (list != null)
                for (Contact can : list) {
                    if (c != null && c.getId() != null && c.getId().equals(can.getId()))
                        return true;
                }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Get group contacts as {@link Contact}s.
     * <p>
     * - {onSuccess} returns a list of {@link Contact}s
     * - {onFailure} returns an {@link ApiErrorType}
     *
     * @param ownContacts our own contact list to ensure, that no user will be in the group contact list,
     *                    though he was in our own contact list already
     * @param callback    {@link API.ContactsGetContactsCallback}
     */
    public static void requestContactsGetGroupContacts(String accessToken, @Nullable final List<Contact> ownContacts, final API.ContactsGetContactsCallback callback) {
        requestContactsGetGroupContacts(accessToken, ownContacts, callback, true);
    }

    public static void requestContactsGetGroupContacts(String accessToken, @Nullable final List<Contact> ownContacts, final API.ContactsGetContactsCallback callback, boolean useCache) {
        requestContactsGetGroupContacts(accessToken, ownContacts, callback, useCache, false);
    }

    // Starts from a copy of ownContacts, so ownContacts itself is never modified. Each group owner
    // and member is appended as Contact.Type.GROUP, once per user id. The current user and anyone
    // already in ownContacts are skipped. The list passed to onSuccess therefore also contains
    // every entry of ownContacts.
    public static void requestContactsGetGroupContacts(String accessToken, @Nullable final List<Contact> ownContacts, final API.ContactsGetContactsCallback callback, boolean useCache, boolean ignoreError) {
        if (callback == null)
            return;
        // Captured by the group callback. After the call it is only modified on that callback's
        // worker thread.
        final List<Contact> contacts = new ArrayList<>();
        if (ownContacts != null)
            contacts.addAll(ownContacts);
        //get all groups
        GroupsAPI.requestGroupsGetAll(accessToken, new API.GroupCallback() {
            @Override
            public void onSuccess(final List<Group> groups) {
                API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
                    @Override
                    public void run() {
                        if (groups != null) {
                            for (Group group : groups) {
                                try {
                                    List<String> list = new ArrayList<>();
                                    // The owner comes before the members. An owner who is also
                                    // listed as a member is added once, because containsContact
                                    // already finds the first entry.
                                    if (!TextUtils.isEmpty(group.getOwnerId()))
                                        list.add(group.getOwnerId());
                                    if (group.getMembers() != null)
                                        list.addAll(group.getMembers().keySet());
                                    for (String key : list) {
                                        // A failing owner or member is skipped without aborting
                                        // the rest of the group or the other groups.
                                        try {
                                            if (!containsContact(key)) {
                                                if (key.equals(group.getOwnerId()))
                                                    contacts.add(new Contact(group.getOwner().toJSONObject(), Contact.Type.GROUP));
                                                else
                                                    contacts.add(new Contact(group.getMembers().get(key).getUser().toJSONObject(), Contact.Type.GROUP));
                                            }
                                        } catch (Exception ignore) {
                                        }
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        }
                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(contacts);
                            }
                        });
                    }
                });
            }

            /**
             * method to check if an user id already exists in the contact list
             * @param id a user id to check
             * @return {@code true} if id exists, {@code false} otherwise.
             */
            private boolean containsContact(String id) {
                // A null or empty id counts as absent. The current user's id counts as present, so
                // he is never added.
                if (TextUtils.isEmpty(id))
                    return false;
                //skip ourselves
                if ((!TextUtils.isEmpty(SessionCompat.getCurrentUserID()) && SessionCompat.getCurrentUserID().equals(id)))
                    return true;
                //check if user already in contacts
                boolean val = false;
                for (Contact contact : contacts) {
                    if (contact != null) {
                        try {
                            if (contact.getId() != null && contact.getId().equals(id)) {
                                val = true;
                                break;
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
                return val;
            }

            @Override
            public void onFailure(final ApiErrorType type) {
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //if we do not ignore the error, we send {onFailure}
                        if (!ignoreError) {
                            // With ignoreError set, a failed group request still ends in
                            // onSuccess. The result is then just the copy of ownContacts, which is
                            // empty when ownContacts was null.
                            callback.onFailure(type);
                        } else {
                            //otherwise we return the result anyway
                            callback.onSuccess(contacts);
                        }
                    }
                });
            }
        }, useCache);
    }

    // The methods here call onGetContacts and onFailure on the UI thread. The one exception is
    // requestContactsGetPhoneContactsItems, which calls onGetContacts on its calling thread.
    public interface ContactsGetContactItemsCallback {
        void onGetContacts(List<ContactAdapterItemBase> items);

        void onFailure(ApiErrorType errorType);
    }

    /**
     * method to get a clean {@link List<ContactAdapterItemBase>} from a {@link List<Contact>} for
     * listView in contact-overview
     *
     * @param contactList a list of {@link Contact}
     * @param callback    a {@link ContactsGetContactItemsCallback}
     */
    public static void getContactItemListFromContactObjects(@Nullable final List<Contact> contactList,
                                                            final ContactsGetContactItemsCallback callback) {
        if (callback == null)
            return;
        API.ApiThreadManager.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Any exception while building discards the partial items and reports
                // ERROR_UNKNOWN instead.
                try {
                    List<ContactAdapterItemBase> contactItems = new ArrayList<>();
                    if (contactList != null) {
                        // A headline is added whenever a contact's type differs from the previous
                        // valid contact. The input must therefore be grouped by type to get one
                        // headline per section. FAVORITE, FAVORITE, TWITTER, FAVORITE gives three
                        // headlines, two of them for FAVORITE. Null or invalid contacts are
                        // skipped and do not reset the tracked type.
                        Contact.Type type = null;
                        for (Contact c : contactList) {
                            if (c != null && c.isValid()) {
                                //if contact type has changed or is null, we need a headline.
                                // for example; Favorites should be headlined, address book too, ...
                                if (type == null || type != c.getType())
                                    contactItems.add(new ContactAdapterItemHeadline(c.getType()));
                                //add every other data
                                contactItems.add(new ContactAdapterItemContact(c));
                                //set type to current contact type
                                type = c.getType();
                            }
                        }
                    }
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onGetContacts(contactItems);
                        }
                    });
                } catch (Exception e) {
                    API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(ApiErrorType.ERROR_UNKNOWN);
                        }
                    });
                }
            }
        });
    }

    /**
     * Get all phone contacts as {@link ContactAdapterItemPhone}s.
     * <p>
     * - {onGetContacts} returns a list of {@link ContactAdapterItemPhone}
     * - {onFailure} returns an {@link ApiErrorType}
     *
     * @param callback    {@link ContactsGetContactItemsCallback}
     */
    public static void requestContactsGetPhoneContactsItems(final ContactsGetContactItemsCallback callback) {
        if (callback == null)
            return;
        // Unlike the other methods, nothing is moved between threads. The callback runs on the
        // calling thread as soon as loadContacts returns. It receives this same list instance, so
        // contacts the listener adds later still land in it.
        final List<ContactAdapterItemBase> contactAdapterItems = new ArrayList<>();
        // A failure while loading is swallowed. The callback still receives whatever was
        // collected, which may be an empty list.
        try {
            PhoneContactsHandler.loadContacts(JoinrApp.getContext(), new PhoneContactsHandler.PhoneContactsListener() {
                @Override
                public void onGetPhoneContacts(@NonNull List<PhoneContact> contacts) {
                    for (PhoneContact contact : contacts) {
                        contactAdapterItems.add(new ContactAdapterItemPhone(contact));
                    }
                }
            });
        } catch (Exception ignored) {
        }
        //call back with whatever has been collected
        callback.onGetContacts(contactAdapterItems);
    }

    /**
     * Add a user as favorite to joinr
     *
     * @param userId     the user id to add as favorite
     * @param callback   callback, if error or success
     */
    public static void requestContactsAddToFavorites(String accessToken, final String userId, final API.ApiCallback2 callback) {
        if (callback == null)
            return;
        // A null or empty id is reported as ERROR_NOT_FOUND with status 404, and no request is
        // sent.
        if (TextUtils.isEmpty(userId)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }
        // The id is put into the path as given, without encoding.
        RequestObject request = new RequestObject("/users/:user_id/favorite".replace(":user_id", userId), accessToken);
        RequestBuilder.getInstance().jsonObjectRequest(request, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject object) {
                Logr.e("CONTACTS_ADD_CONTACT", "onSuccess: " + object.toString());
                // ResourceUpdateCallback listeners are notified first, on the thread delivering
                // the response, before the caller's UI-thread callback.
                ResourceUpdateCallback.getInstance().callFavoriteAdded(userId);
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType type, final int statusCode) {
                Logr.e("CONTACTS_ADD_CONTACT", "onFailure: " + type.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(type, statusCode);
                    }
                });
            }
        });
    }

    /**
     * Remove a user as favorite from joinr
     *
     * @param userId     the user id to remove as favorite
     * @param callback   callback, if error or success
     */
    public static void requestContactsRemoveFromFavorites(String accessToken, final String userId, final API.ApiCallback2 callback) {
        if (callback == null)
            return;
        // Same empty-id rule as adding: ERROR_NOT_FOUND with 404 and no request.
        if (TextUtils.isEmpty(userId)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
                }
            });
            return;
        }
        // Same endpoint as requestContactsAddToFavorites; only the request method code passed
        // below differs.
        RequestObject request = new RequestObject("/users/:user_id/favorite".replace(":user_id", userId), accessToken);
        RequestBuilder.getInstance().jsonObjectRequest(request, 3, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject object) {
                Logr.e("CONTACTS_REMOVE_CONTACT", "onSuccess: " + object.toString());
                ResourceUpdateCallback.getInstance().callFavoriteRemoved(userId);
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(final ApiErrorType type, final int statusCode) {
                Logr.e("CONTACTS_REMOVE_CONTACT", "onFailure: " + type.toString());
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(type, statusCode);
                    }
                });
            }
        });
    }

}
