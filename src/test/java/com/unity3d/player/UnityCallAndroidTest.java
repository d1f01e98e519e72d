/*
 * Checks the static entry points the game calls on UnityCallAndroid, and NetworkManager's network
 * checks, with device state arranged through Robolectric shadows. Each test starts from an
 * application initialized for utilcode and a CustomUnityPlayerActivity that has been set up, so
 * calls that go through the current activity find one. Locale, screen qualifiers, build fields and
 * network capabilities are set just before the call that reads them.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.Utils;
import com.weltaria.common.utils.NetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UnityCallAndroidTest {
    private Application app;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        // In the game's merged manifest, utilcodex's own provider does this at each start.
        Utils.init(app);
        // Setting the activity up makes it the current activity, which the vibration test relies
        // on.
        Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
    }

    @Test
    public void vibratesOnTheActivityUiThreadOrDirectly() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Called from a thread other than the main one, the vibration is posted to the activity's
        // UI thread, so nothing vibrates until the main looper is idled.
        Thread gameThread = new Thread(() -> UnityCallAndroid.DoVibrator(300));
        gameThread.start();
        gameThread.join();
        assertFalse(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // With no current activity the call vibrates directly, and even with hasVibrator false the
        // 150 ms request reaches the vibrator.
        CustomUnityPlayerActivity.currentActivity = null;
        shadowOf(vibrator).setHasVibrator(false);
        UnityCallAndroid.DoVibrator(150);
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void networkStateFollowsTheActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi maps to "wifi", mobile to "mobile", and a disconnected network to "notReachable"
        // whatever its type.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", UnityCallAndroid.GetNetwork());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("mobile", UnityCallAndroid.GetNetwork());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("notReachable", UnityCallAndroid.GetNetwork());
    }

    @Test
    public void networkManagerChecksTransportsAndCachesValidationForOneSecond() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validatedWifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(validatedWifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(validatedWifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network, the one NetworkManager checks.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), validatedWifi);
        NetworkManager network = NetworkManager.getInstance();
        assertTrue(network.isConnect(app));
        assertTrue(network.isConnectingNet(app));
        assertTrue(network.isConnectByValidated(app));

        NetworkCapabilities bluetooth = ShadowNetworkCapabilities.newInstance();
        shadowOf(bluetooth).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        // Bluetooth as the only transport makes isConnect false, but isConnectByValidated keeps
        // its answer from under a second ago until the one-second sleep expires it.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), bluetooth);
        assertFalse(network.isConnect(app));
        assertTrue("cached within a second", network.isConnectByValidated(app));
        Thread.sleep(1000);
        assertFalse(network.isConnectByValidated(app));
    }

    @Test
    public void deviceAndAppInfo() {
        assertEquals("Weltaria", UnityCallAndroid.GetAppName());

        // xhdpi is a density of 2, so 400dp by 700dp gives 800 by 1400 pixels; region and language
        // come from the same qualifier string.
        RuntimeEnvironment.setQualifiers("fr-rCA-w400dp-h700dp-xhdpi");
        assertEquals("CA", UnityCallAndroid.GetCountry());
        assertEquals("fr", UnityCallAndroid.GetLanguage());
        assertEquals(800, UnityCallAndroid.GetWidth());
        assertEquals(1400, UnityCallAndroid.GetHeight());

        ShadowBuild.setBrand("Weltaria");
        ShadowBuild.setModel("W-1");
        ShadowBuild.setProduct("w1_eea");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        assertEquals("Weltaria", UnityCallAndroid.GetPhoneBrand());
        assertEquals("W-1", UnityCallAndroid.GetPhoneModel());
        // GetDeviceManu reports the product field, and GetDeviceBoard the supported ABIs as a
        // bracketed list.
        assertEquals("w1_eea", UnityCallAndroid.GetDeviceManu());
        assertEquals("15", UnityCallAndroid.GetBuildVersion());
        assertEquals("[arm64-v8a, armeabi-v7a]", UnityCallAndroid.GetDeviceBoard());
        assertEquals(Build.VERSION.SDK_INT, UnityCallAndroid.GetAndroidVersion());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        assertEquals("Carrier", UnityCallAndroid.GetProvider());
        // The MAC address may be null here; when present it is six upper-case hex pairs joined by
        // colons.
        String mac = UnityCallAndroid.GetMacAddress();
        assertTrue(mac == null || mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));

        // The device ID is non-empty and is the same on a second call.
        String deviceId = UnityCallAndroid.getDBTDeviceID();
        assertNotEquals("", deviceId);
        assertEquals(deviceId, UnityCallAndroid.getDBTDeviceID());
        // A 400dp-wide screen is not a tablet and the test environment counts as an emulator;
        // IsDeviceRooted is only called, to show it completes.
        assertFalse(UnityCallAndroid.IsTablet());
        assertTrue(UnityCallAndroid.IsEmulator());
        UnityCallAndroid.IsDeviceRooted();

        // CanInitAds follows the static _canInitAds flag, which is false until set.
        assertFalse(UnityCallAndroid.CanInitAds());
        UnityCallAndroid._canInitAds = true;
        assertTrue(UnityCallAndroid.CanInitAds());
    }

    @Test
    public void stateFollowsTheDefaultLocale() {
        // GetState takes the country of the default locale, here DE.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        assertEquals("DE", UnityCallAndroid.GetState());
    }
}
