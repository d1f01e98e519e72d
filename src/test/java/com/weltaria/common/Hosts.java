package com.weltaria.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.VolleySingleton;
import com.weltaria.common.standalone.NDStatisticLib;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The stand-in server for a test class's JVM, and waiting with the main looper running as on a
 * device.
 */
public final class Hosts {
    public static final String APP_ID = "20231";
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static StandInServer server;

    /** Starts the server, and counts the app's requests until Volley has delivered their replies. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0, APP_ID);
            VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                    .addRequestEventListener((request, event) -> {
                        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                            inFlight.incrementAndGet();
                        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                            inFlight.decrementAndGet();
                        }
                    });
        }
        return server;
    }

    /**
     * Runs the main looper until every request has its reply: Robolectric empties the looper
     * between tests, and a reply lost there would leave its sender waiting.
     */
    public static void settle() throws InterruptedException {
        until("the replies of the requests in flight", () -> inFlight.get() == 0);
    }

    /** The statistics settings the game passes to initSDK, pointed at the stand-in server. */
    public static NDStatisticLib.Builder statisticsBuilder() throws IOException {
        NDStatisticLib.Builder builder = new NDStatisticLib.Builder().setDbtId(APP_ID).setHostUrl(server().url());
        builder.setUserHostUrl(server().url());
        return builder;
    }

    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
