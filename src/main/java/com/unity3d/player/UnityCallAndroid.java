/*
 * Static helpers that Unity code calls to read device, locale, network and app details and to
 * vibrate, using the application from Utils.getApp(). Each method stands alone; the only shared
 * state is a lazily created Vibrator and a flag that CanInitAds reads. Failures inside GetAppName,
 * GetProvider and GetMacAddress are caught and turn into null.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class UnityCallAndroid
{
    /**
     * Flag returned by CanInitAds; nothing in this class assigns it, so it stays false unless
     * other code sets it.
     */
    public static  boolean _canInitAds = false;  
    /**
     * Created on the first DoVibrator call and reused afterward.
     */
    private static Vibrator vibrator;
    /**
     * With a current activity, vibration runs on that activity's UI thread after a hasVibrator
     * check. Without one, it vibrates on the calling thread with no such check.
     */
    public static void DoVibrator(final int milliseconds)
    {
        if (vibrator == null)
        {
            vibrator = (Vibrator) Utils.getApp().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (CustomUnityPlayerActivity.currentActivity != null)
        {
            CustomUnityPlayerActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (vibrator.hasVibrator())
                    {
                        vibrator.vibrate(milliseconds);
                    }
                }
            });
        } else
        {
            vibrator.vibrate(milliseconds);
        }
    }
    /**
     * Returns "wifi" or "mobile" for a connected network of that type, and "notReachable" when
     * nothing is connected. It returns an empty string for other connected types or when there is
     * no application.
     */
    public static String GetNetwork()
    {
        String state = "";
        if (Utils.getApp() != null)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            //判断网络连接
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    //"wifi connected"
                    state = "wifi";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    //"mobile connected"
                    state = "mobile";
                }
            } else {
                //"net off"
                state = "notReachable";
            }

        }
        return state;
    }
    
   
    /**
     * Country of the JVM default locale, which can differ from the resource configuration locale
     * that GetCountry reads.
     */
    public static String GetState()
    {
        return Locale.getDefault().getCountry();
    }
    public static int GetAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }
   
    public static String getDBTDeviceID()
    {
        return DeviceUtils.getUniqueDeviceId();
    }
   
    public static String GetAppName()
    {
        try
        {
            PackageManager packageManager = Utils.getApp().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(Utils.getApp().getPackageName(), 0);
            // labelRes is 0 when the label is a literal string rather than a resource; getString
            // then throws and the catch returns null.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return Utils.getApp().getResources().getString(labelRes);
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    public static boolean CanInitAds() { return _canInitAds; }
   
    public static String GetPhoneBrand()
    {
        return Build.BRAND;
    }

    public static String GetPhoneModel()
    {
        return Build.MODEL;
    }

    public static String GetBuildVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String GetDeviceManu()
    {
        return Build.PRODUCT;
    }

    public static int GetWidth()
    {
        return Utils.getApp().getResources().getDisplayMetrics().widthPixels;
    }

    public static int GetHeight()
    {

        return Utils.getApp().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns null when the telephony service is missing or the lookup throws; otherwise it
     * returns the operator name, which may be empty.
     */
    public static String GetProvider() {
        String providerName = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            if ( telephonyManager != null ) {
                providerName = telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
        }
        return providerName;
    }

    /**
     * Reads the primary locale of the app resources' configuration, the same source GetLanguage
     * uses.
     */
    public static String GetCountry()
    {
        return Utils.getApp().getResources().getConfiguration().locale.getCountry();
    }

    public static String GetLanguage()
    {
        return Utils.getApp().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Formats the supported ABI list as bracketed text, for example "[arm64-v8a, armeabi-v7a]".
     */
    public static String GetDeviceBoard()
    {
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }
    
    /**
     * Looks only at the interface named wlan0, in any case, and returns its hardware address as
     * colon-separated uppercase hex. It returns null when that interface is absent, has no
     * address, or the lookup throws.
     */
    public static String GetMacAddress(){
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : all) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder macAddress = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two hex digits and a colon, so bytes 0x0A and 0xFF give
                    // "0A:FF:"; the trailing colon is then removed, giving "0A:FF".
                    macAddress.append(String.format("%02X:",b));
                }

                if (macAddress.length() > 0) {
                    macAddress.deleteCharAt(macAddress.length() - 1);
                }
                return macAddress.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
    /**
     * Tablet, emulator and root checks are delegated to DeviceUtils unchanged.
     */
    public static boolean IsTablet(){
        return DeviceUtils.isTablet();
    }
    public static boolean IsEmulator(){
        return DeviceUtils.isEmulator();
    }
    public static boolean IsDeviceRooted(){
        return DeviceUtils.isDeviceRooted();
    }
}
