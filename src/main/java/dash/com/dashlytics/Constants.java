/*
 * Shared key names for the JSON request bodies, plus a base address and an API version string.
 */
package dash.com.dashlytics;

public class Constants {
    /**
     * The uncaught-exception report stores the exception message under this key, next to the
     * stacktrace entry.
     */
    public static final String eventIDKey = "name";
    public static final String pageViewDurationkey = "duration";
    public static final String locationKey = "location";
    public static final String stackTraceKey = "stacktrace";
    public static final String customDictKey = "customdata";
    public static final String apiBaseURL = "https://analytics.example";
    public static final String apiVersion = "v1";
    public static final String metadataKey = "metadata";
    public static final String latitudeKey = "latitude";
    public static final String longitudeKey = "longitude";

}
