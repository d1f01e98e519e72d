package com.weltaria.common.newstatistic.utils;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class PropertyUtils {
    private static final String TAG = "NDStatistic.PropertyUtils";

    /**
     * False when a key is empty or a value is not a string, number, boolean, JSON object or JSON
     * array, the types the server takes.
     */
    public static boolean checkProperty(JSONObject properties) {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (TextUtils.isEmpty(key)) {
                NDLog.w(TAG, "Property key must not be empty.");
                return false;
            }
            Object value = properties.opt(key);
            if (!(value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray)) {
                NDLog.w(TAG, "Property value of " + key + " has an unsupported type: " + value);
                return false;
            }
        }
        return true;
    }
}
