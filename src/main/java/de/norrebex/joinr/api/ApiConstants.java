/*
 * Central table of string and integer constants for the client's server API, plus a few static
 * methods that pick a base URL, a TCP host and an API version. The URL and host getters first read
 * a JVM system property. If it is absent they fall back to a production or debug constant chosen
 * by SessionCompat.isProductionEnvironment(), so a set property always overrides the environment
 * choice. Endpoint constants are path templates with colon tokens that match the PLACEHOLDER
 * constants. The other strings are field names, parameter names, header names and image file
 * suffixes. Every field is static final, so the class holds no mutable state.
 */
package de.norrebex.joinr.api;

import de.norrebex.joinr.utils.SessionCompat;

/**
 * Every member is static, so code reads values through the class name. An instance would add
 * nothing, though the implicit public constructor still allows one.
 */
public class ApiConstants {

    /**
     * Both REST base URLs end with a slash. getAPI_URL returns one of them unless the
     * joinr.api.base property is set.
     */
    public static final String API_URL_PRODUCTION = "https://api.rest.service.example/";
    public static final String API_URL_DEV = "https://api.rest.debug.service.example/";
    /**
     * Both TCP host constants hold the same host name. getAPI_URL_TCP_HOSTNAME therefore gives the
     * same result in either environment unless joinr.tcp.host is set.
     */
    public static final String API_URL_TCP_URL_PRODUCTION = "api.tcp.service.example";
    public static final String API_URL_TCP_URL_DEV = "api.tcp.service.example";

    /**
     * Reads joinr.api.base on every call, so a value set later with System.setProperty takes
     * effect on the next call. Without the property the ternary decides: true gives
     * API_URL_PRODUCTION and false gives API_URL_DEV. Java evaluates the default argument before
     * getProperty runs, so SessionCompat.isProductionEnvironment() is called even when the
     * property is set.
     */
    public static String getAPI_URL() {
        return System.getProperty("joinr.api.base", SessionCompat.isProductionEnvironment() ? API_URL_PRODUCTION: API_URL_DEV);
    }

    /**
     * Uses the same lookup pattern as getAPI_URL, keyed by joinr.tcp.host. The result is a bare
     * host name with no scheme or port; the port is kept separately in TCP_PORT or TCP_PORT_OLD.
     */
    public static String getAPI_URL_TCP_HOSTNAME(){
        return System.getProperty("joinr.tcp.host", SessionCompat.isProductionEnvironment() ? API_URL_TCP_URL_PRODUCTION : API_URL_TCP_URL_DEV);
    }

    /**
     * 443 is the standard HTTPS port and 8443 is kept beside it as TCP_PORT_OLD. Neither port
     * depends on the environment check.
     */
    public static final int TCP_PORT = 443;
    public static final int TCP_PORT_OLD = 8443;
    /**
     * Version strings are listed from newest to oldest and each begins with a lowercase v. There
     * is no v1.4 constant.
     */
    public static final String API_VERSION_1_7 = "v1.7";
    public static final String API_VERSION_1_6 = "v1.6";
    public static final String API_VERSION_1_5 = "v1.5";
    public static final String API_VERSION_1_3 = "v1.3";
    public static final String API_VERSION_1_2 = "v1.2";
    public static final String API_VERSION_1_1 = "v1.1";
    public static final String API_VERSION_1 = "v1";
    /**
     * The production and debug getters both return API_VERSION_1_7, so getLatestApiVersion yields
     * v1.7 in either environment. Changing one of these getters affects only the environment that
     * selects it.
     */
    public static String getLatestApiVersionProduction() {
        return API_VERSION_1_7;

    }
    public static String getLatestApiVersionDebug() {
        return API_VERSION_1_7;

    }
    /**
     * Chooses between the two getters above with the same environment check used for the URLs.
     * With both getters returning v1.7, the branch taken does not change the result.
     */
    public static String getLatestApiVersion() {
        return SessionCompat.isProductionEnvironment() ? getLatestApiVersionProduction() : getLatestApiVersionDebug();
    }


    /**
     * The TCP version is fixed at v1.3 whatever the environment. It is independent of the REST
     * version from getLatestApiVersion.
     */
    public static String getLatestApiVersionTcp() {
        return API_VERSION_1_3;
    }
    /**
     * The image base URL ends with a slash. Each size has a file name such as 256x.jpg and a plain
     * variant such as 256x that differs only by the .jpg suffix. Appending AWS_IMAGE_256 to a
     * prefix ending in / gives a path ending in /256x.jpg.
     */
    public static final String AWS_IMAGE_URL = "https://app-images.s3.example/";
    public static final String AWS_IMAGE_512 = "512x.jpg";
    public static final String AWS_IMAGE_256 = "256x.jpg";
    public static final String AWS_IMAGE_128 = "128x.jpg";
    public static final String AWS_IMAGE_64 = "64x.jpg";
    public static final String AWS_IMAGE_RAW = "raw.jpg";
    public static final String AWS_IMAGE_512_PLAIN = "512x";
    public static final String AWS_IMAGE_256_PLAIN = "256x";
    public static final String AWS_IMAGE_128_PLAIN = "128x";
    public static final String AWS_IMAGE_64_PLAIN = "64x";
    public static final String AWS_IMAGE_RAW_PLAIN = "raw";
    /**
     * These are generic field names used by several models. Later constants such as SESSION_ID,
     * USER_ID, GROUP_ID, WP_ID, FEED_ID and CUSTOM_DESIGN_ID repeat the value _id, and created_at
     * and updated_at recur in the same way.
     */
    public static final String BASIC_ID = "_id";
    public static final String BASIC_CREATED_AT = "created_at";
    public static final String BASIC_UPDATED_AT = "updated_at";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String USER = "user";
    public static final String GROUP = "group";

    /**
     * The auth token placeholder uses square brackets, while every other PLACEHOLDER_ constant
     * starts with a colon. Within this class it appears only inside AUTH_HEADER_VAL.
     */
    public static final String PLACEHOLDER_AUTH_TOKEN = "[authToken]";
    /**
     * Each colon token matches text inside one or more endpoint templates below. For example,
     * substituting 42 for :group_id in GROUPS_KICK_MEMBER gives /groups/42/members/:user_id, and
     * substituting a user id for :user_id then completes the path. As written, :id does not occur
     * inside any longer token, because in each of those the colon is followed by another word.
     */
    public static final String PLACEHOLDER_DEVICE_CATEGORY = ":device_category";
    public static final String PLACEHOLDER_LANGUAGE = ":language";
    public static final String PLACEHOLDER_DEVICE_ID = ":device_id";
    public static final String PLACEHOLDER_USER_ID = ":user_id";
    public static final String PLACEHOLDER_CONTACT_ID = ":contact_id";
    public static final String PLACEHOLDER_GROUP_ID = ":group_id";
    /**
     * The invite token is the bare :id. It is used by INVITE_ACCEPT, INVITE_DECLINE,
     * INVITE_GET_BY_ID and INVITE_ACCEPT_ENTER; the last also carries :group_id.
     */
    public static final String PLACEHOLDER_INVITE_ID = ":id";
    /**
     * :random_code occurs in both invitation-link paths. INVITATION_CODE holds the same name
     * without the colon as a field name.
     */
    public static final String PLACEHOLDER_INVITATION_LINK_CODE = ":random_code";
    /**
     * :waypoint_id fills WP_REMOVE_POINT and LOYALITY_WAYPOINT_CHECKIN; both paths also need
     * :group_id.
     */
    public static final String PLACEHOLDER_WP_ID = ":waypoint_id";
    public static final String PLACEHOLDER_MEMBER_ID = ":member_id";
    public static final String PLACEHOLDER_MESSAGE_ID = ":message_id";
    public static final String PLACEHOLDER_LAYOUT_ID = ":layout_identifier";
    public static final String PLACEHOLDER_IMAGE_ID = ":image_id";
    public static final String PLACEHOLDER_REQUEST_ID = ":request_id";
    /**
     * :feed_access_token matches FEED_GET_CUSTOM_FEED. It has the same name, minus the colon, as
     * CUSTOM_DESIGN_FEED_ACCESS_TOKEN.
     */
    public static final String PLACEHOLDER_FEED_ACCESS_TOKEN = ":feed_access_token";

    //API Endpoints
    public static final String SESSION_GET_REFRESH_TOKEN = "/auth/refresh";
    /**
     * USER_DELETE_ME, USER_UPDATE_ME and USER_GET_ME hold the identical path /users/me. Nothing in
     * the value tells them apart; only the constant read does. The same pattern repeats for the
     * card, group, waypoint, member, invite and gallery paths below.
     */
    public static final String USER_DELETE_ME = "/users/me";
    public static final String USER_UPDATE_ME = "/users/me";
    public static final String USER_ME_CHANGE_PASSWORD = "/users/me/password";
    public static final String USER_ME_GET_UPLOAD_URL = "/users/me/upload_url";
    public static final String USER_GET_ME = "/users/me";
    /**
     * LAYOUT_GET_HOME takes :device_category. Substituting LAYOUT_CATEGORY_PHONE gives
     * /layouts/phone, and substituting LAYOUT_CATEGORY_PAD gives /layouts/pad.
     */
    public static final String LAYOUT_GET_HOME = "/layouts/:device_category";
    public static final String LAYOUT_GET_GROUP = "/groups/:group_id/layouts/:layout_identifier";
    public static final String LAYOUT_CATEGORY_PAD = "pad";
    public static final String LAYOUT_CATEGORY_PHONE = "phone";
    /**
     * LAYOUT_HEIGHT and LAYOUT_WIDTH hold the same values as KEY_HEIGHT and KEY_WIDTH.
     * LAYOUT_LANGUAGE is the parameter name, separate from the :language path token.
     */
    public static final String LAYOUT_HEIGHT = "height";
    public static final String LAYOUT_LANGUAGE = "language";
    public static final String LAYOUT_OS = "os";
    public static final String LAYOUT_WIDTH = "width";
    /**
     * The loyality spelling is part of these path strings. Editing it changes the path that is
     * requested, not only the constant's name.
     */
    public static final String CHARITY_GET_SPENT_AMOUNT = "/groups/:group_id/loyality/charity/amount";
    public static final String CHARITY_BUY_CHARITY_POINTS =  "/groups/:group_id/loyality/charity/buy";
    public static final String CHARITY_GET_MY_CREDIT_CARD = "/users/me/card";
    public static final String CHARITY_UPDATE_MY_CREDIT_CARD = "/users/me/card";
    public static final String CHARITY_DELETE_MY_CREDIT_CARD = "/users/me/card";
    public static final String LOYALITY_PARAM_INSTAGRAM_USERNAME = "instagram_username";
    public static final String LOYALITY_PARAM_INSTAGRAM_TOKEN = "instagram_token";
    public static final String LOYALITY_TRACKING_LOCATIONS_BULK_UPLOAD = "/locations/bulkinput";
    public static final String LOYALITY_WAYPOINT_CHECKIN = "/groups/:group_id/waypoints/:waypoint_id/checkin";
    /**
     * Values that start with a slash are paths. Values without one, such as currentUser,
     * auth_token or new_password, are names of fields or parameters.
     */
    public static final String USER_REGISTER = "/users";
    public static final String USER_CURRENT = "currentUser";
    public static final String SESSION_AUTH_TOKEN = "auth_token";
    public static final String SESSION_REFRESH_TOKEN = "refresh_token";
    public static final String USER_NEW_PASSWORD = "new_password";
    public static final String USER_OLD_PASSWORD = "old_password";
    public static final String USER_UPLOAD_URL = "upload_url";
    public static final String AUTH_MAGIC_LINK_REQUEST = "/magiclink";
    public static final String AUTH_MAGIC_LINK_LOGIN = "/magiclink/login";
    public static final String AUTH_PASSWORD_RESET_REQUEST = "/resetpassword";
    /**
     * AUTH_PASSWORD_RESET carries :reset_token. Its matching token constant is
     * AUTH_RESET_PASSWORD_PLACEHOLDER_RESET_TOKEN, not one of the PLACEHOLDER_ constants.
     */
    public static final String AUTH_PASSWORD_RESET = "/resetpassword/:reset_token";
    public static final String AUTH_RESET_PASSWORD_PLACEHOLDER_RESET_TOKEN = ":reset_token";
    public static final String AUTH_RESET_PASSWORD_PARAM_EMAIL = "email";
    public static final String AUTH_RESET_PASSWORD_PARAM_NEW_PASSWORD = "new_password";
    public static final String AUTH_MAGIC_LINK_PARAM_IDENTIFIER = "magic_login_identifier";
    public static final String AUTH_LOGIN_EMAIL = "/auth";
    public static final String AUTH_LOGIN_FACEBOOK = "/auth/facebook/oauth";
    public static final String AUTH_LOGIN_TWITTER = "/auth/twitter/oauth";
    public static final String AUTH_HEADER_KEY = "Authorization";
    /**
     * Both operands are compile-time constants, so the compiler folds this to Bearer [authToken].
     * Substituting a token abc for the placeholder gives Bearer abc, the value paired with the
     * Authorization key.
     */
    public static final String AUTH_HEADER_VAL = "Bearer " + PLACEHOLDER_AUTH_TOKEN;
    public static final String APP_CONFIG_GET = "/appconfig";
    public static final String APP_CONFIG_DASH_SONG_URL = "dash_song_url";
    public static final String APP_CONFIG_DASH_STATION_ID = "dash_station_id";
    public static final String APP_CONFIG_DASH_STATION_NAME = "dash_name";
    public static final String APP_CONFIG_DASH_STREAM_URL = "dash_url";
    public static final String GROUPS_GET_ALL = "/groups";
    public static final String LOYALITY_GET_LINKED_INSTAGRAM_ACCOUNT = "/users/me/instagram";
    public static final String LOYALITY_GET_POINTS_HISTORY = "/loyality/history";
    public static final String LOYALITY_GET_POINTS_HISTORY_GROUP = "/groups/:group_id/loyality/history";
    public static final String LOYALITY_GET_GROUP_LEADERBOARD = "/groups/:group_id/leaderboard";
    public static final String LOYALITY_LINK_INSTAGRAM_ACCOUNT = "/users/me/instagram";
    public static final String LOYALITY_LINK_INSTAGRAM_ACCOUNT_MANUAL = "/users/me/instagram/manual";
    public static final String TUTORIALS_GET_ALL = "/app/tutorial/:language";
    public static final String TUTORIALS_GET_CHARITY_TUTORIAL = "/groups/:group_id/charity/tutorial/:language";
    public static final String TUTORIALS_GET_INSTAGRAM_TUTORIAL = "/groups/:group_id/instagram/tutorial/:language";
    public static final String TUTORIALS_GET_LOYALITY_TUTORIAL = "/groups/:group_id/loyality/tutorial/:language";
    public static final String TUTORIALS_KEY_ITEMS = "items";
    public static final String GROUPS_CREATE_NEW = "/groups";
    public static final String GROUPS_GET_BY_ID = "/groups/:group_id";
    public static final String GROUPS_UPDATE = "/groups/:group_id";
    public static final String GROUPS_DELETE = "/groups/:group_id";
    public static final String GROUPS_GET_PICTURE_UPLOAD_URL = "/groups/:group_id/upload_url";
    public static final String GROUPS_CHANGE_OWNER = "/groups/:group_id/owner";
    public static final String GROUPS_KICK_MEMBER = "/groups/:group_id/members/:user_id";
    public static final String GROUPS_GET_SECRET_WORD = "/groups/:group_id/secret_word";
    public static final String MEMBERS_LEAVE_GROUP = "/groups/:group_id/member/me";
    /**
     * MEMBERS_GROUP_GET_BY_SECRET_WORD has the same /groups path as GROUPS_GET_ALL and
     * GROUPS_CREATE_NEW. The secret is named differently across constants: secret, secret_word and
     * group_secret.
     */
    public static final String MEMBERS_GROUP_JOIN_BY_SECRET_WORD = "/groups/members";
    public static final String MEMBERS_GROUP_GET_BY_SECRET_WORD = "/groups";
    public static final String WP_ADD_POINT = "/groups/:group_id/waypoints";
    public static final String WP_ADD_WAYPOINT_IMAGE = "/waypointupload";
    public static final String WP_GET_ALL = "/groups/:group_id/waypoints";
    public static final String WP_SET_POINTS = "/groups/:group_id/waypoints";
    public static final String WP_REMOVE_POINT = "/groups/:group_id/waypoints/:waypoint_id";
    public static final String MEMBERS_SECRET = "secret";
    public static final String INVITATION_CODE = "random_code";
    public static final String INVITATION_USAGES = "usages";
    public static final String INVITATION_USAGE_LIMIT = "usage_limit";
    public static final String INVITATION_LINK = "link";
    public static final String INVITE_CREATE_INVITATION_LINK = "/groups/:group_id/invitationlink";
    public static final String INVITE_GET_GROUP_FROM_INVITATION_LINK = "/invitationlinks/:random_code/group";
    public static final String INVITE_JOIN_GROUP_FROM_INVITATION_LINK = "/invitationlinks/:random_code/join";
    /**
     * MEMBERS_KICK, MEMBERS_GET_ALL and MEMBERS_ADD_NEW share /groups/:group_id/members.
     * GROUPS_KICK_MEMBER and MEMBERS_UPDATE add a second token to address one member.
     */
    public static final String MEMBERS_KICK = "/groups/:group_id/members";
    public static final String MEMBERS_GET_ALL = "/groups/:group_id/members";
    public static final String MEMBERS_ADD_NEW = "/groups/:group_id/members";
    public static final String MEMBERS_UPDATE = "/groups/:group_id/members/:member_id";
    public static final String INVITE_ACCEPT = "/invites/:id";
    public static final String INVITE_ACCEPT_ENTER = "/groups/:group_id/invites/:id";
    public static final String INVITE_DECLINE = "/invites/:id";
    public static final String INVITE_GET_BY_ID = "/invites/:id";
    public static final String INVITE_GET_ALL = "/invites";
    public static final String INVITE_GET_FROM_GROUP = "/groups/:group_id/invites";
    public static final String INVITE_INVITE_USER = "/groups/:group_id/invites";
    /**
     * This path ends with a slash, as does CHAT_MESSAGES, unlike the other endpoint paths. Any
     * segment appended to it follows that slash directly.
     */
    public static final String MESSAGES_GET_VOICEMAIL_UPLOAD_URL = "/groups/:group_id/audioMessageURL/";
    public static final String MESSAGES_SEND_TO_GROUP = "/groups/:group_id/messages";
    public static final String MESSAGES_GET_WITH_USER = "/users/:user_id/messages";
    public static final String MESSAGES_SEND_TO_USER = "/messages";
    public static final String MESSAGES_GET_ALL = "/messages";
    public static final String MESSAGES_GET_BY_ID = "/messages/:message_id";
    /**
     * The like, dislike and remove paths need both :group_id and :message_id substituted before
     * the path is complete.
     */
    public static final String MESSAGE_LIKE = "/groups/:group_id/messages/:message_id/like";
    public static final String MESSAGE_DISLIKE = "/groups/:group_id/messages/:message_id/dislike";
    public static final String MESSAGE_REMOVE = "/groups/:group_id/messages/:message_id";
    public static final String DEVICE_CREATE = "/devices";
    public static final String DEVICE_DELETE = "/devices/:device_id";
    public static final String CUSTOM_DESIGNS_KEY = "custom_designs";
    public static final String FEED_GET_CUSTOM_FEED = "/feed/:feed_access_token";
    public static final String USER_GET_DATA_FOR_ID = "/users/:user_id";
    public static final String SESSION_ID = "_id";
    public static final String SESSION_USER = "user";
    public static final String SESSION_EXPIRES_AT = "expires_at";
    public static final String SESSION_CREATED_AT = "created_at";
    public static final String SESSION_UPDATED_AT = "updated_at";
    public static final String USER_ID = "_id";
    public static final String USER_NAME = "display_name";
    public static final String USER_EMAIL = "email_address";
    public static final String USER_DESCRIPTION = "user_description";
    public static final String USER_PHONE = "phone_number";
    public static final String USER_STATUS = "status";
    public static final String USER_CREATED_AT = "created_at";
    public static final String USER_UPDATED_AT = "updated_at";
    /**
     * USER_PROVIDER is the field name. The three values after it are the provider strings email,
     * facebook and twitter, one for each AUTH_LOGIN_ route.
     */
    public static final String USER_PROVIDER = "provider";
    public static final String USER_PROVIDER_EMAIL = "email";
    public static final String USER_PROVIDER_FACEBOOK = "facebook";
    public static final String USER_PROVIDER_TWITTER = "twitter";
    public static final String USER_PASSWORD = "password";
    public static final String USER_HOME_LOCATION = "home_location";
    public static final String USER_PROFILE_IMAGE_LINK = "profile_image_link";
    public static final String USER_PREVIEW_IMAGE = "preview_image";
    public static final String USER_HIDE_DATA = "hide_personal_data";
    public static final String USER_ME_GET_FEED = "/users/me/feed";
    public static final String USER_FEED = "feed";
    public static final String USER_ACTIVITIES = "activity_types";
    public static final String USER_ACTIVITY_CAR = "car";
    public static final String USER_ACTIVITY_BIKE = "bike";
    public static final String USER_ACTIVITY_PED = "pedestrian";
    public static final String USER_VERIFIED = "verified";
    public static final String USER_ME_VERIFY_PHONE = "/users/me/verifyphone";
    public static final String USER_CODE = "code";
    public static final String INVITE_USER = "user";
    public static final String INVITE_GROUP = "group";
    public static final String INVITE_INVITED_BY = "invited_by";
    public static final String INVITE_DECLINED = "declined";
    public static final String INVITE_CREATED_AT = "created_at";
    public static final String INVITE_UPDATED_AT = "updated_at";
    public static final String INVITE_ID = "_id";
    public static final String GROUP_ID = "_id";
    public static final String GROUP_TITLE = "title";
    public static final String GROUP_TYPE = "type";
    public static final String GROUP_CREATOR = "created_by";
    public static final String GROUP_DESCRIPTION = "group_description";
    public static final String GROUP_START_TIME = "start_time";
    public static final String GROUP_END_TIME = "end_time";
    public static final String GROUP_ACTIVE = "active";
    public static final String GROUP_PREVIEW_IMAGE = "preview_image";
    public static final String GROUP_IMAGE_BUCKET = "group_image_bucket";
    public static final String GROUP_IMAGE_LINK = "group_image_link";
    public static final String GROUP_CREATED_AT = "created_at";
    public static final String GROUP_UPDATED_AT = "updated_at";
    public static final String GROUP_LAYOUT_IDENTIFIER = "layout_identifier";
    public static final String GROUP_UPLOAD_URL = "upload_url";
    /**
     * GROUP_STATE_ACTIVE holds the same string as GROUP_ACTIVE and MEMBER_ACTIVE. A comparison
     * against active therefore cannot tell which constant was meant.
     */
    public static final String GROUP_STATE = "state";
    public static final String GROUP_STATE_MEMBER = "memberOfGroup";
    public static final String GROUP_STATE_NOT_MEMBER = "notMemberOfGroup";
    public static final String GROUP_STATE_CREATED = "created";
    public static final String GROUP_STATE_ACTIVE = "active";
    public static final String GROUP_STATE_INACTIVE = "inactive";
    public static final String GROUP_STATE_ARCHIVED = "archived";
    public static final String GROUP_STATE_DELETED = "deleted";
    public static final String MEMBER_USER = "user";
    public static final String MEMBER_GROUP = "group";
    public static final String MEMBER_ID = "_id";
    public static final String MEMBER_ACTIVE = "active";
    public static final String MEMBER_LEFT_DATE = "left_date";
    public static final String MEMBER_JOINED_DATE = "joined_date";
    public static final String MEMBER_PUSH = "push_enabled";
    public static final String GROUP_BLUETOOTH = "bluetooth_enabled";
    public static final String GROUP_PUBLIC = "public";
    public static final String GROUP_SECRET = "secret_word";
    public static final String GROUP_MEMBERS = "members";
    public static final String GROUP_WPS = "waypoints";
    public static final String GROUP_OWNER = "owner";
    /**
     * GROUP_ROUTE_KEY and GROUP_FEATURE_ROUTE both hold route, and GROUP_ROUTE_TYPE equals
     * GROUP_TYPE and WP_TYPE. The same string serves as a name at different places.
     */
    public static final String GROUP_ROUTE_KEY = "route";
    public static final String GROUP_ENABLED_FEATURES_KEY = "enabled_features";
    public static final String GROUP_FEATURE_CHAT = "chat";
    public static final String GROUP_FEATURE_ROUTE = "route";
    public static final String GROUP_FEATURE_LEADERBOARD = "leaderboard";
    public static final String GROUP_ROUTE_HIDDEN = "hidden";
    public static final String GROUP_ROUTE_TYPE = "type";
    public static final String GROUP_ROUTE_COLOR = "color";
    public static final String GROUP_ROUTE_COORDINATES = "coordinates";
    public static final String GROUP_OWNER_LAST_LOCATION = "owner_last_location";
    public static final String WP_ID = "_id";
    public static final String WP_GROUP = "group";
    public static final String WP_TITLE = "title";
    public static final String WP_DESCRIPTION = "description_text";
    public static final String WP_POSITION = "position";
    public static final String WP_IMAGE = "image";
    public static final String WP_SORT_ORDER = "sort_order";
    public static final String WP_TYPE = "type";
    public static final String WP_STATE = "state";
    public static final String WP_CREATED_AT = "created_at";
    public static final String WP_UPDATED_AT = "updated_at";
    public static final String WP_LATITUDE = "latitude";
    public static final String WP_LONGITUDE = "longitude";
    public static final String WP_CITY = "city";
    public static final String WP_STREET = "street";
    public static final String MEMBERS_GROUP_SECRET = "group_secret";
    public static final String MEMBER_LAST_LOCATION = "last_location";
    public static final String MEMBER_KICKED = "kicked";
    public static final String MEMBER_HAS_LEFT = "left";
    public static final String CHARITY_PARAMS_STRIPE_TOKEN = "stripe_token";
    public static final String CHARITY_KEY_STRIPE_KEY = "stripe_key";
    public static final String CHARITY_KEY_SPENT = "spent";
    public static final String CHARITY_KEY_MAX_AMOUNT = "max_amount";
    public static final String LOYALITY_KEY_LOCATION = "location";
    /**
     * The loyalty tracking paths here and at LOYALITY_TRACKING_LOCATIONS_BULK_UPLOAD contain no
     * tokens. since, locations and duration are parameter names, not path tokens.
     */
    public static final String LOYALITY_DASHRADIO_TRACKING = "/loyality/dashradio";
    public static final String LOYALITY_PARAM_SINCE = "since";
    public static final String LOYALITY_PARAM_LOCATIONS = "locations";
    public static final String LOYALITY_PARAM_DURATION = "duration";
    public static final String CHARITY_PARAMS_AMOUNT  = "amount";
    public static final String MESSAGES_ID = "_id";
    public static final String MESSAGES_MESSAGE = "message";
    public static final String MESSAGE_FROM_USER = "from_user";
    public static final String MESSAGES_CONTENT = "content";
    public static final String MESSAGES_CONTENT_TYPE = "content_type";
    public static final String MESSAGE_SENT_AT = "sent_at";
    public static final String MESSAGE_IN_GROUP = "in_group";
    public static final String MESSAGE_USER = "user";
    public static final String MESSAGE_LIKED_BY = "liked_by";
    public static final String MESSAGE_DISLIKED_BY = "disliked_by";
    public static final String MESSAGE_LOCATION = "location";
    public static final String MESSAGE_LAST_LOCATION = "last_location";
    public static final String MESSAGE_MEMBERS = "members";
    public static final String MESSAGE_LOCATION_VALID_UNTIL = "location_valid_until";
    public static final String MESSAGE_LATITUDE = "latitude";
    public static final String MESSAGE_LONGITUDE = "longitude";
    /**
     * deviceData is camel case, like currentUser and the GROUP_STATE_ member values, while most
     * names here use snake case. The exact case must be kept.
     */
    public static final String DEVICE_DATA = "deviceData";

    public static final String DEVICE_USER = "user";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String DEVICE_DEBUG = "debug";
    public static final String DEVICE_P_TOKEN = "token_provider";
    public static final String DEVICE_VALID = "valid";
    public static final String DEVICE_NOTIFICATION_SETTINGS = "notification_settings";
    public static final String DEVICE_UPDATED_AT = "updated_at";
    public static final String DEVICE_CREATED_AT = "created_at";
    public static final String CONTACT_USER = "user";
    public static final String CONTACT_SEC_USER = "second_user";
    public static final String CONTACT_IS_BLOCKED = "is_blocked";
    public static final String CONTACT_BLOCKED_BY = "blocked_by";
    public static final String CONTACT_BLOCKED = "blocked";
    public static final String CONTACT_UPDATED_AT = "updated_at";
    public static final String CONTACT_CREATED_AT = "created_at";
    /**
     * CONTACT_SECTION_FAVORITES holds users, not favorites. facebook and twitter repeat the
     * USER_PROVIDER_ strings.
     */
    public static final String CONTACT_SECTION_FAVORITES = "users";
    public static final String CONTACT_SECTION_FACEBOOK = "facebook";
    public static final String CONTACT_SECTION_TWITTER = "twitter";
    /**
     * These two constants, and CONTACT_LOCAL_SYNC, are package-private. They are visible only
     * inside de.norrebex.joinr.api.
     */
    static final String CONTACT_EMAILS = "emails";
    static final String CONTACT_PHONE_NUMBERS = "phone_numbers";
    public static final String CONTACT_FACEBOOK_TOKEN = "facebook_token";
    public static final String CONTACT_TWITTER_SECRET = "twitter_secret";
    public static final String CONTACT_TWITTER_TOKEN = "twitter_token";
    static final String CONTACT_LOCAL_SYNC = "/contacts/localsync";
    public static final String CONTACT_GET_ALL = "/contacts";
    public static final String CONTACT_BLOCK = "/contacts/:contact_id";
    public static final String CONTACT_GET_BY_ID = "/contacts/:contact_id";
    /**
     * Adding and removing a favorite use the same /users/:user_id/favorite path.
     */
    public static final String CONTACT_ADD_FAVORITE = "/users/:user_id/favorite";
    public static final String CONTACT_REMOVE_FAVORITE = "/users/:user_id/favorite";

    /**
     * access_token is separate from SESSION_AUTH_TOKEN (auth_token) and SESSION_REFRESH_TOKEN.
     */
    public static final String USER_ACCESS_TOKEN = "access_token";

    /**
     * USER_IMAGE holds profile_image_bucket, which parallels GROUP_IMAGE_BUCKET rather than
     * USER_PROFILE_IMAGE_LINK.
     */
    public static final String USER_IMAGE = "profile_image_bucket";

    public static final String CUSTOM_DESIGN_ID = "_id";

    public static final String CUSTOM_DESIGN_FEED_ACCESS_TOKEN = "feed_access_token";

    public static final String CUSTOM_DESIGN_HOME_IMAGE_URL = "home_image_url";

    public static final String CUSTOM_DESIGN_IDENTIFIER = "identifier";

    /**
     * CUSTOM_DESIGN_GROUP_ID uses group_id, while a group's own id is named _id through GROUP_ID.
     */
    public static final String CUSTOM_DESIGN_GROUP_ID = "group_id";

    public static final String FEED_ID = "_id";

    /**
     * Feed names reuse generic values such as content, public and kind. content and public also
     * appear as MESSAGES_CONTENT and GROUP_PUBLIC.
     */
    public static final String FEED_CATEGORY = "category";

    public static final String FEED_CONTENT = "content";

    public static final String FEED_HEADLINE = "headline";

    public static final String FEED_ORIGIN = "origin";

    public static final String FEED_PUBLIC = "public";

    public static final String FEED_KIND = "kind";

    public static final String FEED_CREATED_AT = "created_at";

    public static final String FEED_UPDATED_AT = "updated_at";

    public static final String FEED_CONTENT_IMAGE_URL = "content_image_url";

    public static final String FEED_ADDITIONAL_CONTENT = "additional_content";

    public static final String FEED_ITEM_TYPE = "item_type";

    public static final String GALLERY_IMAGE_ORIGINAL_SIZE = "original_size";
    public static final String GALLERY_IMAGE_RESOURCE_URL = "resource_url";
    public static final String GALLERY_IMAGE_RESOURCE_SIZES = "resource_sizes";
    public static final String GALLERY_IMAGE_UPLOADER = "uploader";
    /**
     * Group gallery paths take :group_id and user gallery reads take :user_id. User uploads and
     * deletes go through /users/me, so only PLACEHOLDER_IMAGE_ID is needed there.
     */
    public static final String GROUPS_GET_GALLERY_IMAGES = "/groups/:group_id/gallery";
    public static final String GROUPS_CREATE_GALLERY_IMAGE = "/groups/:group_id/gallery";
    public static final String GROUPS_DELETE_GALLERY_IMAGE = "/groups/:group_id/gallery/:image_id";
    public static final String USERS_GET_GALLERY_IMAGES = "/users/:user_id/gallery";
    public static final String USERS_CREATE_GALLERY_IMAGE = "/users/me/gallery";
    public static final String USERS_DELETE_GALLERY_IMAGE = "/users/me/gallery/:image_id";
    /**
     * IMAGE_UPLOAD_REQUEST_GET takes :request_id. upload_url here is the same string as
     * USER_UPLOAD_URL and GROUP_UPLOAD_URL.
     */
    public static final String IMAGE_UPLOAD_REQUEST_GET = "/uploadrequests/:request_id";
    public static final String IMAGE_UPLOAD_REQUEST_UPLOAD_KEY = "upload_key";
    public static final String IMAGE_UPLOAD_REQUEST_UPLOAD_URL = "upload_url";
    public static final String IMAGE_UPLOAD_REQUEST_COMPLETED = "completed";
    public static final String IMAGE_UPLOAD_REQUEST_SHOULD_BECOME_PREVIEW = "should_become_preview";
    public static final String IMAGE_UPLOAD_REQUEST_TARGET_USER = "target_user";
    public static final String IMAGE_UPLOAD_REQUEST_TARGET_GROUP = "target_group";
    public static final String IMAGE_UPLOAD_REQUEST_EXPIRES_AT = "expires_at";
    public static final String IMAGE_UPLOAD_REQUEST_UPLOADER = "uploader";
    public static final String GROUPS_GET_ROUTE = "/groups/:group_id/route";

    /**
     * HTTP header names are case-insensitive, so the mixed case of these names and AUTH_HEADER_KEY
     * does not affect matching.
     */
    public static final String HEADER_DEVICE_UUID = "X-DeviceUUID";
    public static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";

    /**
     * CHAT_GET_ALL holds a :since token that has no PLACEHOLDER_ constant in this class. The chat
     * names use id rather than _id, and CHAT_MESSAGE_CHAT and CHAT_CREATOR both hold creator.
     */
    public static final String CHAT_GET_ALL = "/getSortedMessages/:since";
    public static final String CHAT_MESSAGES = "/sendMessage/";
    public static final String CHAT_MESSAGE_CONTENT = "content";
    public static final String CHAT_MESSAGE_FROM = "from";
    public static final String CHAT_MESSAGE_ID = "id";
    public static final String CHAT_MESSAGE_CHAT = "creator";
    public static final String CHAT_ID = "id";
    public static final String CHAT_TYPE = "type";
    public static final String CHAT_MEMBERS = "members";
    public static final String CHAT_CREATOR = "creator";
    public static final String CHAT_MESSAGE_TYPE = "type";
    public static final String CHAT_TARGET = "target";

}
