/*
 * Holds the library's process-wide settings in one singleton: the app context, version name and
 * code, an instance id, a debug flag and custom metadata. NetworkCommunication reads the version,
 * instance id and custom metadata when it builds every request body. init must run before anything
 * else, because getInstance returns null until then and NetworkCommunication takes its context
 * from here. Creating the instance also installs a default uncaught-exception handler. That
 * handler reports the crash to the exception endpoint, pauses, then hands the throwable to the
 * handler that was in place before it.
 */
package dash.com.dashlytics;

import android.content.Context;
import android.provider.Settings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Dashlytics {

    private static Dashlytics instance;
    private Context context;

    private boolean mDebugMode = false;
    private String mVersionName;
    private int mVersionCode;
    private String mInstanceId;
    private Map<String, Object> mCustomMetadata = new HashMap<>();

    /**
     * Installing the handler here means each init call replaces the process-wide default handler.
     */
    private Dashlytics() {
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }

    public static Dashlytics getInstance() {
        return instance;
    }

    /**
     * Uses an empty version name and version code 0.
     */
    public static void init(Context context) {
        init(context, "", 0);
    }

    /**
     * Each call builds a new instance and replaces the old one. The new instance saves the old
     * instance's handler as its previous handler, so the handlers chain.
     */
    public static void init(Context context, String versionName, int versionCode) {
        instance = new Dashlytics();
        instance.setVersionName(versionName);
        instance.setVersionCode(versionCode);
        getInstance().context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public void setDebugMode(boolean mDebugMode) {
        this.mDebugMode = mDebugMode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String mVersionName) {
        this.mVersionName = mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public void setInstanceId(String mInstanceId) {
        this.mInstanceId = mInstanceId;
    }

    /**
     * Entries are merged in, and a key already present is overwritten. These entries are later
     * added at the top level of each request body.
     */
    public void addCustomMetadata(Map<String, Object> customMetadata) {
        this.mCustomMetadata.putAll(customMetadata);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in later requests.
     */
    public Map<String, Object> getCustomMetadata() {
        return this.mCustomMetadata;
    }

    /**
     * Returns null on any exception, including when init has not run and getInstance is null.
     */
    public static String getHardwareDeviceId() {
        try {
            return Settings.Secure.getString(Dashlytics.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }


    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, final Throwable ex) {

            Public.stopAllRunningEvents();
            final StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));

            // The message becomes the name field. getMessage may return null, and the map then
            // holds a null value.
            Map<String, Object> parameter = new HashMap<String, Object>() {{
                put(Constants.eventIDKey, ex.getMessage());
                put(Constants.stackTraceKey, sw.toString());
            }};

            // Both callbacks are empty. sendRequest only queues the request on Volley's threads,
            // so the only wait for it is the sleep below.
            NetworkCommunication.getInstance().sendRequest(APIEndpoint.UncaughtException, parameter, new NetworkCommunication.NetworkCommunicationResponse() {
                @Override
                public void onResponse(JSONObject response) {
                }

                @Override
                public void onError(String error) {
                }
            });

            // Wait for one second, to give the request time to be sent
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Call the default exception handling.
            defaultUEH.uncaughtException(thread, ex);
        }
    };

    /**
     * The instance initializer runs after the handler field and before the constructor body. That
     * order lets it read the default handler that existed before this instance installs its own.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;{
        // Copy the default uncaught exception handler
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }
}
