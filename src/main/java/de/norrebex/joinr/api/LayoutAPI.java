/*
 * Downloads layout templates for the home page and for a group page and hands each to an
 * API.LayoutListener as a string on the UI thread. The home layout skips the JSON helpers and adds
 * a Volley StringRequest to RequestBuilder's queue, so the body arrives as raw text. The group
 * layout uses RequestBuilder's JSON object request and passes the JSON back as a string. Both send
 * the device language and OS name as GET parameters, and both report request failures as
 * ERROR_UNKNOWN with code 0.
 */
package de.norrebex.joinr.api;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.Locale;

import org.json.JSONObject;

public class LayoutAPI {

    /**
     * Download string template layout for home page
     * @param publicId The session public ID
     * @param callback Callback with string layout data
     */
    public static void requestGetHomeLayout(final String publicId, final API.LayoutListener callback){
        if (callback == null)
            return;

        // The path depends on the device; a phone gets "/layouts/phone" and a tablet gets
        // "/layouts/pad".
        final String link = "/layouts/:device_category".replace(":device_category", AndroidUtils.isTablet() ? "pad" : "phone");
        final RequestObject mRequest = new RequestObject(link, publicId);
        // Locale.getLanguage gives the language code only, such as "de", without a country.
        mRequest.addGETParameter("language", Locale.getDefault().getLanguage());
        mRequest.addGETParameter("os", AndroidUtils.getOSName());

        RequestQueue queue = RequestBuilder.getInstance().getRequestQueue();

        // The URL is built by RequestBuilder.getUrl from mRequest, and the reply is read as plain
        // text, not JSON.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, RequestBuilder.getInstance().getUrl(mRequest),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The trimmed text is what the listener receives, so surrounding
                        // whitespace from the server is removed.
                        final String data = response.trim();
                        API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(data);
                            }
                        });

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The VolleyError is not inspected, so the HTTP status and error kind are
                        // lost and the listener always sees ERROR_UNKNOWN with 0.
                        callback.onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                    }
                });
            }
        }){
            // Decodes the body as UTF-8 whatever charset the headers name, while keeping the
            // response's cache headers. If decoding fails, it falls back to StringRequest's own
            // parsing.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return super.parseNetworkResponse(response);
                }
            }
        };

        // Nothing is sent until the request is added to the queue.
        queue.add(stringRequest);
    }

    /**
     * publicId fills the group id in the path, while authentication uses SessionCompat's token. If
     * either argument is empty, the listener gets ERROR_NOT_FOUND with 404 and no request is made.
     */
    public static void requestGetGroupLayout(String publicId, String identifier, final API.LayoutListener listener){
        if (listener == null)
            return;

        if (TextUtils.isEmpty(publicId) || TextUtils.isEmpty(identifier)){
            API.ApiThreadManager.getInstance().runOnUiThread(() -> listener.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404));
            return;
        }

        final String END_POINT = "/groups/:group_id/layouts/:layout_identifier".replace(":group_id", publicId).replace(":layout_identifier", identifier);
        final RequestObject requestObject = new RequestObject(END_POINT, SessionCompat.getAuthToken());
        requestObject.addGETParameter("language", Locale.getDefault().getLanguage());
        requestObject.addGETParameter("os", AndroidUtils.getOSName());

        RequestBuilder.getInstance().jsonObjectRequest(requestObject, Request.Method.GET, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON object is serialized back to a string so this listener receives
                        // the same type as the home layout.
                        listener.onSuccess(response.toString());
                    }
                });
            }

            @Override
            public void onFailure(ApiErrorType type, int code) {
                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The incoming type and code are dropped; the listener always gets
                        // ERROR_UNKNOWN with 0.
                        listener.onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                    }
                });
            }
        });
    }
}
