package com.unity3d.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's Unity side: starts the launcher activity under Robolectric and makes the calls
 * the game's C# scripts make, printing what each returns. Not a test; run it with
 * mvn -B test -Dtest=UnitySideExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySideExample {

    private static void print(String call, Object value) {
        System.out.println("[unity] " + call + " -> " + value);
    }

    @Test
    public void play() throws Exception {
        Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();

        // Device helpers (UnityCallAndroid)
        UnityCallAndroid.DoVibrator(200);
        print("DoVibrator(200)", "done");
        print("GetNetwork", UnityCallAndroid.GetNetwork());
        print("GetAppName", UnityCallAndroid.GetAppName());
        print("GetCountry", UnityCallAndroid.GetCountry());
        print("GetLanguage", UnityCallAndroid.GetLanguage());
        print("GetState", UnityCallAndroid.GetState());
        print("GetWidth", UnityCallAndroid.GetWidth());
        print("GetHeight", UnityCallAndroid.GetHeight());
        print("GetAndroidVersion", UnityCallAndroid.GetAndroidVersion());
        print("GetPhoneBrand", UnityCallAndroid.GetPhoneBrand());
        print("GetPhoneModel", UnityCallAndroid.GetPhoneModel());
        print("GetBuildVersion", UnityCallAndroid.GetBuildVersion());
        print("GetDeviceManu", UnityCallAndroid.GetDeviceManu());
        print("GetDeviceBoard", UnityCallAndroid.GetDeviceBoard());
        print("GetProvider", UnityCallAndroid.GetProvider());
        print("GetMacAddress", UnityCallAndroid.GetMacAddress());
        print("getDBTDeviceID", UnityCallAndroid.getDBTDeviceID());
        print("IsTablet", UnityCallAndroid.IsTablet());
        print("IsEmulator", UnityCallAndroid.IsEmulator());
        print("IsDeviceRooted", UnityCallAndroid.IsDeviceRooted());
        print("CanInitAds", UnityCallAndroid.CanInitAds());
    }
}
