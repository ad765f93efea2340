/*
 * Decides which tile layout JSON a screen shows and triggers a tile rebuild when a newer one
 * arrives. getConfig looks in a fixed order: the config held in memory from a web response, the
 * SharedPreferences cache, a bundled asset chosen by layout and group state, and finally an empty
 * JSON object. A web request through LayoutAPI, made only for the home and group-overview layouts,
 * stores a non-empty result in memory and in the cache under getCacheKey, then asks the subclass's
 * TilesActionManager to rebuild its tiles on the UI thread. Group id, group state and layout
 * identifier feed both the request and the cache key, so they should be set before updateConfig or
 * getConfig.
 */
package de.norrebex.joinr.tiles.base.tile_implementation.manager;

import android.text.TextUtils;

import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.LayoutAPI;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.models.Group;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.tiles.base.tile_implementation.cache.TilesConfigCache;
import de.norrebex.joinr.utils.AssetUtils;
import de.norrebex.joinr.utils.CompareUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

public abstract class TileUpdateManager {
    /**
     * Screen kinds; toString gives the lowercase names that become cache keys, e.g. HOME becomes
     * "home".
     */
    public enum Layout {
        HOME,
        GROUP_OVERVIEW,
        GROUP_EDIT,
        GROUP_CREATE;

        @Override
        public String toString() {
            switch (this) {
                case HOME:
                    return "home";
                case GROUP_OVERVIEW:
                    return "group_overview";
                case GROUP_EDIT:
                    return "group_edit";
                case GROUP_CREATE:
                    return "group_create";
            }
            return super.toString();
        }

        @NonNull
        public String getDefaultFallbackPath() {
            switch (this) {
                case HOME:
                    return "default_tile_layouts/default_medium_layout.json";
                case GROUP_OVERVIEW:
                    return "default_tile_layouts/group/default_group_layout_not_joined.json";
                case GROUP_EDIT:
                    return "default_tile_layouts/default_edit_group_layout.json";
                case GROUP_CREATE:
                    return "default_tile_layouts/default_new_group_layout.json";
            }
            // Every constant returns above; Java still needs a return after the switch.
            return "{}";
        }
    }

    public enum GroupLayoutState {
        NOT_JOINED,
        PRIVATE,
        PUBLIC,
        LEADR,
        LEADR_BLUETOOTH;

        /**
         * Checks run in order: a null or invalid group, or a user who is not a member, gives
         * NOT_JOINED before ownership is looked at; owners split by Bluetooth, other members by
         * visibility. For example, a member who owns a public group without Bluetooth gets LEADR,
         * not PUBLIC.
         */
        public static GroupLayoutState getStateFromGroup(Group group) {
            if (group == null || !group.isValid() || !group.isCurrentUserMember())
                return NOT_JOINED;
            if (group.isCurrentUserOwner()) {
                if (group.isBluetoothEnabled())
                    return LEADR_BLUETOOTH;
                else
                    return LEADR;
            }
            if (group.isPublic())
                return PUBLIC;
            else
                return PRIVATE;
        }

        public String getFallbackPath() {
            switch (this) {
                case LEADR_BLUETOOTH:
                    return "default_tile_layouts/group/default_group_layout_leadr_bluetooth.json";
                case LEADR:
                    return "default_tile_layouts/group/default_group_layout_leadr.json";
                case PUBLIC:
                    return "default_tile_layouts/group/default_group_layout_public.json";
                case PRIVATE:
                    return "default_tile_layouts/group/default_group_layout.json";
                case NOT_JOINED:
                    return "default_tile_layouts/group/default_group_layout_not_joined.json";
            }
            return "default_tile_layouts/group/default_group_layout_not_joined.json";
        }

        @Override
        public String toString() {
            switch (this) {
                case LEADR_BLUETOOTH:
                    return "leadr_bluetooth";
                case LEADR:
                    return "leadr";
                case PRIVATE:
                    return "private";
                case PUBLIC:
                    return "public";
                case NOT_JOINED:
                    return "not_joined";
            }
            return super.toString();
        }
    }

    /**
     * Config received from the web; null or empty means getConfig falls through to cache and
     * assets.
     */
    private String mTileConfig = null;

    /**
     * Set by setGroupState; sent with group layout requests and, for GROUP_OVERVIEW, used to pick
     * the cache key and fallback asset.
     */
    private String mGroupId = null;
    private GroupLayoutState mGroupLayoutState = null;

    private Layout mLayout;
    /**
     * When non-empty it replaces the derived cache key and is sent with group layout requests.
     */
    private String mLayoutIdentifier;

    public TileUpdateManager(Layout mLayout) {
        // A null layout falls back to HOME.
        this.mLayout = (mLayout == null ? Layout.HOME : mLayout);
    }

    public void setLayoutIdentifier(@Nullable String newIdentifier) {
        this.mLayoutIdentifier = newIdentifier;
    }

    /**
     * Takes over group id, layout state and layout identifier from the given group.
     *
     * @return true if state was changed
     */
    public boolean setGroupState(Group group) {
        // A null or invalid group leaves all state untouched and reports false; otherwise any
        // difference in id, derived state or identifier counts as a change.
        boolean hasChanged = false;
        if (group != null && group.isValid()) {
            boolean current = CompareUtils.stringEquals(mGroupId, group.getId()) && mGroupLayoutState == GroupLayoutState.getStateFromGroup(group)
                    && CompareUtils.stringEquals(mLayoutIdentifier, group.getLayoutIdentifier());
            hasChanged = !current;
            // The in-memory config belongs to the previous group or layout, so it is dropped and
            // the next getConfig reads the cache or asset for the new key.
            if (hasChanged)
                mTileConfig = null;
            mGroupId = group.getId();
            mGroupLayoutState = GroupLayoutState.getStateFromGroup(group);
            mLayoutIdentifier = group.getLayoutIdentifier();
        }
        return hasChanged;
    }

    public void updateConfig() {
        // When the cache already holds the identified layout no request is made and tiles are just
        // reloaded; otherwise a request is made and even a failed one reloads the tiles.
        if (shouldLoadFromWeb()) {
            updateConfig(true);
        } else {
            reloadTiles();
        }
    }

    private void updateConfig(boolean reloadOnFail) {
        Logr.d("TILE_UPDATE", "update config, reload on fail: " + reloadOnFail);
        // The listener captures reloadOnFail: with false, a failure goes to onNewTileConfig(null),
        // which returns at once, so nothing is reloaded.
        API.LayoutListener layoutListener = new API.LayoutListener() {
            @Override
            public void onSuccess(String currentLayoutJson) {
                onNewTileConfig(currentLayoutJson);
            }

            @Override
            public void onFailure(ApiErrorType errorType, int errorCode) {
                if (reloadOnFail) {
                    reloadTiles();
                } else {
                    onNewTileConfig(null);
                }
            }
        };
        switch (mLayout) {
            case HOME:
                LayoutAPI.requestGetHomeLayout(SessionCompat.getAuthToken(), layoutListener);
                break;
            case GROUP_OVERVIEW:
                LayoutAPI.requestGetGroupLayout(mGroupId, mLayoutIdentifier, layoutListener);
                break;
            // Edit and create layouts make no request, so neither listener callback runs and the
            // call ends here.
            case GROUP_EDIT:
                break;
            case GROUP_CREATE:
                break;
        }
    }

    private void onNewTileConfig(@NonNull String tileConfig) {
        Logr.d("TILE_UPDATE", "new tile config: " + !TextUtils.isEmpty(tileConfig));
        // Null or empty responses are ignored, so an empty server reply never overwrites the
        // cache.
        if (TextUtils.isEmpty(tileConfig))
            return;
        mTileConfig = tileConfig;
        // The cache is written before the reload, so the same key yields this config later even
        // when memory is cleared.
        TilesConfigCache.writeCache(getCacheKey(), mTileConfig);
        reloadTiles();
    }

    public void reloadTiles() {
        Logr.d("TILE_UPDATE", "reload tiles");
        // The rebuild changes views, so it is posted to the UI thread; an exception from it is
        // logged, not rethrown.
        AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getTilesManager().loadTilesFromConfig();
                } catch (Exception e) {
                    Logr.e("TILE_UPDATE", "error loading config: " + e.getLocalizedMessage());
                }
            }
        });
    }

    public String getConfig() {
        return getConfig(false);
    }

    /**
     * Returns at once with the best local config; with startAutoUpdate it also starts a web
     * request whose result arrives later through onNewTileConfig and a tile reload.
     */
    public String getConfig(boolean startAutoUpdate) {
        if (!TextUtils.isEmpty(mTileConfig)) {
            // The in-memory value only ever comes from a web response, hence the log text.
            Logr.d("TILE_UPDATE", "load from web");
            return mTileConfig;
        }
        if (startAutoUpdate) {
            Logr.d("TILE_UPDATE", "auto update");
            if (shouldLoadFromWeb()) {
                updateConfig(false);
            }
        }

        // Only a non-empty cached string is used; readCache yields null on error, which also falls
        // through.
        String cachedData = TilesConfigCache.readCache(getCacheKey(), null);
        if (!TextUtils.isEmpty(cachedData)) {
            Logr.d("TILE_UPDATE", "load from cache");
            return cachedData;
        }
        String fallbackConfig = null;
        try {
            fallbackConfig = AssetUtils.loadFileFromAsset(JoinrApp.getContext(), getFallbackPath());
        } catch (Exception ignored) {
        }

        if (!TextUtils.isEmpty(fallbackConfig)) {
            Logr.d("TILE_UPDATE", "load from fallback");
            return fallbackConfig;
        }

        // Last resort when the asset is missing, empty or unreadable.
        return "{}";
    }

    /**
     * Loads from web unless the cache key is the layout identifier and a cached config exists for it.
     */
    private boolean shouldLoadFromWeb() {
        // Example: with identifier "abc" and a cached entry under "abc" this is false and the web
        // is skipped. With a null or empty identifier the key is a layout name that never equals
        // the identifier, so the web is always asked.
        return !getCacheKey().equals(mLayoutIdentifier) || TilesConfigCache.readCache(getCacheKey(), null) == null;
    }

    /*
     * The layout identifier if set, otherwise the layout name, extended by the group state for group overviews.
     */
    @NonNull
    private String getCacheKey() {
        if (!TextUtils.isEmpty(mLayoutIdentifier))
            return mLayoutIdentifier;

        // Example: GROUP_OVERVIEW in state PUBLIC gives "group_overview" + "public" =
        // "group_overviewpublic", so each group state keeps its own cached layout; HOME stays
        // "home".
        String key = mLayout.toString();
        switch (mLayout) {
            case GROUP_OVERVIEW:
                if (mGroupLayoutState != null) {
                    key = key + mGroupLayoutState.toString();
                }
                break;
        }
        return key;
    }


    @NonNull
    private String getFallbackPath() {
        // Only GROUP_OVERVIEW varies by group state; without a state, or for other layouts, the
        // layout's default asset is used.
        switch (mLayout) {
            case GROUP_OVERVIEW:
                if (mGroupLayoutState != null) {
                    return mGroupLayoutState.getFallbackPath();
                }
                break;
        }
        return mLayout.getDefaultFallbackPath();
    }


    /**
     * Supplies the tile manager that reloadTiles rebuilds.
     */
    public abstract TilesActionManager getTilesManager();

}
