/*
 * Drives the TCP connection service. Start and stop bind and unbind it with a connection the
 * caller supplies. Every other call builds an action intent with its extras and hands it directly
 * to the service that GroupSessionHelper's connection currently holds. Nothing is queued, so an
 * intent built while no service is bound is dropped.
 */
package de.norrebex.joinr.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.support.annotation.NonNull;

import de.norrebex.joinr.services.TCPConnectionService;

import java.io.Serializable;
import java.util.Set;

/**
 * Interface class for starting the TCPConnection and sending custom intents to the running/bound
 * service.
 *
 * This class uses the GroupSessionHelper to forward the call to the service
 */
public class TrackLocationTCPConnectionManager {

    /**
     * Binds the TCPConnectionService with the given connection.
     *
     * TCPConnectionService handles requests based on intents, with additional attachments:
     * - SUBSCRIBE / UNSUBSCRIBE             - -
     * - SUBSCRIBE_ONLINE / UNSUBSCRIBE_ONLINE userIds
     * - SEND_LOCATION                       location as parcelable
     * - GET_MESSAGES                        date, chat_id
     * - SEND_MESSAGE                        content, type, chat
     *
     */
    public static void startTCPConnection(Context context,
                                          ServiceConnection serviceConnection) {
        try {
            final Intent intent = new Intent(context, TCPConnectionService.class);

            // The service is bound on the context passed in, so stopTCPConnection must be given
            // the same context and connection to unbind it. Failures to bind or unbind are
            // swallowed.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void stopTCPConnection(Context context,
                                         ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Returns true only when a service instance exists and reports itself bound, after passing it
     * the intent. A null service, an unbound one or any exception gives false.
     */
    private static boolean forwardIntent(Context context, Intent intent) {
        try {
            TCPConnectionService service =
                    GroupSessionHelper.getInstance(context).getRunningTCPService();

            if (service != null && service.isBound()) {
                service.handleActionIntent(intent);
                return true;
            }
        } catch (Exception e) {
            // do nothing
        }

        return false;
    }

    public static void sendLocationUpdate(Context context, Location location) {
        Intent intent = new Intent(context, TCPConnectionService.class);
        intent.setAction("Service.ACTION_SEND_LOCATION");
        // The location goes in as a Parcelable extra under the key location.
        intent.putExtra("location", location);

        forwardIntent(context, intent);
    }

    public static void subscribeToGroup(Context context) {
        Intent intent = new Intent(context, TCPConnectionService.class);
        // Subscribe and unsubscribe carry no extras, only the action.
        intent.setAction("Service.ACTION_SUBSCRIBE");

        forwardIntent(context, intent);
    }

    public static void unsubscribeFromGroup(Context context) {
        Intent intent = new Intent(context, TCPConnectionService.class);
        intent.setAction("Service.ACTION_UNSUBSCRIBE");

        forwardIntent(context, intent);
    }

    public static void subscribeToOnlineStatesUpdates(Context context, @NonNull Set<String> userIds) {
        Intent intent = new Intent(context, TCPConnectionService.class);
        // The set is stored as a Serializable extra, so it must be a serializable implementation
        // such as HashSet. This cast sits outside any try, so another kind of set throws to the
        // caller.
        intent.putExtra("userIds", (Serializable) userIds);
        intent.setAction("Service.ACTION_SUBSCRIBE_ONLINE_STATES");

        forwardIntent(context, intent);
    }

    public static void unsubscribeFromOnlineStatesUpdates(Context context, @NonNull Set<String> userIds) {
        Intent intent = new Intent(context, TCPConnectionService.class);
        intent.putExtra("userIds", (Serializable) userIds);
        intent.setAction("Service.ACTION_UNSUBSCRIBE_ONLINE_STATES");

        forwardIntent(context, intent);
    }

    public static boolean sendChatMessage(Context context, String content, String type, String chat) {
        Intent intent = new Intent(context, TCPConnectionService.class);
        intent.setAction("Service.ACTION_SEND_MESSAGE");
        intent.putExtra("content", content);
        intent.putExtra("type", type);
        intent.putExtra("chat", chat);

        // Only chat sending reports its outcome, letting the caller tell whether the message
        // reached a bound service.
        return forwardIntent(context, intent);
    }

    public static void getChatMessages(Context context, String date, String chat_id) {
        final Intent intent = new Intent(context, TCPConnectionService.class);
        intent.setAction("Service.ACTION_GET_MESSAGES");
        // Both extras are passed through as strings without any checks.
        intent.putExtra("date", date);
        intent.putExtra("chat_id", chat_id);

        forwardIntent(context, intent);
    }
}
