/*
 * Holds per-Context statistics settings, read once from the application's manifest meta-data. It
 * also keeps a stored timestamp per app ID that decides whether retained data has aged out.
 * getInstance caches one instance per Context under a lock, and the constructor falls back to
 * defaults (15 days, 2000 ms, 32 MB) when a key is missing or not positive. The timestamp lives in
 * a private preferences file that is opened on the first read or write. isRetentionExpired seeds
 * the timestamp on first use, and updateSwipeTime moves it to now.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.weltaria.common.newstatistic.utils.NDLog;

import java.util.HashMap;
import java.util.Map;

class NDContextConfig
{
    private String mainProcessName;
    private int retentionDays;
    private int minDatabaseLimit;
    private boolean enableQuitSafely;
    private SharedPreferences prefs;
    private int quitSafelyTimeout;

    /**
     * Keyed by the Context object itself, so distinct Context instances of one app each get their
     * own config.
     */
    private static final Map instances = new HashMap();

    static NDContextConfig getInstance(final Context context)
    {
        NDContextConfig instance;
        synchronized (instances)
        {
            instance = (NDContextConfig) instances.get(context);
            if (instance == null)
            {
                instance = new NDContextConfig(context);
                instances.put(context, instance);
            }
        }
        return instance;
    }

    private NDContextConfig(final Context context)
    {
        // Meta-data is read for the app's own package; if the lookup fails, the bundle stays null
        // and every setting takes its default.
        final String resourcePackageName = context.getApplicationContext().getPackageName();

        Bundle configBundle = null;
        try
        {
            final ApplicationInfo appInfo = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(resourcePackageName, PackageManager.GET_META_DATA);
            configBundle = appInfo.metaData;
        } catch (final PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        if (configBundle == null)
        {
            configBundle = new Bundle();
        }

        this.mainProcessName = configBundle.getString("com.dbt.common.NDStatistics.MainProcessName");
        this.retentionDays = configBundle.getInt("com.dbt.common.NDStatistics.RetentionDays", 15);
        // A zero or negative manifest value is replaced by the default; the same is done for the
        // timeout and the database limit, so their getters never see a non-positive setting.
        this.retentionDays = retentionDays > 0 ? retentionDays : 15;
        this.enableQuitSafely = configBundle.getBoolean("com.dbt.common.NDStatistics.EnableQuitSafely", false);
        this.quitSafelyTimeout = configBundle.getInt("com.dbt.common.NDStatistics.QuitSafelyTimeout", 2000);
        this.quitSafelyTimeout = quitSafelyTimeout > 0 ? quitSafelyTimeout : 2000;
        this.minDatabaseLimit = configBundle.getInt("com.dbt.common.NDStatistics.MinimumDatabaseLimit", 32);
        this.minDatabaseLimit = minDatabaseLimit > 0 ? minDatabaseLimit : 32;

        // Logging is changed only when the key is present, so an absent key leaves NDLog's current
        // setting as it is.
        if (configBundle.containsKey("com.dbt.common.NDStatistics.EnableTrackLogging")) {
            NDLog.setEnableLog(configBundle.getBoolean("com.dbt.common.NDStatistics.EnableTrackLogging", false));
        }
    }

    private long readSwipeTimeLimit(final Context context, final String appID)
    {
        // Opened lazily on first use; writeSwipeTimeLimit uses the same file name and key prefix.
        if (prefs == null) {
            prefs = context.getSharedPreferences("NSStatistics_NDContextConfig", Context.MODE_PRIVATE);
        }

        // Returns 0 when no time has been stored yet for this app ID.
        return prefs.getLong("Swipe_Time_Limit_KEY" + appID, 0);
    }

    private void writeSwipeTimeLimit(final String appID, final long swipeTimeLimit, final Context context)
    {
        if (prefs == null) {
            prefs = context.getSharedPreferences("NSStatistics_NDContextConfig", Context.MODE_PRIVATE);
        }

        prefs.edit().putLong("Swipe_Time_Limit_KEY" + appID, swipeTimeLimit).apply();
    }

    long getRetentionMillis()
    {
        // The long literal keeps the product in 64 bits: 15 days gives 1,296,000,000 ms, while 30
        // days (2,592,000,000) would not fit in an int.
        return 1000l * 60 * 60 * 24 * retentionDays;
    }

    String getMainProcessName()
    {
        return this.mainProcessName;
    }

    int getMinDatabaseLimitBytes()
    {
        // Converts megabytes to bytes; the default 32 gives 33,554,432.
        return minDatabaseLimit * 1024 * 1024;
    }

    int getQuitSafelyTimeout()
    {
        return quitSafelyTimeout;
    }

    public boolean isRetentionExpired(final Context context, final String appID)
    {
        final long swipeTimeLimit = readSwipeTimeLimit(context, appID);

        final long now = System.currentTimeMillis();

        // A missing stamp (0) or a stamp later than the current time is reset to now and reported
        // as not expired.
        if (swipeTimeLimit == 0 || swipeTimeLimit > now)
        {
            writeSwipeTimeLimit(appID, now, context);
            return false;
        } else {
            // Expired once the stamp is older than the retention window; with 15 days, a stamp 16
            // days old returns true.
            return now - getRetentionMillis() > swipeTimeLimit;
        }
    }

    boolean isQuitSafelyEnabled()
    {
        return this.enableQuitSafely;
    }

    public void updateSwipeTime(final Context context, final String appID)
    {
        // Restarts the retention window from now for this app ID.
        writeSwipeTimeLimit(appID, System.currentTimeMillis(), context);
    }
}
