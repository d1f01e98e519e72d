/*
 * Starts the launcher activity under Robolectric, then runs four groups of calls in a fixed order
 * and prints each result: device helpers, statistics, payment and asset packs. Statistics and pay
 * requests go to the server from Hosts.server(). Each asynchronous group ends with Hosts.until
 * polling a condition, so the next group starts only after the previous one finished. The asset
 * pack folder and its system property are set before the activity is built.
 */
package com.unity3d.player;

import android.app.Activity;

import com.google.android.play.core.assetpacks.AssetPackManager;

import com.weltaria.common.Hosts;
import com.weltaria.common.pay.PayManager;
import com.weltaria.common.pay.bean.InitOrder;
import com.weltaria.common.pay.bean.SendOrderStatus;
import com.weltaria.common.pay.bean.VerifyOrder;
import com.weltaria.common.pay.callback.CommonCallback;
import com.weltaria.common.standalone.NDStatisticLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * Plays the game's Unity side: starts the launcher activity under Robolectric and makes the calls
 * the game's C# scripts make, printing what each returns. The stand-in server in stubs/ takes the
 * statistics and pay requests and prints what arrived. Not a test; run it with
 * mvn -B test -Dtest=UnitySideExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySideExample {

    /**
     * Formats one result line; print("DoVibrator(200)", "done") gives "[unity] DoVibrator(200) ->
     * done".
     */
    private static void print(String call, Object value) {
        System.out.println("[unity] " + call + " -> " + value);
    }

    /** Prints the outcome of a pay call and counts it. */
    private static final class Printed implements CommonCallback {
        private final String call;
        /**
         * Volatile so the test thread, polling through Hosts.until, sees the write made when the
         * pay callback runs.
         */
        volatile boolean done;

        Printed(String call) {
            this.call = call;
        }

        @Override
        public void onSuccess() {
            print(call, "onSuccess()");
            // Success and failure both set done, so a refused order still ends the wait and the
            // run goes on.
            done = true;
        }

        @Override
        public void onFailed(String code, String msg) {
            print(call, "onFailed(" + code + ", " + msg + ")");
            // The code and message arrive as given and are printed without any check.
            done = true;
        }
    }

    /**
     * Marked as a test only so the Robolectric runner starts it; nothing is asserted.
     */
    @Test
    public void play() throws Exception {
        // The stand-in for Play Asset Delivery serves the packs in this folder.
        File packs = Files.createTempDirectory("asset-packs").toFile();
        // The pack folder holds a level_pack directory whose level1.json is read back at the end
        // through getPackPath.
        new File(packs, "level_pack").mkdirs();
        Files.write(new File(packs, "level_pack/level1.json").toPath(), "{\"level\":1,\"enemies\":12}".getBytes(StandardCharsets.UTF_8));
        System.setProperty(AssetPackManager.SOURCE_DIR_PROPERTY, packs.getPath());

        // setup() drives the activity through create, start and resume, so onCreate has already
        // stored it in currentActivity before the static helpers below run.
        Activity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        StandInServer server = Hosts.server();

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

        // Statistics (NDStatisticLib)
        NDStatisticLib.Builder builder = new NDStatisticLib.Builder().setDbtId(Hosts.APP_ID).setHostUrl(server.url());
        builder.setUserHostUrl(server.url());
        NDStatisticLib.initSDK(activity, builder);
        // The wait below expects 3 events at the server, the number of onEvent calls made here.
        NDStatisticLib.updateBulkSize(3);
        NDStatisticLib.onEvent(activity, "game_start");
        NDStatisticLib.onEvent(activity, "level_start", "{\"level\":1}");
        NDStatisticLib.onEvent(activity, "level_end", "{\"level\":1,\"score\":420}");
        NDStatisticLib.setUserProperty("vip", "gold");
        // Continues only once the server holds exactly 3 events and 2 user-info uploads.
        Hosts.until("the statistics uploads", () -> server.events.size() == 3 && server.userInfos.size() == 2);
        print("events the server took", server.events.size());
        print("user-info uploads the server took", server.userInfos.size());
        print("getUserProperty(vip)", NDStatisticLib.getUserProperty("vip"));

        // Payment (PayManager)
        PayManager pay = PayManager.getInstance();
        pay.init(activity, new InitOrder.OrderBuilder().setHostUrl(server.url()).setAppId(Hosts.APP_ID).build());
        // The same order number is used for both the verification and the shipment report that
        // follow.
        String orderNo = pay.genOrderNo();
        print("genOrderNo", orderNo);
        Printed verified = new Printed("verifyOrder(" + orderNo + ")");
        pay.verifyOrder(new VerifyOrder.OrderBuilder().setOrderNo(orderNo).setPlatOrderNo("GPA.3312-5521-0087")
                .setOrderType(1).setCredentials("purchase-token").setProductAmount(4.99f).setProductName("Gem pack")
                .setProductId("gems_100").setCurrency("USD").setQuantity(1).build(), verified);
        // The shipment report is sent only after the verification callback ran.
        Hosts.until("the verification", () -> verified.done);
        Printed shipped = new Printed("upSendStatus(" + orderNo + ")");
        pay.upSendStatus(new SendOrderStatus.SendOrderStatusBuilder().setOrderNo(orderNo).build(), shipped);
        Hosts.until("the shipment report", () -> shipped.done);

        // Asset packs (AssetPackManagerWrapper)
        AssetPackBridge assetPacks = AssetPackManagerWrapper.getInstance(activity);
        // A one-element array lets the lambda write a result, since it may only capture
        // effectively final locals.
        boolean[] completed = new boolean[1];
        assetPacks.getDownloadStatus(new String[]{"level_pack"}, (name, status, total, downloaded, percent, error) -> {
            print("onStatusUpdate", name + " status " + status + ", " + downloaded + "/" + total + " bytes, error " + error);
            // completed is true only while the reported status is 4; a later update with another
            // status clears it again.
            completed[0] = status == 4;
        });
        Hosts.until("the asset pack", () -> completed[0]);
        // The path is expected to hold the pack's files directly, as level1.json is opened right
        // under it.
        String path = assetPacks.getPackPath("level_pack");
        print("getPackPath(level_pack)", path);
        print("level1.json", new String(Files.readAllBytes(new File(path, "level1.json").toPath()), StandardCharsets.UTF_8));
    }
}
