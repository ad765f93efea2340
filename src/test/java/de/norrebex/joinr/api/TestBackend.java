package de.norrebex.joinr.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.norrebex.joinr.backend.JoinrServer;

import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the backend stand-in (stubs/server) once per test sandbox on free local ports
 * and points the app's address settings at it; waits for answers while running the main Looper,
 * where Volley and the API classes deliver.
 */
public final class TestBackend {

    private static JoinrServer sServer;

    private TestBackend() {
    }

    public static synchronized JoinrServer start() throws Exception {
        if (sServer == null) {
            sServer = JoinrServer.start().setClientProperties();
        }
        return sServer;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
