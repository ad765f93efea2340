package de.norrebex.joinr.api.tcp;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS socket to the live connection server. Connecting and reading run on the client's own thread,
 * writing on a second one, and every result is reported to the {@link ClientSSLCallback} from
 * those threads. The server ends each message with "\r\n", so each line read is handed on as one
 * message. Once {@link #closeConnection()} was called, the client reports nothing more.
 */
public class ClientSSL {

    private static final String LINE_END = "\r\n";

    private final String mHost;
    private final int mPort;
    private final ClientSSLCallback mCallback;

    //connected socket, null until the handshake is done
    private volatile SSLSocket mSocket;
    private volatile boolean mClosed = false;

    //writer thread, keeps the order of sent messages
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ClientSSL.Writer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Starts connecting at once on a new thread.
     */
    public ClientSSL(String host, int port, ClientSSLCallback callback) {
        mHost = host;
        mPort = port;
        mCallback = callback;
        Thread thread = new Thread(this::connectAndRead, "ClientSSL.Reader");
        thread.setDaemon(true);
        thread.start();
    }

    private void connectAndRead() {
        SSLSocket socket;
        try {
            // The default factory uses the JVM's trust store, so a local server's certificate can
            // be trusted through javax.net.ssl.trustStore.
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(mHost, mPort);
            // The socket checks the host name itself from API 24 on; before that, the platform's
            // host name verifier checks the session once the handshake is done.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SSLParameters params = socket.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(params);
            }
            socket.startHandshake();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                    && !HttpsURLConnection.getDefaultHostnameVerifier().verify(mHost, socket.getSession())) {
                closeQuietly(socket);
                throw new SSLPeerUnverifiedException("host name does not match: " + mHost);
            }
        } catch (Exception e) {
            if (!mClosed) {
                mCallback.onConnectionError(this, e);
            }
            return;
        }
        synchronized (this) {
            // closeConnection came while connecting: the socket is dropped without a callback.
            if (mClosed) {
                closeQuietly(socket);
                return;
            }
            mSocket = socket;
        }
        mCallback.onConnected(this);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (mClosed) {
                    return;
                }
                if (!line.isEmpty()) {
                    mCallback.onNewData(this, line);
                }
            }
            if (!mClosed) {
                mCallback.onDisconnected(this);
            }
        } catch (Exception e) {
            if (!mClosed) {
                mCallback.onError(this, e);
            }
        }
    }

    /**
     * Writes data and a line end on the writer thread, then reports onDataSent with the exception
     * or null. Data sent before the connection is up fails with an IOException.
     */
    public void send(final String data) {
        try {
            mWriter.execute(() -> {
                Exception exception = null;
                try {
                    Socket socket = mSocket;
                    if (socket == null) {
                        throw new IOException("not connected");
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write((data + LINE_END).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    exception = e;
                }
                if (!mClosed) {
                    mCallback.onDataSent(this, data, exception);
                }
            });
        } catch (Exception ignore) {
            // the writer is shut down after closeConnection
        }
    }

    /**
     * Closes quietly: no callback follows, and the socket is closed on the writer thread after the
     * writes queued before, so the caller is never blocked or called back.
     */
    public void closeConnection() {
        final SSLSocket socket;
        synchronized (this) {
            mClosed = true;
            socket = mSocket;
        }
        try {
            if (socket != null) {
                mWriter.execute(() -> closeQuietly(socket));
            }
            mWriter.shutdown();
        } catch (Exception ignore) {
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (Exception ignore) {
        }
    }
}
