/*
 * Holds one process-wide event-settings object, created on the first getInstance call.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;

/**
 * Event settings of the statistics SDK.
 */
public class NDConfig {
    private static NDConfig instance;
    /**
     * Volatile so a change made on one thread is seen by others.
     */
    private volatile boolean eventAppVersionFilter = true;

    public static synchronized NDConfig getInstance(Context context) {
        if (instance == null) {
            instance = new NDConfig();
        }
        return instance;
    }

    public void setEventAppVersionFilter(boolean filter) {
        eventAppVersionFilter = filter;
    }
}
