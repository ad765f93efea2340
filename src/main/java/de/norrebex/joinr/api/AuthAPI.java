package de.norrebex.joinr.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.Session;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.json.EasyJSONArray;
import de.norrebex.joinr.json.EasyJSONObject;
import de.norrebex.joinr.utils.AndroidUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthAPI implements ApiConstantsInterface {

    private static int compareApiVersion(String version, String other) {
        String[] a = version.trim().replaceFirst("^[vV]", "").split("\\.");
        String[] b = other.trim().replaceFirst("^[vV]", "").split("\\.");
        for(int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if(x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * [API CALL] request to login a user with email and password
     * @param email_address     the user's email-address
     * @param password          the user's password
     */
    public static void requestUserLoginEmail(@NonNull String email_address, @NonNull String password, final API.ApiCallback callback) {
        requestUserLoginEmail(email_address, password, false, callback);
    }
    private static void requestUserLoginEmail(@NonNull String email_address, @NonNull String password, boolean clearTextPassword, final API.ApiCallback callback) {
        if(callback == null) {
            return;
        }

        // check if params are missing (both needed for this request)
        if(TextUtils.isEmpty(email_address) || TextUtils.isEmpty(password)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS);
                }
            });

            return;
        }

        // check if the given email-address has the correct format
        if(!Patterns.EMAIL_ADDRESS.matcher(email_address).matches()) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_INVALID_PARAMS);
                }
            });

            return;
        }

        // check if there is an internet connection available
        if(JoinrApp.getContext() != null && !AndroidUtils.isNetworkAvailable(JoinrApp.getContext())) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_NO_CONNECTION);
                }
            });

            return;
        }

        // create the request-object
        RequestObject object = new RequestObject("/auth");
        object.addParameter("email_address", email_address.toLowerCase(Locale.ROOT).trim());
        object.addParameter("password", (clearTextPassword ? password.trim() : AndroidUtils.getSHA256String(password.trim())));

        // fire the request and handle the responseObject
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                Logr.e("LOGIN_EMAIL", "successfully logged in!");

                // set API session object
                SessionCompat.setCurrentSession(new Session(response));

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(JSONObject response, ApiErrorType errorType, int responseCode) {
                boolean backwardCompatible = false;

                if(response != null) {
                    try {
                        JSONObject error = response.getJSONObject("error");

                        if(error.has("additionalInfo")) {
                            if(compareApiVersion(error.getJSONObject("additionalInfo").getString("registered_using_api_version"), "v1.2") < 0) {
                                backwardCompatible = true;
                            }
                        }
                    } catch (Exception ignore) {}
                }

                if(responseCode == 401) {

                    // check if user could be using an old version
                    if(errorType == ApiErrorType.ERROR_INVALID_LOGIN) {
                        if(backwardCompatible) {

                            // for backward compatibility:
                            if(!clearTextPassword) {
                                // try again using clear-text password
                                Logr.e("LOGIN_EMAIL", "invalid login - trying to send password as clear text for backward compatibility");
                                requestUserLoginEmail(email_address, password, true, callback);
                            } else {
                                // already tried
                                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure(errorType);
                                    }
                                });
                            }

                            return;
                        }
                    }
                }

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType);
                    }
                });
            }

            @Override
            public void onAuthFailure(ApiErrorType errorType) {
                // no default implementation
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                // no default implementation
            }
        });
    }


    /**
     * [API CALL] request to login a user with a verified Facebook Access-Token
     * @param access_token      the facebook access-token
     * @param callback          the callback for the fudging awesome callback listeners
     */
    public static void requestUserLoginFacebook(String access_token, API.ApiCallback3 callback) {
        requestUserLoginFacebook(access_token, null, callback);
    }
    public static void requestUserLoginFacebook(@NonNull String access_token, @Nullable List<String> activity_types, final API.ApiCallback3 callback) {
        if(callback == null) {
            return;
        }

        // create the request-object
        RequestObject object = new RequestObject("/auth/facebook/oauth");
        object.addParameter("access_token", access_token);

        // create user object with the activity-types
        EasyJSONObject userObject = EasyJSONObject.createObject();
        {
            if(activity_types != null && activity_types.size() > 0) {
                userObject.put("activity_types", new JSONArray(activity_types));
            } else {
                // default activity: car
                userObject.put("activity_types", EasyJSONArray.create().put("car").toJSONArray());
            }
        }
        object.addParameter("user", userObject.toJSONObject());

        // fire the request and handle the responseObject
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, new OnJsonObjectRequestListener2() {

            @Override
            public void onSuccess(JSONObject responseObject, final int responseCode) {

                Logr.e("LoginFB", String.valueOf(responseCode));

                // set API session object
                SessionCompat.setCurrentSession(new Session(responseObject));

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(responseCode);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                // no default implementation
            }

            @Override
            public void onFailure(ApiErrorType errorType, int responseCode) {
                // no default implementation
            }

            @Override
            public void onFailure(JSONObject response, final ApiErrorType errorType, final int responseCode) {
                super.onFailure(response, errorType, responseCode);

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }

            @Override
            public void onAuthFailure(ApiErrorType errorType) {
                // no default implementation
            }
        });
    }


    /**
     * [API CALL] request to login a user with a verified Twitter Access-Token
     * @param parameters    the map with the twitter authorization-parameters
     * @param activity_types    the activity-types array
     * @param callback      the callback for the fudging awesome callback listeners
     */
    public static void requestUserLoginTwitter(Map<String, String> parameters, @Nullable List<String> activity_types, final API.ApiCallback3 callback) {
        if(callback == null) {
            return;
        }

        // create the request-object
        RequestObject object = new RequestObject("/auth/twitter/oauth");

        // create user object with the activity-types
        EasyJSONObject userObject = EasyJSONObject.createObject();
        {
            if(activity_types != null && activity_types.size() > 0) {
                userObject.put("activity_types", new JSONArray(activity_types));
            } else {
                // default activity: car
                userObject.put("activity_types", EasyJSONArray.create().put("car").toJSONArray());
            }
        }
        object.addParameter("user", userObject.toJSONObject());

        // fire the request and handle the response
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, parameters, 5000, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response, final int responseCode) {
                Logr.e("LoginTwitter", String.valueOf(responseCode));

                // set API session object
                SessionCompat.setCurrentSession(new Session(response));

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(responseCode);
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject response) {
                // no default implementation
            }

            @Override
            public void onFailure(ApiErrorType errorType, final int responseCode) {
                // no default implementation
            }

            @Override
            public void onFailure(JSONObject response, final ApiErrorType errorType, final int responseCode) {
                super.onFailure(response, errorType, responseCode);

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }

            @Override
            public void onAuthFailure(ApiErrorType errorType) {
                // no default implementation
            }
        });
    }


    /**
     * [API CALL] request to get a new authentication token for the current user
     * @param callback      the callback for the fudging awesome callback listeners
     */
    public static void requestUserRefreshToken(String refreshToken, final API.ApiStringCallback callback) {
        if(callback == null) {
            return;
        }

        // create the request-object
        RequestObject object = new RequestObject("/auth/refresh");
        object.addParameter("refresh_token", refreshToken);

        // fire the request and handle the responseObject
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject response) {
                // set API session object
                SessionCompat.setCurrentSession(new Session(response), true);

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(SessionCompat.getAuthToken());
                    }
                });
            }

            @Override
            public void onFailure(JSONObject response, final ApiErrorType errorType, int statusCode) {
                super.onFailure(response, errorType, statusCode);

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType);
                    }
                });
            }

            @Override
            public void onAuthFailure(ApiErrorType errorType) {
                // no default implementation
            }

            @Override
            public void onFailure(ApiErrorType errorType, int statusCode) {
                // no default implementation
            }
        });
    }


    /**
     * [API CALL] registers a new user
     * @param display_name      the user's display-name
     * @param email_address     the user's email-address
     * @param password          the user's password
     * @param activity_types    the activity-types array
     * @param callback          the callback for the fudging awesome callback listeners
     */
    public static void requestUserRegistration(@NonNull String display_name, @NonNull String email_address, @NonNull String password, @Nullable List<String> activity_types, final API.ApiCallback callback) {
        if(callback == null) {
            return;
        }

        // check if params are missing (all needed for this request)
        if(TextUtils.isEmpty(display_name) || TextUtils.isEmpty(email_address) || TextUtils.isEmpty(password)) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_MISSING_PARAMS);
                }
            });

            return;
        }

        // check if the given email-address has the correct format
        if(!Patterns.EMAIL_ADDRESS.matcher(email_address).matches()) {
            API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(ApiErrorType.ERROR_INVALID_PARAMS);
                }
            });

            return;
        }

        // create user object
        EasyJSONObject registrationUser = EasyJSONObject.createObject()
                .put("display_name", display_name)
                .put("email_address", email_address)
                .put("password", password);

        // set activity-types
        if(activity_types != null && activity_types.size() > 0) {
            registrationUser.put("activity_types", new JSONArray(activity_types));
        } else {
            // default activity: car
            registrationUser.put("activity_types", EasyJSONArray.create().put("car").toJSONArray());
        }

        // create the request-object
        RequestObject object = new RequestObject("/users");
        object.addParameter("user", registrationUser.toJSONObject());

        // fire the request and handle the responseObject
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                // set API session object
                SessionCompat.setCurrentSession(new Session(responseObject));

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onFailure(JSONObject response, ApiErrorType errorType, int statusCode) {
                Logr.e("something went wrong", errorType.toString());

                super.onFailure(response, errorType, statusCode);

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType);
                    }
                });
            }

            @Override
            public void onAuthFailure(ApiErrorType errorType) {
                // no default implementation
            }

            @Override
            public void onFailure(ApiErrorType errorType, int statusCode) {
                // no default implementation
            }
        });
    }

    /**
     * [API CALL] request to reset password
     * @param email     the email-address
     * @param callback  the callback for the fudging awesome callback listeners
     */
    public static void requestResetPassword(final String email, final API.ApiCallback2 callback) {
        if(callback == null) {
            return;
        }

        // create the request-object
        RequestObject object = new RequestObject("/resetpassword");
        object.addParameter("email", email);

        // fire the request and handle the responseObject
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, new OnJsonObjectRequestListener() {
            @Override
            public void onSuccess(final JSONObject responseObject) {
                Logr.e("RequestResetPassword", responseObject.toString());

                // the reset-link was sent to the user's mailbox
                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(callback::onSuccess);
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int statusCode) {
                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(() -> callback.onFailure(errorType, statusCode));
            }

            @Override
            public void onAuthFailure(final ApiErrorType errorType) {
                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(() -> callback.onFailure(errorType, 401));
            }
        });
    }

    /**
     * [API CALL] request to login after reset-password-link sent to user's mail
     * @param reset_password_token  the token provided by the email-reset-password-link
     * @param new_password          the new password
     * @param callback              the callback for the fudging awesome callback listeners
     */
    public static void requestResetPasswordLogin(final String reset_password_token, final String new_password, final API.ApiCallback3 callback) {
        if(callback == null) {
            return;
        }

        // create the request-object
        RequestObject object = new RequestObject("/resetpassword/:reset_token".replace(":reset_token", reset_password_token));
        object.addParameter("new_password", new_password);

        // fire the request and handle the responseObject
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, null, 5000, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                // no default implementation
            }

            @Override
            public void onSuccess(final JSONObject responseObject, final int responseCode) {

                Logr.e("LoginResetPassword", String.valueOf(responseCode));

                // set API session object
                SessionCompat.setCurrentSession(new Session(responseObject));

                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(() -> callback.onSuccess(responseCode));
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int responseCode) {
                // no default implementation
            }

            @Override
            public void onFailure(JSONObject response, final ApiErrorType errorType, final int responseCode) {
                super.onFailure(response, errorType, responseCode);

                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(() -> callback.onFailure(errorType, responseCode));
            }

            @Override
            public void onAuthFailure(ApiErrorType errorType) {
                // no default implementation
            }
        });
    }

    /**
     * [API CALL] request a magic login-link
     * @param email     the email-address
     * @param callback  the callback for the fudging awesome callback listeners
     */
    public static void requestMagicLink(final String email, final API.ApiCallback2 callback) {
        if(callback == null) {
            return;
        }

        // create the request-object
        RequestObject object = new RequestObject("/magiclink");
        object.addParameter("email", email);

        // fire the request and handle the responseObject
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, new OnJsonObjectRequestListener() {
            @Override
            public void onSuccess(final JSONObject responseObject) {
                Logr.e("RequestMagicLink", responseObject.toString());

                // the magic link was sent to the user's mailbox
                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(callback::onSuccess);
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int statusCode) {
                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(() -> callback.onFailure(errorType, statusCode));
            }

            @Override
            public void onAuthFailure(final ApiErrorType errorType) {
                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(() -> callback.onFailure(errorType, 401));
            }
        });
    }

    /**
     * [API CALL] request to login with a magic identifier
     * @param magic_login_identifier    the magic link token
     * @param callback                  the callback for the fudging awesome callback listeners
     */
    public static void requestMagicLinkLogin(String magic_login_identifier, API.ApiCallback3 callback) {
        if(callback == null) {
            return;
        }

        // create the request-object
        RequestObject object = new RequestObject("/magiclink/login");
        object.addParameter("magic_login_identifier", magic_login_identifier);

        // fire the request and handle the response
        RequestBuilder.getInstance().jsonObjectRequest(object, 1, null, 5000, 0, new OnJsonObjectRequestListener2() {

            @Override
            public void onSuccess(JSONObject response) {
                // ignore
            }

            @Override
            public void onSuccess(final JSONObject response, final int responseCode) {
                Logr.e("LoginMagicLink", String.valueOf(responseCode));

                // set API session object
                SessionCompat.setCurrentSession(new Session(response));

                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(() -> callback.onSuccess(responseCode));
            }

            @Override
            public void onFailure(ApiErrorType errorType, final int responseCode) {
                // ignore
            }

            @Override
            public void onFailure(JSONObject response, final ApiErrorType errorType, final int responseCode) {
                super.onFailure(response, errorType, responseCode);

                API.ApiThreadManager.getInstance().runOnCallbackBackgroundThread(() -> callback.onFailure(errorType, responseCode));
            }

            @Override
            public void onAuthFailure(ApiErrorType errorType) {
                // ignore
            }
        });
    }
}
