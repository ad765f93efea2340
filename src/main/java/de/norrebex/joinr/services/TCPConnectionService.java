/*
 * Keeps one TLS socket connection to the backend open while a client is bound, turns action
 * intents into JSON requests on it, and turns socket replies into app callbacks. Binding takes a
 * partial wake lock and opens a ClientSSL whose callbacks land in this service. On connect an auth
 * request is sent, and its success starts a chat fetch, an upload of offline locations, a group
 * resubscribe and the re-sending of parked requests. Each outgoing request is built on the send
 * worker, tagged with a random request_id and kept in a RequestQueue, so that replies parsed on
 * the receive worker can be matched back by id and dispatched by RequestType. Socket failures
 * schedule a delayed reconnect while mKeepConnectionRunning is set, and unbinding unsubscribes the
 * group first when one is subscribed, then closes the socket and drops the queue. Three lock
 * objects guard the shared flags and client, the queue, and the buffer for chat replies split over
 * several chunks.
 */
package de.norrebex.joinr.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.norrebex.joinr.activities.chat.helpers.ChatSmartHelper;
import de.norrebex.joinr.api.API;
import de.norrebex.joinr.api.ApiConstants;
import de.norrebex.joinr.api.LoyalitySystemAPI;
import de.norrebex.joinr.api.error_handling.ApiError;
import de.norrebex.joinr.api.error_handling.ApiErrorType;
import de.norrebex.joinr.api.listeners.OnJsonObjectRequestListener2;
import de.norrebex.joinr.api.managers.RefreshTokenManager;
import de.norrebex.joinr.api.models.HistoryLocation;
import de.norrebex.joinr.api.tcp.ClientSSL;
import de.norrebex.joinr.api.tcp.ClientSSLCallback;
import de.norrebex.joinr.application.AsyncTaskManager;
import de.norrebex.joinr.application.JoinrApp;
import de.norrebex.joinr.caches.GroupCache;
import de.norrebex.joinr.callbacks.ChatCallback;
import de.norrebex.joinr.callbacks.GroupSessionCallbackManager;
import de.norrebex.joinr.helpers.GroupSessionHelper;
import de.norrebex.joinr.json.EasyJSONObject;
import de.norrebex.joinr.realm.locations.RealmOfflineLocationHelper;
import de.norrebex.joinr.services.models.TcpResponse;
import de.norrebex.joinr.services.models.TcpResponse2;
import de.norrebex.joinr.services.models.UserLocation;
import de.norrebex.joinr.services.parents.BoundService;
import de.norrebex.joinr.services.tcp.Request;
import de.norrebex.joinr.services.tcp.RequestQueue;
import de.norrebex.joinr.services.tcp.RequestType;
import de.norrebex.joinr.services.tcp.TcpResponseHandler;
import de.norrebex.joinr.utils.DateUtils;
import de.norrebex.joinr.utils.Logr;
import de.norrebex.joinr.utils.Preferences;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents a bound {@link android.app.Service} which manages
 * the connection to the socket server.
 */
public class TCPConnectionService extends BoundService implements ClientSSLCallback {

    /**
     * tag for logs
     */
    private static final String TAG = TCPConnectionService.class.getSimpleName();

    /**
     * service lifecycle actions
     */
    public static final String ACTION_START = "Service." + "ACTION_START";
    public static final String ACTION_STOP = "Service." + "ACTION_STOP";

    /**
     * user related api actions
     */
    public static final String ACTION_SEND_LOCATION = "Service." + "ACTION_SEND_LOCATION";

    /**
     * group related api actions
     */
    public static final String ACTION_SUBSCRIBE 				= "Service." + "ACTION_SUBSCRIBE";
    public static final String ACTION_UNSUBSCRIBE 				= "Service." + "ACTION_UNSUBSCRIBE";
    /**
     * Online-state actions read their user ids from the serializable extra named userIds, not from
     * the group session.
     */
    public static final String ACTION_SUBSCRIBE_ONLINE_STATES 	= "Service." + "ACTION_SUBSCRIBE_ONLINE_STATES";
    public static final String ACTION_UNSUBSCRIBE_ONLINE_STATES = "Service." + "ACTION_UNSUBSCRIBE_ONLINE_STATES";

    //chat api actions
    public static final String ACTION_GET_MESSAGES 		= "Service." + "ACTION_GET_MESSAGES";
    /**
     * ACTION_GET_MESSAGES reads the date and chat_id extras; ACTION_SEND_MESSAGE reads content,
     * type and chat when the send worker runs.
     */
    public static final String ACTION_SEND_MESSAGE 		= "Service." + "ACTION_SEND_MESSAGE";

    //interval between trying reconnect when connection fails
    private static final int RECONNECTION_INTERVAL = 2000;

    //ssl client
    private ClientSSL mClientSSL;

    //wakelock to keep service alive
    private PowerManager.WakeLock mWakeLock;
    /**
     * Tag passed to PowerManager.newWakeLock for the partial wake lock taken in startTCPService.
     */
    private static final String WAKELOCK_TAG = "TAG:WAKELOCK_TCP_CONNECTION";

    //worker thread for sending commands
    public class TCPAsyncTaskManagerSend extends AsyncTaskManager {
        @Override
        public String getWorkerThreadName(){
            // Thread name reported by the manager that builds and sends every outgoing request and
            // also runs the delayed reconnect and token-retry runnables.
            return ".TCPConnectionService.SendCommands";
        }

        public TCPAsyncTaskManagerSend(final String tag){
            super(tag);
        }
    }
    //worker thread for handling received data
    public class TCPAsyncTaskManagerReceive extends AsyncTaskManager {
        @Override
        public String getWorkerThreadName(){
            // Thread name reported by the manager whose runOnCallbackBackgroundThread runs
            // parseTcpResponse for each incoming chunk.
            return ".TCPConnectionService";
        }

        public TCPAsyncTaskManagerReceive(final String tag){
            super(tag);
        }
    }

    /**
     * -1 means no start id is known, and stopTCPService then calls stopSelf() without an id.
     */
    private int startID = -1;
    /**
     * Set by initTcpConnection and cleared by prepareCloseTcpConnection and closeTcpConnection.
     * reconnect() and the delayed reconnect runnable rebuild the socket only while it is true.
     */
    private boolean mKeepConnectionRunning;
    /**
     * Set by callbackAuthenticated and cleared on every init, close and reconnect.
     */
    private boolean mIsAuthenticated;
    /**
     * Live subscription state. prepareCloseTcpConnection waits for an unsubscribe reply before
     * closing only when this is true.
     */
    private boolean mIsGroupSubscribed;
    /**
     * Unlike mIsGroupSubscribed, reconnects leave this set; only close, unsubscribe and a failed
     * subscribe clear it. callbackAuthenticated can therefore resubscribe the group once a new
     * socket authenticates.
     */
    private boolean mWasGroupSubscribedBeforeTimeout = false;
    /**
     * Set when reconnectTcp schedules a reconnect, and cleared in onConnected and at the start of
     * reconnect().
     */
    private boolean mReconnecting = false;
    /**
     * Stays set from scheduling a reconnect until the delayed runnable runs, so further failures
     * in that window schedule nothing.
     */
    private boolean mBlockReconnect = false;
    /**
     * Keeps one token refresh running at a time. Only the first 401 starts one, and
     * callbackAuthenticated or the network retry clears the flag.
     */
    private boolean mRefreshingToken = false;
    /**
     * Requests sent but not yet answered, looked up by request_id. It is null after
     * closeTcpConnection until the next initTcpConnection.
     */
    private RequestQueue mRequestQueue;
    /**
     * Non-auth requests rejected with 401. callbackAuthenticated re-sends all of them and empties
     * the set.
     */
    private Set<Request> mRequestsWaitingForAuth = new HashSet<>();

    //buffer for chat responses received in several chunks
    private StringBuilder mSocketStringBuilder = null;

    //lock objects
    private final Object INPUT_STRING_BUILDER_LOCK = new Object();
    /**
     * Guards mRequestQueue and mRequestsWaitingForAuth.
     */
    private final Object REQUEST_QUEUE_LOCK = new Object();
    /**
     * Guards the connection flags and mClientSSL, so a reconnect or close cannot swap the client
     * in the middle of a send.
     */
    private final Object STATE_VARS_LOCK = new Object();

    /**
     * we create a real service binder with a reference to enable communication between
     * this service and the calling activity.
     */
    @Override
    protected ServiceBinder<?> getServiceBinder(){
        return new ServiceBinder<>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent){
        // The connection is opened on every bind, before super.onBind returns the binder.
        startTCPService();
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Unbinding tears the connection down. With a subscribed group, the close waits for the
        // server's unsubscribe reply.
        stopTCPService();
        return super.onUnbind(intent);
    }

    private void startTCPService(){
        try {
            // A partial wake lock keeps the CPU running with the screen off, so the socket and its
            // worker threads keep working. Any failure here is ignored and the connection still
            // starts.
            mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
            mWakeLock.acquire();
        }catch (Exception ignore){
        }
        initTcpConnection();
    }

    private void stopTCPService(){
        // Marks the connection as not to be kept first, so disconnect or error callbacks that
        // arrive during shutdown close it instead of reconnecting.
        prepareCloseTcpConnection();
        if (startID >= 0){
            stopSelf(startID);
        }else{
            stopSelf();
        }
        try {
            // Release throws if mWakeLock is null because acquiring failed, or if it is no longer
            // held. The exception is swallowed so that stopping still completes.
            mWakeLock.release();
        }catch (Exception ignore){
        }
    }

    /**
     * Entry point for action intents from bound clients. Each case only schedules the matching
     * request, and any exception in the whole method is swallowed, so a malformed intent is
     * dropped silently.
     */
    public void handleActionIntent(Intent intent){
        try {
            String action = intent.getAction();
            if (null == action) {
                // An empty action matches no case, so an intent without an action does nothing.
                action = "";
            }
            // Group actions use the current session's group id rather than an id from the intent,
            // and an empty id skips them.
            final String id = GroupSessionHelper.getInstance(getApplicationContext()).getGroupID();
            Set<String> userIds = null;
            try {
                // A missing extra leaves userIds null, and so does an extra that is not a Set,
                // because the cast failure is caught. Either way the online-state cases do
                // nothing.
                userIds = (Set<String>) intent.getSerializableExtra("userIds");
            }catch (Exception ignore){}
            switch (action) {
                case ACTION_SEND_LOCATION:
                    try {
                        // A ClassCastException from a wrong location extra is caught here rather
                        // than by the outer catch.
                        sendLocationUpdate((Location) intent.getParcelableExtra("location"));
                    }catch (Exception e){
                        printError("loc upd: " + e.getLocalizedMessage());
                    }
                    break;
                case ACTION_SUBSCRIBE:
                    if (!TextUtils.isEmpty(id)) {
                        subscribeToGroup(id);
                    }
                    break;
                case ACTION_UNSUBSCRIBE:
                    if (!TextUtils.isEmpty(id)) {
                        unsubscribeFromGroup(id);
                    }
                    break;
                case ACTION_SUBSCRIBE_ONLINE_STATES:
                    if (null != userIds) {
                        subscribeToOnlineStatesUpdates(userIds);
                    }
                    break;
                case ACTION_UNSUBSCRIBE_ONLINE_STATES:
                    if (null != userIds){
                        unsubscribeFromOnlineStatesUpdates(userIds);
                    }
                    break;
                case ACTION_GET_MESSAGES:
                    // A null or empty date makes getChatMessages fall back to the stored time of
                    // the last successful fetch.
                    String today = intent.getStringExtra("date");
                    String chat = intent.getStringExtra("chat_id");
                    getChatMessages(today, chat);
                    break;
                case ACTION_SEND_MESSAGE:
                    // The intent itself is handed on, and its extras are read later on the send
                    // worker.
                    sendMessage(intent);
                    break;
            }
        }catch (Exception ignore){
        }
    }

    /**
     * method to initialize parameters and fields used
     */
    private void initTcpConnection(){
        // This resets the connection state but keeps an existing queue, so pending requests
        // survive a reconnect. A new queue is created only after closeTcpConnection has set it to
        // null.
        // The queue lock is taken on its own, never inside STATE_VARS_LOCK.
        synchronized (REQUEST_QUEUE_LOCK) {
            if (null == mRequestQueue) {
                mRequestQueue = new RequestQueue();
            }
        }
        synchronized (STATE_VARS_LOCK) {
            mKeepConnectionRunning = true;
            // A new socket starts neither authenticated nor subscribed.
            // mWasGroupSubscribedBeforeTimeout is left as it is, so the subscription can be
            // restored after auth.
            mIsAuthenticated = false;
            mIsGroupSubscribed = false;
            // The buffer lock is nested inside STATE_VARS_LOCK here.
            // The connection uses port 443, and this service receives all ClientSSL callbacks.
            mClientSSL = new ClientSSL(ApiConstants.getAPI_URL_TCP_HOSTNAME(), Integer.getInteger("joinr.tcp.port", 443), this);
            synchronized (INPUT_STRING_BUILDER_LOCK) {
                // Any half-received chat payload from the previous socket is discarded.
                mSocketStringBuilder = null;
            }
        }
    }

    /**
     * sends request to server to unsubscribe from group first
     */
    private void prepareCloseTcpConnection(){
        // Set to true only when a client exists and a group is subscribed. Only then does closing
        // wait for the server's unsubscribe reply.
        boolean isConnected = false;
        synchronized (STATE_VARS_LOCK){
            // Cleared before anything else, so callbacks that fire during shutdown lead to a close
            // rather than a reconnect.
            mKeepConnectionRunning = false;
            mIsAuthenticated = false;
            if (null != mClientSSL && mIsGroupSubscribed) isConnected = true;
        }
        if (isConnected){
            // The unsubscribe runs on the send worker. The socket is closed in the listener below
            // once callbackGroupUnsubscribed fires.
            unsubscribeFromGroup(GroupSessionHelper.getInstance(getApplicationContext()).getGroupID());
            // This one-shot listener unregisters itself on disconnect or on unsubscribe. For error
            // types that GROUP_UNSUBSCRIBE forwards to errorCallbackUnidentifiedError, that method
            // closes the connection, because mKeepConnectionRunning is already false.
            GroupSessionCallbackManager.getInstance().register(new GroupSessionCallbackManager.GroupSessionCallback() {
                @Override
                public void onDisconnected() {
                    GroupSessionCallbackManager.getInstance().unregisterCallback(this);
                }

                @Override
                public void onAuthenticated() {}

                @Override
                public void onReconnecting(){

                }

                @Override
                public void onGroupSubscribed() {}

                @Override
                public void onGroupUnsubscribed() {
                    // The socket stays open until this reply arrives, so the unsubscribe request
                    // can still be answered.
                    closeTcpConnection();
                    GroupSessionCallbackManager.getInstance().unregisterCallback(this);
                }

                @Override
                public void onError(@NonNull RequestType requestType, @NonNull ApiError error) {}
            });
        }else{
            // No group is subscribed, so the connection closes at once.
            closeTcpConnection();
        }
    }

    /**
     * close socket connection
     */
    private void closeTcpConnection() {
        // A null client means the connection is already closed or a reconnect has nulled it. The
        // method then returns without firing callOnDisconnected.
        synchronized (STATE_VARS_LOCK) {
            if (null == mClientSSL) {
                return;
            }
            mKeepConnectionRunning = false;
            mIsAuthenticated = false;
            mIsGroupSubscribed = false;
            mWasGroupSubscribedBeforeTimeout = false;
            // The queue is dropped entirely and initTcpConnection creates a new one. In the
            // meantime, request builders that check for a null queue neither send nor queue.
            mRequestQueue.clear();
            mRequestQueue = null;
            mClientSSL.closeConnection();
            mClientSSL = null;
        }
        // Listeners are notified outside the lock.
        GroupSessionCallbackManager.getInstance().callOnDisconnected();
    }

    /**
     * Closes the current socket at once and schedules initTcpConnection after millis on the send
     * worker. mBlockReconnect stays set until that runnable runs, so several failures in a row
     * schedule one reconnect. For example, onError followed by onDisconnected both call
     * reconnect(), and the second call finds mBlockReconnect set and does nothing.
     */
    private void reconnectTcp(final long millis){
        boolean reconnect = false;
        synchronized (STATE_VARS_LOCK) {
            if (!mReconnecting && !mBlockReconnect) {
                mBlockReconnect = true;
                mReconnecting = true;
                if (mClientSSL != null) {
                    mClientSSL.closeConnection();
                }
                mIsAuthenticated = false;
                mIsGroupSubscribed = false;
                // With the client null, sendData drops outgoing messages until the new client
                // exists.
                mClientSSL = null;
                reconnect = true;
            }
        }
        if (reconnect){
            // Listeners hear about the reconnect before the delay starts.
            GroupSessionCallbackManager.getInstance().callOnReconnecting();
            // With RECONNECTION_INTERVAL at 2000, the new ClientSSL is built about two seconds
            // after the failure.
            TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (STATE_VARS_LOCK) {
                        // Cleared before the keep check, so a later failure can schedule another
                        // reconnect even when this one is abandoned.
                        mBlockReconnect = false;
                        // The service was stopped during the delay, so no new socket is built.
                        if (!mKeepConnectionRunning) {
                            return;
                        }
                    }
                    // initTcpConnection keeps the existing RequestQueue, so unanswered requests
                    // from the old socket stay in it.
                    initTcpConnection();
                }
            }, millis);
        }
    }

    /**
     * request function to send data to socket
     * @param requestType type of the request
     * @param route api route
     * @param jsonObject request data, gets a generated request id
     * @return the sent request
     */
    @NonNull
    public Request sendData(@NonNull final RequestType requestType, @NonNull final String route, @NonNull final JSONObject jsonObject){
        // The id is a random UUID written into the payload as request_id. processTcpResponse looks
        // up the reply's request id in the queue to find this request.
        String rId = null;
        try {
            rId = UUID.randomUUID().toString();
            jsonObject.put("request_id", rId);
        } catch (Exception e){
            // If the put fails, the payload is still sent, but the returned Request has a null id
            // and no reply can be matched to it.
            rId = null;
        }
        sendData(route, jsonObject.toString());
        // The returned Request keeps the route and payload, so callbackAuthenticated can re-send
        // it unchanged after a token refresh.
        return new Request(rId, requestType, route, jsonObject);
    }

    /**
     * call to actually send data to socket or just log if socket is not open
     * @param route api route
     * @param message data to send
     */
    private void sendData(final String route, final String message){
        synchronized (STATE_VARS_LOCK) {
            if (null != mClientSSL) {
                // The wire format is the route, then " / ", then the JSON text, for example auth /
                // {"token":...}. Replies come back in the same shape with a status code in place
                // of the route, such as 200 / {...}.
                String res = "**{Route}** / **{Data}**"
                        .replace("**{Route}**", route)
                        .replace("**{Data}**", message);
                // The send happens while holding STATE_VARS_LOCK, so a reconnect or close cannot
                // null the client during the call.
                mClientSSL.send(res);
            } else {
                // With no client, the message is dropped, yet the caller still receives a Request
                // and queues it.
                printError("ClientSSL is null.");
            }
        }
    }

    /**
     * callback of ClientSSL {@link #initTcpConnection()}
     * @param clientSSL client instance
     * @param exception exception
     */
    @Override
    public void onConnectionError(ClientSSL clientSSL, Exception exception) {
        // printError has an empty body, so this message and every other printError call produce no
        // output.
        printError("onConnectionError: " + exception.getLocalizedMessage());
        // A failed connect attempt goes through the same reconnect-or-close decision as a dropped
        // connection.
        reconnect();
    }

    /**
     * callback of ClientSSL {@link #initTcpConnection()}
     * @param clientSSL client instance
     */
    @Override
    public void onConnected(ClientSSL clientSSL) {
        printError("onConnected");
        synchronized (STATE_VARS_LOCK) {
            // Clearing mReconnecting lets a later failure start a new reconnect.
            mReconnecting = false;
        }
        // Authentication starts on every connect. Its success reply then triggers the chat fetch,
        // the offline location upload and the group resubscribe.
        authenticateWithTCPServer();
    }

    /**
     * function called by request downstream to authenticate with server
     */
    private void authenticateWithTCPServer(){
        // Called on every connect and again after a token refresh. The payload carries the session
        // token, the TCP API version and the device id.
        TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", SessionCompat.getAuthToken());
                    jsonObject.put("api_version", ApiConstants.getLatestApiVersionTcp());
                    jsonObject.put("deviceUUID", JoinrApp.getDeviceId(getApplicationContext()));
                    synchronized (REQUEST_QUEUE_LOCK) {
                        mRequestQueue.add(sendData(RequestType.AUTH, "auth", jsonObject));
                    }
                }catch (Exception e){
                    printError("error setting up json for auth: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * callback of ClientSSL {@link #initTcpConnection()}
     * @param clientSSL client instance
     */
    @Override
    public void onDisconnected(ClientSSL clientSSL) {
        printError("onDisconnected");
        // A socket closed by the server or the network takes the same reconnect path as errors.
        reconnect();
    }

    /**
     * callback of ClientSSL {@link #initTcpConnection()}
     * @param clientSSL client instance
     * @param data data received
     */
    @Override
    public void onNewData(ClientSSL clientSSL, final String data) {
        // Each chunk is parsed on the receive manager's background thread, off the socket's
        // callback thread.
        TCPAsyncTaskManagerReceive.getInstance().runOnCallbackBackgroundThread(new Runnable() {
            @Override
            public void run() {
                parseTcpResponse(data);
            }
        });
    }

    /**
     * Reassembles chat replies that arrive in several chunks. A chunk starting with 200 / {"chats"
     * opens a buffer, and further chunks are appended with CRLF removed until the text after the
     * six-character "200 / " prefix is valid JSON. Only then is the whole buffer parsed, while
     * other messages are parsed directly.
     */
    private void parseTcpResponse(final String message){
        TcpResponse input = null;
        synchronized (INPUT_STRING_BUILDER_LOCK) {
            boolean wasStringBuilderActive = null != mSocketStringBuilder && mSocketStringBuilder.length() > 0;
            String data = message;
            if (data.startsWith("200 / {\"chats\"") || wasStringBuilderActive) {
                boolean resetBuilder = false;
                // While buffering, a chunk that starts with a three-digit code followed by " / "
                // counts as a new message: the partial buffer is discarded and that chunk is
                // parsed on its own. For example, 100 / {...} arriving in the middle of a chat
                // reply drops the partial chat payload.
                if (wasStringBuilderActive && data.indexOf(" / ") == 3) {
                    try {
                        int newCode = Integer.parseInt(data.substring(0, 3));
                        // A non-numeric prefix makes parseInt throw, so resetBuilder stays false
                        // and the chunk is appended as a continuation.
                        if (newCode > 0) resetBuilder = true;
                    } catch (Exception e) {
                    }
                }
                if (!resetBuilder) {
                    if (mSocketStringBuilder == null) {
                        mSocketStringBuilder = new StringBuilder();
                    }
                    mSocketStringBuilder.append(data.replace("\r\n", ""));
                    //wait for further chunks until the buffered json is complete
                    if (!ChatSmartHelper.getInstance().isJSONValid(mSocketStringBuilder.toString().substring(6))) {
                        return;
                    }
                } else {
                    mSocketStringBuilder = null;
                    wasStringBuilderActive = false;
                }
            }
            if (wasStringBuilderActive) {
                input = TcpResponse.parseTcpResponse(mSocketStringBuilder.toString());
            } else {
                input = TcpResponse.parseTcpResponse(data);
            }
            // Cleared after every parse, so the next message starts with an empty state.
            mSocketStringBuilder = null;
        }
        processTcpResponse(input);
    }

    /**
     * Dispatches a parsed reply. Successful replies are matched to their pending request by
     * request id and handled by its type, and code 100 messages are server pushes routed by their
     * channel field. A 401 starts a token refresh, and other failures are handled by the pending
     * request's type. Any exception, including a null queue after a close, is caught and the reply
     * is dropped.
     */
    private void processTcpResponse(final TcpResponse tcpResponse){
        printError(tcpResponse.toString());
        try {
            TcpResponse2 tcpResponse2 = new TcpResponse2(tcpResponse);
            Request pendingRequest = null;
            synchronized (REQUEST_QUEUE_LOCK) {
                pendingRequest = mRequestQueue.getPendingRequest(tcpResponse2.getRequestId());
            }
            if (tcpResponse.isSuccessful()) {
                if (null != pendingRequest) {
                    switch (pendingRequest.getType()){
                        case AUTH:
                            callbackAuthenticated();
                            // After auth, chats are fetched from the stored last-update time
                            // onward, and then offline locations are uploaded.
                            getChatMessages(null, null);
                            handleOfflineTracking();
                            break;
                        case GROUP_SUBSCRIBE:
                            callbackGroupSubscribed();
                            Logr.e("TEST", "already subscribed");
                            break;
                        case GROUP_UNSUBSCRIBE:
                            callbackGroupUnsubscribed();
                            break;
                        case LOCATION_UPDATE:
                            printError("Successfully updated location");
                            // Deletes the stored offline copy written under this request id in
                            // sendLocationUpdate, since the server has now accepted it.
                            RealmOfflineLocationHelper.finishLocationRequest(tcpResponse2.getRequestId());
                            break;
                        case GROUP_USER_ONLINE_STATES_SUBSCRIBE:
                            printError("Successfully subscribed to users");
                            // The subscribe reply's message is rewrapped as an online_states_bulk
                            // channel message, so it passes through the same handler as pushed
                            // bulk updates.
                            TcpResponseHandler.handleSimpleChannelResponse(
                                    EasyJSONObject.createObject()
                                            .put("channel", "online_states_bulk")
                                            .put("message", EasyJSONObject.createObject(tcpResponse2.getMessage()).toJSONObject())
                            .toJSONObject());
                            break;
                        case GROUP_USER_ONLINE_STATES_UNSUBSCRIBE:
                            printError("Successfully unsubscribed from users");
                            break;
                        // The stored time is the moment the request was sent, so the next fetch's
                        // since value starts there.
                        case GET_CHAT_MESSAGES:
                            //store messages request timestamp
                            Preferences.applyStringPreference("date_last_chats_updated",
                                    DateUtils.getUTCTimeString(pendingRequest.getSentAt()));
                            //parse chats and store all messages to database
                            ChatSmartHelper.getInstance().saveAllChats(tcpResponse2.getMessage());
                            break;
                        case SEND_CHAT_MESSAGE:
                            ChatCallback.getInstance().callOnMessageSent();
                            break;
                    }
                    synchronized (REQUEST_QUEUE_LOCK) {
                        // Answered requests leave the queue. A successful reply with no matching
                        // request is only logged.
                        mRequestQueue.pop(tcpResponse2.getRequestId());
                    }
                    return;
                }else{
                    Logr.e("TCP", "successful request returned but no request in queue!");
                    return;
                }
            } else {
                //received UPDATE request (code 100)
                if (tcpResponse.getCode() == 100){
                    try {
                        JSONObject jsonObject = new JSONObject(tcpResponse.getMessage());
                        // Unknown channels are ignored, and so is a message that is not JSON,
                        // because the exception is swallowed.
                        switch (jsonObject.optString("channel", "")) {
                            case "updateRequests":
                                TcpResponseHandler.handleResourceUpdateRequest(jsonObject);
                                break;
                            case "connections":
                            case "locations":
                                TcpResponseHandler.handleCommonStatusUpdate(jsonObject);
                                break;
                            case "online_states_bulk":
                            case "online_states":
                            case "throwouts":
                                TcpResponseHandler.handleSimpleChannelResponse(jsonObject);
                                break;
                            case "chat_messages":
                                TcpResponseHandler.handleChatResponse(jsonObject);
                                break;
                        }
                    }catch (Exception e){}
                    return;
                }
                //unauthorized: refresh token and authenticate again
                if (tcpResponse.getCode() == 401){
                    // The rejected request is not popped from the queue. pendingRequest may be
                    // null when the reply's id matches nothing, and refreshAuthenticationToken
                    // accepts that.
                    refreshAuthenticationToken(pendingRequest);
                    return;
                }
                //request pending or failed
                if (null != pendingRequest){
                    switch (pendingRequest.getType()){
                        case AUTH:
                            switch (tcpResponse2.getError().getErrorType()){
                                case ERROR_NOT_PERMITTED:
                                    //treated as authenticated
                                    callbackAuthenticated();
                                    break;
                                default:
                                    errorCallbackUnidentifiedError(pendingRequest.getType(), tcpResponse2.getError());
                                    break;
                            }
                            break;
                        case GROUP_SUBSCRIBE:
                            // ERROR_NOT_PERMITTED and ERROR_ALREADY_EXISTS both count as being
                            // subscribed, and the failure types listed below reset the
                            // subscription flags. Other error types change no state.
                            switch (tcpResponse2.getError().getErrorType()){
                                case ERROR_NOT_PERMITTED:
                                case ERROR_ALREADY_EXISTS:
                                    errorCallbackAlreadySubscribedToGroup();
                                    Logr.e("TEST", "already subscribed");
                                    break;
                                case ERROR_SERVER_ERROR:
                                case ERROR_INVALID_PARAMS:
                                case ERROR_NOT_FOUND:
                                case ERROR_MEMBER_PERMISSION_NEEDED:
                                case ERROR_CONFLICT:
                                    errorCallbackNotSubscribedToGroup();
                                    break;
                            }
                            break;
                        case GROUP_UNSUBSCRIBE:
                            //error types selected by their enum ordinal
                            switch (tcpResponse2.getError().getErrorType().ordinal()){
                                // Only these three ordinals reach the error callback. Any other
                                // unsubscribe error just removes the request from the queue.
                                case 3:
                                case 8:
                                case 18:
                                    errorCallbackUnidentifiedError(pendingRequest.getType(), tcpResponse2.getError());
                                    break;
                            }
                            break;
                        case LOCATION_UPDATE:
                        case GROUP_USER_ONLINE_STATES_SUBSCRIBE:
                        case GROUP_USER_ONLINE_STATES_UNSUBSCRIBE:
                            errorCallbackUnidentifiedError(pendingRequest.getType(), tcpResponse2.getError());
                            break;
                        // Chat send errors go to ChatCallback instead of the group session
                        // listeners.
                        case SEND_CHAT_MESSAGE:
                            ChatCallback.getInstance().callOnError(pendingRequest.getType(), tcpResponse2.getError());
                            break;
                    }
                    // The failed request is removed whatever its type. Types without a case above,
                    // such as GET_CHAT_MESSAGES, are removed without any callback.
                    synchronized (REQUEST_QUEUE_LOCK) {
                        mRequestQueue.pop(pendingRequest.getId());
                    }
                }else{
                    Logr.e("TCP", "unknown request failed: " + tcpResponse2.getError());
                }
            }
        } catch (Exception e) {
            printError("unable to process request queue: " + e.getLocalizedMessage());
            return;
        }
    }

    /**
     * function called when the tcp server refuses a request as unauthorized
     * @param originalRequest the request the authentication call was triggered
     */
    private void refreshAuthenticationToken(final Request originalRequest){
        // Starts at most one refresh at a time. Every caller, including those that arrive while a
        // refresh is running, still has its request parked below.
        boolean startRefresh = false;
        synchronized (STATE_VARS_LOCK) {
            if (!mRefreshingToken) {
                mRefreshingToken = true;
                startRefresh = true;
            }
        }
        if (startRefresh){
            RefreshTokenManager.getInstance().requestNewSessionToken(new OnJsonObjectRequestListener2() {
                @Override
                public void onSuccess(JSONObject response) {}

                @Override
                public void onFailure(ApiErrorType errorType, int statusCode) {}

                @Override
                public void onRefreshTokenSuccess(String newToken){
                    // The new token triggers a fresh auth request. Its success clears
                    // mRefreshingToken and re-sends the parked requests.
                    Logr.d("TCP", "auth token refreshed -> re-authenticating with tcp server!");
                    //re-auth action
                    authenticateWithTCPServer();
                }

                @Override
                public void onRefreshTokenFailure(ApiErrorType errorType) {
                    super.onRefreshTokenFailure(errorType);
                    // A null type becomes ERROR_UNKNOWN, because switching on a null enum would
                    // throw.
                    if (null == errorType) errorType = ApiErrorType.ERROR_UNKNOWN;
                    Logr.e("TCP", "auth token could not be refreshed (" + errorType + ")");
                    switch (errorType){
                        case ERROR_NO_CONNECTION:
                        case ERROR_TIMEOUT:
                            // Network failures retry after 2000 ms. The flag is cleared first so
                            // the recursive call passes the single-refresh check, and that call
                            // parks the original request again.
                            TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (STATE_VARS_LOCK) {
                                        mRefreshingToken = false;
                                    }
                                    refreshAuthenticationToken(originalRequest);
                                }
                            }, 2000);
                            break;
                        default:
                            // Other failures are reported with the original request type, or AUTH
                            // when there was none, as a 401 ApiError. mRefreshingToken stays set,
                            // so later 401s start no new refresh.
                            errorCallbackUnidentifiedError(originalRequest != null ? originalRequest.getType() : RequestType.AUTH, new ApiError("error refreshing auth token of type: " + errorType, 401, errorType));
                    }
                }
            });
        }
        if (null != originalRequest) {
            // A rejected AUTH request is not parked, because the refresh's own
            // authenticateWithTCPServer call takes its place.
            if (originalRequest.getType() == RequestType.AUTH) {
                Logr.e("TCP", "client is not able to authenticate with tcp server");
            } else {
                synchronized (REQUEST_QUEUE_LOCK) {
                    // Done under the queue lock, which callbackAuthenticated also holds while it
                    // drains the set.
                    mRequestsWaitingForAuth.add(originalRequest);
                }
            }
        }
    }

    /**
     * callback tcp server authenticated
     */
    private synchronized void callbackAuthenticated(){
        // The method is also synchronized on the service instance, so overlapping auth successes
        // run one after another.
        printError("Successfully authenticated");
        boolean wasGroupSubscribedBeforeAuthentication = false;
        synchronized (STATE_VARS_LOCK) {
            mIsAuthenticated = true;
            // The flag is read under the lock, and the resubscribe below is sent after
            // callOnAuthenticated, so listeners learn of auth before the subscribe reply.
            wasGroupSubscribedBeforeAuthentication = mWasGroupSubscribedBeforeTimeout;
            mRefreshingToken = false;
        }
        GroupSessionCallbackManager.getInstance().callOnAuthenticated();
        if (wasGroupSubscribedBeforeAuthentication){
            // Restores the group subscription after a reconnect, using the current session's group
            // id.
            subscribeToGroup(GroupSessionHelper.getInstance(getApplicationContext()).getGroupID());
        }
        synchronized (REQUEST_QUEUE_LOCK){
            if (mRequestsWaitingForAuth.size() > 0){
                for (Request request: mRequestsWaitingForAuth){
                    try {
                        // Parked requests are re-sent with their original request_id but are not
                        // added to the queue again. Their earlier queue entries, if still present,
                        // match the replies.
                        sendData(request.getRoute(), request.getData().toString());
                    }catch (Exception e){}
                }
                mRequestsWaitingForAuth.clear();
            }
        }
    }

    /**
     * Sets both the live flag and the flag that survives reconnects.
     */
    private void callbackGroupSubscribed(){
        synchronized (STATE_VARS_LOCK) {
            mIsGroupSubscribed = true;
            mWasGroupSubscribedBeforeTimeout = true;
        }
        GroupSessionCallbackManager.getInstance().callOnGroupSubscribed();
    }

    private void callbackGroupUnsubscribed(){
        synchronized (STATE_VARS_LOCK) {
            mIsGroupSubscribed = false;
            mWasGroupSubscribedBeforeTimeout = false;
        }
        GroupSessionCallbackManager.getInstance().callOnGroupUnsubscribed();
    }

    /**
     * An already-subscribed error is reported to listeners exactly like a successful subscribe.
     */
    private void errorCallbackAlreadySubscribedToGroup(){
        synchronized (STATE_VARS_LOCK) {
            mIsGroupSubscribed = true;
            mWasGroupSubscribedBeforeTimeout = true;
        }
        GroupSessionCallbackManager.getInstance().callOnGroupSubscribed();
    }

    /**
     * A failed subscribe is reported to listeners as an unsubscribe and clears both flags.
     */
    private void errorCallbackNotSubscribedToGroup(){
        synchronized (STATE_VARS_LOCK) {
            mIsGroupSubscribed = false;
            mWasGroupSubscribedBeforeTimeout = false;
        }
        GroupSessionCallbackManager.getInstance().callOnGroupUnsubscribed();
    }

    /**
     * Listeners get the error first. If the service is already shutting down, the connection is
     * then closed, which is how some failed unsubscribe replies during prepareCloseTcpConnection
     * still end in a close.
     */
    private void errorCallbackUnidentifiedError(@NonNull final RequestType requestType, @NonNull final ApiError apiError){
        GroupSessionCallbackManager.getInstance().callOnError(requestType, apiError);
        boolean keepConnection = false;
        synchronized (STATE_VARS_LOCK) {
            keepConnection = mKeepConnectionRunning;
        }
        if (!keepConnection) {
            closeTcpConnection();
        }
    }

    /**
     * callback of ClientSSL {@link #initTcpConnection()}
     * @param clientSSL client instance
     * @param exception exception
     */
    @Override
    public void onError(final ClientSSL clientSSL, final Exception exception) {
        printError("onError: " + exception.getLocalizedMessage());
        reconnect();
    }

    /**
     * Shared by the error, connection-error and disconnect callbacks. While the service should
     * stay up it schedules a reconnect after RECONNECTION_INTERVAL, and otherwise it closes for
     * good. mReconnecting is cleared first, so only mBlockReconnect decides whether a reconnect is
     * already pending.
     */
    private void reconnect(){
        boolean keepAlive = false;
        synchronized (STATE_VARS_LOCK) {
            mReconnecting = false;
            keepAlive = mKeepConnectionRunning;
        }
        if (keepAlive) {
            reconnectTcp(RECONNECTION_INTERVAL);
        }else{
            closeTcpConnection();
        }
    }

    /**
     * callback of ClientSSL {@link #initTcpConnection()}
     * @param clientSSL client instance
     * @param data data sent
     * @param exception exception
     */
    @Override
    public void onDataSent(ClientSSL clientSSL, String data, Exception exception) {
        printError("onDataSent: " + data);
    }

    /**
     * subscribe to group
     * @param groupID group to subscribe
     */
    private void subscribeToGroup(final String groupID){
        // Built and sent on the send worker. The reply is handled in processTcpResponse under
        // GROUP_SUBSCRIBE.
        TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("groupID", groupID);
                    synchronized (REQUEST_QUEUE_LOCK) {
                        mRequestQueue.add(sendData(RequestType.GROUP_SUBSCRIBE, "groups/subscribe", jsonObject));
                    }
                }catch (Exception e){
                    printError("error setting up json for groups/subscribe: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * unsubscribe from group
     * @param id group id
     */
    private void unsubscribeFromGroup(final String id){
        // A success reply fires callbackGroupUnsubscribed, which is what prepareCloseTcpConnection
        // waits for before closing.
        TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("groupID", id);
                    synchronized (REQUEST_QUEUE_LOCK) {
                        mRequestQueue.add(sendData(RequestType.GROUP_UNSUBSCRIBE, "groups/unsubscribe", jsonObject));
                    }
                }catch (Exception e){
                    printError("error setting up json for groups/unsubscribe: " + e.getLocalizedMessage());
                }
            }
        });
    }

    private void sendMessage(final Intent intent){
        TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(() -> {
            try{
                String content = intent.getStringExtra("content");
                String type = intent.getStringExtra("type");
                String chat = intent.getStringExtra("chat");
                // All three extras must be non-empty. Otherwise nothing is sent and no callback
                // fires.
                if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(chat)){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("content", content);
                    jsonObject.put("type", type);
                    jsonObject.put("chat", chat);
                    synchronized (REQUEST_QUEUE_LOCK) {
                        // After a close the queue is null, and the message is neither sent nor
                        // queued.
                        if (null != mRequestQueue) {
                            mRequestQueue.add(sendData(RequestType.SEND_CHAT_MESSAGE, "sendMessage", jsonObject));
                        }
                    }
                }
            }catch (Exception e){
                printError("error setting up json for sendMessage: " + e.getLocalizedMessage());
            }
        });
    }

    private void getChatMessages(@Nullable final String today, @Nullable final String chatId){
        // Without a date, the since value is the stored time of the last successful fetch, or the
        // epoch when none is stored, formatted in UTC.
        if (TextUtils.isEmpty(today)) {
            Date dateLastUpdate = DateUtils.getDateFromUTCTimeString(Preferences.getStringPreference("date_last_chats_updated"));
            // DATE_FORMAT is a shared instance, and its time zone is set to UTC before each use
            // here.
            ChatSmartHelper.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String date = ChatSmartHelper.DATE_FORMAT.format(dateLastUpdate == null ? new Date(0) : dateLastUpdate);
            if (!TextUtils.isEmpty(date)) {
                // The recursive call takes the else branch, because date is now non-empty.
                getChatMessages(date, chatId);
            }
        }else{
            Logr.e("TEST", "since date: " + today);
            TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(() -> {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("since", today);
                    // Without a chat id, the request covers all chats.
                    if (!TextUtils.isEmpty(chatId)){
                        jsonObject.put("chat_id", chatId);
                    }
                    synchronized (REQUEST_QUEUE_LOCK) {
                        // A null queue means the connection is closed, and then nothing is sent.
                        if (null != mRequestQueue){
                            mRequestQueue.add(sendData(RequestType.GET_CHAT_MESSAGES, "getMessages", jsonObject));
                        }
                    }
                } catch (Exception e) {
                    printError("error setting up json for getMessages: " + e.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * The id set is sent as a JSON array under the users key. A success reply is passed on as an
     * online_states_bulk update.
     */
    private void subscribeToOnlineStatesUpdates(@NonNull final Set<String> userIds){
        TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("users", new JSONArray(userIds));
                    synchronized (REQUEST_QUEUE_LOCK) {
                        mRequestQueue.add(sendData(RequestType.GROUP_USER_ONLINE_STATES_SUBSCRIBE, "users/onlinestates/subscribe", jsonObject));
                    }
                }catch (Exception e){
                    printError("error setting up json for users/onlinestates/subscribe: " + e.getLocalizedMessage());
                }
            }
        });
    }

    private void unsubscribeFromOnlineStatesUpdates(@NonNull final Set<String> userIds){
        TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("users", new JSONArray(userIds));
                    synchronized (REQUEST_QUEUE_LOCK) {
                        mRequestQueue.add(sendData(RequestType.GROUP_USER_ONLINE_STATES_UNSUBSCRIBE, "users/onlinestates/unsubscribe", jsonObject));
                    }
                }catch (Exception e){
                    printError("error setting up json for users/onlinestates/unsubscribe: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * send location update
     * @param location location to send
     */
    private void sendLocationUpdate(final Location location) throws Exception{
        // The location is sent first and then stored offline under the request's id, so an
        // unanswered update can be uploaded later by handleOfflineTracking. A success reply
        // removes it through finishLocationRequest.
        TCPAsyncTaskManagerSend.getInstance().runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserLocation userLocation = new UserLocation(location);
                    //prepare virtual location history object for offline database
                    HistoryLocation historyLocation = HistoryLocation.parse(userLocation, GroupCache.getInstance().getGroupId());
                    //prepare request object for offline database
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("location", userLocation.toJSONObject());
                    // Sent even when no client exists, and the offline copy is stored in either
                    // case.
                    Request request = sendData(RequestType.LOCATION_UPDATE, "locationupdate", jsonObject);
                    //store all necessary data for later resending of request until response from backend
                    RealmOfflineLocationHelper.writeLocation(historyLocation, request.getId());
                    synchronized (REQUEST_QUEUE_LOCK) {
                        // After a close, the offline copy is the only record of the update.
                        if (null != mRequestQueue) {
                            mRequestQueue.add(request);
                        }
                    }
                }catch (Exception e){
                    Logr.e("TCPERROR", "loc upd: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Runs after each successful auth. It loads the stored locations and their request ids,
     * uploads the locations in one bulk HTTP call, and marks those ids finished only when the call
     * succeeds; on failure everything stays stored for the next auth.
     */
    private void handleOfflineTracking(){
        RealmOfflineLocationHelper.getSavedLocationRequests(new RealmOfflineLocationHelper.HistoryLocationsListener() {
            @Override
            public void onHistoryLocationsList(List<HistoryLocation> historyLocations, List<String> oldRequests) {
                Logr.d("OFFLINE_TRACKING", "saved history locations: " + historyLocations.size());
                LoyalitySystemAPI.postTrackingLocationsBulkUpload(historyLocations, new API.ApiCallback2(){
                    @Override
                    public void onSuccess() {
                        // A null or empty id list leaves nothing to mark.
                        if (null != oldRequests && oldRequests.size() > 0){
                            for (String request: oldRequests){
                                RealmOfflineLocationHelper.finishLocationRequest(request);
                            }
                        }
                    }

                    @Override
                    public void onFailure(ApiErrorType errorType, int httpsStatusCode) {

                    }
                });
            }
        });
    }

    /**
     * debug output, disabled
     * @param message message
     */
    private void printError(final String message){
    }
}
