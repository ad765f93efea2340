/*
 * Application subclass that sets up process-wide services when the process starts. It stores
 * itself in a static for context access and configures Realm. It then initializes crash reporting,
 * the Twitter and Facebook SDKs, Dashlytics and NorrebexUpdate, creates the notification channels
 * and registers the Bluetooth adapter state receiver. getDeviceId gives a per-install identifier
 * kept in shared preferences and cached in a static, separate from the ANDROID_ID lookup.
 */
package de.norrebex.joinr.application;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import dash.com.dashlytics.Dashlytics;

import de.norrebex.joinr.R;
import de.norrebex.joinr.bluetooth.BTAdapterStateCallback;
import de.norrebex.joinr.notifications.JNotificationChannelManager;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.petessoupdate.NorrebexUpdate;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;
import java.util.UUID;

public class JoinrApp extends Application {
    private static String sDeviceId;

    /**
     * Set in onCreate. Until then getInstance, getContext and getAppString return null.
     */
    private static JoinrApp mInstance;

    public static JoinrApp getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        return mInstance != null ? mInstance.getApplicationContext() : null;
    }

    public static String getAppString(int resourceId) {
        return getContext() != null ? getContext().getString(resourceId) : null;
    }

    @Nullable
    public static String getHardwareDeviceId(@NonNull Context context) {
        try {
            // Any exception from the settings lookup becomes a null result.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {}

        return null;
    }

    @NonNull
    public static String getDeviceId(@Nullable Context context) {
        // Cached only after a successful preference read. Both "unknown" paths leave the cache
        // empty, so a later call with a context tries again.
        if (!TextUtils.isEmpty(sDeviceId)) {
            return sDeviceId;
        }
        String id = "unknown";
        if (context != null) {
            try {
                SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(
                        "instance_prefs", Context.MODE_PRIVATE);
                // The UUID lives under a fixed key in private preferences, so it stays the same
                // until the app's data is cleared.
                id = sharedPrefs.getString("de.norrebex.joinr.INSTANCE_ID", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    // apply writes asynchronously. Within this process the static cache covers
                    // reads before the write lands.
                    sharedPrefs.edit().putString("de.norrebex.joinr.INSTANCE_ID", id).apply();
                    Logr.e("INSTANCE_TOKEN", "new instance token set: " + id);
                }

                sDeviceId = id;
            } catch (Exception ignore) {
                id = "unknown";
            }
        }

        return id;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;

        // Realm is configured first, so code later in onCreate and later components can open the
        // default Realm.
        setUpRealm();

        TwitterAuthConfig authConfig = new TwitterAuthConfig(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));
        // getContext is non-null here because mInstance was set above.
        Fabric.with(getContext(), new Crashlytics(), new Twitter(authConfig));

        FacebookSdk.sdkInitialize(getContext());

        Dashlytics.init(getApplicationContext(), "2.0.0", 84);
        // Gives Dashlytics the per-install UUID from getDeviceId, not ANDROID_ID.
        Dashlytics.getInstance().setInstanceId(JoinrApp.getDeviceId(getApplicationContext()));
        // Each double-brace map is an anonymous HashMap subclass that holds a reference to this
        // Application.
        Dashlytics.getInstance().addCustomMetadata(new HashMap<String, Object>() {{
            put("metadata", new HashMap<String, Object>() {{
                put("osName", "joinr android");
            }});
        }});

        NorrebexUpdate.initialize(getApplicationContext())
                .setAppIcon(getResources().getDrawable(R.mipmap.ic_launcher))
                .setCustomUpdateButtonDrawable(getResources().getDrawable(R.drawable.norrebex_update_button_update));

        /**
         * Create all notification channels that could be created sometime in the app's runtime but not on demand
         */
        JNotificationChannelManager.createAllNotificationChannels(getApplicationContext());

        // Feeds BTAdapterStateCallback's listeners for the life of the process. Android 8 and later
        // deliver this broadcast only to receivers registered at run time.
        registerReceiver(new BTAdapterStateCallback(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void setUpRealm() {
        Realm.init(this);
        // When the schema changes, the local database file is deleted instead of migrated, so
        // stored data is lost.
        RealmConfiguration configuration = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
        Realm.setDefaultConfiguration(configuration);
    }


    public static boolean isDebugMode() {
        // Always false, so any branches guarded by this never run.
        return false;
    }

}
