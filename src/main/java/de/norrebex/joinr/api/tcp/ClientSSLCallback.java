/*
 * Event hooks for a ClientSSL connection (connect, disconnect, errors, and sent or received string
 * data), each handed the ClientSSL instance the event concerns.
 */
package de.norrebex.joinr.api.tcp;

public interface ClientSSLCallback {

    void onConnected(ClientSSL clientSSL);

    void onDisconnected(ClientSSL clientSSL);

    void onConnectionError(ClientSSL clientSSL, Exception exception);

    void onDataSent(ClientSSL clientSSL, String data, Exception exception);

    void onError(ClientSSL clientSSL, Exception exception);

    /**
     * @param data The data received.
     */
    void onNewData(ClientSSL clientSSL, String data);
}
