/*
 * Checks that a user-info upload made after the dynamic super-properties tracker is set to null
 * still carries the properties stored earlier and the report header fields. Statistics start with
 * no automatic upload due, so the first upload counted is the one that setUserProperty triggers.
 */
package com.weltaria.common.newstatistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.weltaria.common.Hosts;
import com.weltaria.common.standalone.NDStatisticLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoReportTest {

    @Test
    public void reportsWithoutADynamicTrackerKeepTheStoredPropertiesAndHeader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = Hosts.server();
        Hosts.startStatistics(app);
        NDStatisticLib.setUserProperty("vip", "gold");
        Hosts.until("the stored property's upload", () -> server.userInfos.size() == 1);

        NDUserInfoSDK sdk = NDUserInfoSDK.getInstance(new NDUserInfoConfig(app, app.getPackageName()), null, null);
        sdk.setDynamicSuperPropertiesTracker(null);
        // The second upload is made directly, with the tracker cleared.
        sdk.uploadUserInfo();
        Hosts.until("the tracker-less upload", () -> server.userInfos.size() == 2);
        JsonObject info = server.userInfos.get(1);
        assertEquals("gold", info.getAsJsonObject("properties").get("vip").getAsString());
        assertEquals(1, info.get("report_type").getAsInt());
        assertTrue(info.has("_uuid"));
        // Leaves no request without its reply when the test ends.
        Hosts.settle();
    }
}
