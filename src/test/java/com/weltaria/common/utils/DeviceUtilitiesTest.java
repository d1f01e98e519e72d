/*
 * Checks ExtraUtils and DevicesUtils under Robolectric. The device id is expected to be a
 * name-based UUID of ANDROID_ID, cached in shared preferences, where a stored value wins. Further
 * tests cover launcher days counted from a stored first-play time in seconds, day intervals across
 * year ends, locale tags, time zones and install versions, and size formatting. Memory checks feed
 * values through the ActivityManager shadow, with a custom shadow that answers process memory
 * queries.
 */
package com.weltaria.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Debug;
import android.provider.Settings;

import com.weltaria.common.SharedPreferencesUtil;
import com.weltaria.common.standalone.ExtraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilitiesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fixing GMT+8 keeps the date independent of the JVM's zone; month is taken 1-based and
     * converted to Calendar's 0-based field, and clear() zeroes seconds and milliseconds so the
     * result is exact.
     */
    private static long shanghaiNoon(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void deviceIdComesFromTheAndroidIdAndIsStored() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // nameUUIDFromBytes gives the MD5-based version 3 UUID of the id's bytes, the same for the
        // same ANDROID_ID.
        String expected = UUID.nameUUIDFromBytes("a1b2c3".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(expected, ExtraUtils.getDeviceId(app));
        assertEquals(expected, SharedPreferencesUtil.getInstance().getString(app, "NDS_DBT_DEVICE_ID", ""));
        SharedPreferencesUtil.getInstance().setString(app, "NDS_DBT_DEVICE_ID", "stored-id");
        // Once a value is stored it is returned as is, not recomputed from ANDROID_ID.
        assertEquals("stored-id", ExtraUtils.getDeviceId(app));
    }

    @Test
    public void launcherDaysCountFromTheStoredFirstPlay() {
        // With no first-play time stored, the first call counts as day 1.
        assertEquals(1, ExtraUtils.getLauncherDays(app));
        int now = (int) (System.currentTimeMillis() / 1000);
        // The time is stored in whole seconds; 3 days back yields 4, so the count includes the
        // current day (days passed plus one).
        SharedPreferencesUtil.getInstance().setInt(app, "user_firstPlayTime", now - 3 * 24 * 3600);
        assertEquals(4, ExtraUtils.getLauncherDays(app));
    }

    @Test
    public void intervalDaysCrossYearEnds() {
        // Dates 2 days apart give 2; the reversed pair gives 1, so order does not matter;
        // 2023-12-31 to 2025-01-01 spans leap year 2024 (366 days) plus 1 day, giving 367; an hour
        // later on the same day gives 0.
        assertEquals(2, ExtraUtils.getIntervalDay(shanghaiNoon(2023, 12, 31), shanghaiNoon(2024, 1, 2)));
        assertEquals(1, ExtraUtils.getIntervalDay(shanghaiNoon(2025, 1, 1), shanghaiNoon(2024, 12, 31)));
        assertEquals(367, ExtraUtils.getIntervalDay(shanghaiNoon(2023, 12, 31), shanghaiNoon(2025, 1, 1)));
        assertEquals(0, ExtraUtils.getIntervalDay(shanghaiNoon(2024, 6, 1), shanghaiNoon(2024, 6, 1) + 3600_000));
    }

    @Test
    public void localeTimeZoneAndInstallVersion() {
        // The expected form is language and country joined by a hyphen.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ja-JP", ExtraUtils.getLocaleLanguageString(app));
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        assertEquals("JST", ExtraUtils.getOsTimeZone(app));

        // With nothing stored, the app's current version name "1.0" is expected; a stored value
        // then takes its place.
        assertEquals("1.0", ExtraUtils.getInstallVersionName(app));
        SharedPreferencesUtil.getInstance().setString(app, "NDS_APP_INSTALL_VERSION", "0.9");
        assertEquals("0.9", ExtraUtils.getInstallVersionName(app));
    }

    @Test
    public void sizesAreFormattedInTheLargestFittingUnit() {
        // Values under 1024 keep one decimal and the unit "Byte"; larger ones divide by 1024 per
        // step with two decimals, so 1536 gives 1.50KB.
        assertEquals("512.0Byte", DevicesUtils.getFormatSize(512));
        assertEquals("1.50KB", DevicesUtils.getFormatSize(1536));
        assertEquals("2.00MB", DevicesUtils.getFormatSize(2 * 1024 * 1024));
        assertEquals("3.00GB", DevicesUtils.getFormatSize(3.0 * DevicesUtils.MEMORY_G));
        // Past 1024 GB the next unit applies: 2048 GB gives 2.00TB.
        assertEquals("2.00TB", DevicesUtils.getFormatSize(2048.0 * DevicesUtils.MEMORY_G));
        // 2048 comes out as 2.00MB, so this method's input is counted in kilobytes.
        assertEquals("2.00MB", DevicesUtils.getFormatSizeM(2048));
    }

    /** A device answers the process memory query, which Robolectric leaves unanswered. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One entry per pid, in the same order, each with the zeroed fields of a new
            // MemoryInfo.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
            }
            return infos;
        }
    }

    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void memoryChecksReadTheActivityManager() {
        // Installs the custom shadow for this test only, so process memory queries get an answer.
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 3 * DevicesUtils.MEMORY_G;
        memoryInfo.lowMemory = true;
        // The shadow's getMemoryInfo then fills callers' MemoryInfo with these totals and the
        // low-memory flag.
        shadowOf(activityManager).setMemoryInfo(memoryInfo);

        assertEquals(3 * DevicesUtils.MEMORY_G, DevicesUtils.getTotalMemory(app));
        // With exactly 3 GB total, a 3 GB line counts as under it and a 2 GB line does not.
        assertTrue(DevicesUtils.isUnderLineMemoryDevice(app, 3));
        assertFalse(DevicesUtils.isUnderLineMemoryDevice(app, 2));
        assertTrue(DevicesUtils.sysLowMemory(app));
    }
}
