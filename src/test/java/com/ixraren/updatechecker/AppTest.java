/*
 * Gives every test class a fresh base. Before each test it takes the Robolectric application and
 * its MyPrefs1 preferences, and starts an HTTP server on the loopback address; after the test it
 * stops that server. The server answers any path with the current body and status, which a test
 * may change between checks, and counts the requests it gets. url() builds the page address that
 * tests store, and await and shown let them wait for and read results on the main thread.
 */
package com.ixraren.updatechecker;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app, its prefs and a page served on the loopback address, whose body and status a test sets. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    SharedPreferences prefs;
    /**
     * Volatile because the server's handler thread reads body and status while the test thread
     * changes them.
     */
    volatile String body = "<p>first</p>";
    volatile int status = 200;
    final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefs1", 0);
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper, where the download's result arrives, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling plus a 20 ms sleep, about ten seconds, before the assert
        // below fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
