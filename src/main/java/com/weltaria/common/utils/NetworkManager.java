/*
 * Process-wide singleton that tells whether the device has a usable network, using
 * ConnectivityManager capabilities, which need API 23 for getActiveNetwork. isConnect accepts an
 * active network on Wi-Fi, Ethernet, cellular or VPN transport. isConnectByValidated instead looks
 * for the validated marker and allows at most one real query per second, keeping the answer and
 * its time in instance fields shared by every caller. A missing active network or any exception
 * yields false.
 */
package com.weltaria.common.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

public class NetworkManager {

    /**
     * Monitor for double-checked locking; mInstance is volatile so other threads see the
     * constructed object.
     */
    private static Object lock = new Object();
    private static volatile NetworkManager mInstance;
    /**
     * Starts true, but lastCheckTimeStamp starts at 0, so the first isConnectByValidated call
     * always queries for real.
     */
    private boolean isConnected = true;

    public static NetworkManager getInstance() {
        if (mInstance == null) {
            synchronized (lock) {
                if (mInstance == null) {
                    mInstance = new NetworkManager();
                }
            }
        }
        return mInstance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean isConnect(Context ctx) {
        // 获取手机所有连接管理对象（包括对wi-fi,TD-SCDMA网络等连接的管理）
        try {
            ConnectivityManager manager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(
                    manager.getActiveNetwork());
            // Null capabilities mean there is no active network, so the call falls through to
            // false.
            if (networkCapabilities != null) {
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    // 提供网络有效性判断
    static final int INTERVAL_THRESHOLD = 1000;
    private long lastCheckTimeStamp = 0;
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isConnectByValidated(Context ctx) {
        // 如果距离上次使用未超过1秒，使用上次的值，避免多次空转消耗资源
        long now = System.currentTimeMillis();
        // For example, a check at 5000 ms followed by one at 5600 ms returns the cached value,
        // while a call at 6000 ms queries again.
        if (now - lastCheckTimeStamp < INTERVAL_THRESHOLD) {
            return isConnected;
        }
        // Set before the query, so a failed query still starts a new one-second window, and the
        // cached false is returned during it.
        lastCheckTimeStamp = now;

        // 获取手机所有连接管理对象（包括对wi-fi,TD-SCDMA网络等连接的管理）
        try {
            ConnectivityManager manager = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(
                    manager.getActiveNetwork());
            if (networkCapabilities != null) {
                // Matches the text "VALIDATED" in the capabilities' string form rather than
                // calling a capability accessor.
                isConnected = networkCapabilities.toString().contains("VALIDATED");
                return isConnected;
            }
        } catch (Exception e) {

        }

        // Reached when capabilities are null or the query threw; caches false for the next second.
        isConnected = false;
        return false;
    }

    /**
     * Same result as isConnect, with no throttling or caching.
     */
    public boolean isConnectingNet(Context context) {
        return isConnect(context);
    }
}
