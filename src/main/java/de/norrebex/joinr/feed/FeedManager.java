/*
 * Keeps one shared, cached list of news feeds and pushes it to every registered
 * FeedMangerCallback. The single instance is created on the first getInstance call. Its
 * constructor subscribes to design changes, and a change that carries a custom feed token triggers
 * a reload. Registering a callback either replays the cached list or starts a load. A load fetches
 * the main feed, then the custom feed if a token is set, merges the two, sorts newest first,
 * caches the result and broadcasts it. Errors reach callbacks only for loads started by a swipe
 * refresh.
 */
package de.norrebex.joinr.feed;

import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.NewsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Feed;
import de.norrebex.joinr.application.themes.DynamicDesignManager;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static FeedManager msInstance;

    /**
     * Starts empty, so the first register triggers a network load. Each successful load replaces
     * the whole list, already sorted.
     */
    private List<Feed> mFeeds = new ArrayList<>();

    // privatize default constructor to prevent instantiation
    private FeedManager() {
        DynamicDesignManager.registerListener(DYNAMIC_DESIGN_LISTENER);
    }

    /**
     * Instance field initializers run before the constructor body, so this listener is already set
     * when the constructor registers it.
     */
    private DynamicDesignManager.OnDynamicDesignChangedListener DYNAMIC_DESIGN_LISTENER = new DynamicDesignManager.OnDynamicDesignChangedListener() {
        @Override
        public void onNewDesign() {
            String homeImageUrl = DynamicDesignManager.getInstance().getHomeImageUrl();
            TextUtils.isEmpty(homeImageUrl);
            String customUrl = DynamicDesignManager.getInstance().getCustomFeedAccessToken();
            // Reloads only when a custom feed token is present. It passes false, so no invite
            // check is requested.
            if (!TextUtils.isEmpty(customUrl)) {
                loadFeeds(false);
            }
        }
    };

    /**
     * Removes the design listener if this instance is ever garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        DynamicDesignManager.unregisterListener(DYNAMIC_DESIGN_LISTENER);
        super.finalize();
    }

    public static FeedManager getInstance() {
        if (msInstance == null) {
            msInstance = new FeedManager();
        }
        return msInstance;
    }

    /**
     * A set, so registering the same callback twice (by equals) keeps only one entry.
     */
    private Set<FeedMangerCallback> mCallbacks = new HashSet<>();

    public void register(FeedMangerCallback callback) {
        mCallbacks.add(callback);
        // A non-empty cache is broadcast to all callbacks, not only the one just added. Otherwise
        // a load with an invite check starts.
        if (mFeeds != null && mFeeds.size() != 0) {
            setFeeds(mFeeds);
        } else {
            loadFeeds(true);
        }
    }

    public void unregister(FeedMangerCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Background reload that asks for no invite check and reports no errors.
     */
    public void refreshImplicit() {
        loadFeeds(false);
    }

    /**
     * Reload for a swipe gesture: it requests the invite check, stops the spinners when done and
     * reports errors to callbacks.
     */
    public void refreshExplicit() {
        loadFeeds(true, true);
    }

    private void loadFeeds(boolean checkForInvites) {
        loadFeeds(checkForInvites, false);
    }

    private void loadFeeds(boolean checkForInvites, boolean startedFromSwipeRefreshLayout) {
        NewsAPI.requestGetNewsFeed(
                SessionCompat.getAuthToken(),
                new API.NewsFeedCallback() {
                    @Override
                    public void onSuccess(final List<Feed> feeds) {
                        final String customToken = DynamicDesignManager.getInstance().getCustomFeedAccessToken();
                        if (!TextUtils.isEmpty(customToken)) {
                            NewsAPI.requestGetCustomNewsFeed(SessionCompat.getAuthToken(), customToken, new API.NewsFeedCallback() {
                                @Override
                                public void onSuccess(List<Feed> list) {
                                    // The custom feed entries are appended to the main list. If
                                    // the main list is null, the custom list is used alone.
                                    if (feeds != null) {
                                        feeds.addAll(list);
                                        setSuccess(feeds);
                                    } else {
                                        setSuccess(list);
                                    }
                                }

                                @Override
                                public void onFailure(ApiErrorType apiErrorType, int responseCode) {
                                    // If the custom feed fails, the main feed is still published
                                    // by itself.
                                    setSuccess(feeds);
                                }
                            });
                        } else {
                            setSuccess(feeds);
                        }
                    }

                    private void setSuccess(List<Feed> feeds) {
                        // Sorts by update time, newest first: an entry updated later returns -1
                        // against an earlier one and moves ahead. If reading a date throws, for
                        // example on a null date, the pair counts as equal.
                        Collections.sort(feeds, new Comparator<Feed>() {
                            @Override
                            public int compare(Feed o1, Feed o2) {
                                try {
                                    final Date date1 = o1.getUpdatedAtDate();
                                    final Date date2 = o2.getUpdatedAtDate();
                                    if (date1.after(date2)) {
                                        return -1;
                                    }
                                    if (date2.after(date1)) {
                                        return 1;
                                    }
                                } catch (Exception ignore) {

                                }
                                return 0;
                            }
                        });

                        // Cached after sorting, so later replays from register are in the same
                        // order.
                        mFeeds = feeds;
                        setFeeds(feeds);
                        if (startedFromSwipeRefreshLayout) {
                            stopSwipeRefreshLayoutsRefreshing();
                        }
                    }

                    private void stopSwipeRefreshLayoutsRefreshing() {
                        iterateThroughCallbacks(c -> {
                            SwipeRefreshLayout swipeRefreshLayout = c.getSwipeRefreshLayout();
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(ApiErrorType apiErrorType, int responseCode) {
                        // Failures of loads not started by a swipe are silent, and the cached list
                        // stays as it was.
                        if (startedFromSwipeRefreshLayout) {
                            stopSwipeRefreshLayoutsRefreshing();
                            if (apiErrorType == null) apiErrorType = ApiErrorType.ERROR_UNKNOWN;
                            final ApiErrorType finalError = apiErrorType;
                            iterateThroughCallbacks(c -> c.onError(finalError));
                        }
                    }
                }
        );

        // Runs right after the request is issued and does not wait for its result.
        if (checkForInvites) {
            iterateThroughCallbacks(c -> c.onNeedCheckForInvites());
        }
    }

    private void setFeeds(List<Feed> feeds) {
        iterateThroughCallbacks(c -> c.onFeedUpdate(feeds));
    }

    private void iterateThroughCallbacks(Action action) {
        if (action != null) {
            // Each callback's exception is swallowed, so one failing callback does not stop the
            // rest from being notified.
            for (FeedMangerCallback callback : new ArrayList<>(mCallbacks)) { // iterate through copy to prevent ConcurrentModificationException
                if (callback != null) {
                    try {
                        action.onAction(callback);
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    private interface Action {
        void onAction(FeedMangerCallback callback);
    }

}
