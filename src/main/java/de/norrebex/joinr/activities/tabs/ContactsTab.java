/*
 * Shows the user's contacts in a list, lets a long press add or remove a favorite, and reloads the
 * list on resume, on pull-to-refresh, after contacts permission is granted or through
 * refreshContacts. A load goes through loadContacts, which first refreshes the cached address-book
 * emails and phones if needed. It then calls makeContactsApiCall, whose result
 * processContactsApiResult turns into adapter items. The items are stored in mContactFilterHelper,
 * which keeps the full list and the filtered view, and setContactsAdapter then creates or updates
 * the RecyclerView adapter. The flags mExplicitRefresh, mUpdateContacts and mListInitialized
 * decide whether a load syncs, shows the progress bar or shows error dialogs.
 */
package de.norrebex.joinr.activities.tabs;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.norrebex.joinr.R;
import de.norrebex.joinr.activities.TabActivity;
import de.norrebex.joinr.activities.profile.ProfileActivity;
import de.norrebex.joinr.adapters.ContactsAdapter;
import de.norrebex.joinr.adapters.helpers.ContactsFilterHelper;
import de.norrebex.joinr.adapters.models.ContactAdapterItemBase;
import de.norrebex.joinr.adapters.models.ContactAdapterItemContact;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.ContactsAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Contact;
import de.norrebex.joinr.api.models.User;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.UserCache;
import de.norrebex.joinr.contacts.models.AddressBookResult;
import de.norrebex.joinr.fragments.RuntimePermissionsFragment;
import de.norrebex.joinr.services.ContactService;
import de.norrebex.joinr.utils.DialogUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.RxUtils;
import de.norrebex.joinr.utils.SessionCompat;

import io.reactivex.Observable;

import java.util.List;

public class ContactsTab extends RuntimePermissionsFragment {


	@BindView(R.id.contacts_txt_results_count)
	TextView textViewResultsCount;

	@BindView(R.id.contacts_txt_no_contacts)
	TextView textViewNoContacts;


	@BindView(R.id.contacts_recycler_view)
	RecyclerView recyclerView;


	@BindView(R.id.contacts_swipe_refresh_layout)
	SwipeRefreshLayout swipeRefreshLayout;

	@BindView(R.id.progress)
	ProgressBar progressBar;

	private Context mContext;

	private static final String TAG = "ContactsTab";

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Request code that onRequestPermissionsResult matches before it starts the contacts service.
	 */
	private static final int REQUEST_CONTACTS_PERMISSIONS = 2910;

	private static final String[] CONTACTS_PERMISSIONS = new String[]{
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS
	};


	/**
	 * Set only by pull-to-refresh and reset by the next loadContacts; while true, the load syncs
	 * and API failures show an error dialog.
	 */
	private boolean mExplicitRefresh = false;
	/**
	 * Starts true so the first onResume does a full load; refreshContacts(false) sets it to defer
	 * a reload to the next onResume.
	 */
	private Boolean mUpdateContacts = true;

	private ContactsFilterHelper mContactFilterHelper = new ContactsFilterHelper();

	/**
	 * Becomes true after the first setContactsAdapter; until then, a load without a dialog shows
	 * the progress bar if the list is empty.
	 */
	private boolean mListInitialized = false;

	/**
	 * Prevents a second delayed permission request from being scheduled while one is still
	 * pending.
	 */
	private boolean mPermissionsRequested = false;
	/**
	 * Reused while it is still showing, so repeated dialog loads do not stack dialogs.
	 */
	private ProgressDialog mContactsLoadingDialog = null;


	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static ContactsTab newInstance(int sectionNumber) {
		ContactsTab fragment = new ContactsTab();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
		ButterKnife.bind(this, rootView);
		mContext = getContext();

		swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.red);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mExplicitRefresh = true;
				loadContacts(false);

			}
		});

		return rootView;
	}



	@Override
	public void onResume() {
		super.onResume();

		// Case one is a first start or a pending update. If the list is still empty, an offline
		// load runs first to fill it quickly, then a normal load follows. Case two is a changed
		// address book, which gets an offline contacts load with the address book not forced
		// offline. Otherwise only the stored filtered items are re-applied, with no request.
		if (mUpdateContacts || isFirstStart()) {
			mUpdateContacts = false;
			if (recyclerView == null || recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() <= 0) {
				loadContacts(false, true, true);
			}
			loadContacts(false);
			setFirstStartSuccesful();
		} else if (ContactService.ContactsChanged.get(getActivity())) {
			loadContacts(false, true, false);
		} else {
			setContactsAdapter(mContactFilterHelper.getFilteredItems(), true);
		}
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Delays the request by 2000 and rechecks visibility and permission when it runs, because
		// the user may have left the tab or granted access meanwhile. The flag is cleared first so
		// that a later visibility change can schedule a request again.
		if (isVisibleToUser) {
			if (!hasPermissionsGranted(CONTACTS_PERMISSIONS) && !mPermissionsRequested) {
				mPermissionsRequested = true;
				AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPermissionsRequested = false;
						if (getUserVisibleHint() && !hasPermissionsGranted(CONTACTS_PERMISSIONS)) {
							requestVideoPermissions(CONTACTS_PERMISSIONS, REQUEST_CONTACTS_PERMISSIONS);
						}
					}
				}, 2000);
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// On grant, the contacts service is started through the activity's service connection.
		// Exceptions from that are ignored so that the load below still runs.
		if (requestCode == REQUEST_CONTACTS_PERMISSIONS && checkPermissionsGranted(grantResults)) {
			try{
				ContactService contactService  = ((TabActivity) getActivity()).CONTACTS_SERVICE_CONNECTION.getService();
				contactService.init();
			} catch (Exception e) {

			}
			loadContacts(false);
		}
	}

	/**
	 * With false, nothing loads now; the next onResume does the full load.
	 */
	public void refreshContacts(boolean loadContacts) {
		if (loadContacts) {
			loadContacts(false);
		} else {
			mUpdateContacts = true;
		}
	}

	private void loadContacts(boolean loadDialog) {
		loadContacts(loadDialog, false, false);
	}

	/**
	 * If the address-book cache is stale, it is read first and the load continues in the callback.
	 * A read error, including missing permission, continues with null email and phone lists.
	 */
	private void loadContacts(final boolean withDialog, final boolean forceOffline, final boolean forceOfflineAddressBook) {
		if (ContactService.Cache.isNeedRefreshEmailsAndPhones(getActivity())) {
			getEmailsAndPhones(new ContactService.AddressBookCallback() {
				@Override
				public void success(AddressBookResult addressBookResult) {
					loadContacts(withDialog, forceOffline, forceOfflineAddressBook, ContactService.Cache.getCachedEmailAddresses(), ContactService.Cache.getCachedPhoneNumbers());
				}

				@Override
				public void error() {
					loadContacts(withDialog, forceOffline, forceOfflineAddressBook, null, null);
				}
			});
		} else {
			loadContacts(withDialog, forceOffline, forceOfflineAddressBook, ContactService.Cache.getCachedEmailAddresses(), ContactService.Cache.getCachedPhoneNumbers());
		}
	}

	private void loadContacts(boolean withDialog, boolean forceOffline, boolean forceOfflineAddressBook, final List<String> emails, final List<String> phones) {
		// A new dialog is created only when one is requested and none is showing; otherwise the
		// current one, possibly null, is kept.
		mContactsLoadingDialog = withDialog && (mContactsLoadingDialog == null || !mContactsLoadingDialog.isShowing()) ? DialogUtils.createLoadingAnimationDialog(mContext) : mContactsLoadingDialog;

		if (!mListInitialized && !withDialog && (recyclerView.getAdapter() == null || recyclerView.getAdapter().getItemCount() < 1)) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// Because && binds tighter than ||, sync is true for an explicit refresh, or for a first
		// start while connected. The address-book sync is also true when ContactsChanged is set.
		// Example: a first start while offline, with contacts changed, gives sync false and
		// syncAddressBook true.
		makeContactsApiCall(mExplicitRefresh || isFirstStart() && isConnected(), forceOffline, mExplicitRefresh || (isFirstStart() && isConnected()) || ContactService.ContactsChanged.get(getActivity()), forceOfflineAddressBook, emails, phones);
		mExplicitRefresh = false;
	}

	/**
	 * Works in two stages. The contacts just received (null for the offline fallback) are shown
	 * first. Group contacts are then requested for the same list, and their items replace the
	 * first list when they arrive. If the group request fails, the first list stays.
	 */
	private void processContactsApiResult(@Nullable List<Contact> contacts, boolean withSync) {

		ContactsAPI.getContactItemListFromContactObjects(contacts, new ContactsAPI.ContactsGetContactItemsCallback() {
			@Override
			public void onGetContacts(List<ContactAdapterItemBase> contactItems) {
				applyContactItems(contactItems);
			}

			@Override
			public void onFailure(ApiErrorType errorType) {
				hideLoadingIndicators();
			}
		});

		ContactsAPI.requestContactsGetGroupContacts(SessionCompat.getAuthToken(), contacts, new API.ContactsGetContactsCallback() {
			@Override
			public void onSuccess(List<Contact> contacts) {
				ContactsAPI.getContactItemListFromContactObjects(contacts, new ContactsAPI.ContactsGetContactItemsCallback() {
					@Override
					public void onGetContacts(List<ContactAdapterItemBase> contactItems) {
						applyContactItems(contactItems);
					}

					@Override
					public void onFailure(ApiErrorType errorType) {
						hideLoadingIndicators();
					}
				});
			}

			@Override
			public void onFailure(ApiErrorType errorType) {

			}
		}, !withSync, true);
	}

	/**
	 * Stores the full list in the helper but displays the helper's filtered items, then clears
	 * every loading indicator.
	 */
	private void applyContactItems(List<ContactAdapterItemBase> contactItems) {
		mContactFilterHelper.setAllItemsList(contactItems);
		setContactsAdapter(mContactFilterHelper.getFilteredItems(), true);
		if (mContactsLoadingDialog != null) {
			mContactsLoadingDialog.dismiss();
		}
		swipeRefreshLayout.setRefreshing(false);

		progressBar.setVisibility(View.GONE);
	}

	private void hideLoadingIndicators() {
		if (mContactsLoadingDialog != null) {
			mContactsLoadingDialog.dismiss();
		}
		swipeRefreshLayout.setRefreshing(false);
		progressBar.setVisibility(View.GONE);
	}

	private void makeContactsApiCall(final boolean sync, final boolean forceOffline, final boolean syncAddressBook, final boolean forceOfflineAddressBook, final List<String> listEmails, final List<String> listPhones) {
		// Snapshot is needed because loadContacts resets mExplicitRefresh right after this call
		// returns, before the callback runs.
		final boolean explicitRefresh = mExplicitRefresh;
		ContactsAPI.requestContactsGetContacts(SessionCompat.getAuthToken(), new API.ContactsGetContactsCallback() {

			@Override
			public void onSuccess(List<Contact> contacts) {
				processContactsApiResult(contacts, sync);
			}

			@Override
			public void onFailure(ApiErrorType apiErrorType) {
				// The retry asks with sync off and forceOffline on, so its own failure ends in the
				// first branch with a null result. The chain stops after one retry. Example: sync
				// fails, the offline retry fails, and processContactsApiResult(null, false) runs.
				if (!sync && forceOffline) {
					processContactsApiResult(null, false);
				} else {
					makeContactsApiCall(false, true, false, true, listEmails, listPhones);
				}
				// A null error becomes ERROR_UNKNOWN, since switching on a null enum throws
				// NullPointerException.
				ApiErrorType errorType = apiErrorType != null ? apiErrorType : ApiErrorType.ERROR_UNKNOWN;
				// The retry reads mExplicitRefresh afresh, which loadContacts has already reset.
				// Unless a new pull-to-refresh started meanwhile, the retry's failure shows no
				// second dialog.
				if(explicitRefresh) {
					switch (errorType) {
						case ERROR_NO_CONNECTION:
							DialogUtils.showNoConnectionAlertDialog(mContext);
							break;
						case ERROR_TIMEOUT:
							DialogUtils.showTimeoutAlertDialog(mContext);
							break;
						default:
							DialogUtils.showDefaultAlertDialog(mContext);
							break;
					}
				}
			}
		}, !sync, forceOffline, !syncAddressBook, forceOfflineAddressBook, listEmails, listPhones);
	}

	public void setOfflineState(boolean isOffline) {
	}


	public void setBlockSwipeRefreshView(boolean block) {
		swipeRefreshLayout.setEnabled(!block);
	}

	/**
	 * Counts the full list, not the filtered one.
	 */
	public int getContactItemsCount() {
		return mContactFilterHelper.getAllItemsCount();
	}

	/**
	 * A negative count hides the label. Otherwise the singular string is used for exactly 1, and
	 * the number and its following space are set bold. Example: for 3, text is "3 " plus the
	 * postfix, and the bold span covers the first 2 characters.
	 */
	private void setShowResults(int count) {
		if(count < 0) {
			textViewResultsCount.setVisibility(View.GONE);
		} else {
			String postFix = getString(count == 1 ? R.string.contacts_results_count_one : R.string.contacts_results_count);
			String text = count + " " +postFix;
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			ssb.setSpan(boldSpan, 0, text.length() - postFix.length(), 0);
			textViewResultsCount.setText(ssb);
			textViewResultsCount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * showSearch is passed as true only for a null or empty filter. A non-empty filter also shows
	 * the count of matching items.
	 */
	public void filterContacts(@Nullable String filter) {
		setContactsAdapter(mContactFilterHelper.filterList(filter), TextUtils.isEmpty(filter));

		if (TextUtils.isEmpty(filter)) {
			setShowResults(-1);
		} else {
			setShowResults(mContactFilterHelper.getFilteredItemsCount());
		}

	}

	public void setContactsAdapter(List<ContactAdapterItemBase> items) {
		setContactsAdapter(items, false);
	}

	/**
	 * The first call builds the adapter, its click listeners and the layout manager. Later calls
	 * only hand the new items to the existing adapter.
	 */
	public void setContactsAdapter(List<ContactAdapterItemBase> items, boolean showSearch) {
		if (recyclerView.getAdapter() == null) {
			final ContactsAdapter adapter = new ContactsAdapter(mContext, items);
			adapter.setOnContactClickListener(new ContactsAdapter.OnContactClickListener() {
				@Override
				public void onClick(View view, User user, int position) {
					// The clicked user is stored in UserCache before ProfileActivity starts; the
					// intent carries no extras.
					UserCache.getInstance().setUser(user);

					Intent intent = new Intent(mContext, ProfileActivity.class);
					startActivity(intent);
				}

				@Override
				public boolean onLongClick(final ContactAdapterItemBase item, int position) {
					// FAVORITE contact items offer removal, and any other item with a user offers
					// adding. Items without a user return false, so the long press is not
					// consumed.
					final ContactAdapterItemContact contactAdapterItem = item != null && item instanceof ContactAdapterItemContact ? (ContactAdapterItemContact) item : null;
					final User user = item != null ? item.getUser() : null;
					final String userId = user != null ? user.getId() : null;
					if (contactAdapterItem != null && user != null && contactAdapterItem.getContactType() == Contact.Type.FAVORITE) {
						new AlertDialog.Builder(mContext)
								.setTitle(null)
								.setMessage(String.format(getString(R.string.contacts_remove), user.getDisplayname()))
								.setPositiveButton(getString(R.string.contacts_remove_positive), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										ContactsAPI.requestContactsRemoveFromFavorites(SessionCompat.getAuthToken(), userId, new API.ApiCallback2() {
											@Override
											public void onSuccess() {
												// Reloads with a loading dialog so the changed
												// favorite state shows in the list.
												loadContacts(true);
											}

											@Override
											public void onFailure(ApiErrorType apiErrorType, int i) {
												// ERROR_CONFLICT has its own message here; the add
												// path maps it to an already-exists message instead.
												apiErrorType = apiErrorType != null ? apiErrorType : ApiErrorType.ERROR_UNKNOWN;
												switch (apiErrorType){
													case ERROR_CONFLICT:
														DialogUtils.showAlertDialog(mContext, R.string.error_favorites_remove_conflict);
														break;
													case ERROR_NO_CONNECTION:
														DialogUtils.showNoConnectionAlertDialog(mContext);
														break;
													case ERROR_NOT_FOUND:
														DialogUtils.showAlertDialog(mContext, R.string.error_favorites_not_found);
														break;
													case ERROR_TIMEOUT:
														DialogUtils.showTimeoutAlertDialog(mContext);
														break;
													default:
														DialogUtils.showDefaultAlertDialog(mContext);
														break;
												}
											}
										});
									}
								}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
								.create().show();
						return true;
					} else if (user != null) {
						new AlertDialog.Builder(mContext)
								.setTitle(null)
								.setMessage(String.format(getString(R.string.contacts_add), user.getDisplayname()))
								.setPositiveButton(getString(R.string.contacts_add_positive), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										ContactsAPI.requestContactsAddToFavorites(SessionCompat.getAuthToken(), userId, new API.ApiCallback2() {
											@Override
											public void onSuccess() {
												loadContacts(true);
											}

											@Override
											public void onFailure(ApiErrorType apiErrorType, int i) {
												apiErrorType = apiErrorType != null ? apiErrorType : ApiErrorType.ERROR_UNKNOWN;
												switch (apiErrorType){
													case ERROR_CONFLICT:
														DialogUtils.showAlertDialog(mContext, R.string.error_favorites_add_already_exists);
														break;
													case ERROR_NO_CONNECTION:
														DialogUtils.showNoConnectionAlertDialog(mContext);
														break;
													case ERROR_NOT_FOUND:
														DialogUtils.showAlertDialog(mContext, R.string.error_favorites_not_found);
														break;
													case ERROR_TIMEOUT:
														DialogUtils.showTimeoutAlertDialog(mContext);
														break;
													default:
														DialogUtils.showDefaultAlertDialog(mContext);
														break;
												}
											}
										});


									}
								}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
								.create().show();
						return true;
					}
					return false;
				}
			});
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
			recyclerView.setAdapter(adapter);
		} else {
			ContactsAdapter adapter = (ContactsAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.updateItems(items);
			} else {
				Logr.e(TAG, "error getting adapter");
			}
		}
		// The empty-state text shows for a null or empty list.
		textViewNoContacts.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);

		// Search is shown only when the full list has items and showSearch is set. Exceptions from
		// the activity cast or call are ignored.
		try {
			((TabActivity) getActivity()).setMenuItemSearchVisible(mContactFilterHelper.getAllItemsCount() > 0 && showSearch);
		} catch (Exception e) {
		}
		mListInitialized = true;
	}

	private void getEmailsAndPhones(@NonNull final ContactService.AddressBookCallback callback) {
		// Reports an error at once without permission, so loadContacts continues with null lists.
		if (!hasPermissionsGranted(CONTACTS_PERMISSIONS)) {
			callback.error();
			return;
		}

		final ContactsTab tab = this;

		// zip waits for both the email and the phone streams and combines them into one
		// AddressBookResult.
		Observable.zip(ContactService.getEmails(getActivity()), ContactService.getPhones(getActivity()), AddressBookResult::new)
				.compose(RxUtils.applySchedulers())
				.subscribe(result -> {
					// If the fragment is no longer added, the result is neither cached nor passed
					// on, so no load follows. The error path, however, calls back regardless.
					if (tab.isAdded()) {
						ContactService.Cache.setAddressBookResult(result);
						callback.success(result);
					}
				}, e -> {
					callback.error();
					Logr.d(TAG, e.toString());
				});
	}
}
