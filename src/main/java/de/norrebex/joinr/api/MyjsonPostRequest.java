/*
 * A Volley request whose body, if there is one, is a JSON string and whose reply is parsed as a
 * JSONArray rather than a JSONObject. The constructors differ only in how the method and body are
 * supplied, and all of them end in JsonRequest's constructor. parseNetworkResponse then turns the
 * raw bytes into the array delivered to the success listener, or into a ParseError for the error
 * listener.
 */
package de.norrebex.joinr.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending JsonRequest means the given body string is sent as-is under a JSON content type. The
 * JSONArray type parameter fixes what the success listener receives.
 */
public class MyjsonPostRequest extends JsonRequest<JSONArray> {

    /**
     * Charset for request.
     **/
    protected static final String PROTOCOL_CHARSET = "utf-8";

    public MyjsonPostRequest(int method, String url, String requestBody, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    /**
     * This no-body form always issues a GET.
     */
    public MyjsonPostRequest(String url, Response.Listener<JSONArray> listener,
                             Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
    }

    /**
     * Takes the method from the caller but never sends a body, even for POST.
     */
    public MyjsonPostRequest(int method, final String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
    }

    /**
     * A null JSONArray means no body at all; otherwise its toString() text is sent.
     */
    public MyjsonPostRequest(int method, String url, JSONArray jsonRequest,
                             Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    public MyjsonPostRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
    }

    /**
     * The method follows the body: a null jsonRequest gives GET and any other value gives POST, so
     * an empty JSONArray still posts "[]".
     */
    public MyjsonPostRequest(String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener,
                             Response.ErrorListener errorListener) {
        this(
                ((jsonRequest == null) ? Method.GET : Method.POST),
                url,
                jsonRequest,
                listener,
                errorListener);
    }

    /**
     * Same GET-or-POST choice as above, for a JSONObject body with a JSONArray reply.
     */
    public MyjsonPostRequest(String url, JSONObject jsonRequest, Response.Listener<JSONArray> listener,
                             Response.ErrorListener errorListener) {
        this(
                ((jsonRequest == null) ? Method.GET : Method.POST),
                url,
                jsonRequest,
                listener,
                errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers via HttpHeaderParser, falling back to
            // PROTOCOL_CHARSET, and the bytes are decoded with it before JSON parsing.
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // Cache headers come from the same response, so Volley's cache stores the array like
            // any other reply.
            return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Malformed JSON, or a JSON object where an array is expected, fails here and reaches
            // the error listener as a ParseError.
            return Response.error(new ParseError(je));
        }
    }

}
