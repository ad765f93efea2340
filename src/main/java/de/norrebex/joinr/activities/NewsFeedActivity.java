package de.norrebex.joinr.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.adapters.NewsFeedAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.InvitesAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Feed;
import de.norrebex.joinr.api.models.Invite;
import de.norrebex.joinr.feed.FeedManager;
import de.norrebex.joinr.feed.FeedMangerCallback;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the news feed of FeedManager, newest first, with pull-to-refresh.
 */
public class NewsFeedActivity extends EasyContextActivity {

	private SwipeRefreshLayout mRefreshLayout;
	private RecyclerView mRecyclerView;
	/**
	 * Held by the adapter by reference, so it is refilled in place.
	 */
	private final List<Feed> mFeeds = new ArrayList<>();
	private NewsFeedAdapter mAdapter;

	private final FeedMangerCallback FEED_CALLBACK = new FeedMangerCallback() {
		@Override
		public void onNeedCheckForInvites() {
			checkForInvites();
		}

		@Override
		public void onFeedUpdate(@NonNull List<Feed> feeds) {
			runOnUiThread(() -> {
				mFeeds.clear();
				mFeeds.addAll(feeds);
				mAdapter.notifyDataSetChanged();
			});
		}

		@Nullable
		@Override
		public Context getContext() {
			return isFinishing() ? null : mContext;
		}

		@Nullable
		@Override
		public SwipeRefreshLayout getSwipeRefreshLayout() {
			return mRefreshLayout;
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_feed);
		setBar(findViewById(R.id.toolbar));
		setTitle(R.string.news_feed_title);

		mRecyclerView = findViewById(R.id.news_feed_list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		mAdapter = new NewsFeedAdapter(mContext, mFeeds);
		mRecyclerView.setAdapter(mAdapter);

		mRefreshLayout = findViewById(R.id.news_feed_refresh_layout);
		mRefreshLayout.setColorSchemeResources(R.color.blue, R.color.red);
		mRefreshLayout.setOnRefreshListener(() -> FeedManager.getInstance().refreshExplicit());

		// replays the cached feed, or loads it when there is none yet
		FeedManager.getInstance().register(FEED_CALLBACK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows register, which already loads.
		if (!isFirstStart()) FeedManager.getInstance().refreshImplicit();
	}

	@Override
	protected void onDestroy() {
		FeedManager.getInstance().unregister(FEED_CALLBACK);
		super.onDestroy();
	}

	/**
	 * Points to the invites screen when invites are waiting.
	 */
	private void checkForInvites() {
		InvitesAPI.requestInvitesGetAll(SessionCompat.getAuthToken(), new API.InvitesCallback() {
			@Override
			public void onSuccess(List<Invite> inviteList) {
				if (inviteList == null || inviteList.isEmpty() || isFinishing()) return;
				runOnUiThread(() -> Snackbar.make(mRecyclerView, R.string.notification_string_new_invite, Snackbar.LENGTH_LONG)
						.setAction(R.string.news_feed_show_invites, v -> startActivity(new Intent(mContext, InvitesActivity.class)))
						.show());
			}

			@Override
			public void onFailure(ApiErrorType errorType) {}
		});
	}
}
