/*
 * Checks that events still queued when the process shuts down are sent by the quit-safely
 * service's shutdown hook. Metadata that turns the feature on is installed before initSDK, two
 * events are logged but not yet uploaded, and the hook is then run by hand instead of at JVM exit.
 */
package com.weltaria.common.newstatistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.weltaria.common.Hosts;
import com.weltaria.common.standalone.NDStatisticLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QuitSafelyTest {

    @Test
    public void eventsStillQueuedAtShutdownAreSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.dbt.common.NDStatistics.EnableQuitSafely", true);
        metaData.putInt("com.dbt.common.NDStatistics.QuitSafelyTimeout", 5000);
        // The metadata goes into the package's application info before initSDK, so the switch and
        // its 5000 ms timeout are in place when statistics start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        StandInServer server = Hosts.server();
        NDStatisticLib.initSDK(app, Hosts.statisticsBuilder());
        NDStatisticLib.onEvent(app, "last_level");
        NDStatisticLib.onEvent(app, "quit");
        Thread.sleep(200);
        // After 200 ms nothing has been uploaded, so both events are still queued.
        assertTrue(server.events.isEmpty());

        Thread shutdownHook = NDQuitSafelyService.getInstance(app).shutdownHook;
        // A Thread can be started only once, so the hook is removed from the runtime before being
        // started here; otherwise the JVM would start it again at exit.
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
        shutdownHook.start();
        // Both events arrive in the order logged, with quit second.
        Hosts.until("the queued events", () -> server.events.size() == 2);
        assertEquals("quit", server.events.get(1).get("_event_id").getAsString());
        Hosts.until("the shutdown", () -> !shutdownHook.isAlive());
    }
}
