/*
 * Builds Volley requests that return a string, a JSON object or a JSON array from a RequestObject,
 * adds the auth and device headers, and turns every outcome into listener callbacks. A lazily
 * created singleton holds one request queue built from the application context. Each request
 * method records its settings on the RequestObject and gets the URL from getUrl and the headers
 * from buildHeaders. Its parser swaps an empty body for an empty value of the expected type and
 * stores the status code on the extended listener. The request is enqueued only while the object's
 * enqueue budget is above zero. Failures go through processErrorCallback, which chooses between
 * the auth-failure and failure callbacks and derives an ApiErrorType and a code.
 */
package de.norrebex.joinr.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener;
import de.norrebex.joinr.api.listeners.OnJsonArrayRequestListener2;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.listeners.OnStringRequestListener;
import de.norrebex.joinr.api.listeners.OnStringRequestListener2;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.utils.Logr;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

    /**
     * Shared instance, created on the first getInstance call and reused for every later call.
     */
    private static RequestBuilder msInstance;

    private Context mContext;
    private RequestQueue mRequestQueue;

    /**
     * The constructor reads JoinrApp.getContext(), so the application context must be available
     * before the first call.
     */
    public static RequestBuilder getInstance() {
        if (msInstance == null) {
            msInstance = new RequestBuilder();
        }

        return msInstance;
    }

    private RequestBuilder() {
        mContext = JoinrApp.getContext();
        // Goes through the lazy getter, so the queue exists as soon as the instance does.
        mRequestQueue = getRequestQueue();
    }

    /**
     * Every request method enqueues through this getter, so all requests share one queue built
     * from the application context.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }

        return mRequestQueue;
    }
    //region request Calls

    public void stringRequest(final RequestObject object, final int method, final OnStringRequestListener listener) {
        stringRequest(object, method, null, 5000, 0, listener);
    }

    /**
     * The settings are written onto the object before the request is built, so a listener that
     * receives the object through setRequestObject can read the method, timeout, retries and
     * headers used.
     */
    public void stringRequest(
            final RequestObject object,
            final int            method,
            @Nullable
            final Map<String, String> customHeaders,
            final int timeOutMs,
            final int numOfRetries,
            final OnStringRequestListener listener) {

        // These values are captured once here. getHeaders in the anonymous request uses the
        // captured copies, so changing the object's token after this call does not change the
        // headers of this request.
        String  url                 = getUrl(object);
        String  authToken           = object.getAuthToken();
        String  deviceId            = object.getDeviceId();
        boolean isCustomRequest     = object.isCustomRequest();

        object.setMethod(method);
        object.setTimeOut(timeOutMs);
        object.setRetries(numOfRetries);
        object.setCustomHeaders(customHeaders);

        try {
            // Only the extended listener type receives the request object. Any exception it throws
            // is swallowed so that building the request still goes ahead.
            if (listener instanceof OnStringRequestListener2) {
                ((OnStringRequestListener2) listener).setRequestObject(object);
            }
        } catch (Exception ignored) {}

        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The plain callback runs first. The extended callback then gets the status code
                // that parseNetworkResponse stored, because Volley parses the response before it
                // delivers it.
                listener.onSuccess(response);

                try {
                    if (listener instanceof OnStringRequestListener2) {
                        ((OnStringRequestListener2) listener).onSuccess(response, ((OnStringRequestListener2) listener).getResponseCode());
                    }
                } catch (Exception ignored) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                processErrorCallback(error, listener);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildHeaders(authToken, deviceId, customHeaders, isCustomRequest);
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    if (response.data.length == 0) {
                        byte[] responseData = "".getBytes("UTF8");
                        response = new NetworkResponse(response.statusCode, responseData, response.headers, response.notModified);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Stores the status code on the listener here, because onResponse only
                    // receives the decoded body and not the code.
                    if (listener instanceof OnStringRequestListener2) {
                        ((OnStringRequestListener2) listener).setResponseCode(response.statusCode);
                    }
                } catch (Exception ignored) {}

                // Without a charset in the headers the text is UTF-8, not Volley's ISO-8859-1.
                return Response.success(new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        // Set timeout
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeOutMs,
                numOfRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request only if more requests are allowed
        if (object.getMaxNumOfEnqueues() > 0) {
            // A new RequestObject starts with a budget of 3, so the same object can be enqueued
            // three times. A fourth call reaches onFailure with ERROR_RETRIES_USED_UP instead.
            getRequestQueue().add(stringRequest);
            // Decrements the budget only after the request has actually been added to the queue.
            object.setRequestWasSetUp();
        } else {
            // The code -3 differs from the -1 and -2 that getResponseCode returns for no
            // connection and for a timeout, so listeners can tell the three cases apart.
            listener.onFailure(ApiErrorType.ERROR_RETRIES_USED_UP, -3);
        }
    }

    /**
     * Same defaults as the string overload: no custom headers, 5000 ms and no retries.
     */
    public void jsonObjectRequest(final RequestObject object, final int method, final OnJsonObjectRequestListener listener) {
        jsonObjectRequest(object, method, null, 5000, 0, listener);
    }

    public void jsonObjectRequest(
            final RequestObject object,
            final int method,
            @Nullable
            final Map<String, String> customHeaders,
            final int timeOutMs,
            final int numOfRetries,
            final OnJsonObjectRequestListener listener) {

        String      url             = getUrl(object);
        JSONObject  jsonParams      = object.getJsonParams();
        String      authToken       = object.getAuthToken();
        String      deviceId        = object.getDeviceId();
        boolean     isCustomRequest = object.isCustomRequest();

        object.setMethod(method);
        object.setTimeOut(timeOutMs);
        object.setRetries(numOfRetries);
        object.setCustomHeaders(customHeaders);

        try {
            if (listener instanceof OnJsonObjectRequestListener2) {
                ((OnJsonObjectRequestListener2) listener).setRequestObject(object);
            }
        } catch (Exception ignored) {}

        // The object parameters are always passed as the body, even when none were added and they
        // serialize as "{}".
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, jsonParams, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response) {
                listener.onSuccess(response);

                try {
                    if (listener instanceof OnJsonObjectRequestListener2) {
                        ((OnJsonObjectRequestListener2) listener).onSuccess(response, ((OnJsonObjectRequestListener2) listener).getResponseCode());
                    }
                } catch (Exception ignored) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                processErrorCallback(error, listener);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return buildHeaders(authToken, deviceId, customHeaders, isCustomRequest);
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                try {
                    // Treat an empty body as an empty JSON object
                    if (response.data.length == 0) {
                        // Without this, parsing zero bytes as JSON fails. The failure would become
                        // a parse error and reach the error listener instead of onSuccess.
                        byte[] responseData = "{}".getBytes("UTF8");
                        response = new NetworkResponse(response.statusCode, responseData, response.headers, response.notModified);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (listener instanceof OnJsonObjectRequestListener2) {
                        ((OnJsonObjectRequestListener2) listener).setResponseCode(response.statusCode);
                    }
                } catch (Exception ignored) {}

                // The superclass decodes the body and parses it as JSON. A body that is not a JSON
                // object fails there and ends up in processErrorCallback.
                return super.parseNetworkResponse(response);
            }
        };

        // Set timeout
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                timeOutMs,
                numOfRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request only if more requests are allowed
        if (object.getMaxNumOfEnqueues() > 0) {
            // Same enqueue budget check as stringRequest.
            getRequestQueue().add(jsonObjectRequest);
            object.setRequestWasSetUp();
        } else {
            listener.onFailure(ApiErrorType.ERROR_RETRIES_USED_UP, -3);
        }
    }

    /**
     * Same defaults as the other overloads: no custom headers, 5000 ms and no retries.
     */
    public void jsonArrayRequest(final RequestObject object, final int method, final OnJsonArrayRequestListener listener) {
        jsonArrayRequest(object, method, null, 5000, 0, listener);
    }

    /**
     * Sends either the object parameters or the array parameters as the body, never both, and
     * expects a JSON array in reply.
     */
    public void jsonArrayRequest(
            final RequestObject object,
            final int method,
            @Nullable
            final Map<String, String> customHeaders,
            final int timeOutMs,
            final int numOfRetries,
            final OnJsonArrayRequestListener listener) {

        String      url             = getUrl(object);
        JSONObject  jsonParams      = object.getJsonParams();
        JSONArray   jsonArrayParams = object.getJsonArrayParams();
        String      authToken       = object.getAuthToken();
        String      deviceId        = object.getDeviceId();
        boolean     isCustomRequest = object.isCustomRequest();

        object.setMethod(method);
        object.setTimeOut(timeOutMs);
        object.setRetries(numOfRetries);
        object.setCustomHeaders(customHeaders);

        try {
            if (listener instanceof OnJsonArrayRequestListener2) {
                ((OnJsonArrayRequestListener2) listener).setRequestObject(object);
            }
        } catch (Exception ignored) {}

        // Unlike the other request types, both success calls share one try block. An exception in
        // the plain onSuccess therefore skips the extended one and is swallowed.
        Response.Listener<JSONArray> responseListener = array -> {
            try {
                listener.onSuccess(array);

                if (listener instanceof OnJsonArrayRequestListener2) {
                    ((OnJsonArrayRequestListener2) listener).onSuccess(array, ((OnJsonArrayRequestListener2) listener).getResponseCode());
                }
            } catch (Exception ignored) {}
        };

        Response.ErrorListener errorListener = error -> processErrorCallback(error, listener);

        // finally create request
        MyjsonPostRequest myReq;

        // Send the object parameters if there are any, otherwise the array parameters
        if ( !(jsonParams.toString().equalsIgnoreCase("{}") ) ) {
            // Chosen as soon as any object parameter exists. For example, addParameter("a", 1)
            // serializes as {"a":1}, so the object is sent and any array parameters are ignored.
            myReq = new MyjsonPostRequest(method, url, jsonParams, responseListener, errorListener)
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return buildHeaders(authToken, deviceId, customHeaders, isCustomRequest);
                }

                @Override
                protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {

                    try {
                        if (response.data.length == 0) {
                            // An empty body becomes "[]" so the listener receives an empty array
                            // instead of a parse error.
                            byte[] responseData = "[]".getBytes("UTF8");
                            response = new NetworkResponse(response.statusCode, responseData, response.headers, response.notModified);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (listener instanceof OnJsonArrayRequestListener2) {
                            ((OnJsonArrayRequestListener2) listener).setResponseCode(response.statusCode);
                        }
                    } catch (Exception ignored) {}

                    return super.parseNetworkResponse(response);
                }
            };

        } else {
            // Reached when no object parameters were added. The array is sent even when it is
            // empty.
            myReq = new MyjsonPostRequest(method, url, jsonArrayParams, responseListener, errorListener)
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return buildHeaders(authToken, deviceId, customHeaders, isCustomRequest);
                }

                @Override
                protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {

                    try {
                        if (response.data.length == 0) {
                            // Same empty-body substitution as the object-body branch.
                            byte[] responseData = "[]".getBytes("UTF8");
                            response = new NetworkResponse(response.statusCode, responseData, response.headers, response.notModified);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (listener instanceof OnJsonArrayRequestListener2) {
                            ((OnJsonArrayRequestListener2) listener).setResponseCode(response.statusCode);
                        }
                    } catch (Exception ignored) {}

                    return super.parseNetworkResponse(response);
                }
            };
        }

        // Set timeout
        myReq.setRetryPolicy(
                new DefaultRetryPolicy(timeOutMs, numOfRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        // Add request only if more requests are allowed
        if (object.getMaxNumOfEnqueues() > 0) {
            // Same enqueue budget check as the other request types.
            getRequestQueue().add(myReq);
            object.setRequestWasSetUp();
        } else {
            listener.onFailure(ApiErrorType.ERROR_RETRIES_USED_UP, -3);
        }
    }

    //endregion

    /**
     * Builds the full request URL: encodes the path segments of non-custom requests,
     * appends the GET parameters and prefixes non-custom requests with the API URL and version.
     */
    public String getUrl(RequestObject object) {

        // For a custom request the action is already a full URL and is used as given.
        String action = object.getAction();

        if (!object.isCustomRequest()) {
            try {

                // Encode each path segment separately so the slashes are kept
                String[] parts = action.split("/");
                // Each segment is encoded on its own so the slashes survive. URLEncoder turns a
                // space into "+", which is swapped for "%20" because "+" is literal in a path. For
                // example, "users/John Doe" becomes "users" and "John%20Doe".
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = URLEncoder.encode(parts[i], StandardCharsets.UTF_8.name()).replace("+", "%20");
                }

                // Rebuild the path, skipping empty segments
                action = "";
                for (String encodedPart : parts) {
                    // Empty segments are dropped. For example, "/users//5/" splits into "",
                    // "users", "", "5" and becomes "/users/5": a leading slash and no trailing
                    // slash.
                    if (!TextUtils.isEmpty(encodedPart)) {
                        action += "/" + encodedPart;
                    }
                }
            } catch (Exception ignored) {}
        }

        // Add GET-parameters
        if (object.getGETParameters().size() > 0) {
            // The parameters come from a HashMap, so their order in the query follows the map's
            // iteration order, not the order in which they were added.
            boolean isFirst = true;
            String appendix = "";
            try {
                for (String key : object.getGETParameters().keySet()) {
                    appendix += isFirst ? "?" : "&";
                    appendix += URLEncoder.encode(key, StandardCharsets.UTF_8.name());
                    appendix += "=";
                    // Keys and values are form-encoded, so a space becomes "+", which is valid in
                    // a query string. For example, {q: "a b"} gives "?q=a+b".
                    appendix += URLEncoder.encode(object.getGETParameters().get(key), StandardCharsets.UTF_8.name());
                    isFirst = false;
                }

                if (action.endsWith("/")) {
                    action = action.substring(0, action.length()-1);
                }

                // Appended only after the whole loop succeeds. If any key or value fails to
                // encode, no parameters are added at all.
                action += appendix;
            } catch (Exception ignored) {}
        }

        // If it's a custom URL we don't need to do anything else
        if (object.isCustomRequest()) {
            return action;
        } else {
            // For example, version "v2" and action "users/5" give getAPI_URL() + "v2" +
            // "/users/5".
            return ApiConstants.getAPI_URL() + object.getApiVersion() + action;
        }
    }

    //region headers

    private static boolean isTokenValid(String authToken) {
        // Checks only that the token is non-empty. A null or "" token means no Authorization
        // header is sent.
        return (!TextUtils.isEmpty(authToken));
    }

    /**
     * Custom headers are applied last, so any key they share with a default header replaces it.
     * For example, a custom "Accept-Language" overrides the locale value. Custom requests get only
     * the custom headers.
     */
    public static Map<String, String> buildHeaders(String authToken, String deviceUUID, @Nullable Map<String, String> customHeaders, boolean isCustomRequest) {
        HashMap<String, String> params = new HashMap<String, String>();

        // Default headers, set on all non-custom API calls
        if (!isCustomRequest) {
            if (isTokenValid(authToken)) {
                // Authorization: Bearer [token]
                String header = "Bearer [authToken]";
                // For example, the token "abc" gives "Bearer abc".
                header = header.replace("[authToken]", authToken);
                params.put("Authorization", header);
            }

            params.put("X-DeviceUUID", deviceUUID);
            // Only the language code of the device locale is sent, such as "de", without the
            // country.
            params.put("Accept-Language", Locale.getDefault().getLanguage());
        }

        if (customHeaders != null) {
            params.putAll(customHeaders);
        }

        return params;
    }
    //endregion

    //region processErrorCallbacks

    @Nullable
    private JSONObject getErrorAsJsonObject(@Nullable VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            String volleyError = new String(error.networkResponse.data);
            try {
                JSONObject jsonError = new JSONObject(volleyError);
                Logr.e(getClass().getName(), "volley error: " + volleyError);
                return jsonError;
            } catch (JSONException e) {
                Logr.e(getClass().getName(), "exc: " + e.getLocalizedMessage());
                Logr.e(getClass().getName(), "server response: " + volleyError);
            }
        }

        return null;
    }

    @Nullable
    private String getErrorTypeString(@Nullable VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            String volleyError = new String(error.networkResponse.data);
            try {
                JSONObject jsonError = new JSONObject(volleyError);
                JSONObject errorTypeObject = jsonError.getJSONObject("error");
                String errorName = errorTypeObject.getString("name");
                Logr.e(getClass().getName(), "volley error: " + new String(error.networkResponse.data));
                return errorName;
            } catch (JSONException e) {
                Logr.e(getClass().getName(), "exc: " + e.getLocalizedMessage());
                return volleyError;
            }
        }

        return null;
    }

    @NonNull
    private ApiErrorType getErrorType(@Nullable VolleyError error) {
        String apiError = getErrorTypeString(error);

        if (!TextUtils.isEmpty(apiError)) {
            return ApiErrorType.getErrorType(apiError);
        } else if (error instanceof NoConnectionError) {
            return ApiErrorType.ERROR_NO_CONNECTION;
        } else if (error instanceof TimeoutError) {
            return ApiErrorType.ERROR_TIMEOUT;
        } else {
            return ApiErrorType.ERROR_UNKNOWN;
        }
    }

    /**
     * Returns -1 for no connection, -2 for a timeout, the HTTP status when there is a response,
     * and 0 otherwise.
     */
    private int getResponseCode(VolleyError error) {
        if (error instanceof NoConnectionError) {
            return -1;
        } else if (error instanceof TimeoutError) {
            return -2;
        } else {
            return error == null || error.networkResponse == null ? 0 : error.networkResponse.statusCode;
        }
    }

    /**
     * The extended listener receives its onFailure in addition to onAuthFailure or the plain
     * onFailure. Each getErrorType call parses and logs the body again.
     */
    private void processErrorCallback(VolleyError error, OnJsonObjectRequestListener listener) {
        if (isErrorNotAuthorized(error)) {
            listener.onAuthFailure(getErrorType(error));
        } else {
            listener.onFailure(getErrorType(error), getResponseCode(error));
        }

        if (listener instanceof OnJsonObjectRequestListener2) {
            ((OnJsonObjectRequestListener2) listener).onFailure(getErrorAsJsonObject(error), getErrorType(error), getResponseCode(error));
        }
    }

    /**
     * Same routing as the JSON object overload, for string listeners.
     */
    private void processErrorCallback(VolleyError error, OnStringRequestListener listener) {
        if (isErrorNotAuthorized(error)) {
            listener.onAuthFailure(getErrorType(error));
        } else {
            listener.onFailure(getErrorType(error), getResponseCode(error));
        }

        if (listener instanceof OnStringRequestListener2) {
            ((OnStringRequestListener2) listener).onFailure(getErrorAsJsonObject(error), getErrorType(error), getResponseCode(error));
        }
    }

    /**
     * Same routing as the JSON object overload, for array listeners.
     */
    private void processErrorCallback(VolleyError error, OnJsonArrayRequestListener listener) {
        if (isErrorNotAuthorized(error)) {
            listener.onAuthFailure(getErrorType(error));
        } else {
            listener.onFailure(getErrorType(error), getResponseCode(error));
        }

        if (listener instanceof OnJsonArrayRequestListener2) {
            ((OnJsonArrayRequestListener2) listener).onFailure(getErrorAsJsonObject(error), getErrorType(error), getResponseCode(error));
        }
    }

    // Helper method that check if the error is an authorization failure
    private boolean isErrorNotAuthorized(VolleyError error) {
        // Only status 401 counts. A 403, for example, goes to onFailure.
        return error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }
    //endregion
}
