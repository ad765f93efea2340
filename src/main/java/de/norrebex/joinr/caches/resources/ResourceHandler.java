/*
 * Caches users and groups in memory over an offline database, fetches missing or invalidated ones
 * from the server, and runs at most one refresh per resource type at a time. Each of users, groups
 * and contacts has a volatile "updating" flag set by startUpdating* and cleared by
 * finishUpdating*. While a flag is set, refresh requests wait in that type's ResourceUpdateQueue
 * and get* callbacks wait in callback queues. Finishing a refresh answers the waiting callbacks,
 * then starts the next queued request. Push events from ResourceUpdateCallback start refreshes,
 * and registered ResourcesUpdatedListeners are told about results on the callback background
 * thread.
 */
package de.norrebex.joinr.caches.resources;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.ContactsAPI;
import de.norrebex.joinr.api.GroupsAPI;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.UsersAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.databases.OfflineCache;
import de.norrebex.joinr.notifications.JNotificationManager;
import de.norrebex.joinr.realm.leaderboard.RealmLeaderboardHelper;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resources:
 * - User Objects
 * - Group Objects
 * - Contact Lists
 *
 * hint! its recommended to handle AllGroups seperated from single ones, so we add a new queue for that
 */
public class ResourceHandler implements ResourceUpdateCallback.ResourceUpdateListener {

    /**
     * Created on the first getInstance call and kept for the process; the constructor is private,
     * so this is the only way to get a handler.
     */
    private static ResourceHandler msInstance;

    /**
     * Each flag is true from startUpdating* until finishUpdating* for its type; volatile so a
     * value written on the callback thread is seen by the worker thread. Single-group and
     * all-groups requests share mUpdatingGroups, so either kind blocks the other.
     */
    private volatile boolean mUpdatingGroups = false;
    private volatile boolean mUpdatingUsers = false;
    private volatile boolean mUpdatingContacts = false;

    /**
     * getUser callbacks that arrived while a user refresh was running, keyed by user id;
     * processUserCallbackQueue removes and answers only the set whose id matches the finished
     * request.
     */
    private final Map<String, Set<ResourceUpdateUserCallbackRequest>> mUserCallbackQueue = new HashMap<>();

    /**
     * getGroup callbacks waiting on a running group refresh, keyed by group id; drained per id by
     * processGroupCallbackQueue.
     */
    private final Map<String, Set<ResourceUpdateGroupCallbackRequest>> mGroupCallbackQueue = new HashMap<>();

    /**
     * getAllGroups callbacks waiting on a running group refresh; the whole set is answered when a
     * finishUpdatingGroups call arrives with an empty group id.
     */
    private final Set<ResourceUpdateAllGroupsCallbackRequest> mAllGroupsCallbackQueue = new HashSet<>();

    // in memory cache ( transient )
    private final Map<String, User> mCachedUsers = new HashMap<>();
    /**
     * Guarded by synchronizing on the map itself, like mCachedUsers; values can be null or invalid
     * because the get* methods store whatever the offline database returned.
     */
    private final Map<String, Group> mCachedGroups = new HashMap<>();

    /**
     * Refresh requests that arrived while the matching flag was set; finishUpdating* takes the
     * next one with next(), and each API callback calls finish with the request key.
     */
    final ResourceUpdateQueue mUserRequestQueue = new ResourceUpdateQueue();
    final ResourceUpdateQueue mGroupRequestQueue = new ResourceUpdateQueue();
    final ResourceUpdateQueue mContactRequestQueue = new ResourceUpdateQueue();

    /**
     * Every method is invoked on the callback background thread, and an exception thrown by a
     * listener is swallowed without affecting other listeners.
     */
    public interface ResourcesUpdatedListener {
        void onResourcesUpdated();
        void onUserUpdated(@NonNull String objectId);
        void onGroupUpdated(@NonNull String objectId);
        void onContactResourcesUpdated();
    }

    /**
     * A synchronized set, so registration can happen from any thread; notifications iterate over a
     * copy, and adding the same listener twice keeps one entry.
     */
    private Set<ResourcesUpdatedListener> mResourcesUpdatedListeners = Collections.synchronizedSet(new HashSet<>());

    /**
     * Subscribes to push events so the onGroup*, onUser*, onFavorite* and onNewInvite methods
     * below are called.
     */
    private ResourceHandler() {
        // register for resource update notifications
        ResourceUpdateCallback.getInstance().registerCallback(this);
    }

    /**
     * singleton instance
     */
    public static ResourceHandler getInstance() {
        // Lazy creation; the first caller triggers the callback registration done in the
        // constructor.
        if (msInstance == null) {
            msInstance = new ResourceHandler();
        }

        return msInstance;
    }

    /**
     * Removes the push-event registration before the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        ResourceUpdateCallback.getInstance().unregisterCallback(this);
        super.finalize();
    }

    /**
     * clear caches and initiate all necessary resource requests
     */
    public void initLogin() {
        // contacts
        updateContacts(null);
        // groups - request all groups
        updateGroups(null);

        // Only the memory caches are emptied; the offline database stays, so later get calls
        // refill them from it or from the server. The two update calls above only post work to
        // another thread and return.
        synchronized (mCachedUsers) {
            mCachedUsers.clear();
        }

        synchronized (mCachedGroups) {
            mCachedGroups.clear();
        }

        Logr.d("INIT", "loading contacts and groups resources");
    }

    /**
     * clean all in memory resources and clean our local db
     * @param context
     */
    public void invalidateCache(final Context context) {
        // Runs on the worker thread, so the method returns immediately. The database is cleared
        // first; if that throws, the memory caches are left untouched because they share the same
        // try block.
        ResourceHandlerAsyncTaskManager.getInstance().runOnWorkerThread(() -> {
            try {
                OfflineCache.getInstance(context).clearOfflineCache();

                synchronized (mCachedUsers) {
                    mCachedUsers.clear();
                }

                synchronized (mCachedGroups) {
                    mCachedGroups.clear();
                }
            } catch (Exception e) {
                Logr.e("ResourceHandler", "unable to clear offline cache: " + e.getLocalizedMessage());
            }

        });
    }


    /***************************************************************
     * NON-STATIC CALLBACK REGISTRATION
     * ********/
    /**
     * call this method in order to register our callback listener
     * @param listener
     */
    public void registerCallback(@NonNull ResourcesUpdatedListener listener) {
        // Registered listeners receive every later notification until unregisterCallback is
        // called.
        mResourcesUpdatedListeners.add(listener);
    }

    /**
     * call this method in order to unregister our callback listener
     * @param listener
     */
    public void unregisterCallback(@NonNull ResourcesUpdatedListener listener) {
        // Removing a listener that was never added has no effect.
        mResourcesUpdatedListeners.remove(listener);
    }

    /**
     * triggered as soon as all groups have been updated; notify all listeners
     */
    final void resourcesUpdated() {
        // Fired after an all-groups refresh succeeds. The listener set is copied first, so a
        // listener that registers or unregisters during the loop does not disturb it.
        ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
            ArrayList<ResourcesUpdatedListener> listeners = new ArrayList<>(mResourcesUpdatedListeners);
            for (ResourcesUpdatedListener resourcesUpdatedListener : listeners) {
                try {
                    resourcesUpdatedListener.onResourcesUpdated();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * Fired by updateUsers only after the server returned the user; failures and getUser's own
     * server fetches do not reach listeners.
     */
    final void userResourceUpdated(@NonNull String userId) {
        ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
            ArrayList<ResourcesUpdatedListener> listeners = new ArrayList<>(mResourcesUpdatedListeners);
            for (ResourcesUpdatedListener resourcesUpdatedListener : listeners) {
                try {
                    resourcesUpdatedListener.onUserUpdated(userId);
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * Fired by updateGroups after a single-group request, on success and also on failure.
     */
    final void groupResourceUpdated(@NonNull String groupId) {
        ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
            ArrayList<ResourcesUpdatedListener> listeners = new ArrayList<>(mResourcesUpdatedListeners);
            for (ResourcesUpdatedListener resourcesUpdatedListener : listeners) {
                try {
                    resourcesUpdatedListener.onGroupUpdated(groupId);
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /**
     * Fired after the contacts request succeeds; the contact list itself is not stored by this
     * class.
     */
    final void contactResourcesUpdated() {
        ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
            ArrayList<ResourcesUpdatedListener> listeners = new ArrayList<>(mResourcesUpdatedListeners);
            for (ResourcesUpdatedListener resourcesUpdatedListener : listeners) {
                try {
                    resourcesUpdatedListener.onContactResourcesUpdated();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });
    }

    /***************************************************************
     * CACHE
     * ************/

    final void cacheUser(String userId, User user) {
        // Null, empty-id or invalid users are ignored, and any exception from the JSON copy is
        // swallowed, so nothing is cached in those cases.
        try {
            if (!TextUtils.isEmpty(userId)
                    && user != null
                    && user.isValid()) {
                // The JSON copy is made at call time, so later changes to the caller's object do
                // not reach the cached copy.
                // create a copy of the object
                final User userCopy = new User(user.toJSONObject());
                // The map insert is deferred to the worker thread and done under the map's lock
                // because getUser reads it there.
                ResourceHandlerAsyncTaskManager.getInstance().runOnWorkerThread(() -> {
                    synchronized (mCachedUsers) {
                        mCachedUsers.put(userId, userCopy);
                    }
                });

            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Same checks as cacheUser, but the copy is stored synchronously on the caller's thread rather
     * than posted to the worker.
     */
    final void cacheGroup(String groupId, Group group) {
        try {
            if (!TextUtils.isEmpty(groupId)
                    && group != null
                    && group.isValid()) {
                final Group groupCopy = new Group(group.toJSONObject());

                synchronized (mCachedGroups) {
                    mCachedGroups.put(groupId, groupCopy);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * A null or empty list does nothing. Otherwise the groups are stored on the worker thread,
     * keyed by their own getId, each as a JSON copy.
     */
    final void cacheGroups(final List<Group> groups) {
        if (groups != null && groups.size() > 0) {
            ResourceHandlerAsyncTaskManager.getInstance().runOnWorkerThread(() -> {
                try {
                    // The list is copied when the worker task runs, not at call time.
                    List<Group> groupsCopy = new ArrayList<>(groups);
                    for (Group group : groupsCopy) {
                        if (group != null) {
                            // The per-group try block means one group that fails to copy is
                            // skipped while the rest are still cached.
                            try {
                                if (group.isValid()) {
                                    final String groupId = group.getId();
                                    final Group groupCopy = new Group(group.toJSONObject());

                                    synchronized (mCachedGroups) {
                                        mCachedGroups.put(groupId, groupCopy);
                                    }
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            });
        }
    }

    /**
     * get a user object; cached objects are returned as a copy, so the callbacks can modify them
     * @param context
     * @param userId
     * @param callback
     */
    public void getUser(@NonNull Context context, @NonNull final String userId, @NonNull final API.UserCallback callback) {
        // Runs on the worker thread. If a user refresh is running, the callback waits for a
        // refresh of this same id; otherwise the lookup goes memory cache, then offline database,
        // then server.
        ResourceHandlerAsyncTaskManager.getInstance().runOnWorkerThread(() -> {
            if (mUpdatingUsers) {
                synchronized (mUserCallbackQueue) {
                    // The per-id set is created on first use, so several callers asking for one
                    // user while a refresh runs all wait in one set.
                    Set<ResourceUpdateUserCallbackRequest> callbacks = mUserCallbackQueue.get(userId);
                    if (callbacks == null) {
                        callbacks = new HashSet<>();

                        mUserCallbackQueue.put(userId, callbacks);
                    }

                    callbacks.add(new ResourceUpdateUserCallbackRequest(context, userId, callback));
                }
            } else {
                User user;
                synchronized (mCachedUsers) {
                    user = mCachedUsers.get(userId);
                }

                // A null or invalid entry falls back to the offline database on every call until a
                // valid object is cached. The database is read outside the map's lock.
                if (user == null || !user.isValid()) {
                    // fetchUserObject may return null, and that null is stored too, so the next
                    // call misses again and goes back to the database.
                    user = OfflineCache.getInstance(context).fetchUserObject(userId);

                    // this will also cache empty or unvalid objects
                    synchronized (mCachedUsers) {
                        mCachedUsers.put(userId, user);
                    }
                }

                // A valid user is answered with a JSON copy, so a callback that edits its object
                // does not change the cached one.
                if (user != null && user.isValid()) {
                    // copy user objects
                    final User userCopy = new User(user.toJSONObject());

                    ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(userCopy);
                        }
                    });
                }
                else {
                    // No usable local copy: on the callback thread, set the user flag and fetch
                    // from the server. Unlike updateUsers, this path does not call finish on
                    // mUserRequestQueue or notify listeners.
                    ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            startUpdatingUsers();
                            UsersAPI.requestUserGetById(userId, SessionCompat.getAuthToken(), new API.UserCallback() {
                                @Override
                                public void onSuccess(User user) {
                                    cacheUser(userId, user);
                                    // The caller gets the server object itself; cacheUser stored a
                                    // separate copy. finishUpdatingUsers then answers callbacks
                                    // that waited on the same id and starts the next queued user
                                    // request.
                                    callback.onSuccess(user);
                                    finishUpdatingUsers(userId, user, null);
                                }

                                @Override
                                public void onFailure(ApiErrorType apiErrorType) {
                                    callback.onFailure(apiErrorType);
                                    // The failure goes to this caller first, then to any callbacks
                                    // waiting on the same id, with the same error.
                                    finishUpdatingUsers(userId, null, apiErrorType);
                                }
                            }, false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same lookup order as getUser, but the flag check and the parking happen under the callback
     * queue's lock, and the offline read happens while holding mCachedGroups' lock.
     */
    public void getGroup(@NonNull Context context, @NonNull final String groupId, @NonNull final API.GroupSingleCallback callback) {
        ResourceHandlerAsyncTaskManager.getInstance().runOnWorkerThread(() -> {
            synchronized (mGroupCallbackQueue) {
                if (mUpdatingGroups) {
                    Set<ResourceUpdateGroupCallbackRequest> callbacks = mGroupCallbackQueue.get(groupId);
                    if (callbacks == null) {
                        callbacks = new HashSet<>();

                        mGroupCallbackQueue.put(groupId, callbacks);
                    }

                    callbacks.add(new ResourceUpdateGroupCallbackRequest(context, groupId, callback));
                    // Ends the worker task; the callback is answered later by
                    // processGroupCallbackQueue.
                    return;
                }
            }

            Group group;
            synchronized (mCachedGroups) {
                group = mCachedGroups.get(groupId);
                if (group == null || !group.isValid()) {
                    // A null result is stored as well, so an unknown group hits the database again
                    // on every call until it is cached as valid.
                    group = OfflineCache.getInstance(context).fetchGroupObject(groupId);

                    // this will also cache empty or unvalid objects
                    mCachedGroups.put(groupId, group);
                }
            }

            // Valid groups are answered with a JSON copy for the same reason as in getUser.
            if (group != null && group.isValid()) {
                // copy group objects
                final Group groupCopy = new Group(group.toJSONObject());

                ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(groupCopy);
                    }
                });
            }
            else {
                // Server fetch on the callback thread. Success passes 200 as the code, which
                // processGroupCallbackQueue only uses on the failure branch; failure passes on the
                // code from the server callback.
                ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        startUpdatingGroups();
                        GroupsAPI.requestGroupGetById(groupId, SessionCompat.getAuthToken(), new API.GroupSingleCallback() {
                            @Override
                            public void onSuccess(Group group) {
                                cacheGroup(groupId, group);
                                callback.onSuccess(group);
                                finishUpdatingGroups(groupId, group, null, null, 200);
                            }

                            @Override
                            public void onFailure(ApiErrorType apiErrorType, int httpCode) {
                                callback.onFailure(apiErrorType, httpCode);
                                finishUpdatingGroups(groupId, null, null, apiErrorType, httpCode);
                            }
                        }, false);
                    }
                });
            }
        });
    }

    /**
     * Unlike getGroup, this does not read mCachedGroups; it answers from the offline database or
     * from the server.
     */
    public void getAllGroups(@NonNull Context context, @NonNull final API.GroupCallback callback) {
        ResourceHandlerAsyncTaskManager.getInstance().runOnWorkerThread(() -> {
            // While any group refresh runs, the callback is parked and an all-groups refresh is
            // requested. Because the flag is still set, updateGroups usually queues it, clearing
            // pending single-group requests first. The parked callback is answered when an
            // all-groups request finishes.
            if (mUpdatingGroups) {
                synchronized (mAllGroupsCallbackQueue) {
                    mAllGroupsCallbackQueue.add(new ResourceUpdateAllGroupsCallbackRequest(context, callback));
                }
                updateGroups(null);
                return;
            }

            // A null or empty list counts as missing, so a user with no groups in the database
            // always reaches the server.
            final List<Group> groups = OfflineCache.getInstance(context).fetchAllGroupObjects();

            if (groups != null && groups.size() > 0) {
                ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is copied so the callback can change it without affecting the
                        // list built here.
                        callback.onSuccess(new ArrayList<>(groups));
                    }
                });
            }
            else {
                ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        startUpdatingGroups();
                        GroupsAPI.requestGroupsGetAll(SessionCompat.getAuthToken(), new API.GroupCallback() {
                            @Override
                            public void onSuccess(List<Group> groups) {
                                // This path neither caches the groups nor notifies listeners;
                                // finishUpdatingGroups with a null id answers parked getAllGroups
                                // callbacks with the same list.
                                callback.onSuccess(groups);
                                finishUpdatingGroups(null, null, groups, null, 200);
                            }

                            @Override
                            public void onFailure(ApiErrorType apiErrorType) {
                                callback.onFailure(apiErrorType);
                                // 400 is passed as the code; processAllGroupsCallbackQueue ignores
                                // it.
                                finishUpdatingGroups(null, null, null, apiErrorType, 400);
                            }
                        }, false);
                    }
                });
            }
        });
    }

    /***************************************************************
     * RESOURCE CALLBACK REQUEST QUEUE PROCESSKEEPING
     * **************/
    /**
     *
     * @param userId
     * @param user
     * @param apiErrorType
     */
    private void processUserCallbackQueue(final String userId, @Nullable final User user, @Nullable final ApiErrorType apiErrorType) {
        // Runs on the worker thread. The set for userId is removed under the lock, then answered
        // on the callback thread. A null userId or an id with no waiting callbacks leaves the list
        // empty, so nothing is called.
        ResourceHandlerAsyncTaskManager.getInstance().runOnWorkerThread(() -> {
            try {
                final List<ResourceUpdateUserCallbackRequest> callbacks = new ArrayList<>();
                synchronized (mUserCallbackQueue) {
                    if (userId != null && mUserCallbackQueue.containsKey(userId)) {
                        callbacks.addAll(mUserCallbackQueue.get(userId));
                        mUserCallbackQueue.remove(userId);
                        Logr.d("RESOURCES", "process get user callback queue, size " + callbacks.size());
                    }
                }

                ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
                    for (ResourceUpdateUserCallbackRequest resourceUpdateUserCallbackRequest : callbacks) {
                        try {
                            // Waiting callbacks get the same user instance, not copies. An invalid
                            // or null user leads to onFailure with apiErrorType as given, which is
                            // null when the server call itself succeeded.
                            if (user != null && user.isValid()) {
                                resourceUpdateUserCallbackRequest.getCallback().onSuccess(user);
                            }
                            else {
                                resourceUpdateUserCallbackRequest.getCallback().onFailure(apiErrorType);
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                });
            } catch (Exception e) {
                // do nothing
            }
        });
    }

    /**
     *
     * @param groupId
     * @param group
     * @param apiErrorType
     * @param httpCode
     */
    private void processGroupCallbackQueue(final String groupId, @Nullable final Group group, @Nullable final ApiErrorType apiErrorType, final int httpCode) {
        // Unlike the user version, this runs on the caller's thread and posts the answering task
        // while still holding the queue lock.
        try {
            synchronized (mGroupCallbackQueue) {
                final List<ResourceUpdateGroupCallbackRequest> callbacks = new ArrayList<>();
                if (groupId != null && mGroupCallbackQueue.containsKey(groupId)) {
                    callbacks.addAll(mGroupCallbackQueue.get(groupId));
                    mGroupCallbackQueue.remove(groupId);
                    Logr.d("RESOURCES", "process get group callback queue, size " + callbacks.size());
                }

                ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
                    for (ResourceUpdateGroupCallbackRequest resourceUpdateGroupCallbackRequest : callbacks) {
                        try {
                            if (group != null && group.isValid()) {
                                resourceUpdateGroupCallbackRequest.getCallback().onSuccess(group);
                            }
                            else {
                                resourceUpdateGroupCallbackRequest.getCallback().onFailure(apiErrorType, httpCode);
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                });
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * @param groups
     * @param apiErrorType
     */
    private void processAllGroupsCallbackQueue(@Nullable final List<Group> groups, @Nullable final ApiErrorType apiErrorType) {
        // Drains every waiting all-groups callback whatever request finished. A non-null list,
        // even an empty one, counts as success; null means failure with apiErrorType.
        try {
            final List<ResourceUpdateAllGroupsCallbackRequest> callbacks = new ArrayList<>();
            synchronized (mAllGroupsCallbackQueue) {
                callbacks.addAll(mAllGroupsCallbackQueue);
                mAllGroupsCallbackQueue.clear();
            }
            Logr.d("RESOURCES", "process get all groups callback queue, size " + callbacks.size());

            ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
                for (ResourceUpdateAllGroupsCallbackRequest resourceUpdateAllGroupsCallbackRequest : callbacks) {
                    try {
                        if (groups != null) {
                            resourceUpdateAllGroupsCallbackRequest.getCallback().onSuccess(groups);
                        }
                        else {
                            resourceUpdateAllGroupsCallbackRequest.getCallback().onFailure(apiErrorType);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            });
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * users are now being updated
     */
    final void startUpdatingUsers() {
        // Sets the flag without checking it; callers check mUpdatingUsers first and queue instead
        // when it is already set.
        mUpdatingUsers = true;
    }

    /**
     * invoke all queued user callbacks and process the next queued user request
     */
    final void finishUpdatingUsers(final String userId, @Nullable final User user, @Nullable final ApiErrorType apiErrorType) {
        // Cleared before the next queued request is taken, so updateUsers sees the flag clear and
        // calls the API instead of queueing the request again.
        mUpdatingUsers = false;

        processUserCallbackQueue(userId, user, apiErrorType);

        // next() can return null when nothing is queued; processResourceUpdateRequest ignores
        // null.
        processResourceUpdateRequest(mUserRequestQueue.next());
    }

    /**
     * groups are now being updated
     */
    final void startUpdatingGroups() {
        mUpdatingGroups = true;
    }

    /**
     * invoke all queued group callbacks and process the next queued group request
     */
    final void finishUpdatingGroups(final String groupId, @Nullable final Group group, @Nullable final List<Group> groups, @Nullable ApiErrorType apiErrorType, final int httpCode) {
        // Cleared first for the same reason as in finishUpdatingUsers, so the dequeued group
        // request actually runs.
        mUpdatingGroups = false;

        // The group id chooses which callbacks are answered. For example,
        // finishUpdatingGroups("g1", ...) answers only the callbacks keyed by g1, while a null id
        // answers every waiting getAllGroups callback.
        if (!TextUtils.isEmpty(groupId)) {
            processGroupCallbackQueue(groupId, group, apiErrorType, httpCode);
        }
        else {
            processAllGroupsCallbackQueue(groups, apiErrorType);
        }

        // Only one queued group request is started here; the rest wait for that request's own
        // finish.
        processResourceUpdateRequest(mGroupRequestQueue.next());
    }

    /**
     * contacts are now being updated
     */
    private void startUpdatingContacts() {
        // Private because only updateContacts starts a contacts refresh.
        mUpdatingContacts = true;
    }

    /**
     * process the next queued contact request
     */
    final void finishUpdatingContacts() {
        // Unlike users and groups, there are no waiting callbacks for contacts; this only clears
        // the flag and starts the next request.
        mUpdatingContacts = false;

        processResourceUpdateRequest(mContactRequestQueue.next());
    }

    /***************************************************************
     * RESOURCE REQUESTS
     * *************/

    /**
     * process queued resource update requests
     * @param request
     */
    private void processResourceUpdateRequest(ResourceUpdateRequest request) {
        // A null request does nothing. A USER request without an id is dropped, while GROUP and
        // CONTACT requests with a null id are passed on, where they stand for a full refresh.
        if (request != null) {
            switch (request.getType()) {
                case USER:
                    if (request.getObjectId() != null) {
                        updateUsers(request.getObjectId());
                    }
                    break;
                case GROUP:
                    updateGroups(request.getObjectId());
                    break;
                case CONTACT:
                    updateContacts(request.getObjectId());
                    break;
            }
        }
    }

    /**
     * users api call
     * @param userId
     */
    private void updateUsers(@NonNull final String userId) {
        // Runs on the callback thread and is reached from push events and the request queue. If a
        // user refresh is already running, the request is queued. On success the order is: cache,
        // mark the queue entry finished, answer waiting callbacks, drop cached images, notify
        // listeners.
        ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
            final ResourceUpdateRequest request = new ResourceUpdateRequest(ResourceUpdateType.USER, userId);
            if (mUpdatingUsers) {
                mUserRequestQueue.enqueue(request);
            }
            else {
                startUpdatingUsers();
                UsersAPI.requestUserGetById(userId, SessionCompat.getAuthToken(), new API.UserCallback() {
                    @Override
                    public void onSuccess(User user) {
                        cacheUser(userId, user);
                        // The request's key is finished in the queue before finishUpdatingUsers
                        // asks that same queue for the next request.
                        next();
                        finishUpdatingUsers(userId, user, null);

                        try {
                            // Image invalidation errors are swallowed so listeners are still
                            // notified.
                            PicassoImageLoader.getInstance(JoinrApp.getContext()).invalidateUser(user);
                        } catch (Exception e) {
                            // do nothing
                        }

                        userResourceUpdated(userId);
                    }

                    private void next() {
                        mUserRequestQueue.finish(request.getKey());
                    }

                    @Override
                    public void onFailure(ApiErrorType apiErrorType) {
                        next();
                        // On failure, waiting callbacks get the error, no listener is notified and
                        // nothing is cached.
                        finishUpdatingUsers(userId, null, apiErrorType);
                    }
                }, false);
            }
        });
    }

    /**
     * groups api call; an empty groupId requests all groups
     */
    private void updateGroups(@Nullable final String groupId) {
        // Runs on the callback thread. When request.isAll() is true and a group refresh is
        // running, pending group requests are cleared before the full refresh is queued.
        ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
            // check if we have a valid groupId and otherwise flush queue and only refresh all groups
            final ResourceUpdateRequest request = new ResourceUpdateRequest(ResourceUpdateType.GROUP, groupId);
            if (mUpdatingGroups) {
                if (request.isAll()) {
                    mGroupRequestQueue.clear();
                }
                mGroupRequestQueue.enqueue(request);
            } else {
                startUpdatingGroups();

                // TextUtils.isEmpty treats null and "" alike, so both fetch every group.
                if (TextUtils.isEmpty(groupId)) {
                    GroupsAPI.requestGroupsGetAll(SessionCompat.getAuthToken(), new API.GroupCallback() {
                        @Override
                        public void onSuccess(List<Group> groups) {
                            // The groups are cached before waiting callbacks are answered and
                            // listeners are told; on failure neither caching nor resourcesUpdated
                            // happens.
                            cacheGroups(groups);
                            next();
                            finishUpdatingGroups(null, null, groups, null, 200);
                            resourcesUpdated();
                        }

                        private void next() {
                            mGroupRequestQueue.finish(request.getKey());
                        }

                        @Override
                        public void onFailure(ApiErrorType apiErrorType) {
                            next();
                            // 400 is passed because the all-groups failure callback provides no
                            // HTTP code.
                            finishUpdatingGroups(null, null, null, apiErrorType, 400);
                        }
                    }, false);
                } else {
                    GroupsAPI.requestGroupGetById(groupId, SessionCompat.getAuthToken(), new API.GroupSingleCallback() {
                        @Override
                        public void onSuccess(Group group) {
                            // cacheGroup runs synchronously, so the copy is already in
                            // mCachedGroups before waiting callbacks and listeners are called.
                            cacheGroup(groupId, group);
                            next();
                            finishUpdatingGroups(groupId, group, null, null, 200);

                            try {
                                PicassoImageLoader.getInstance(JoinrApp.getContext()).invalidateGroup(group);
                            } catch (Exception e) {
                                // do nothing
                            }

                            // Listeners hear about this group id on success after the cached
                            // images are dropped; the failure branch below notifies them as well.
                            groupResourceUpdated(groupId);
                        }

                        private void next() {
                            mGroupRequestQueue.finish(request.getKey());
                        }

                        @Override
                        public void onFailure(ApiErrorType apiErrorType, int code) {
                            next();
                            finishUpdatingGroups(groupId, null, null, apiErrorType, code);

                            // Listeners are notified even though nothing was cached, so views can
                            // react to a group request that failed.
                            groupResourceUpdated(groupId);
                        }
                    }, false);
                }
            }
        });
    }

    /**
     * contacts api call
     */
    private void updateContacts(@Nullable final String contactId) {
        // contactId only goes into the queued request; the server call always fetches the whole
        // contact list, and the returned data is not kept.
        ResourceHandlerAsyncTaskManager.getInstance().runOnCallbackBackgroundThread(() -> {
            final ResourceUpdateRequest request = new ResourceUpdateRequest(ResourceUpdateType.CONTACT, contactId);
            // As with groups, a request for which isAll() is true clears the pending contact
            // requests before being queued.
            if (mUpdatingContacts) {
                if (request.isAll()) {
                    mContactRequestQueue.clear();
                }
                mContactRequestQueue.enqueue(request);
            }
            else {
                startUpdatingContacts();
                ContactsAPI.requestContactsGetContacts(SessionCompat.getAuthToken(), new API.ContactsGetContactsCallback() {
                    @Override
                    public void onSuccess(List<Contact> data) {
                        next();
                        contactResourcesUpdated();
                    }

                    private void next() {
                        mContactRequestQueue.finish(request.getKey());
                        // next() is shared by success and failure, so the flag is always cleared
                        // and the next queued contact request always starts.
                        finishUpdatingContacts();
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType) {
                        // request failed
                        next();
                    }
                }, false);
            }
        });
    }

    /**
     * Task manager whose worker thread is named by the suffix below; the methods here use its
     * worker thread for cache work and its callback background thread for API calls and answers.
     */
    public class ResourceHandlerAsyncTaskManager extends AsyncTaskManager {

        /**
         * Instantiates a new resource handler async task manager.
         *
         * @param tag the tag
         */
        public ResourceHandlerAsyncTaskManager(String tag) {
            super(tag);
        }

        @Override
        public String getWorkerThreadName() {
            return ".ResourceManager";
        }
    }

    /***************************************************************
     * CALLBACK INTERACTION
     * *******************/
    @Override
    public void onUserInvalidated(String userId) {
        // a user was invalidated
        if (!TextUtils.isEmpty(userId)) {
            // Empty ids are ignored here, because processResourceUpdateRequest would drop a USER
            // request without an id anyway.
            updateUsers(userId);
        }
    }

    /**
     * The id is passed unchecked, so a null or empty id here triggers a refresh of all groups.
     */
    @Override
    public void onGroupInvalidated(String groupId) {
        // a group was updated
        updateGroups(groupId);
    }

    /**
     * Refreshing the group lets the server report the changed membership, and updateGroups
     * notifies listeners on success and failure alike.
     */
    @Override
    public void onGroupLeft(String groupId) {
        // we left a group
        updateGroups(groupId);
    }

    /**
     * Same refresh path as onGroupInvalidated; cacheGroup stores the result if it is valid.
     */
    @Override
    public void onGroupAdded(String groupId) {
        // we were added to a group
        updateGroups(groupId);
    }

    /**
     * The title is read from the memory cache before the refresh is started, so it comes from the
     * state before the kick; null is passed when the group was never cached.
     */
    @Override
    public void onGroupKicked(String groupId) {
        // we were kicked from a group
        Group group;
        synchronized (mCachedGroups) {
            group = mCachedGroups.get(groupId);
        }
        JNotificationManager.showNotificationKicked(JoinrApp.getContext(), group != null ? group.getTitle() : null);
        updateGroups(groupId);
    }

    /**
     * Feed and message events are not handled by this class; the empty bodies only satisfy the
     * listener interface.
     */
    @Override
    public void onFeedUpdate(String feedItemId) {
    }

    @Override
    public void onNewMessage(String feedItemId) {
    }

    @Override
    public void onUpdateMessage(String feedItemId) {
    }

    @Override
    public void onDeleteMessage(String feedItemId) {
    }

    /**
     * Runs directly on the calling thread, outside the update flags and queues; failures are
     * ignored, so no notification is shown.
     */
    @Override
    public void onNewInvite(String inviteId) {
        // a new invite: shown with its inviter and group as the invites list has them
        InvitesAPI.requestInvitesGetAll(SessionCompat.getAuthToken(), new API.InvitesCallback() {
            @Override
            public void onSuccess(List<Invite> inviteList) {
                // Shows a notification for each listed invite whose ID matches; none if the invite
                // is not in the list.
                for (Invite invite : inviteList) {
                    if (inviteId.equals(invite.getID())) JNotificationManager.showNotificationInvite(JoinrApp.getContext(), invite);
                }
            }

            @Override
            public void onFailure(ApiErrorType errorType) {
            }
        });
    }

    /**
     * Invite invalidation and loyalty events do not touch these caches.
     */
    @Override
    public void onInviteInvalidated(String inviteId) {
    }

    @Override
    public void onLoyalityItemCreated(String invalidId) {
    }

    /**
     * The favorite id only enters the queued request; the whole contact list is fetched again.
     */
    @Override
    public void onFavoriteAdded(String favoriteUserId) {
        // contact update
        updateContacts(favoriteUserId);
    }

    /**
     * Removal takes the same path as onFavoriteAdded: a full contacts refresh followed by
     * onContactResourcesUpdated.
     */
    @Override
    public void onFavoriteRemoved(String contactUserId) {
        // contact update
        updateContacts(contactUserId);
    }

    /**
     * Handed straight to the leaderboard helper without using the group flag or queue.
     */
    @Override
    public void onGroupLeaderboardUpdated(String groupId) {
        // leaderboard update
        RealmLeaderboardHelper.updateLeaderboard(groupId);
    }


    /**
     * static callback class,
     * so we dont need to overwrite every method of the interface
     */
    public static class ResourcesUpdatedListenerClass implements ResourcesUpdatedListener {

        /**
         * Empty defaults let a subclass override only the events it cares about before passing
         * itself to registerCallback.
         */
        @Override
        public void onResourcesUpdated() {}

        @Override
        public void onUserUpdated(@NonNull String objectId) {}

        @Override
        public void onGroupUpdated(@NonNull String objectId) {}

        @Override
        public void onContactResourcesUpdated() {}
    }

}
