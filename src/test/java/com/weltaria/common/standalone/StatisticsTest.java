/*
 * Exercises the statistics SDK's event and user-info uploads against the StandInServer that Hosts
 * returns. Setup starts the SDK with a bulk size of 100 and a 60-second interval, so nothing
 * leaves until a test lowers one of them. The tests cover bulk-full and interval-triggered
 * uploads, retry after the server refuses an unregistered dbt id, dropping events with unparsable
 * JSON, user properties, and trigger types with extra properties. The server's lists may already
 * hold uploads from earlier steps, so tests note the count first and then wait on a later index.
 */
package com.weltaria.common.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.weltaria.common.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private Application app;
    private StandInServer server;
    /**
     * Kept so tests can change the dbt id on the running configuration; the tests expect later
     * uploads to use the new id.
     */
    private NDStatisticLib.Builder builder;

    @Before
    public void startStatistics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Hosts.server();
        builder = Hosts.startStatistics(app);
        // High enough that no test's events leave by themselves;
        // queuedEventsGoOutWhenTheIntervalPasses depends on this to see nothing sent after 300 ms.
        NDStatisticLib.updateBulkSize(100);
        NDStatisticLib.updateRequestInterval(60_000);
    }

    @After
    public void settle() throws Exception {
        Hosts.settle();
    }

    /**
     * Collectors.toList builds a new list, so callers can read it after the lock is released while
     * uploads continue.
     */
    private List<JsonObject> events(String id) {
        synchronized (server.events) {
            return server.events.stream().filter(e -> id.equals(e.get("_event_id").getAsString()))
                    .collect(Collectors.toList());
        }
    }

    /** Waits for the user-info upload with this index among those the server took. */
    private JsonObject userInfo(int index) throws InterruptedException {
        // The index is 0-based, so index 2 waits until the server holds at least 3 uploads.
        Hosts.until("a user info upload", () -> server.userInfos.size() > index);
        return server.userInfos.get(index);
    }

    @Test
    public void eventsReachTheServerWithGlobalAndOwnPropertiesOnceTheBulkIsFull() throws Exception {
        NDStatisticLib.updateBulkSize(2);
        NDStatisticLib.onEvent(app, "level_start");
        NDStatisticLib.onEvent(app, "level_end", "{\"level\":3,\"won\":true}");
        // With a bulk of 2, both events are expected in one upload, which is why waiting for
        // level_end alone is enough before reading level_start.
        Hosts.until("both events", () -> events("level_end").size() == 1);
        JsonObject start = events("level_start").get(0);
        JsonObject end = events("level_end").get(0);
        assertEquals(Hosts.APP_ID, start.get("_dbt_id").getAsString());
        assertEquals(app.getPackageName(), end.get("_pkg").getAsString());
        assertEquals(ExtraUtils.getDeviceId(app), end.get("_dev_id").getAsString());
        // Event properties carry the version as "_app_ver", whereas user-info uploads use
        // "_app_version".
        assertEquals("1.0", end.getAsJsonObject("properties").get("_app_ver").getAsString());
        assertEquals(3, end.getAsJsonObject("properties").get("level").getAsInt());
        assertTrue(end.getAsJsonObject("properties").get("won").getAsBoolean());
    }

    @Test
    public void queuedEventsGoOutWhenTheIntervalPasses() throws Exception {
        NDStatisticLib.onEvent(app, "interval_event");
        // 300 ms is far below the 60-second interval and 1 event is below the bulk of 100, so
        // nothing may be sent yet.
        Thread.sleep(300);
        assertTrue(events("interval_event").isEmpty());
        // Lowering the interval alone, with no new event, is expected to flush the queued one.
        NDStatisticLib.updateRequestInterval(200);
        Hosts.until("the interval's upload", () -> events("interval_event").size() == 1);
    }

    @Test
    public void refusedEventsStayQueuedForTheNextUpload() throws Exception {
        // Bulk 1 sends kept_event at once under the unregistered id; the 300 ms interval lets the
        // retry come soon after the id is restored.
        NDStatisticLib.updateRequestInterval(300);
        NDStatisticLib.updateBulkSize(1);
        int refusedBefore = server.refused.get();
        builder.setDbtId("unregistered");
        NDStatisticLib.onEvent(app, "kept_event");
        Hosts.until("a refused upload", () -> server.refused.get() > refusedBefore);
        assertTrue(events("kept_event").isEmpty());
        builder.setDbtId(Hosts.APP_ID);
        NDStatisticLib.onEvent(app, "next_event");
        Hosts.until("the next upload", () -> events("next_event").size() == 1);
        // Exactly one copy is expected, so the refused event is retried once and not duplicated.
        assertEquals(1, events("kept_event").size());
    }

    @Test
    public void eventsWithBadJsonAreDropped() throws Exception {
        NDStatisticLib.updateBulkSize(2);
        // "{level:" cannot be parsed; if it were queued it would fill the bulk of 2 with good_1
        // and leave good_2 waiting, so good_2 arriving shows the bad event was not queued.
        NDStatisticLib.onEvent(app, "bad_json", "{level:");
        NDStatisticLib.onEvent(app, "good_1");
        NDStatisticLib.onEvent(app, "good_2");
        Hosts.until("the good events", () -> events("good_2").size() == 1);
        assertTrue(events("bad_json").isEmpty());
    }

    @Test
    public void userPropertiesAreStoredAndFlushed() throws Exception {
        int before = server.userInfos.size();
        NDStatisticLib.setUserProperty("vip", "gold");
        JsonObject info = userInfo(before);
        assertEquals("gold", info.getAsJsonObject("properties").get("vip").getAsString());
        // A user-info upload caused by setting a property is expected to carry trigger type 0.
        assertEquals(0, info.get("_trigger_type").getAsInt());

        before = server.userInfos.size();
        NDStatisticLib.setUserProperties("{\"level\":7,\"guild\":\"owls\"}");
        info = userInfo(before);
        assertEquals(7, info.getAsJsonObject("properties").get("level").getAsInt());
        assertEquals("owls", info.getAsJsonObject("properties").get("guild").getAsString());

        before = server.userInfos.size();
        NDStatisticLib.flushCurrentUserInfo();
        info = userInfo(before);
        assertEquals("gold", info.getAsJsonObject("properties").get("vip").getAsString());
        assertEquals("gold", NDStatisticLib.getUserProperty("vip"));
        // assertEquals(Object, Object) boxes 7 as an Integer, so the stored number must come back
        // as an Integer, not a Long or Double.
        assertEquals(7, NDStatisticLib.getUserProperty("level"));
        // Built-in properties such as _pkg are read through the same getter as user-defined ones.
        assertEquals(app.getPackageName(), NDStatisticLib.getUserProperty("_pkg"));
    }

    @Test
    public void userPropertiesAreRemoved() throws Exception {
        int before = server.userInfos.size();
        NDStatisticLib.setUserProperties("{\"vip\":\"gold\",\"level\":7,\"guild\":\"owls\"}");
        NDStatisticLib.unsetUserProperty("vip");
        // Keys of the JSON object are removed whatever their values; level is 7 here, yet
        // unsetting with 0 must still drop it.
        NDStatisticLib.unsetUserProperties("{\"level\":0}");
        NDStatisticLib.flushCurrentUserInfo(true);
        // setUserProperties is expected to give upload before and the flush upload before+1, so
        // the two unsets send nothing of their own.
        JsonObject properties = userInfo(before + 1).getAsJsonObject("properties");
        assertFalse(properties.has("vip"));
        assertFalse(properties.has("level"));
        assertEquals("owls", properties.get("guild").getAsString());
        assertNull(NDStatisticLib.getUserProperty("vip"));

        NDStatisticLib.clearUserDefinedProperties();
        assertNull(NDStatisticLib.getUserProperty("guild"));
    }

    @Test
    public void refusedUserInfoIsRetried() throws Exception {
        int refusedBefore = server.refused.get();
        int before = server.userInfos.size();
        builder.setDbtId("unregistered");
        NDStatisticLib.flushCurrentUserInfo(6);
        Hosts.until("a refused user info", () -> server.refused.get() > refusedBefore);
        builder.setDbtId(Hosts.APP_ID);
        // Refused uploads are counted in refused, not in userInfos, so the first accepted one at
        // index before must be the retried flush.
        assertEquals(6, userInfo(before).get("_trigger_type").getAsInt());
    }

    @Test
    public void flushesCarryTheTriggerTypeAndExtraPropertiesGiven() throws Exception {
        int before = server.userInfos.size();
        NDStatisticLib.flushCurrentUserInfo(3);
        assertEquals(3, userInfo(before).get("_trigger_type").getAsInt());

        before = server.userInfos.size();
        NDStatisticLib.flushCurrentUserInfo(4, "{\"stage\":\"boss\"}");
        JsonObject info = userInfo(before);
        assertEquals(4, info.get("_trigger_type").getAsInt());
        assertEquals("boss", info.getAsJsonObject("properties").get("stage").getAsString());

        before = server.userInfos.size();
        NDStatisticLib.flushCurrentUserInfo("{\"coins\":12}");
        info = userInfo(before);
        assertEquals(0, info.get("_trigger_type").getAsInt());
        assertEquals(12, info.getAsJsonObject("properties").get("coins").getAsInt());
        // stage came with the previous flush and must not persist into this one.
        assertFalse("extra properties go with one upload only", info.getAsJsonObject("properties").has("stage"));
    }
}
