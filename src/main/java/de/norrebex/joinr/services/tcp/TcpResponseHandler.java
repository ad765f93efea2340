/*
 * Routes server messages, already parsed into JSONObjects, to the app's callback singletons.
 * handleResourceUpdateRequest dispatches on a resource's type and then its action.
 * handleCommonStatusUpdate and handleSimpleChannelResponse dispatch on a type or channel name, and
 * handleChatResponse forwards chat content as JSON text. The methods are static and share no
 * state. Unrecognised combinations are dropped quietly; only an unknown resource type is logged.
 * An upload-request update finishes a queued image upload instead of notifying a callback.
 */
package de.norrebex.joinr.services.tcp;

import android.text.TextUtils;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.models.ImageUploadRequest;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.caches.ImageUploadRequestQueue;
import de.norrebex.joinr.callbacks.ChatCallback;
import de.norrebex.joinr.callbacks.GroupMemberOnlineStatesCallback;
import de.norrebex.joinr.callbacks.GroupMemberStatusUpdateCallback;
import de.norrebex.joinr.callbacks.ResourceUpdateCallback;
import de.norrebex.joinr.callbacks.ThrowoutsCallback;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.utils.Logr;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TcpResponseHandler {


   /**
    * Reads action, type and objectID from the nested "resource" object and picks a callback by
    * type, then by action. An action with no matching case inside a known type does nothing and is
    * not logged.
    */
   public static void handleResourceUpdateRequest(JSONObject data) {

      JSONObject resource = API.getJSONObjectSafe(data, "resource");

      String action = API.getJSONStringSafe(resource, "action");
      String type = API.getJSONStringSafe(resource, "type");
      String objectID = API.getJSONStringSafe(resource, "objectID");

      // TextUtils.isEmpty treats null and "" alike, so a message missing any of the three fields
      // is dropped before any callback could receive an empty id.
      if (TextUtils.isEmpty(action) || TextUtils.isEmpty(type) || TextUtils.isEmpty(objectID)) return;

      switch (type) {
         case "user":
            switch (action) {
               case "update":
                  ResourceUpdateCallback.getInstance().callUserInvalidated(objectID);
                  break;
            }
            break;
         case "message":
            switch (action) {
               case "create":
                  ResourceUpdateCallback.getInstance().callNewMessage(objectID);
                  break;
               case "update":
                  ResourceUpdateCallback.getInstance().callUpdateMessage(objectID);
                  break;
               case "delete":
                  ResourceUpdateCallback.getInstance().callDeleteMessage(objectID);
                  break;
            }
            break;
         case "group":
            switch (action) {
               case "update":
                  ResourceUpdateCallback.getInstance().callGroupInvalidated(objectID);
                  break;
               case "member/added":
                  ResourceUpdateCallback.getInstance().callGroupAdded(objectID);
                  break;
               case "member/left":
                  ResourceUpdateCallback.getInstance().callGroupLeft(objectID);
                  break;
               case "member/kicked":
                  ResourceUpdateCallback.getInstance().callGroupKicked(objectID);
                  break;
            }
            break;
         case "favorite":
            switch (action) {
               case "create":
                  ResourceUpdateCallback.getInstance().callFavoriteAdded(objectID);
                  break;
               case "delete":
                  ResourceUpdateCallback.getInstance().callFavoriteRemoved(objectID);
                  break;
            }
            break;
         // "update" and "delete" both map to callInviteInvalidated, so listeners cannot tell a
         // removed invite from a changed one by the call alone.
         case "invite":
            switch (action) {
               case "update":
                  ResourceUpdateCallback.getInstance().callInviteInvalidated(objectID);
                  break;
               case "create":
                  ResourceUpdateCallback.getInstance().callNewInvite(objectID);
                  break;
               case "delete":
                  ResourceUpdateCallback.getInstance().callInviteInvalidated(objectID);
                  break;
            }
            break;
         // "create" and "update" both raise the same feed update.
         case "feed":
            switch (action) {
               case "update":
                  ResourceUpdateCallback.getInstance().callFeedUpdate(objectID);
                  break;
               case "create":
                  ResourceUpdateCallback.getInstance().callFeedUpdate(objectID);
                  break;
            }
            break;
         case "group/leaderboard":
            switch (action) {
               case "update":
                  ResourceUpdateCallback.getInstance().callGroupLeaderboardUpdated(objectID);
                  break;
            }
            break;
         case "uploadrequest":
            switch (action) {
               case "update":
                  // The upload request is looked up in the queue by objectID. It is marked
                  // completed before processRequest runs, so processing sees the completed state;
                  // a missing or invalid request is skipped without notice.
                  ImageUploadRequest request = ImageUploadRequestQueue.getInstance().getRequest(objectID);
                  if (request != null && request.isValid()) {
                     request.setCompleted(true);
                     ImageUploadRequestQueue.getInstance().processRequest(request);
                  }
                  break;
            }
            break;
         // The type string must match the server's spelling exactly, "loyality" included, or the
         // message falls to the default branch.
         case "loyality_points":
            switch (action) {
               case "create":
                  ResourceUpdateCallback.getInstance().callLoyalityItemCreated(objectID);
                  break;
            }
            break;
         default:
            // For example, type "poll", action "create", id "42" logs "request create for poll
            // 42".
            Logr.e("RESOURCE_UPDATE_REQUEST", "request " + action + " for " + type + " "  + objectID);
            break;
      }

   }

   /**
    * Only "type" is required; userID is passed on unchecked, so callbacks may receive null or an
    * empty id. "date" is read only for the three connection states, and "locationupdate" builds a
    * UserLocation from the nested "location" object. Any other type is ignored.
    */
   public static void handleCommonStatusUpdate(JSONObject data) {
      String type = API.getJSONStringSafe(data, "type");
      String userID = API.getJSONStringSafe(data, "userID");
      String date = null;

      if (TextUtils.isEmpty(type)) {
         return;
      }

      switch (type) {

         case "disconnected":

            date = API.getJSONStringSafe(data, "date");
            GroupMemberStatusUpdateCallback.getInstance().callGroupMemberDisconnected(userID, date);
            break;

         case "connected":

            date = API.getJSONStringSafe(data, "date");
            GroupMemberStatusUpdateCallback.getInstance().callGroupMemberConnected(userID, date);
            break;

         case "interrupted":

            date = API.getJSONStringSafe(data, "date");
            GroupMemberStatusUpdateCallback.getInstance().callGroupMemberInterrupted(userID, date);
            break;

         case "locationupdate":

            UserLocation userLocation = new UserLocation(API.getJSONObjectSafe(data, "location"));
            GroupMemberStatusUpdateCallback.getInstance().callGroupMemberPositionUpdate(userID, userLocation);
            break;

      }

   }


   /**
    * Prefixes the message with whether the current thread is the UI thread. Any exception from the
    * check or the log is swallowed, so logging cannot interrupt a caller.
    */
   private static void logCommonStatusUpdate(String message) {
      try {
         Logr.e("COMMON_STATUS_UPDATE", "called from ui thread " + AsyncTaskManager.isUiThread() + " " + message);
      } catch (Exception ex) {

      }
   }


   /**
    * Dispatches on the "channel" field to the "online_states", "online_states_bulk" or "throwouts"
    * handling. Any other channel is ignored without logging.
    */
   public static void handleSimpleChannelResponse(JSONObject data) {

      // These getters throw on a missing or mistyped field. The catch below logs and drops the
      // whole message, as it does for any exception a callback throws.
      try {

         String channel = data.getString("channel");
         JSONObject message = data.getJSONObject("message");

         switch (channel) {

            case "online_states":

               String userID = message.getString("user");
               boolean online = message.getBoolean("online");
               GroupMemberOnlineStatesCallback.getInstance().callOnOnlineStateChanged(userID, online);
               break;

            case "online_states_bulk":
               // Collecting into a HashSet collapses repeated ids: ["a","b","a"] yields {a, b}. An
               // empty array still triggers the bulk update, with an empty set.
               Set<String> users = new HashSet<>();
               JSONArray usersArray = message.getJSONArray("users");
               for (int i = 0; i < usersArray.length(); i++) {
                  users.add(usersArray.getString(i));
               }
               GroupMemberOnlineStatesCallback.getInstance().callOnOnlineStateBulkUpdate(users);
               break;

            case "throwouts":
               String groupID = message.getString("group_id");
               String newDeviceName = message.getString("new_device");
               ThrowoutsCallback.callThrowout(groupID, newDeviceName);
               break;


         }

      } catch (Exception ex) {
         Logr.e("SIMPLE_CHANNEL_RESPONSE", "message dropped: " + ex);
      }

   }

   /**
    * Passes the "content" object to the chat callback as its JSON string, not as a JSONObject.
    */
   public static void handleChatResponse(JSONObject data) {
      ChatCallback.getInstance().callOnNewMessageGet(API.getJSONObjectSafe(data, "content").toString());
   }

}
