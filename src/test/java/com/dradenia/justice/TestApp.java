package com.dradenia.justice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import stubserver.CatalogStubServer;

/**
 * Shared by the tests: the stand-in catalog server on 127.0.0.1:80 (every host the app names
 * points there through stubs/hosts), and waiting for the app's network replies.
 */
public final class TestApp {

    private static CatalogStubServer server;

    public static synchronized CatalogStubServer startServer() throws IOException {
        if (server == null) {
            server = CatalogStubServer.start(80, new File("stubs/data"));
        }
        return server;
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(20);
        }
    }
}
