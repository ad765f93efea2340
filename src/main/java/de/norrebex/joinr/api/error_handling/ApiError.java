/*
 * Holds one error reported by the API: a message for developers, a response code and a typed error
 * kind. parse builds one from a JSON error object, looking the kind up by its "name" key through
 * ApiErrorType.getErrorType. If any parsing step throws, parse returns an unknown-type error with
 * code 403 and no message, so callers never get an exception or null.
 */
package de.norrebex.joinr.api.error_handling;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.joinr.api.API;

import java.io.Serializable;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ApiError implements Serializable {

    private String devMessage;
    private int responseCode;
    private ApiErrorType errorType;

    public ApiError(@Nullable String devMessage, int responseCode, @NonNull ApiErrorType _errorType) {
        this.devMessage = devMessage;
        this.responseCode = responseCode;
        errorType = _errorType;
    }

    @NonNull
    public static ApiError parse(JSONObject errorObject) {
        try {
            ApiErrorType errorType;
            // A missing "name" key skips the lookup and yields ERROR_UNKNOWN directly.
            if (errorObject.has(ErrorTypeConstants.ERROR_NAME))
                errorType = ApiErrorType.getErrorType(API.getJSONString(errorObject, ErrorTypeConstants.ERROR_NAME));
            else
                errorType = ApiErrorType.ERROR_UNKNOWN;
            // optInt returns 403 when "code" is missing or not numeric.
            int responseCode = errorObject.optInt(ErrorTypeConstants.ERROR_CODE, HttpURLConnection.HTTP_FORBIDDEN);
            String devMessage = API.getJSONString(errorObject, ErrorTypeConstants.ERROR_MESSAGE);
            return new ApiError(devMessage, responseCode, errorType);
        } catch (Exception e) {
            // Also reached when errorObject is null, through the NullPointerException raised by
            // has.
            return new ApiError(null, HttpURLConnection.HTTP_FORBIDDEN, ApiErrorType.ERROR_UNKNOWN);
        }
    }

    @Nullable
    public String getDevMessage() {
        return devMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public ApiErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "Error of type " + errorType + " with response code " + responseCode + ". Message for dev: " + devMessage;
    }
}
