/*
 * Builds tile views from TileModels. Static helpers turn tile.data into an EasyJSONObject through
 * Gson and read flags either at the top level or under a nested "android" object. Several create
 * methods first run applyHardcodedTileData, which writes local resource names chosen by tile
 * identifier into the model's data. They then pick a view class from the resulting flags and bind
 * the model. That order matters: the injected "disabled" or "caption" keys change which view class
 * is chosen. The gallery, ads, text and callback factories skip the injection.
 */
package de.norrebex.joinr.tiles.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import de.norrebex.joinr.json.EasyJSONObject;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.views.AdsTileView;
import de.norrebex.joinr.tiles.views.CallbackTileView;
import de.norrebex.joinr.tiles.views.CaptionTileView;
import de.norrebex.joinr.tiles.views.CheckableTileView;
import de.norrebex.joinr.tiles.views.DashRadioTileView;
import de.norrebex.joinr.tiles.views.SeparatorTileView;
import de.norrebex.joinr.tiles.views.TextTileView;
import de.norrebex.joinr.tiles.views.UniversalTileView;
import de.norrebex.joinr.tiles.views.base.TileCallback;
import de.norrebex.joinr.tiles.views.local.GalleryTileView;
import de.norrebex.joinr.tiles.views.local.GroupDescriptionTileView;
import de.norrebex.joinr.tiles.views.local.GroupNameTileView;
import de.norrebex.joinr.tiles.views.local.LargeChatTileView;
import de.norrebex.joinr.tiles.views.local.LeaderboardTileView;

public class SimpleTilesFactory implements TilesFactory {


   /**
    * Serialises tile.data to a JSON string and parses it again. Each call builds a fresh object,
    * so every flag check repeats the conversion.
    */
   public static EasyJSONObject getTileData(TileModel tile) {
      return new EasyJSONObject(new Gson().toJsonTree(tile.data).toString());
   }

   public static EasyJSONObject getTileDataAndroid(TileModel tile) {
      return new EasyJSONObject(new Gson().toJsonTree(tile.data).toString()).getEasyJSONObject("android");
   }

   /**
    * Only the presence of a "disabled" key counts, at either level, and its value is never
    * inspected. The bluetooth tile gets one from applyHardcodedTileData.
    */
   public static boolean isTileCheckable(TileModel tile) {

      return getTileData(tile).has("disabled") || getTileDataAndroid(tile).has("disabled");

   }

   /**
    * Requires the tile to be checkable; then "checked" true at either level wins, and a missing
    * key counts as false.
    */
   public static boolean isTileCheckedInitial(TileModel tile) {

      return isTileCheckable(tile) && (getTileData(tile).getBoolean("checked", false) || getTileDataAndroid(tile).getBoolean("checked", false));
   }

   /**
    * True only for tiles wider than tall: width 2, height 1 gives true; 1 by 1 gives false. A null
    * tile or size gives false.
    */
   public static boolean hasTileRightIcon(TileModel tile) {
      return tile != null && tile.size != null && tile.size.width > tile.size.height;
   }

   /**
    * True if "caption" is true at the top level or under "android"; a missing key defaults to
    * false.
    */
   public static boolean hasTileCaption(TileModel tile) {

      return getTileData(tile).getBoolean("caption", false) || getTileDataAndroid(tile).getBoolean("caption", false);

   }

   /**
    * Same two-level lookup as hasTileCaption, for the "separator" flag.
    */
   public static boolean isTileSeparator(TileModel tile) {

      return getTileData(tile).getBoolean("separator", false) || getTileDataAndroid(tile).getBoolean("separator", false);

   }


   @Override
   public TileView<TileModel> createLeaderboardViewHolder(Context context, TileModel tileModel) {
      LeaderboardTileView leaderboardTileView = new LeaderboardTileView(context);
      // Injection happens before bindView so the view sees the local background and string names.
      tileModel = applyHardcodedTileData(tileModel);
      leaderboardTileView.bindView(tileModel);
      return leaderboardTileView;
   }


   @Override
   public TileView<TileModel> createLargeChatViewHolder(Context context, TileModel model) {
      LargeChatTileView largeChatTileView = new LargeChatTileView(context);
      model = applyHardcodedTileData(model);
      largeChatTileView.bindView(model);
      return largeChatTileView;
   }


   @Override
   public TileView<TileModel> createGalleryViewHolder(AppCompatActivity activity, final TileModel model, boolean isTitle) {
      GalleryTileView galleryTileView = new GalleryTileView(activity);
      galleryTileView.bindView(model, isTitle, activity);
      return galleryTileView;
   }

   /**
    * Only the identifiers "edit-group-name" and "edit-group-description" produce a view. Any other
    * identifier, or a null tile or identifier, returns null unbound, so callers must handle null.
    */
   @Override
   public TileView<TileModel> createTextTileViewHolder(Context context, TileModel tile, TextTileView.TextTileCallback callback) {

      TextTileView textTileView = null;

      if (tile != null && tile.identifier != null) {
         switch (tile.identifier) {
            case "edit-group-name":
               textTileView = new GroupNameTileView(context);
               break;
            case "edit-group-description":
               textTileView = new GroupDescriptionTileView(context);
               break;
         }
      }

      if (textTileView != null) {
         textTileView.bindView(tile, callback);
      }

      return textTileView;

   }


   @Override
   public TileView<TileModel> createAdsViewHolder(Context context, TileModel tileModel) {
      AdsTileView mAdsTile = new AdsTileView(context);
      mAdsTile.bindView(tileModel);
      return mAdsTile;
   }

   @Override
   public TileView<TileModel> createDashRadioPlayerViewHolder(Context context, TileModel tileModel) {
      return new DashRadioTileView(context);
   }

   @Override
   public TileView<TileModel> createUniversalViewHolder(Context context, TileModel tileModel) {
      final TileView<TileModel> holder;
      tileModel = applyHardcodedTileData(tileModel);
      // The check order sets precedence: separator, then checkable, then caption, then universal.
      // Thus "bluetooth" becomes a CheckableTileView through its injected "disabled" key, and
      // "waypoints" a CaptionTileView through its injected caption flag.
      if (isTileSeparator(tileModel)) {
         holder = new SeparatorTileView(context);
      } else if (isTileCheckable(tileModel)) {
         holder = new CheckableTileView(context);
      } else if (hasTileCaption(tileModel)) {
         holder = new CaptionTileView(context);
      } else {
         holder = new UniversalTileView(context);
      }
      holder.bindView(tileModel);
      return holder;
   }

   /**
    * Changes the passed model in place and returns the same instance. Keys written here replace
    * any server value with the same name. An unknown identifier adds nothing, but the data is
    * still round-tripped. A null identifier makes the string switch throw, and the swallowed
    * exception leaves tile.data as it was, because the assignment comes last.
    */
   private TileModel applyHardcodedTileData(TileModel tile) {
      try {
         EasyJSONObject jsonObject = new EasyJSONObject(new Gson().toJsonTree(tile.data).toString());
         switch (tile.identifier) {
            case "smallChat":
               jsonObject.put("background_image_local_name", "tile_small_chat_bg");
               jsonObject.put("button_image_local_name", "ic_mail");
               jsonObject.put("localized_string_identifier", "group_ov_chat");
               break;
            case "largeChat":
               jsonObject.put("background_image_local_name", "bg_chat_tile");
               jsonObject.put("button_image_local_name", "ic_mail");
               jsonObject.put("localized_string_identifier", "group_ov_chat");
               break;
            case "leaderboard":
               jsonObject.put("background_image_local_name", "loyality_history_top_background");
               jsonObject.put("button_image_local_name", "");
               jsonObject.put("localized_string_identifier", "group_ov_leaderboard");
               break;
            case "charity":
               jsonObject.put("background_image_local_name", "loyality_history_top_background");
               jsonObject.put("button_image_local_name", "group_charitypoints_icon");
               jsonObject.put("localized_string_identifier", "group_ov_charity");
               jsonObject.put("caption", true);
               break;
            case "points-faq":
               jsonObject.put("background_image_local_name", "loyality_history_top_background");
               jsonObject.put("button_image_local_name", "group_points_faq_icon");
               jsonObject.put("localized_string_identifier", "group_ov_points_faq");
               break;
            case "gallery":
               jsonObject.put("background_image_local_name", "bg_gallery_tile");
               jsonObject.put("button_image_local_name", "");
               jsonObject.put("localized_string_identifier", "label_group_gallery");
               break;
            case "instagram":
               jsonObject.put("background_image_local_name", "instagram_background");
               jsonObject.put("button_image_local_name", "group_instagram_component_icon");
               jsonObject.put("localized_string_identifier", "group_ov_instagram");
               break;
            case "members":
               jsonObject.put("background_image_local_name", "bg_members_tile");
               jsonObject.put("button_image_local_name", "ic_members");
               jsonObject.put("localized_string_identifier", "");
               break;
            case "waypoints":
               jsonObject.put("background_image_local_name", "bg_way_points_tile");
               jsonObject.put("button_image_local_name", "ic_way_points");
               jsonObject.put("localized_string_identifier", "group_ov_way_points");
               jsonObject.put("caption", true);
               break;
            case "secret":
               jsonObject.put("background_image_local_name", "bg_secret_tile");
               jsonObject.put("button_image_local_name", "ic_lock");
               jsonObject.put("localized_string_identifier", "group_ov_secret");
               break;
            case "bluetooth":
               jsonObject.put("background_image_local_name", "bg_secret_tile");
               jsonObject.put("button_image_local_name", "ic_bluetooth");
               jsonObject.put("localized_string_identifier", "group_ov_bluetooth_tile_enabled");
               // The nested "disabled" object carries the alternate button image and string names.
               // Its mere presence also makes isTileCheckable true.
               jsonObject.put("disabled", EasyJSONObject.createObject()
                  .put("button_image_local_name", "ic_bluetooth_disabled")
                  .put("localized_string_identifier", "group_ov_bluetooth_tile_disabled").toJSONObject());
               break;
            case "share":
               jsonObject.put("background_image_local_name", "bg_share_common");
               jsonObject.put("button_image_local_name", "ic_group_share");
               jsonObject.put("localized_string_identifier", "group_ov_share");
               break;
         }
         // Gson parses into generic maps and lists with numbers as Double, so later readers get
         // that shape rather than the original model types.
         tile.data = new Gson().fromJson(jsonObject.toJSONObject().toString(), Object.class);
      } catch (Exception ex) {
      }
      return tile;
   }

   /**
    * Unlike createUniversalViewHolder, this path skips injection and does not check the separator
    * or caption flags. The callback is attached only if the holder is a CallbackTileView. An
    * exception from setCallback is swallowed, so the bound holder is still returned.
    */
   @Override
   public TileView<TileModel> createCallbackViewHolder(Context context, TileModel tileModel, TileCallback<?> callback) {
      final UniversalTileView holder;

      if (isTileCheckable(tileModel)) {
         holder = new CheckableTileView(context);
      } else {
         holder = new UniversalTileView(context);
      }

      holder.bindView(tileModel);
      try {
         if (holder instanceof CallbackTileView) {
            ((CallbackTileView) holder).setCallback(callback);
         }
      } catch (Exception ex) {
      }
      return holder;
   }


}
