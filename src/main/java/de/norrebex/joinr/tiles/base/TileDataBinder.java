/*
 * Reads display values for one tile (title, advertisement title and subtitle, background image,
 * icon) from the tile's free-form data and applies them to Android views. Every getter goes
 * through extractData, which searches the data in a fixed order; some results are then resolved by
 * name to a string or drawable resource of the app package. The apply methods use a local drawable
 * first, then a remote URL loaded through Picasso, then a default image or a hidden view. The data
 * is converted to JSON once, in the constructor, so later changes to model.data are not seen by
 * this binder.
 */
package de.norrebex.joinr.tiles.base;

import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;

import de.norrebex.joinr.R;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.application.themes.JoinrThemeManager;
import de.norrebex.joinr.json.EasyJSONObject;
import de.norrebex.joinr.tiles.base.model.TileModel;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.picasso.PicassoImageLoader;

public class TileDataBinder {
    private TileModel mTileModel;
    private EasyJSONObject mDataJSON;
    /**
     * When true, values inside the "disabled" sub-object take precedence over every other source
     * in extractData.
     */
    private boolean mBindForDisabledState = false;

    public TileDataBinder(TileModel model, boolean bindForDisabledState) {
        mTileModel = model;
        // Gson serializes whatever object data holds into JSON text, so EasyJSONObject can parse
        // it regardless of the object's Java type.
        mDataJSON = new EasyJSONObject((new Gson()).toJsonTree(model.data).toString());
        mBindForDisabledState = bindForDisabledState;
    }

    public TileDataBinder(TileModel model) {
        this(model, false);
    }

    @Nullable
    private String extractData(String firstCandidate, @Nullable String secondCandidate) {
        return extractData(firstCandidate, secondCandidate, mBindForDisabledState);
    }

    @Nullable
    private String extractData(String firstCandidate, @Nullable String secondCandidate, boolean bindForDisabledState) {
        return extractData(mDataJSON, firstCandidate, secondCandidate, bindForDisabledState);
    }

    /**
     * Lookup order: "disabled" sub-object (first, then second candidate, only when binding for
     * disabled state), then "android" sub-object (first candidate only), then top-level first and
     * second candidate; empty strings count as missing. Example with
     * first=localized_string_identifier, second=title and data
     * {"disabled":{"title":"x"},"android":{"localized_string_identifier":"y"},"title":"z"}:
     * disabled binding returns "x", normal binding returns "y", and "z" is used only if both are
     * absent.
     */
    @Nullable
    private String extractData(EasyJSONObject json, String firstCandidate, @Nullable String secondCandidate, boolean bindForDisabledState) {
        String result = null;

        if (bindForDisabledState && json.has(TilesConsts.KEY_DISABLED)) {
            EasyJSONObject disabledData = json.getEasyJSONObject(TilesConsts.KEY_DISABLED);

            result = disabledData.getString(firstCandidate);
            if (TextUtils.isEmpty(result)) {
                result = disabledData.getString(secondCandidate);
            }
        }

        // The android section is only checked for the first candidate, never for the second.
        if (TextUtils.isEmpty(result) && json.has(TilesConsts.KEY_ANDROID)) {
            result = json.getEasyJSONObject(TilesConsts.KEY_ANDROID).getString(firstCandidate);
        }

        if (TextUtils.isEmpty(result)) {
            result = json.getString(firstCandidate);
        }

        if (TextUtils.isEmpty(result)) {
            result = json.getString(secondCandidate);
        }

        return result;
    }

    @Nullable
    private String getResourceStringByIdentifier(String identifier) {
        try {
            Resources res = JoinrApp.getInstance().getResources();

            if (!TextUtils.isEmpty(identifier)) {
                // getIdentifier returns 0 when no resource of that name and type exists in the
                // package, which is why 0 is tested instead of an exception being caught.
                int resId = res.getIdentifier(identifier, "string", "de.norrebex.joinr");

                if (resId != 0) {
                    return res.getString(resId);
                }
            }
        } catch (Exception ex) {
            // lookup failures fall through to null
        }

        return null;
    }

    /**
     * Treats the value as a string resource name when one matches, otherwise uses it literally;
     * e.g. "Hello" with no such resource comes back unchanged, and null stays null.
     */
    private String getStringFromData(String data) {
        String result = getResourceStringByIdentifier(data);

        if (!TextUtils.isEmpty(result)) {
            return result;
        } else {
            return data;
        }
    }

    private int getResourceIdByIdentifier(String identifier, @Nullable String type) {
        try {
            Resources res = JoinrApp.getInstance().getResources();

            if (!TextUtils.isEmpty(identifier)) {
                // An empty or null type falls back to "string"; callers here pass "drawable" for
                // images.
                int resId = res.getIdentifier(identifier, TextUtils.isEmpty(type) ? "string" : type, "de.norrebex.joinr");

                if (resId != 0) {
                    return resId;
                }
            }
        } catch (Exception ex) {
            // lookup failures fall through to 0
        }

        return 0;
    }

    @Nullable
    public String getTitle() {
        // A localized string identifier wins over a plain "title" value, and either may be a
        // resource name resolved by getStringFromData.
        return getStringFromData(extractData(TilesConsts.KEY_LOCALIZED_STRING_IDENTIFIER, "title"));
    }

    @Nullable
    public String getAdvertisementTitle() {
        // Advertisement data is read only from android.advertisement_data, and the disabled
        // override is switched off for it.
        EasyJSONObject adDataJSON = mDataJSON.getEasyJSONObject(TilesConsts.KEY_ANDROID).getEasyJSONObject(TilesConsts.KEY_ADVERTISEMENT_DATA);

        return getStringFromData(extractData(adDataJSON, TilesConsts.KEY_ADVERTISEMENT_TITLE, null, false));
    }

    @Nullable
    public String getAdvertisementSubtitle() {
        EasyJSONObject adDataJSON = mDataJSON.getEasyJSONObject(TilesConsts.KEY_ANDROID).getEasyJSONObject(TilesConsts.KEY_ADVERTISEMENT_DATA);

        return getStringFromData(extractData(adDataJSON, TilesConsts.KEY_ADVERTISEMENT_SUBTITLE, null, false));
    }

    public int getBackgroundImageResourceId() {
        // Returns 0 when no name is found or no drawable matches it; hasLocalBackgroundImage
        // depends on that 0.
        return getResourceIdByIdentifier(extractData(TilesConsts.KEY_BACKGROUND_IMAGE_LOCAL_NAME, "image"), "drawable");
    }

    public boolean hasLocalBackgroundImage() {
        return (getBackgroundImageResourceId() != 0);
    }

    @Nullable
    public String getBackgroundImageUrl() {
        return extractData(TilesConsts.KEY_BACKGROUND_IMAGE_REMOTE_URL, "image_url");
    }

    public boolean hasRemoteBackgroundImage() {
        return !TextUtils.isEmpty(getBackgroundImageUrl());
    }

    public int getIconResourceId() {
        return getResourceIdByIdentifier(extractData(TilesConsts.KEY_BUTTON_IMAGE_LOCAL_NAME, "icon"), "drawable");
    }

    public boolean hasLocalIcon() {
        return (getIconResourceId() != 0);
    }

    @Nullable
    public String getIconUrl() {
        return extractData(TilesConsts.KEY_BUTTON_IMAGE_REMOTE_URL, "icon_url");
    }

    public boolean hasRemoteIcon() {
        return !TextUtils.isEmpty(getIconUrl());
    }

    public static void applyText(TextView textView, String text) {
        textView.setText(text);
        // Empty or null text hides the view with INVISIBLE, which keeps its layout space, rather
        // than GONE.
        textView.setVisibility((textView.getText().length() > 0) ? View.VISIBLE : View.INVISIBLE);
    }

    public void applyTitle(TextView titleTextView) {
        String title = getTitle();

        applyText(titleTextView, title);
    }

    public void applyAdvertisementTitle(TextView adTitleTextView) {
        String title = getAdvertisementTitle();

        applyText(adTitleTextView, title);
    }

    public void applyAdvertisementSubtitle(TextView adSubtitleTextView) {
        String subtitle = getAdvertisementSubtitle();

        applyText(adSubtitleTextView, subtitle);
    }

    public void applyBackgroundImage(ImageView backgroundImageView) {
        // The default comes from the current theme's mainBackground attribute, falling back to a
        // fixed drawable.
        applyBackgroundImage(backgroundImageView, JoinrThemeManager.getAttrResourceId(JoinrApp.getInstance(), R.attr.mainBackground, R.drawable.e426_background));
    }

    public void applyBackgroundImage(ImageView backgroundImageView, int defaultImageResId) {
        // Local drawable beats remote URL, which beats the default; the resource id is looked up
        // again in the branch.
        if (hasLocalBackgroundImage()) {
            backgroundImageView.setImageResource(getBackgroundImageResourceId());
        } else if (hasRemoteBackgroundImage()) {
            // Copied into a final local so the error callback can log the URL it tried.
            final String _url = getBackgroundImageUrl();
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    Logr.w("TILE", "couldn't load image from " + _url + " for " + mTileModel.identifier);
                }
            };

            PicassoImageLoader.getInstance(JoinrApp.getInstance())
                    .loadImage(_url, backgroundImageView, callback);
        } else {
            backgroundImageView.setImageResource(defaultImageResId);
        }
    }

    public void applyIcon(ImageView iconImageView) {
        if (hasLocalIcon()) {
            iconImageView.setImageResource(getIconResourceId());
            iconImageView.setVisibility(View.VISIBLE);
        } else if (hasRemoteIcon()) {
            final String _url = getIconUrl();
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    Logr.w("TILE", "couldn't load icon from " + _url + " for " + mTileModel.identifier);
                }
            };

            // Clears any earlier image so it does not stay visible while the remote icon loads.
            iconImageView.setImageBitmap(null);
            iconImageView.setVisibility(View.VISIBLE);

            PicassoImageLoader.getInstance(JoinrApp.getInstance())
                    .loadImage(_url, iconImageView, callback);
        } else {
            // With neither a local nor a remote icon, GONE removes the icon from the layout
            // entirely.
            iconImageView.setVisibility(View.GONE);
        }
    }
}
