/*
 * Bundles a context and app id for one user-info instance. The mode is fixed at NORMAL, so
 * isDebugMode always returns false.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;

import java.util.TimeZone;

/**
 * The settings of one user-info instance: its context and app id.
 */
class NDUserInfoConfig {
    enum ModeEnum { NORMAL, DEBUG }

    final Context context;
    final String appId;
    private final ModeEnum mode = ModeEnum.NORMAL;

    NDUserInfoConfig(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    ModeEnum getMode() {
        return mode;
    }

    TimeZone getTimeZone() {
        // Read on each call, so a later change of the default zone is picked up.
        return TimeZone.getDefault();
    }

    boolean isDebugMode() {
        return mode == ModeEnum.DEBUG;
    }
}
