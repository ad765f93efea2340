/*
 * Stand-in for Google Play services' Api (play-services-basement): a token for an API that a
 * GoogleApiClient.Builder is given (LocationServices.API). The Play services client is not used in
 * this build (see GoogleApiClient).
 */
package com.google.android.gms.common.api;

public final class Api {
}
