/*
 * Holds what RequestBuilder needs to build one request: a path or full URL, a JSON object or array
 * body, query parameters, the token, the device id and the API version. Parameters are added
 * through chaining methods that return this. Each put error is logged and otherwise ignored.
 * RequestBuilder writes back the method, timeout, retries and headers it used, and checks and
 * decrements an enqueue budget held here.
 */
package de.norrebex.joinr.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;

import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.utils.Logr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestObject {

    /**
     * Evaluated once, when the class is loaded.
     */
    private static final String DEFAULT_API_VERSION = ApiConstants.getLatestApiVersion();

    // Global parameters
    private String  mApiVersion         = null;
    /**
     * Read from JoinrApp by every constructor.
     */
    private String  mDeviceId;//UUID
    private String  mAuthToken          = null;
    /**
     * When true, RequestBuilder uses the action as a full URL and leaves out the default headers.
     */
    private boolean mCustomRequest      = false;

    // Request params
    private String      mAction;//URL
    /**
     * Both bodies start empty. jsonArrayRequest sends the array only while this object still
     * serializes as "{}".
     */
    private JSONObject  mJsonParams         = new JSONObject();
    private JSONArray   mJsonArrayParams    = new JSONArray();
    private Map<String, String> mCustomHeaders;

    private int  mMethod            = Request.Method.GET;
    private int  mTimeOut           = 5000;
    private int  mRetries           = 0;
    /**
     * Enqueue budget. RequestBuilder enqueues only while it is above zero and lowers it by one
     * after each enqueue.
     */
    private int  mMaxNumOfEnqueues  = 3;
    /**
     * A HashMap, so the query parameters follow map iteration order in the URL.
     */
    private Map<String, String> mGETParams = new HashMap<>();

    /**
     * Leaves the action and API version null. The action must be set through setAction before a
     * request is built, and getApiVersion falls back to the default version.
     */
    public RequestObject() {
        mDeviceId = getAndroidId();
    }

    private RequestObject(String action, String authToken, String apiVersion) {
        mAction     = action;
        mAuthToken  = authToken;
        mDeviceId   = getAndroidId();
        mApiVersion = apiVersion;
    }

    /**
     * Uses no token and the default API version.
     */
    public RequestObject(String action) {
        this(action, null);
    }

    public RequestObject(String action, String authToken) {
        this(action, authToken, DEFAULT_API_VERSION);
    }

    /**
     * Only the no-arg constructor leaves the field null, so that is the case where the default
     * version is used.
     */
    public String getApiVersion() {
        return mApiVersion != null ? mApiVersion : DEFAULT_API_VERSION;
    }

    private String getAndroidId() {
        return JoinrApp.getDeviceId(JoinrApp.getContext());
    }

    //fluent interface
    public RequestObject addArrayParameter(String string) {
        try {
            // The array is sent only when no object parameter has been added.
            mJsonArrayParams.put(string);
        } catch (Exception e) {
            Logr.e(getClass().getName(), e.getLocalizedMessage());
        }

        return this;
    }

    //fluent interface
    public RequestObject addParameter(String param, String value) {
        try {
            // This resolves to JSONObject.put(String, Object), so a null value removes the key
            // instead of storing it.
            mJsonParams.put(param, value);
        } catch (Exception e) {
            Logr.e(getClass().getName(), e.getLocalizedMessage());
        }

        return this;
    }

    //fluent interface
    public RequestObject addParameter(String param, int value) {
        try {
            mJsonParams.put(param, value);
        } catch (Exception e) {
            Logr.e(getClass().getName(), e.getLocalizedMessage());
        }

        return this;
    }

    //fluent interface
    public RequestObject addParameter(String param, ArrayList<String> arrayList) {
        try {
            // Each list element becomes one entry of the nested array.
            JSONArray jsonArray = new JSONArray(arrayList);
            mJsonParams.put(param, jsonArray);
        } catch (Exception e) {
            Logr.e(getClass().getName(), e.getLocalizedMessage());
        }

        return this;
    }

    //fluent interface
    public RequestObject addParameter(String param, JSONObject jsonObject) {
        try {
            mJsonParams.put(param, jsonObject);
        } catch (Exception e) {
            Logr.e(getClass().getName(), e.getLocalizedMessage());
        }

        return this;
    }

    //fluent interface
    public RequestObject addParameter(String param, Object value) {
        try {
            // Values that JSONObject rejects are logged and skipped. The object is still returned,
            // so chaining continues.
            mJsonParams.put(param, value);
        } catch (Exception e) {
            Logr.e(getClass().getName(), e.getLocalizedMessage());
        }

        return this;
    }

    //fluent interface
    public RequestObject addGETParameter(String param, String value) {
        // A repeated key replaces the earlier value.
        mGETParams.put(param, value);

        return this;
    }

    @NonNull
    public Map<String, String> getGETParameters() {
        // Returns the live map, so changes to it affect the URL built later.
        return mGETParams;
    }

    public JSONArray getJsonArrayParams() {
        return mJsonArrayParams;
    }

    public JSONObject getJsonParams() {
        return mJsonParams;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    public void setTimeOut(int timeOut) {
        mTimeOut = timeOut;
    }

    public int getRetries() {
        return mRetries;
    }

    public void setRetries(int retries) {
        mRetries = retries;
    }

    @Nullable
    public Map<String, String> getCustomHeaders() {
        return mCustomHeaders;
    }

    public void setCustomHeaders(@Nullable Map<String, String> customHeaders) {
        mCustomHeaders = customHeaders;
    }

    public int getMaxNumOfEnqueues() {
        return mMaxNumOfEnqueues;
    }

    public void setRequestWasSetUp() {
        // Called only after a successful enqueue. Since the builder checks for a value above zero
        // first, the budget stops at zero.
        mMaxNumOfEnqueues--;
    }

    public RequestObject makeCustomRequest() {
        // Must be set before the object reaches RequestBuilder, which reads the flag when it
        // builds the URL and the headers.
        mCustomRequest = true;

        return this;
    }

    public boolean isCustomRequest() {
        return mCustomRequest;
    }

    @Override
    public String toString() {
        return "JSON-Parameters: " + mJsonParams.toString() + " to " + mApiVersion + mAction;
    }
}
