/*
 * Connects a ClientSSL to the backend's TCP port over TLS and sends an auth request with the
 * session's token. Every callback pushes onto a blocking queue, and the test polls in order for
 * "connected", then an answer carrying the request id, then silence after closeConnection.
 */
package de.norrebex.joinr.api.tcp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.norrebex.joinr.api.TestBackend;
import de.norrebex.joinr.utils.SessionCompat;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The TLS client carries the app's requests to the live connection server and hands back each answer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ClientSSLTest {

    @Test
    public void authRequestIsAnsweredOverTls() throws Exception {
        TestBackend.signUp("Live Rider");
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // The port is read from a system property, so the backend must already be started; signUp
        // does that.
        ClientSSL client = new ClientSSL("127.0.0.1", Integer.getInteger("joinr.tcp.port"), new ClientSSLCallback() {
            @Override public void onConnected(ClientSSL c) { events.add("connected"); }
            @Override public void onConnectionError(ClientSSL c, Exception e) { events.add(e); }
            @Override public void onDisconnected(ClientSSL c) { events.add("disconnected"); }
            @Override public void onError(ClientSSL c, Exception e) { events.add(e); }
            @Override public void onNewData(ClientSSL c, String data) { events.add(data); }
            // Only failed sends are queued, so the next poll sees the answer.
            @Override public void onDataSent(ClientSSL c, String data, Exception e) { if (e != null) events.add(e); }
        });
        assertTrue("connected", "connected".equals(events.poll(10, TimeUnit.SECONDS)));

        client.send("auth / {\"request_id\":\"r1\",\"token\":\"" + SessionCompat.getAuthToken() + "\"}");
        Object answer = events.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(answer), String.valueOf(answer).startsWith("200 / ") && answer.toString().contains("r1"));

        client.closeConnection();
        // Three hundred ms without any event shows that no callback fires after the close.
        assertNull("no callback after close", events.poll(300, TimeUnit.MILLISECONDS));
    }
}
