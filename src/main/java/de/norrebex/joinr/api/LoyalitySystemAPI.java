/*
 * Wraps the loyalty, leaderboard, location-upload, waypoint check-in and Instagram-link endpoints
 * as static calls that share one pattern. Each method does nothing when the callback is null, and
 * answers a missing id or list locally with ERROR_NOT_FOUND/404. Otherwise it builds a
 * RequestObject from a path and the session auth token and passes it to the shared RequestBuilder
 * with a method code. The listener parses the JSON reply and posts the result to the UI thread
 * through ApiThreadManager. Exceptions during parsing go through the listener's own onFailure, so
 * callers receive them as ERROR_UNKNOWN with code 0, on the UI thread like any request failure.
 */
package de.norrebex.joinr.api;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.HistoryLocation;
import de.norrebex.joinr.api.models.InstagramAccount;
import de.norrebex.joinr.api.models.LoyalityPointsItem;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoyalitySystemAPI implements ApiConstantsInterface{

	
	
	/**
	 * Reports a listening duration to the loyalty tracking path; success carries no data back,
	 * only the logged response.
	 */
	public static void postDashradioLoyalityTracking(int listeningTime, final API.ApiCallback2 callback){

		if(callback == null) return;

		RequestObject ro = new RequestObject("/loyality/dashradio",SessionCompat.getAuthToken());

		// reported duration is always kept between 1 and 60
		int minutes = Math.max(1, Math.min(60, 1+(listeningTime%60)));

		// The value wraps rather than saturates: 59 gives 60, 90 gives 1+30=31, and a negative
		// input such as -5 gives 1-5=-4, which Math.max lifts to 1.
		ro.addParameter("duration",minutes);

		RequestBuilder.getInstance().jsonObjectRequest(ro, 1, new OnJsonObjectRequestListener2() {
			@Override
			public void onSuccess(JSONObject result) {
				
				Logr.e("LoyalityDashTracking", result.toString());
				
				try {


					// The try guards only the posting of the callback; the response content is not
					// inspected, so any reply that reaches onSuccess counts as success.
					API.ApiThreadManager.getInstance().runOnUiThread(callback::onSuccess);

				} catch (Exception e) {
					// Calls this listener's own onFailure, so the caller sees the same logged,
					// UI-thread failure path as for a request error.
					onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
				}

			}

			@Override
			public void onFailure(final ApiErrorType type, final int errorCode) {
				Logr.e("LoyalityDashTracking", type.toString());

				API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(type, errorCode);
					}
				});

			}
		});

	}

	/**
	 * Fetches a group's leaderboard and delivers it as a map from each response key to its score.
	 */
	public static void getGroupLeaderboard(String groupid, final API.LeaderboardListener callback){

		if(callback == null) return;


		// An empty or null id gets ERROR_NOT_FOUND/404 on the UI thread, and no request is sent.
		if(TextUtils.isEmpty(groupid)){
			API.ApiThreadManager.getInstance().runOnUiThread(()->callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404));
			return;
		}

		RequestObject ro = new RequestObject("/groups/:group_id/leaderboard".replace(":group_id", groupid),SessionCompat.getAuthToken());

		RequestBuilder.getInstance().jsonObjectRequest(ro, 0, new OnJsonObjectRequestListener2() {
			@Override
			public void onSuccess(JSONObject result) {

				Logr.e("LoyalityGetLeaderboard", result.toString());

				try {


					final Map<String, Long> map = new HashMap<>();

					// On Android's org.json, names() returns null for an object with no entries,
					// so an empty reply yields an empty map that is still delivered as success.
					JSONArray jarray = result.names();

					if(jarray != null && jarray.length() > 0){
						for(int i = 0; i < jarray.length(); i++){
							final String key = jarray.getString(i);
							// getLong throws on a value that is not numeric, which ends the whole
							// parse as ERROR_UNKNOWN. Zero and negative scores are dropped, so
							// {"a":5,"b":0} becomes {a=5}.
							final long value = result.getLong(key);
							if(value > 0){
								map.put(key, value);
							}
						}
					}

					API.ApiThreadManager.getInstance().runOnUiThread(()->callback.onSuccess(map));

				} catch (Exception e) {
					onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
				}

			}

			@Override
			public void onFailure(final ApiErrorType type, final int errorCode) {
				Logr.e("LoyalityGetLeaderboard", type.toString());

				API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(type, errorCode);
					}
				});

			}
		});

	}



	/**
	 * Loads the points history for one group when groupId is non-empty, and otherwise for the user
	 * across all groups.
	 */
	public static void getMyPointsHistory(@Nullable String groupId, @Nullable String ISO8601_since_str, final API.LoyalityPointsHistoryListener callback){

		if(callback == null) return;

		final String rawUrlString;

		if(!TextUtils.isEmpty(groupId)){
			rawUrlString = "/groups/:group_id/loyality/history".replace(":group_id",groupId);
		}else{
			rawUrlString = "/loyality/history";
		}


		RequestObject ro = new RequestObject(rawUrlString,SessionCompat.getAuthToken());

		// The since value is passed through unchecked and added to the query only when non-empty;
		// without it the request has no date filter.
		if(!TextUtils.isEmpty(ISO8601_since_str)){
			ro.addGETParameter("since",ISO8601_since_str);
		}

		RequestBuilder.getInstance().jsonObjectRequest(ro, 0, new OnJsonObjectRequestListener2() {
			@Override
			public void onSuccess(JSONObject result) {

				Logr.d("LoyalityGetPointsHistory", result.toString());

				try {

					final List<LoyalityPointsItem> historyList = new ArrayList<>();

					JSONArray itemsJarray = result.getJSONArray("entries");

					for(int i = 0; i < itemsJarray.length();i++){
						// Entries that LoyalityPointsItem.parse turns into null are skipped, so
						// the list can be shorter than the JSON array.
						final LoyalityPointsItem item = LoyalityPointsItem.parse(itemsJarray.getJSONObject(i));
						if(item != null){
							historyList.add(item);
						}
					}

					// total comes from its own field and is not counted from the list, so it need
					// not equal historyList.size(). A missing entries or total field fails the
					// whole call with ERROR_UNKNOWN.
					final int total = result.getInt("total");


					API.ApiThreadManager.getInstance().runOnUiThread(()->callback.onSuccess(historyList, total));

				} catch (Exception e) {
					onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
				}

			}

			@Override
			public void onFailure(final ApiErrorType type, final int errorCode) {
				Logr.e("LoyalityGetPointsHistory", type.toString());

				API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(type, errorCode);
					}
				});

			}
		});

	}




	/**
	 * Uploads a batch of recorded locations in a single request under the key locations.
	 */
	public static void postTrackingLocationsBulkUpload(final List<HistoryLocation> list, final API.ApiCallback2 callback){


		if(callback == null) return;


		// A null or empty list is rejected locally with ERROR_NOT_FOUND/404, before a
		// RequestObject is built.
		if(list == null || list.size() == 0){
			API.ApiThreadManager.getInstance().runOnUiThread(()->callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404));
			return;
		}

		RequestObject ro = new RequestObject("/locations/bulkinput",SessionCompat.getAuthToken());

		final JSONArray locations = new JSONArray();

		// Locations whose toJSON returns null are left out. An exception ends the loop, and the
		// request is still sent with the entries collected up to that point.
		try{
			for(HistoryLocation loc : list){

				final JSONObject json = loc.toJSON();

				if(json != null){
					locations.put(json);
				}

			}
		}catch(Exception e){}

		ro.addParameter("locations", locations);


		RequestBuilder.getInstance().jsonObjectRequest(ro, 1, new OnJsonObjectRequestListener2() {
			@Override
			public void onSuccess(JSONObject result) {

				Logr.e("LoyalityTrackingBulkUpload", result.toString());

				try {


					API.ApiThreadManager.getInstance().runOnUiThread(callback::onSuccess);

				} catch (Exception e) {
					onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
				}

			}

			@Override
			public void onFailure(final ApiErrorType type, final int errorCode) {
				Logr.e("LoyalityTrackingBulkUpload", type.toString());

				API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(type, errorCode);
					}
				});

			}
		});
	}








	/**
	 * Checks the user in at a waypoint of a group. Both ids must be non-empty, otherwise the call
	 * fails locally with ERROR_NOT_FOUND/404.
	 */
	@Deprecated
	
	public static void postWaypointCheckin(String groupId, String waypointId, final API.ApiCallback2 callback){

		if(callback == null) return;

		if(TextUtils.isEmpty(groupId) || TextUtils.isEmpty(waypointId)){
			API.ApiThreadManager.getInstance().runOnUiThread(()->callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404));
			return;
		}

		// Both placeholders are replaced in turn; the ids are inserted exactly as given.
		RequestObject ro = new RequestObject("/groups/:group_id/waypoints/:waypoint_id/checkin"
				.replace(":group_id", groupId)
				.replace(":waypoint_id",waypointId)
				,SessionCompat.getAuthToken());


		RequestBuilder.getInstance().jsonObjectRequest(ro, 1, new OnJsonObjectRequestListener2() {
			@Override
			public void onSuccess(JSONObject result) {

				Logr.e("LoyalityWaypointCheckin", result.toString());

				try {


					API.ApiThreadManager.getInstance().runOnUiThread(callback::onSuccess);

				} catch (Exception e) {
					onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
				}

			}

			@Override
			public void onFailure(final ApiErrorType type, final int errorCode) {
				Logr.e("LoyalityWaypointCheckin", type.toString());

				API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(type, errorCode);
					}
				});

			}
		});

	}








	/**
	 * Reads the Instagram account linked to the current user from the same path that
	 * postLinkInstagramAccount sends to, using method code 0 instead of 1.
	 */
	public static void getLinkedInstagramAccount(final API.InstagramAccountListener callback){

		if(callback == null) return;


		RequestObject ro = new RequestObject("/users/me/instagram",SessionCompat.getAuthToken());

		RequestBuilder.getInstance().jsonObjectRequest(ro, 0, new OnJsonObjectRequestListener2() {
			@Override
			public void onSuccess(JSONObject result) {

				Logr.e("LoyalityGetLinkedInstagram", result.toString());

				try {

					final InstagramAccount igAccount = InstagramAccount.parse(result);

					// A reply that InstagramAccount.parse returns as null is reported as
					// ERROR_NOT_FOUND/404, not as ERROR_UNKNOWN, so callers can tell "no account"
					// apart from a broken response.
					if(igAccount != null) {
						API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(igAccount));
					}else{
						onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
					}

				} catch (Exception e) {
					onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
				}

			}

			@Override
			public void onFailure(final ApiErrorType type, final int errorCode) {
				Logr.e("LoyalityGetLinkedInstagram", type.toString());

				API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(type, errorCode);
					}
				});

			}
		});

	}


	

	/**
	 * Links an Instagram account using a token. The token is not checked here, unlike the ids in
	 * the other methods.
	 */
	public static void postLinkInstagramAccount(String instagram_token, final API.InstagramAccountListener callback){


		if(callback == null) return;

		RequestObject ro = new RequestObject("/users/me/instagram",SessionCompat.getAuthToken());

		ro.addParameter("instagram_token",instagram_token);


		RequestBuilder.getInstance().jsonObjectRequest(ro, 1, new OnJsonObjectRequestListener2() {
			@Override
			public void onSuccess(JSONObject result) {

				Logr.e("LoyalityLinkInstagram", result.toString());

				try {

					final InstagramAccount igAccount = InstagramAccount.parse(result);

					if(igAccount != null) {
						API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(igAccount));
					}else{
						onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
					}

				} catch (Exception e) {
					onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
				}

			}

			@Override
			public void onFailure(final ApiErrorType type, final int errorCode) {
				Logr.e("LoyalityLinkInstagram", type.toString());

				API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(type, errorCode);
					}
				});

			}
		});

	}
	
	
	

	/**
	 * Links an account by username through the manual path; the reply is parsed and reported the
	 * same way as in postLinkInstagramAccount.
	 */
	public static void postLinkInstagramAccountManual(String instagram_username, final API.InstagramAccountListener callback){


		if(callback == null) return;

		RequestObject ro = new RequestObject("/users/me/instagram/manual",SessionCompat.getAuthToken());

		ro.addParameter("instagram_username",instagram_username);


		RequestBuilder.getInstance().jsonObjectRequest(ro, 1, new OnJsonObjectRequestListener2() {
			@Override
			public void onSuccess(JSONObject result) {

				Logr.e("LoyalityLinkInstagramManual", result.toString());

				try {

					final InstagramAccount igAccount = InstagramAccount.parse(result);

					if(igAccount != null) {
						API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(igAccount));
					}else{
						onFailure(ApiErrorType.ERROR_NOT_FOUND, 404);
					}

				} catch (Exception e) {
					onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
				}

			}

			@Override
			public void onFailure(final ApiErrorType type, final int errorCode) {
				Logr.e("LoyalityLinkInstagramManual", type.toString());

				API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure(type, errorCode);
					}
				});

			}
		});

	}
	


}
