/*
 * Lists the error kinds the app distinguishes, each carrying a string that toString returns, so
 * ApiError.toString prints that string. Most carry the server's error name from
 * ErrorTypeConstants, and getErrorType maps such a name back to its constant. The last four carry
 * app-internal strings that getErrorType never matches, so they can only be chosen directly by
 * code.
 */
package de.norrebex.joinr.api.error_handling;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public enum ApiErrorType {
    ERROR_MEMBER_PERMISSION_NEEDED(ErrorTypeConstants.ERROR_MEMBER_PERMISSION),
    ERROR_LEADER_PERMISSION_NEEDED(ErrorTypeConstants.ERROR_LEADER_PERMISSION),
    ERROR_NOT_PERMITTED(ErrorTypeConstants.ERROR_NOT_PERMITTED),
    ERROR_SERVER_ERROR(ErrorTypeConstants.ERROR_SERVER_ERROR),
    ERROR_SERVER_UNKNOWN_ERROR(ErrorTypeConstants.ERROR_SERVER_UNKNOWN_ERROR),
    ERROR_SESSION_EXPIRED(ErrorTypeConstants.ERROR_SESSION_EXPIRED),
    ERROR_NO_SESSION(ErrorTypeConstants.ERROR_NO_SESSION),
    ERROR_MISSING_PARAMS(ErrorTypeConstants.ERROR_MISSING_PARAMS),
    ERROR_INVALID_PARAMS(ErrorTypeConstants.ERROR_INVALID_PARAMS),
    ERROR_ALREADY_EXISTS(ErrorTypeConstants.ERROR_ALREADY_EXISTS),
    ERROR_NOT_FOUND(ErrorTypeConstants.ERROR_NOT_FOUND),
    ERROR_AUTH_MISSING(ErrorTypeConstants.ERROR_AUTH),
    ERROR_TOO_MANY_REQUESTS(ErrorTypeConstants.ERROR_REQUESTS),
    ERROR_VALIDATION(ErrorTypeConstants.ERROR_VALIDATION),
    ERROR_INVALID_LOGIN(ErrorTypeConstants.ERROR_LOGIN),
    ERROR_ACTIVITY_MISSING(ErrorTypeConstants.ERROR_ACTIVITY),
    ERROR_LINK_EXPIRED(ErrorTypeConstants.ERROR_LINK_EXPIRED),
    ERROR_LINK_USAGE_LIMIT(ErrorTypeConstants.ERROR_LINK_USAGE_LIMIT),
    ERROR_CONFLICT(ErrorTypeConstants.ERROR_CONFLICT),
    ERROR_OLD_PASSWORD_WRONG(ErrorTypeConstants.ERROR_OLD_PASSWORD_WRONG),
    ERROR_INSTAGRAM_ERROR(ErrorTypeConstants.ERROR_INSTAGRAM_ERROR),
    /**
     * Fallback result of getErrorType and of ApiError.parse when the name is missing, empty,
     * unknown or unparsable.
     */
    ERROR_UNKNOWN("UnknownErrorAndroidInternal"),
    /**
     * No case in getErrorType yields this or the next two constants; a server name equal to their
     * strings still maps to ERROR_UNKNOWN.
     */
    ERROR_NO_CONNECTION("NoConnectionErrorAndroidInternal"),
    ERROR_TIMEOUT("TimeOutErrorAndroidInternal"),
    ERROR_RETRIES_USED_UP("RetriesUsedUpErrorAndroidInternal");

    /**
     * The server name or internal string; it is only set by the constructor.
     */
    private String typeString;

    ApiErrorType(String _typeString) {
        typeString = _typeString;
    }

    @Override
    public String toString() {
        return typeString;
    }

    /**
     * Matches the exact, case-sensitive name, because a String switch compares with equals. For
     * example, "NotFound" gives ERROR_NOT_FOUND, while "notfound" or "NotFound " gives
     * ERROR_UNKNOWN.
     */
    public static ApiErrorType getErrorType(@Nullable String errorTypeString) {
        // This check must stay before the switch, because switching on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(errorTypeString))
            return ERROR_UNKNOWN;

        // A constant added to the enum also needs a case here, or its name will be reported as
        // ERROR_UNKNOWN.
        switch (errorTypeString) {
            case ErrorTypeConstants.ERROR_MEMBER_PERMISSION:
                return ApiErrorType.ERROR_MEMBER_PERMISSION_NEEDED;
            case ErrorTypeConstants.ERROR_LEADER_PERMISSION:
                return ApiErrorType.ERROR_LEADER_PERMISSION_NEEDED;
            case ErrorTypeConstants.ERROR_NOT_PERMITTED:
                return ApiErrorType.ERROR_NOT_PERMITTED;
            case ErrorTypeConstants.ERROR_SERVER_ERROR:
                return ApiErrorType.ERROR_SERVER_ERROR;
            case ErrorTypeConstants.ERROR_SERVER_UNKNOWN_ERROR:
                return ApiErrorType.ERROR_SERVER_UNKNOWN_ERROR;
            case ErrorTypeConstants.ERROR_SESSION_EXPIRED:
                return ApiErrorType.ERROR_SESSION_EXPIRED;
            case ErrorTypeConstants.ERROR_NO_SESSION:
                return ApiErrorType.ERROR_NO_SESSION;
            case ErrorTypeConstants.ERROR_MISSING_PARAMS:
                return ApiErrorType.ERROR_MISSING_PARAMS;
            case ErrorTypeConstants.ERROR_INVALID_PARAMS:
                return ApiErrorType.ERROR_INVALID_PARAMS;
            case ErrorTypeConstants.ERROR_ALREADY_EXISTS:
                return ApiErrorType.ERROR_ALREADY_EXISTS;
            case ErrorTypeConstants.ERROR_NOT_FOUND:
                return ApiErrorType.ERROR_NOT_FOUND;
            case ErrorTypeConstants.ERROR_AUTH:
                return ApiErrorType.ERROR_AUTH_MISSING;
            case ErrorTypeConstants.ERROR_REQUESTS:
                return ApiErrorType.ERROR_TOO_MANY_REQUESTS;
            case ErrorTypeConstants.ERROR_VALIDATION:
                return ApiErrorType.ERROR_VALIDATION;
            case ErrorTypeConstants.ERROR_LOGIN:
                return ApiErrorType.ERROR_INVALID_LOGIN;
            case ErrorTypeConstants.ERROR_ACTIVITY:
                return ApiErrorType.ERROR_ACTIVITY_MISSING;
            case ErrorTypeConstants.ERROR_LINK_EXPIRED:
                return ApiErrorType.ERROR_LINK_EXPIRED;
            case ErrorTypeConstants.ERROR_LINK_USAGE_LIMIT:
                return ApiErrorType.ERROR_LINK_USAGE_LIMIT;
            case ErrorTypeConstants.ERROR_OLD_PASSWORD_WRONG:
                return ApiErrorType.ERROR_OLD_PASSWORD_WRONG;
            case ErrorTypeConstants.ERROR_INSTAGRAM_ERROR:
                return ApiErrorType.ERROR_INSTAGRAM_ERROR;
            case ErrorTypeConstants.ERROR_CONFLICT:
                return ApiErrorType.ERROR_CONFLICT;
        }
        // Reached by every name without a case, including the internal strings such as
        // "UnknownErrorAndroidInternal".
        return ApiErrorType.ERROR_UNKNOWN;
    }
}
