package de.norrebex.joinr.api.error_handling;

/**
 * The first five are keys inside the error JSON object. The rest are possible values of the "name"
 * key, matched in ApiErrorType.getErrorType.
 */
public class ErrorTypeConstants {
    public static final String ERROR = "error";
    public static final String ERROR_MSG = "displayMessage";
    public static final String ERROR_CODE = "code";
    public static final String ERROR_MESSAGE = "message";
    public static final String ERROR_NAME = "name";     //the name of the error by which we know which error was returned
    /**
     * These must match the server's spelling exactly, case included, and must stay static final
     * literals because they are used as switch case labels.
     */
    public static final String ERROR_MISSING_PARAMS = "MissingParameters";
    public static final String ERROR_INVALID_PARAMS = "InvalidParameters";
    public static final String ERROR_ALREADY_EXISTS = "AlreadyExists";
    public static final String ERROR_NOT_FOUND = "NotFound";
    public static final String ERROR_AUTH = "MissingAuthorization";     //no or invalid authentication token
    public static final String ERROR_REQUESTS = "TooManyRequests";     //rate limit exceeded
    public static final String ERROR_SESSION_EXPIRED = "SessionExpired";
    public static final String ERROR_NO_SESSION = "NoSession";
    public static final String ERROR_VALIDATION = "ValidationError";    //a value sent does not match what the server expects

    //The authenticated user is not permitted to access the resource
    public static final String ERROR_NOT_PERMITTED = "NotPermitted";
    /**
     * Both map to their own ApiErrorType constants with a _NEEDED suffix.
     */
    public static final String ERROR_MEMBER_PERMISSION = "MemberPermissionNeeded";
    public static final String ERROR_LEADER_PERMISSION = "LeaderPermissionNeeded";

    public static final String ERROR_SERVER_ERROR = "InternalServerError";
    public static final String ERROR_SERVER_UNKNOWN_ERROR = "UnknownServerError";
    /**
     * Maps to ERROR_INVALID_LOGIN; ERROR_ACTIVITY below maps to ERROR_ACTIVITY_MISSING.
     */
    public static final String ERROR_LOGIN = "InvalidLogin";
    public static final String ERROR_ACTIVITY = "MissingActivity";
    public static final String ERROR_LINK_EXPIRED = "LinkExpired";  //expired or wrong invite link
    public static final String ERROR_LINK_USAGE_LIMIT = "LinkUsageLimit";
    public static final String ERROR_CONFLICT = "Conflict";
    public static final String ERROR_OLD_PASSWORD_WRONG = "OldPasswordWrong";  //when the entered old password is wrong while trying to change the password
    public static final String ERROR_INSTAGRAM_ERROR = "InstagramError";
}
