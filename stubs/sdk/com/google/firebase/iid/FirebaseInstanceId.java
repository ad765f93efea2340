/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid): the served Firebase builds pull AndroidX
 * and lack FirebaseInstanceIdService, so this build carries its own small FCM client. The token is
 * made once (a random UUID) and kept in the app's SharedPreferences. The real one finds the app
 * through its FirebaseApp; this one asks the process for its Application (ActivityThread, as
 * under Robolectric) and, like the real one without a FirebaseApp, throws IllegalStateException
 * when there is none.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final String KEY_TOKEN = "token";

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context;
    }

    /**
     * Bound to the process's current Application each time (a Robolectric run makes a new one per
     * test); the token lives in its SharedPreferences.
     */
    public static FirebaseInstanceId getInstance() {
        Context application = currentApplication();
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return new FirebaseInstanceId(application);
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Context) application;
        } catch (Exception e) {
            return null;
        }
    }
}
