/*
 * Reads the boolean under enableFlag from preferences supplied through a Future, blocking in get()
 * until they are loaded.
 */
package com.weltaria.common.newstatistic.persistence;

import android.content.SharedPreferences;

import java.util.concurrent.Future;

/**
 * Whether user-info reporting is enabled; enabled until something stores false.
 */
public class StorageEnableFlag {
    private static final String KEY = "enableFlag";
    private final Future<SharedPreferences> prefsFuture;

    public StorageEnableFlag(Future<SharedPreferences> prefsFuture) {
        this.prefsFuture = prefsFuture;
    }

    public Boolean get() {
        try {
            return prefsFuture.get().getBoolean(KEY, true);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed or interrupted load counts as enabled, the same as a missing key.
            return true;
        }
    }
}
