/*
 * Builds one process-wide instance from the application context. The device values (OS version,
 * carrier, manufacturer, brand and model) are read once in the constructor into a map. The app
 * version and the network type are looked up again on each call.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.weltaria.common.standalone.ExtraUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The device and app values the statistics send.
 */
public class SystemInformation {
    private static SystemInformation instance;
    private final Context context;
    /**
     * getDeviceInfo returns this map itself, so a change made by one caller is seen by every later
     * reader.
     */
    private final Map<String, Object> deviceInfo = new HashMap<>();

    /**
     * Only the first context matters; later arguments are ignored.
     */
    public static synchronized SystemInformation getInstance(Context context) {
        if (instance == null) {
            instance = new SystemInformation(context.getApplicationContext());
        }
        return instance;
    }

    private SystemInformation(Context context) {
        this.context = context;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceInfo.put("_os_ver", Build.VERSION.RELEASE);
        // An empty carrier is stored when no telephony service is available.
        deviceInfo.put("_carrier", telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "");
        deviceInfo.put("_mfr", Build.MANUFACTURER);
        deviceInfo.put("_brand", Build.BRAND);
        deviceInfo.put("_dev_model", Build.MODEL);
    }

    public String getAppVersionName() {
        return ExtraUtils.getVersionNameOrg(context);
    }

    public Map<String, Object> getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * The active network's type name, such as "WIFI" or "MOBILE"; "NULL" while not connected.
     */
    public String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is present but not connected also gives "NULL".
        return info != null && info.isConnected() ? info.getTypeName() : "NULL";
    }
}
