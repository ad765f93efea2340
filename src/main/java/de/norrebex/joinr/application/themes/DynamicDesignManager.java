/*
 * Parses a JSON array of custom designs, stores the home image URL and feed access token taken
 * from them in preferences, and notifies registered listeners on the UI thread. applyCustomDesigns
 * drops invalid entries and hands the rest to setCustomDesignSpecifications, which clears and
 * rewrites both preference keys before calling callListeners. The getters read the same keys, so a
 * listener reacting to onNewDesign sees the new values. The listener set is static and shared by
 * all callers, while the manager itself is created lazily by getInstance.
 */
package de.norrebex.joinr.application.themes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.api.models.CustomDesign;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Preferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class DynamicDesignManager {

	/**
	 * A HashSet, so registering the same listener twice keeps a single entry.
	 */
	private static Set<OnDynamicDesignChangedListener> sListeners = new HashSet<>();

	public static void registerListener(@NonNull OnDynamicDesignChangedListener listener) {
		sListeners.add(listener);
		try {
			// A new listener gets one immediate call so it can apply the design already stored; it
			// stays registered even if that call throws.
			listener.onNewDesign();
		} catch (Exception ignored) {
		}
	}

	public static void unregisterListener(@NonNull OnDynamicDesignChangedListener listener) {
		sListeners.remove(listener);
	}

	private static void callListeners() {
		// Off the UI thread the method reposts itself there and returns, so notifications from
		// here reach listeners on the UI thread.
		if (!AsyncTaskManager.isUiThread()) {
			AsyncTaskManager.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callListeners();
				}
			});
			return;
		}

		// Iterates over a copy so a listener may register or unregister during its callback
		// without disturbing the loop.
		List<OnDynamicDesignChangedListener> listeners = new ArrayList<>(sListeners);
		for (OnDynamicDesignChangedListener listener : listeners) {
			try {
				listener.onNewDesign();
			} catch (Exception ignored) {
			}
		}
	}

	private static DynamicDesignManager msInstance;

    private DynamicDesignManager() {
	    super();
    }

	public static DynamicDesignManager getInstance() {
		if (msInstance == null) {
			msInstance = new DynamicDesignManager();
		}

		return msInstance;
	}

	public void applyCustomDesigns(JSONArray customDesignsJsonArray) {
        if (customDesignsJsonArray == null) return;

        // A parse exception aborts before anything is written, leaving stored values and listeners
        // untouched; entries failing isValid are just skipped.
        try {
            List<CustomDesign> customDesigns = new ArrayList<>();
            for (int i = 0; i < customDesignsJsonArray.length(); i++) {
                CustomDesign customDesign = new CustomDesign(customDesignsJsonArray.getJSONObject(i));
                if (customDesign.isValid()) {
                    customDesigns.add(customDesign);
                }
            }

            setCustomDesignSpecifications(customDesigns);
        } catch (Exception ignored) {
        }
    }

	private void setCustomDesignSpecifications(List<CustomDesign> customDesigns) {
		// Both keys are cleared first so a value absent from every design does not survive, and
		// later designs override earlier ones, e.g. URLs A then B leave B; an empty list clears
		// both and still notifies listeners.
		Preferences.setStringPreference("home_image_url", null);
		Preferences.setStringPreference("feed_access_token", null);

		if (customDesigns != null) {
			for (CustomDesign customDesign : customDesigns) {
				if (!TextUtils.isEmpty(customDesign.getHomeImageUrl())) {
					Preferences.setStringPreference("home_image_url", customDesign.getHomeImageUrl());
				}

				if (!TextUtils.isEmpty(customDesign.getFeedAccessToken())) {
					Preferences.setStringPreference("feed_access_token", customDesign.getFeedAccessToken());
				}
			}
		}

		callListeners();
	}

	@Nullable
	public String getHomeImageUrl() {
		return Preferences.getStringPreference("home_image_url", null);
	}

	@Nullable
	public String getCustomFeedAccessToken() {
		return Preferences.getStringPreference("feed_access_token", null);
	}

	public interface OnDynamicDesignChangedListener {
		void onNewDesign();
	}
}
