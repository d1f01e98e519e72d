/*
 * Static helpers for value conversion, device and app identity, install age, locale and time zone.
 * Several values are cached in static fields or kept in shared preferences, so repeat calls give
 * the same answer: the device id, the first-seen version name and the first launch time.
 * getDeviceId builds on getAndroidId, getInstallVersionName on getVersionNameOrg, and
 * getLauncherDays on getIntervalDay, which counts calendar days in GMT+8.
 */
package com.weltaria.common.standalone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;

import com.weltaria.common.SharedPreferencesUtil;
import com.weltaria.common.newstatistic.utils.TypeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ExtraUtils {

    private static String mCachedAndroidId;
    private static String mDeviceid = "";
    private static String versionName = "";
    private static String versionNameOrg = "";
    private static long userInstallTimeS;

    /**
     * Treats null, "" and "null" as 0. Strings go through Integer.parseInt, so "12" gives 12 but
     * "1.5" throws NumberFormatException. Numbers are truncated, so 3.9 gives 3.
     */
    public static int ObjectToInt(Object value)
    {
        int i = 0;
        if (value == null) {
            i = 0;
        } else if ("".equals(value)) {
            i = 0;
        } else if ("null".equals(value)) {
            i = 0;
        } else if ((value instanceof String)) {
            i = Integer.parseInt((String) value);
        } else if ((value instanceof Number)) {
            i = ((Number) value).intValue();
        } else {
            i = Integer.parseInt(value.toString());
        }
        return i;
    }

    /**
     * Same conversion, but returns defaultValue instead of throwing: ("abc", 5) gives 5, and so
     * does (null, 5).
     */
    public static int ObjectToIntDef(Object value, int defaultValue) {
        int i;
        if (value == null) {
            i = defaultValue;
        } else {
            try {
                if ("".equals(value)) {
                    return defaultValue;
                }
                if ("null".equals(value)) {
                    return defaultValue;
                }
                i = ObjectToInt(value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return i;
    }

    /**
     * null stays null and strings are returned as they are. A Date goes through TypeUtil's
     * formatter, and anything else uses toString.
     */
    public static String ObjectToString(Object value)
    {
        String str = null;
        if (value == null) {
            str = null;
        } else if ((value instanceof String)) {
            str = (String) value;
        } else {
            if ((value instanceof Date)) {
                return TypeUtil.DateTimeConverter.DateTimeToStr((Date) value);
            }
            str = value.toString();
        }
        return str;
    }

    /**
     * Formats the instant in the given zone with the given SimpleDateFormat pattern. Any
     * exception, such as an invalid pattern, is caught and yields an empty string.
     */
    public static String date2TimeStamp(long timeMillis, String format, TimeZone timeZone){
        try{
            Date date = new Date(timeMillis);
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(timeZone);
            return sdf.format(date);
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uncached lookup. It returns empty only when the lookup throws, and returns null when the
     * setting is absent.
     */
    public static String getAndroidID(Context context)
    {
        String str = "";
        try {
            str = Settings.Secure.getString(context.getContentResolver(), "android_id");
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String getAndroidId(Context context) {
        // An empty value counts as not cached, so a device with no id queries the setting on every
        // call. A null result is stored as empty.
        if (TextUtils.isEmpty(mCachedAndroidId)) {
            String androidId = "";
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            } catch (Exception e) {
                androidId = "";
            }
            if (null != androidId) {
                mCachedAndroidId = androidId;
            } else {
                mCachedAndroidId = "";
            }
        }
        return mCachedAndroidId;
    }

    public static String getAppPkgName(Context context)
    {
        return context.getApplicationInfo().packageName;
    }

    public static String getDeviceId(Context context)
    {
        // A previously stored id wins, so once saved the id stays the same across calls and
        // restarts. mDeviceid only mirrors the returned value.
        String devId = SharedPreferencesUtil.getInstance().getString(context, "NDS_DBT_DEVICE_ID", "");
        if (!TextUtils.isEmpty(devId)) {
            mDeviceid = devId;
            return devId;
        }
        String android_id = getAndroidId(context);
        if (android_id != null) {
            try {
                // One specific Android id value is excluded from hashing and leads to a random
                // UUID instead.
                if (!"9774d56d682e549c".equals(android_id)) {
                    // A name-based UUID built from the Android id's UTF-8 bytes, so the same
                    // Android id always maps to the same device id.
                    devId = UUID.nameUUIDFromBytes(android_id.getBytes("UTF-8")).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(devId)) {
            // Fallback when the Android id is empty, excluded or fails to hash. This random id
            // stays stable only because it is saved below.
            devId = UUID.randomUUID().toString();
        }
        mDeviceid = devId;
        SharedPreferencesUtil.getInstance().setString(context, "NDS_DBT_DEVICE_ID", devId);
        return devId;
    }

    /**
     * Returns the package manager's first install time in milliseconds, or 0 when the lookup
     * throws.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            long time = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .firstInstallTime;
            if ((String.valueOf(time).length() > "1586346885710".length()) ||
                    time <= 0) {
                new Throwable("获取获取首次安装时间异常：" + time);
            }
            return time;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getInstallVersionName(Context context) {
        // Stores the version name seen on the first call and returns it afterwards, so after an
        // update this still gives the earlier version. If that name is empty, nothing lasting is
        // stored and the next call tries again.
        String versionName =
                SharedPreferencesUtil.getInstance().getString(context, "NDS_APP_INSTALL_VERSION", "");
        if (TextUtils.isEmpty(versionName)) {
            ExtraUtils.versionName = getVersionNameOrg(context);
            SharedPreferencesUtil.getInstance().setString(context, "NDS_APP_INSTALL_VERSION", ExtraUtils.versionName);
        } else {
            ExtraUtils.versionName = versionName;
        }
        return ExtraUtils.versionName;
    }

    /**
     * 获取两个时间相隔天数
     *
     * @param first 其中一个时间
     * @param last  另一个时间
     */
    public static int getIntervalDay(long first, long last) {
        // The two times are ordered first, so the result is never negative and the order of the
        // arguments does not matter.
        long day2 = 0;
        long day1 = 0;
        if (first > last) {
            day2 = first;
            day1 = last;
        } else {
            day2 = last;
            day1 = first;
        }

        Date date1 = new Date(day1);
        Date date2 = new Date(day2);
        // Days are counted as calendar dates in GMT+8, not as 24-hour spans. 23:00 and 01:00 the
        // next day there are 1 day apart, while 00:10 and 23:50 on the same day are 0 apart.
        TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
        Locale locale = Locale.CHINA;
        Calendar c1 = Calendar.getInstance(timeZone, locale);
        c1.setTime(date2);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), locale);
        cal.setTime(date1);
        int dayOfYear1 = cal.get(Calendar.DAY_OF_YEAR);
        int dayOfYear2 = c1.get(Calendar.DAY_OF_YEAR);
        int year1 = cal.get(Calendar.YEAR);
        int year2 = c1.get(Calendar.YEAR);
        if (year1 != year2) //不同年
        {
            int timeDistance = 0;
            // Across years, each whole year from year1 up to year2 adds its length, then the
            // day-of-year difference is added. The last day of a 365-day year (day 365) to the
            // first day of the next year (day 1) gives 365 + (1 - 365) = 1.
            for (int i = year1; i < year2; i++) {
                // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400.
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) //闰年
                {
                    timeDistance += 366;
                } else //不是闰年
                {
                    timeDistance += 365;
                }
            }

            return timeDistance + (dayOfYear2 - dayOfYear1);
        } else //同一年
        {
            System.out.println("判断day2 - day1 : " + (dayOfYear2 - dayOfYear1));
            return dayOfYear2 - dayOfYear1;
        }
    }

    public static int getLauncherDays(Context context) {
        long userInstallTimeMs;
        // The first launch time is kept in seconds as an int under "user_firstPlayTime". 0 means
        // not yet recorded, so the first call stores the current time.
        long userInstallTimes = SharedPreferencesUtil.getInstance().getInt(context, "user_firstPlayTime", 0);
        if (userInstallTimes == 0L) {
            long curTime = System.currentTimeMillis() / 1000L;
            SharedPreferencesUtil.getInstance().setInt(context, "user_firstPlayTime", (int)curTime);
            userInstallTimes = curTime;
        }
        // Converted back to milliseconds for getIntervalDay. userInstallTimeS keeps this
        // millisecond value.
        userInstallTimeMs = userInstallTimes * 1000L;
        userInstallTimeS = userInstallTimeMs;

        long nowTime = System.currentTimeMillis();
        if (userInstallTimeMs == 0L) {
            return 1;
        } else if (userInstallTimeMs > 0L) {
            // Adding 1 makes the launch day itself day 1, so a time recorded on the previous GMT+8
            // date gives 2.
            return getIntervalDay(userInstallTimeMs, nowTime) + 1;
        }
        return 0;
    }

    public static Locale getLocale(Context context) {
        // On API 24 and up, the first entry of the default LocaleList is used. The context is not
        // used.
        if (Build.VERSION.SDK_INT >= 24) {
            return LocaleList.getDefault().get(0);
        } else {
            return Locale.getDefault();
        }
    }

    public static String getLocaleLanguageString(Context context) {
        return getLocale(context).toLanguageTag();
    }

    public static String getOsTimeZone(Context context) {
        TimeZone tz = TimeZone.getDefault();
        // Short standard-time name of the default zone, ignoring daylight saving.
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    public static float getTimeZoneOffset() {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        // Raw offset in hours as a float, without daylight saving: +05:30 gives 330 minutes / 60 =
        // 5.5.
        return TimeUnit.MINUTES.convert(defaultTimeZone.getRawOffset(), TimeUnit.MILLISECONDS) / 60.0f;
    }

    public static String getVersionNameOrg(Context context) {
        // Cached for the process once non-empty. A failed lookup leaves it empty, so the next call
        // tries again.
        if (TextUtils.isEmpty(versionNameOrg)) {
            PackageManager pm = context.getPackageManager();
            String versionName = "";
            try {
                versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionNameOrg = versionName;
        }
        return versionNameOrg;
    }
}
