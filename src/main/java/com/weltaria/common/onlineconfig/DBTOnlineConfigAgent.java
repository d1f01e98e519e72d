package com.weltaria.common.onlineconfig;

/**
 * Online configuration. Nothing in this program fetches it, so no server time is known.
 */
public class DBTOnlineConfigAgent {

    /**
     * The server time in milliseconds, or 0 while none is known; callers then use the device
     * clock.
     */
    public static long getDynamicServerTime() {
        return 0;
    }
}
