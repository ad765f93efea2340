/*
 * Sends the current user's charity credit-card and charity-points requests and reports the results
 * to listener callbacks. Each public method returns at once if its callback is null and checks its
 * inputs. It then builds a RequestObject from a path and the auth token read from SessionCompat,
 * and hands it to the RequestBuilder singleton together with an anonymous listener. That listener
 * logs the response, turns the JSON into a result and posts success or failure to the callback on
 * the UI thread. A missing or unreadable result goes through the same listener's onFailure as
 * ERROR_UNKNOWN with code 0. The token is read when each request is built, so a session must
 * already be set before these calls.
 */
package de.norrebex.joinr.api;

import android.text.TextUtils;

import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.models.CharityCreditCard;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.SessionCompat;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no state here apart from the session
 * token each one reads.
 */
public class CharityAPI implements ApiConstantsInterface {

    /**
     * [API CALL] get the charity credit-card of the current user
     * @param callback  the callback for the fudging awesome callback listeners
     */
    public static void getMyCreditCard(final API.CreditCardListener callback) {
        // A null callback ends the call with no request sent and nothing reported, because there
        // would be no one to tell.
        if(callback == null) {
            return;
        }

        // create the request object
        RequestObject object = new RequestObject("/users/me/card", SessionCompat.getAuthToken());

        RequestBuilder.getInstance().jsonObjectRequest(object, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                Logr.e("CharityGetMyCreditCard", responseObject.toString());

                try {
                    // The whole response object is given to CharityCreditCard.parse, and the
                    // resulting card is what the callback receives.
                    CharityCreditCard card = CharityCreditCard.parse(responseObject);

                    if(card != null) {
                        API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(card));
                    } else {
                        // A null result from parse is routed through this listener's own
                        // onFailure, so it is logged and posted to the UI thread like a server
                        // error, with code 0 in place of an HTTP status.
                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                    }
                } catch (Exception ex) {
                    // Any exception while parsing ends the same way as a null card: ERROR_UNKNOWN
                    // with code 0.
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int responseCode) {
                Logr.e("CharityGetMyCreditCard", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }

    /**
     * [API CALL] update the charity credit-card of the current user
     * @param stripe_token  the stripe-token representing the credit-card
     * @param callback      the callback for the fudging awesome callback listeners
     */
    public static void updateMyCreditCard(String stripe_token, final API.CreditCardListener callback) {
        if(callback == null) {
            return;
        }

        // check if stripe-token is set
        if(TextUtils.isEmpty(stripe_token)) {
            // An empty or null stripe token is rejected before any request is made; the 404 is set
            // locally and does not come from the server.
            API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404));
            return;
        }

        // create the request object
        RequestObject object = new RequestObject("/users/me/card", SessionCompat.getAuthToken());
        // The stripe token is the only parameter; the user is identified by the auth token passed
        // with the path.
        object.addParameter("stripe_token", stripe_token);

        RequestBuilder.getInstance().jsonObjectRequest(object, 2, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                Logr.e("CharityUpdateMyCreditCard", responseObject.toString());

                try {
                    CharityCreditCard card = CharityCreditCard.parse(responseObject);

                    // The response is read as the updated card, using the same parse-and-fallback
                    // pattern as getMyCreditCard.
                    if(card != null) {
                        API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(card));
                    } else {
                        onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                    }
                } catch (Exception ex) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int responseCode) {
                Logr.e("CharityUpdateMyCreditCard", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }

    /**
     * [API CALL] delete the charity credit-card of the current user
     * @param callback      the callback for the fudging awesome callback listeners
     */
    public static void removeMyCreditCard(final API.ApiCallback2 callback) {
        if(callback == null) {
            return;
        }

        // create the request object
        RequestObject object = new RequestObject("/users/me/card", SessionCompat.getAuthToken());

        RequestBuilder.getInstance().jsonObjectRequest(object, 3, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                // The response body is only logged; reporting success needs no fields from it.
                Logr.e("CharityDeleteMyCreditCard", responseObject.toString());

                try {
                    // The callback is posted with no arguments, so the caller learns only that the
                    // removal succeeded.
                    API.ApiThreadManager.getInstance().runOnUiThread(callback::onSuccess);
                } catch (Exception ex) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int responseCode) {
                Logr.e("CharityDeleteMyCreditCard", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }

    /**
     * [API CALL] buy charity-points
     * @param group_id  the ID of the group
     * @param amount    the amount to be transferred
     * @param callback  the callback for the fudging awesome callback listeners
     */
    public static void postBuyCharityPoints(String group_id, double amount, final API.ApiCallback2 callback) {
        if(callback == null) {
            return;
        }

        // check if charity-amount or group-id is set
        if(TextUtils.isEmpty(group_id) || amount <= 0) {
            AsyncTaskManager.getInstance().runOnUiThread(() -> callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404));
            return;
        }

        // create the request object
        RequestObject object = new RequestObject("/groups/:group_id/loyality/charity/buy".replace(":group_id", group_id), SessionCompat.getAuthToken());
        // The amount is sent as text from String.valueOf, so an amount of 5 is sent as "5.0" and
        // 0.1 as "0.1".
        object.addParameter("amount", String.valueOf(amount));

        RequestBuilder.getInstance().jsonObjectRequest(object, 1, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                Logr.e("CharityPostBuyCharityPoints", responseObject.toString());

                try {
                    // Success carries no data; the response is only logged above.
                    API.ApiThreadManager.getInstance().runOnUiThread(callback::onSuccess);
                } catch (Exception ex) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int responseCode) {
                Logr.e("CharityPostBuyCharityPoints", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }

    /**
     * [API CALL] get the spent charity-amount and Stripe key
     * @param group_id  the ID of the group
     * @param callback  the callback for the fudging awesome callback listeners
     */
    public static void getSpentAmount(final String group_id, final API.SpentAmountListener callback) {
        if(callback == null) {
            return;
        }

        // check if group-id is set
        if(TextUtils.isEmpty(group_id)) {
            // An empty or null group id is reported as ERROR_NOT_FOUND with a locally set 404 and
            // never reaches the network.
            AsyncTaskManager.getInstance().runOnUiThread(() -> callback.onFailure(ApiErrorType.ERROR_NOT_FOUND, 404));
            return;
        }

        // create the request object
        RequestObject object = new RequestObject("/groups/:group_id/loyality/charity/amount".replace(":group_id", group_id), SessionCompat.getAuthToken());

        RequestBuilder.getInstance().jsonObjectRequest(object, 0, new OnJsonObjectRequestListener2() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                Logr.e("CharityGetSpentAmount", responseObject.toString());

                try {
                    // All three keys must be present. getString and getDouble throw when a key is
                    // missing or its value can't be read as that type, and the catch below turns
                    // that into ERROR_UNKNOWN with code 0.
                    String stripeKey = responseObject.getString("stripe_key");
                    double spent = responseObject.getDouble("spent");
                    double maxAmount = responseObject.getDouble("max_amount");

                    // The three values are read into locals first, so the UI-thread callback gets
                    // values that are already parsed, and any parse error is raised here instead
                    // of inside the posted lambda.
                    API.ApiThreadManager.getInstance().runOnUiThread(() -> callback.onSuccess(stripeKey, spent, maxAmount));
                } catch (Exception ex) {
                    onFailure(ApiErrorType.ERROR_UNKNOWN, 0);
                }
            }

            @Override
            public void onFailure(final ApiErrorType errorType, final int responseCode) {
                Logr.e("CharityGetSpentAmount", errorType.toString());

                API.ApiThreadManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorType, responseCode);
                    }
                });
            }
        });
    }
}
