/*
 * Collects string keys and int codes in one place, so every class that uses a key or code refers
 * to the same literal.
 */
package de.norrebex.joinr.utils;

public class Constants {

    public static final String GROUP = "fromGroup";
    public static final String GROUP_CREATE = "fromCreateGroup";
    public static final String GROUP_OV = "fromGroupOv";
    public static final String VIEW_ALL = "viewAll";

    public static final String START = "startPoint";
    public static final String POINT = "additionalPoint";
    public static final String END = "endPoint";


    public static final String EXTRA_RECEIVER = "extra.RECEIVER";
    public static final String EXTRA_LOCATION = "extra.LOCATION";
    public static final String EXTRA_LOCATION_LATLNG = "extra.LOCATION_LATLNG";
    public static final String EXTRA_LOCATION_TYPE = "extra.LOCATION_TYPE";
    public static final String RESULT_ADDRESS = "result.ADDRESS";

    /**
     * The two location type codes differ, so code that branches on them can tell the cases apart.
     */
    public static final int LOCATION_TYPE_LOCATION = 0;
    public static final int LOCATION_TYPE_LATLNG = 1;

    /**
     * Success is 0 and failure is 1, so callers should compare against these constants rather than
     * treat any nonzero value as success.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;

}
