package de.norrebex.joinr.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.chat.helpers.RealmAllChatsUnreadMessagesHelper;
import de.norrebex.joinr.activities.parents.EasyContextActivity;
import de.norrebex.joinr.activities.tabs.ContactsTab;
import de.norrebex.joinr.adapters.SectionsPagerAdapter;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.DevicesAPI;
import de.norrebex.joinr.api.TutorialsAPI;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.caches.resources.ResourceHandler;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.dialogs.LeaderboardPointsHistoryDialog;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.services.ContactService;
import de.norrebex.joinr.services.RealmService;
import de.norrebex.joinr.services.parents.BoundService;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.views.CustomViewPager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Main screen: the home, contacts, groups and settings tabs with the side menu in a drawer. It keeps the
 * app-wide connections (TCP, Realm, contacts) alive while it exists, and every flow returns here.
 */
public class TabActivity extends EasyContextActivity {

	public static final String EXTRA_FORWARD_INTENT = "forwardIntent";
	public static final String EXTRA_DIALOG_ACTION = "de.norrebex.joinr.main.EXTRA_DIALOG_ACTION";
	/**
	 * EXTRA_DIALOG_ACTION value sent by the loyalty points push.
	 */
	public static final int DIALOG_ACTION_LOYALTY_POINTS = 1;

	private static final int TAB_CONTACTS = 1;
	private static final int TAB_GROUPS = 2;

	public final BoundService.ServiceConnection<ContactService> CONTACTS_SERVICE_CONNECTION = new BoundService.ServiceConnection<>();
	public RealmAllChatsUnreadMessagesHelper mAllChatsUnreadMessagesHelper;

	private DrawerLayout mDrawerLayout;
	private CustomViewPager mViewPager;
	private TabLayout mTabLayout;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private MenuItem mMenuItemSearch;
	/**
	 * Last wish of the contacts tab; the item shows it only while the contacts tab is selected.
	 */
	private boolean mSearchVisible = false;
	/**
	 * Unread amount per chat target, summed for the badge of the groups tab.
	 */
	private final Map<String, Integer> mUnreadChats = new HashMap<>();
	/**
	 * The last session is resumed at most once per screen, on the first authentication.
	 */
	private boolean mLastSessionChecked = false;

	private final RealmAllChatsUnreadMessagesHelper.Listener UNREAD_MESSAGES_LISTENER = new RealmAllChatsUnreadMessagesHelper.Listener() {
		@Override
		public void onChatUnreadMessages(String chatId, boolean hasUnread, int unreadAmount) {
			runOnUiThread(() -> {
				if (hasUnread && unreadAmount > 0) mUnreadChats.put(chatId, unreadAmount);
				else mUnreadChats.remove(chatId);
				updateTabView(TAB_GROUPS);
			});
		}
	};

	private final GroupSessionCallbackManager.GroupSessionCallback GROUP_SESSION_CALLBACK = new GroupSessionCallbackManager.GroupSessionCallback() {
		@Override public void onAuthenticated() { runOnUiThread(() -> resumeLastSession()); }
		@Override public void onGroupSubscribed() {}
		@Override public void onGroupUnsubscribed() {}
		@Override public void onReconnecting() {}
		@Override public void onDisconnected() {}
		@Override public void onError(@NonNull RequestType requestType, @NonNull ApiError apiError) {}
	};

	/**
	 * Contacts changed on the server (a favourite added or removed): the contacts tab reloads now
	 * when it is shown, else on its next resume.
	 */
	private final ResourceHandler.ResourcesUpdatedListenerClass RESOURCES_UPDATED_LISTENER = new ResourceHandler.ResourcesUpdatedListenerClass() {
		@Override
		public void onContactResourcesUpdated() {
			runOnUiThread(() -> {
				ContactsTab contactsTab = mSectionsPagerAdapter.getContactsTab();
				if (contactsTab != null) contactsTab.refreshContacts(mViewPager.getCurrentItem() == TAB_CONTACTS);
			});
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Created before super.onCreate, because restored tabs register on it in their onCreate.
		mAllChatsUnreadMessagesHelper = new RealmAllChatsUnreadMessagesHelper();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setToolbarTitle(getString(R.string.app_name));

		mDrawerLayout = findViewById(R.id.tab_drawer_layout);
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.tab_drawer_open, R.string.tab_drawer_close);
		mDrawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		initTabs();

		// app-wide machinery that waits for the main screen
		RealmService.bind(mContext);
		bindService(new Intent(mContext, ContactService.class), CONTACTS_SERVICE_CONNECTION, Context.BIND_AUTO_CREATE);
		GroupSessionCallbackManager.getInstance().register(GROUP_SESSION_CALLBACK);
		GroupSessionHelper.getInstance(mContext).setTcpConnectionActive(true);
		mAllChatsUnreadMessagesHelper.addListener(UNREAD_MESSAGES_LISTENER);
		ResourceHandler.getInstance().registerCallback(RESOURCES_UPDATED_LISTENER);

		// A new main screen means a fresh login or app start: refresh the session's data once.
		if (savedInstanceState == null) {
			ResourceHandler.getInstance().initLogin();
			DevicesAPI.postDeviceData(mContext);
			TutorialsAPI.preloadJoinrTutorials();
			API.requestGetAppConfig(null);
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		mAllChatsUnreadMessagesHelper.removeListener(UNREAD_MESSAGES_LISTENER);
		ResourceHandler.getInstance().unregisterCallback(RESOURCES_UPDATED_LISTENER);
		GroupSessionCallbackManager.getInstance().unregisterCallback(GROUP_SESSION_CALLBACK);
		GroupSessionHelper.getInstance(mContext).setTcpConnectionActive(false);
		try { unbindService(CONTACTS_SERVICE_CONNECTION); } catch (Exception ignored) {}
		RealmService.unbind(mContext);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	private void initTabs() {
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), mContext);
		mViewPager = findViewById(R.id.tab_pager);
		// all tabs stay alive, so their listeners and loaded lists survive tab switches
		mViewPager.setOffscreenPageLimit(mSectionsPagerAdapter.getCount() - 1);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mTabLayout = findViewById(R.id.tab_layout);
		mTabLayout.setupWithViewPager(mViewPager);
		for (int i = 0; i < mTabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = mTabLayout.getTabAt(i);
			if (tab != null) tab.setCustomView(mSectionsPagerAdapter.getCustomView(i, i == mViewPager.getCurrentItem()));
		}
		updateTabView(TAB_GROUPS);

		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < mTabLayout.getTabCount(); i++) updateTabView(i);
				if (position != TAB_CONTACTS && mMenuItemSearch != null) mMenuItemSearch.collapseActionView();
				updateMenuItems();
			}
		});
	}

	/**
	 * Redraws icon and badge of one tab; only the groups tab counts unread chats.
	 */
	private void updateTabView(int position) {
		TabLayout.Tab tab = mTabLayout != null ? mTabLayout.getTabAt(position) : null;
		if (tab == null || tab.getCustomView() == null) return;
		int count = 0;
		if (position == TAB_GROUPS) for (int amount : mUnreadChats.values()) count += amount;
		mSectionsPagerAdapter.updateCustomView(tab.getCustomView(), position, position == mViewPager.getCurrentItem(), count);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_tab, menu);
		mMenuItemSearch = menu.findItem(R.id.action_search);
		// the menu's add item belongs to the members screen, which shares it
		menu.removeItem(R.id.action_add);

		SearchView searchView = (SearchView) mMenuItemSearch.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideKeyboard();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				ContactsTab contactsTab = mSectionsPagerAdapter.getContactsTab();
				if (contactsTab != null) contactsTab.filterContacts(newText);
				return true;
			}
		});
		updateMenuItems();
		return true;
	}

	public void setMenuItemSearchVisible(boolean visible) {
		mSearchVisible = visible;
		updateMenuItems();
	}

	/**
	 * Search belongs to the contacts tab. An open search stays open while
	 * its text filters the list.
	 */
	private void updateMenuItems() {
		int position = mViewPager.getCurrentItem();
		if (mMenuItemSearch != null && !mMenuItemSearch.isActionViewExpanded())
			mMenuItemSearch.setVisible(mSearchVisible && position == TAB_CONTACTS);
	}

	private void handleIntent(@Nullable Intent intent) {
		if (intent == null) return;

		// a deep link that arrived before the session was ready
		Intent forwardIntent = intent.getParcelableExtra(EXTRA_FORWARD_INTENT);
		if (forwardIntent != null) {
			intent.removeExtra(EXTRA_FORWARD_INTENT);
			try { startActivity(forwardIntent); } catch (Exception ignored) {}
		}

		if (intent.getIntExtra(EXTRA_DIALOG_ACTION, 0) == DIALOG_ACTION_LOYALTY_POINTS) {
			intent.removeExtra(EXTRA_DIALOG_ACTION);
			showLoyaltyPoints();
		}
	}

	/**
	 * The loyalty points push: the history of the points earned in every group.
	 */
	private void showLoyaltyPoints() {
		new LeaderboardPointsHistoryDialog(mContext, null).show();
	}

	/**
	 * Subscribes again to the group that was tracked when the app last ran. It needs the TCP
	 * connection, so it runs on authentication, and the location permission to track.
	 */
	private void resumeLastSession() {
		if (mLastSessionChecked) return;
		mLastSessionChecked = true;

		final GroupSessionHelper sessionHelper = GroupSessionHelper.getInstance(mContext);
		Set<String> lastSession = sessionHelper.getLastSession();
		if (sessionHelper.isActive() || lastSession == null || lastSession.isEmpty()) return;
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;

		ResourceHandler.getInstance().getGroup(mContext, lastSession.iterator().next(), new API.GroupSingleCallback() {
			@Override
			public void onSuccess(Group group) {
				if (group == null || sessionHelper.isActive()) return;
				sessionHelper.setGroup(group);
				sessionHelper.setActive(true);
			}

			@Override
			public void onFailure(ApiErrorType errorType, int responseCode) {}
		});
	}
}
