/*
 * Builds tiles from a JSON configuration and routes tile clicks to callbacks or intents.
 * loadTilesFromConfig asks the subclass for the config string, strips items flagged as debug,
 * parses the rest with Gson into a TilesConstructor, then binds the grid and reports readiness
 * through onTilesReady. View creation first offers each identified tile to
 * interceptCreateViewHolder and otherwise picks a factory method by identifier. A click reads the
 * tile's data for an Android segue or an external link, then reports the tile through
 * onTileClicked.
 */
package de.norrebex.joinr.tiles.base.tile_implementation.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.widget.GridLayout;

import com.google.gson.Gson;

import de.norrebex.joinr.activities.IntentDataConstants;
import de.norrebex.joinr.json.EasyJSONArray;
import de.norrebex.joinr.json.EasyJSONObject;
import de.norrebex.joinr.tiles.base.TileView;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.tiles.base.model.TilesConstructor;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.RxUtils;

import io.reactivex.Observable;

public abstract class TilesActionManager extends TilesManager implements TilesActionCallbacks {
    public TilesActionManager(GridLayout mGridLayout, NestedScrollView mScrollView) {
        super(mGridLayout, mScrollView);
    }


    public void loadTilesFromConfig() {
        TilesActionManager self = TilesActionManager.this;
        // Parsing runs inside the callable, so a Gson error reaches the error consumer below
        // instead of the caller.
        Observable.fromCallable(() -> {
            String tileConfig = getTileConfig();

            try {
                // remove debug tiles
                EasyJSONArray items = EasyJSONObject.createObject(tileConfig).getEasyJSONArray("items");

                // Walks backwards so removing index i does not shift items still to be visited;
                // e.g. [a, b(debug), c] checks c, removes b, keeps a.
                for (int i = items.size() - 1; i >= 0; i--) {
                    EasyJSONObject item = items.getEasyJSONObject(i);
                    boolean isDebug = item.getBoolean("debug", false);
                    if (isDebug) {
                        items.remove(i);
                    }
                }
                // The original JSON is parsed again and only its items array is replaced, keeping
                // the other top-level keys. Any parse error skips filtering and the unfiltered
                // config is used.
                tileConfig = EasyJSONObject.createObject(tileConfig).put("items", items.toJSONArray()).toString();
            } catch (Exception ignored) {
            }

            return new Gson().fromJson(tileConfig, TilesConstructor.class);
        })
                .compose(RxUtils.applySchedulers())
                .subscribe(tilesConstructor -> {
                    self.mTilesConstructor = tilesConstructor;
                    self.bindGridLayout();
                    // onTilesReady is posted to the grid's message queue rather than called
                    // directly, so it runs in a later pass.
                    self.mGridLayout.post(() -> {
                        self.onTilesReady();
                    });

                }, e -> Logr.e("StandaloneTilesFragment", e.toString()));
    }

    protected abstract Context getContext();

    @Override
    protected void onClickTile(TileModel mTileModel) {
        forwardCommand(mTileModel);
    }

    @Override protected TileView<TileModel> createView(TileModel mTileModel) {
        // Tiles without an identifier skip interceptCreateViewHolder and get the universal view.
        if (mTileModel != null && !TextUtils.isEmpty(mTileModel.identifier)) {
            return createView(mTileModel.identifier, mTileModel);
        } else {
            return mTilesFactory.createUniversalViewHolder(getContext(), mTileModel);
        }
    }

    protected TileView<TileModel> createView(@NonNull String identifier, final TileModel mTileModel) {
        // A non-null view from the callback wins over every built-in mapping.
        TileView<TileModel> customTileView = interceptCreateViewHolder(identifier, mTileModel);
        if (customTileView != null) {
            return customTileView;
        }
        TileView tileView;

        switch (identifier) {
            case "leaderboard":
                tileView = mTilesFactory.createLeaderboardViewHolder(getContext(), mTileModel);
                break;
            case "largeChat":
                tileView = mTilesFactory.createLargeChatViewHolder(getContext(), mTileModel);
                break;
            // Both edit fields share the text tile, created with a null third argument.
            case "edit-group-description":
            case "edit-group-name":
                tileView = mTilesFactory.createTextTileViewHolder(getContext(), mTileModel, null);
                break;
            case "dash_player_widget_small":
                tileView = mTilesFactory.createDashRadioPlayerViewHolder(getContext(), mTileModel);
                break;
            case "ad_presentation":
                tileView = mTilesFactory.createAdsViewHolder(getContext(), mTileModel);
                break;
            default:
                tileView = mTilesFactory.createUniversalViewHolder(getContext(), mTileModel);
                break;
        }

        return tileView;
    }


    protected void forwardCommand(TileModel mTileModel) {
        String androidCommand;
        // The model data is turned into a JSON tree so its android object can be read by key.
        String tileCommand = new Gson().toJsonTree(mTileModel.data).toString();
        androidCommand = new EasyJSONObject(tileCommand).getEasyJSONObject("android").getString("segue_identifier");
        // A segue takes precedence: the external link is read only when no segue identifier is
        // present.
        if (!TextUtils.isEmpty(androidCommand)) {
            onSegueRequested(androidCommand);
        }

        if (TextUtils.isEmpty(androidCommand)) {
            androidCommand = new EasyJSONObject(tileCommand).getEasyJSONObject("android").getString("external_link");
            if (!TextUtils.isEmpty(androidCommand)) {
                try {
                    Uri parsed = Uri.parse(androidCommand);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, parsed);
                    boolean isSchemeDeepLink = IntentDataConstants.schemeMatches(parsed.getScheme());
                    boolean isNGGroupLink = IntentDataConstants.isMatchingHostShow(parsed.getHost());
                    boolean isHttraxDeepLink = IntentDataConstants.isMatchingPrefixGroups(parsed.getPath());

                    // All three checks must pass; a link matching only some of them opens through
                    // whatever handles ACTION_VIEW.
                    if (isSchemeDeepLink && isNGGroupLink && isHttraxDeepLink) {
                        // open own deep links inside this app
                        browserIntent.setPackage("de.norrebex.joinr");
                    }
                    getContext().startActivity(browserIntent);
                } catch (Exception e) {
                    // Errors from parsing or starting the activity, such as no app handling the
                    // URI, are printed and do not stop onTileClicked.
                    e.printStackTrace();
                }
            }
        }

        onTileClicked(mTileModel.identifier);
    }


    /**
     * Raw layout JSON read by loadTilesFromConfig.
     */
    protected abstract String getTileConfig();
}
