/*
 * Shared log tag and HTTP method codes; DEL and DELETE share 3.
 */
package de.norrebex.joinr.api;

@SuppressWarnings({"unused", "UnnecessaryInterfaceModifier"})
public interface ApiConstantsInterface {

    String TAG = "API";

    int GET = 0;
    int POST = 1;
    int PUT = 2;
    int DEL = 3;
    int DELETE = 3;

}
