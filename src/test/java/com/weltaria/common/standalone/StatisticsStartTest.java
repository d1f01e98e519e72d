/*
 * Checks the statistics SDK's start-up against a StandInServer. The first initSDK is expected to
 * upload user info with trigger type 1 and to store version "1.0" in shared preferences. A second
 * init at the same stored version is expected to send nothing itself, so the next upload is an
 * explicit flush with trigger 2. Rewinding the stored version to "0.9" is expected to make the
 * next init upload with trigger 5. An event logged before any init must never arrive, while one
 * logged after must.
 */
package com.weltaria.common.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;
import com.weltaria.common.Hosts;
import com.weltaria.common.standalone.NDStatisticLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsStartTest {

    /**
     * Scans the list under its own monitor, the lock the test's other readers of server.events
     * also take, so the scan does not race with uploads being added.
     */
    private static boolean hasEvent(StandInServer server, String id) {
        synchronized (server.events) {
            return server.events.stream().anyMatch(e -> id.equals(e.get("_event_id").getAsString()));
        }
    }

    @Test
    public void firstStartUploadsUserInfoOnceThenAgainOnlyForANewVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = Hosts.server();
        // Logged before any initSDK; the last checks expect this event to be dropped, not queued
        // for later.
        NDStatisticLib.onEvent(app, "before_init");

        NDStatisticLib.initSDK(app, Hosts.statisticsBuilder());
        Hosts.until("the first install's user info", () -> server.userInfos.size() == 1);
        JsonObject info = server.userInfos.get(0);
        assertEquals(1, info.get("_trigger_type").getAsInt());
        assertEquals(Hosts.APP_ID, info.get("_dbt_id").getAsString());
        assertEquals(ExtraUtils.getDeviceId(app), info.get("_dev_id").getAsString());
        JsonObject properties = info.getAsJsonObject("properties");
        assertEquals(app.getPackageName(), properties.get("_pkg").getAsString());
        assertEquals("1.0", properties.get("_app_version").getAsString());
        assertEquals(1, properties.get("_os_type").getAsInt());
        // The upgrade step below overwrites this stored version to fake an older install.
        assertEquals("1.0", app.getSharedPreferences("NSStatistics_StatisticHelper", Context.MODE_PRIVATE)
                .getString("Request_Version_Key", null));

        // The stored version still matches "1.0", so this init should add no upload of its own,
        // and index 1 must then come from the flush with trigger 2.
        NDStatisticLib.initSDK(app, Hosts.statisticsBuilder());
        NDStatisticLib.flushCurrentUserInfo(2);
        Hosts.until("the flushed user info", () -> server.userInfos.size() == 2);
        assertEquals(2, server.userInfos.get(1).get("_trigger_type").getAsInt());

        // commit writes synchronously, so the older version is in place before the next initSDK
        // runs.
        app.getSharedPreferences("NSStatistics_StatisticHelper", Context.MODE_PRIVATE).edit()
                .putString("Request_Version_Key", "0.9").commit();
        NDStatisticLib.initSDK(app, Hosts.statisticsBuilder());
        Hosts.until("the upgrade's user info", () -> server.userInfos.size() == 3);
        assertEquals(5, server.userInfos.get(2).get("_trigger_type").getAsInt());

        // A bulk size of 1 is expected to send the single event at once, without waiting for the
        // request interval.
        NDStatisticLib.updateBulkSize(1);
        NDStatisticLib.onEvent(app, "after_init");
        Hosts.until("the event after start", () -> hasEvent(server, "after_init"));
        // Checked only after after_init has arrived, so a queued before_init would have had its
        // chance to go out too.
        assertFalse(hasEvent(server, "before_init"));
        assertTrue(server.refused.get() == 0);
    }
}
