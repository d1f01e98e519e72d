package com.weltaria.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
    private static final AtomicInteger queued = new AtomicInteger();
    private static final AtomicInteger finished = new AtomicInteger();
    private static StandInServer server;

    /** Starts the server, and counts the app's requests until Volley has delivered their replies. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0, APP_ID);
            VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                    .addRequestEventListener((request, event) -> {
                        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                            queued.incrementAndGet();
                        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                            finished.incrementAndGet();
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
        until("the replies of the requests in flight", () -> inFlight() == 0);
    }

    /** Requests the app has queued so far. */
    public static int requests() {
        return queued.get();
    }

    public static int inFlight() {
        return queued.get() - finished.get();
    }

    /** The statistics settings the game passes to initSDK, pointed at the stand-in server. */
    public static NDStatisticLib.Builder statisticsBuilder() throws IOException {
        NDStatisticLib.Builder builder = new NDStatisticLib.Builder().setDbtId(APP_ID).setHostUrl(server().url());
        builder.setUserHostUrl(server().url());
        return builder;
    }

    /**
     * Starts the statistics as the game does, on a device where this version was installed
     * before, so that no automatic user-info upload is due.
     */
    public static NDStatisticLib.Builder startStatistics(Context app) throws IOException {
        app.getSharedPreferences("NSStatistics_StatisticHelper", Context.MODE_PRIVATE).edit()
                .putString("Request_Version_Key", "1.0").commit();
        NDStatisticLib.Builder builder = statisticsBuilder();
        NDStatisticLib.initSDK(app, builder);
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
