/*
 * Builds an endpoint URL by appending the endpoint's string form to a base read from a system
 * property, with a built-in fallback; any exception yields null.
 */
package dash.com.dashlytics.factory;

import dash.com.dashlytics.APIEndpoint;

public class RequestFactory {

    public static String URLForEndpoint(APIEndpoint endpoint) {
        try {
            return System.getProperty("joinr.analytics.base", "https://analytics.example/v1/") + endpoint.toString();
        } catch (Exception e) {
            return null;
        }
    }

}
