/*
 * Stand-in for Google Play services' OnSuccessListener (play-services-tasks): the Play services
 * client is not used in this build; the fused-location stand-in answers its requests with Tasks.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
