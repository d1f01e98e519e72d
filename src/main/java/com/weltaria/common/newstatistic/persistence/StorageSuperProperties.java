/*
 * Caches the properties after the first get, loaded from the JSON text stored under
 * superProperties; put replaces both the cache and the stored text. Both methods lock the
 * instance, so a load and a put cannot interleave.
 */
package com.weltaria.common.newstatistic.persistence;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.concurrent.Future;

/**
 * The user-defined properties, stored as their JSON text; an empty object until set.
 */
public class StorageSuperProperties {
    private static final String KEY = "superProperties";
    private final Future<SharedPreferences> prefsFuture;
    private JSONObject properties;

    public StorageSuperProperties(Future<SharedPreferences> prefsFuture) {
        this.prefsFuture = prefsFuture;
    }

    public synchronized JSONObject get() {
        if (properties == null) {
            try {
                // Unreadable text or a failed load gives an empty object that stays cached; the
                // load is not retried.
                properties = new JSONObject(prefsFuture.get().getString(KEY, "{}"));
            } catch (Exception e) {
                e.printStackTrace();
                properties = new JSONObject();
            }
        }
        // Returns the cached object itself, so a caller's edits change the cache but not the
        // stored text until put.
        return properties;
    }

    public synchronized void put(JSONObject value) {
        // The cache changes before the write, so after a failed write memory and storage differ
        // until the next put.
        properties = value;
        try {
            prefsFuture.get().edit().putString(KEY, value.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
