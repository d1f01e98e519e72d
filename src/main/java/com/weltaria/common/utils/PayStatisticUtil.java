/*
 * Sends in-app purchase progress to NDStatisticLib. Each public method logs the identifiers,
 * builds a map whose "action" key names the step (granting items, starting platform verification,
 * or the verification result), adds order and product fields, serializes the map to JSON with
 * Gson, and sends it under the event name "in_app_purchase". A single instance is created lazily
 * with double-checked locking and holds the application context used for every send. @Keep stops
 * code shrinking from removing or renaming the class.
 */
package com.weltaria.common.utils;

import android.content.Context;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.standalone.NDStatisticLib;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付统计上报工具
 */
@Keep
public class PayStatisticUtil {
    private static String TAG = "PayModule-PayStatisticUtil";
    private static volatile PayStatisticUtil instance = null;
    private Context mContext;

    private PayStatisticUtil(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
    }


    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static PayStatisticUtil getInstance(Context context) {

        if (instance == null) {

            synchronized (PayStatisticUtil.class) {

                if (instance == null) {
                    instance = new PayStatisticUtil(context);
                }
            }
        }

        return instance;
    }

    private static void log(String msg) {
        NDLog.i(TAG, msg);
    }

    /**
     * 道具发放相关数据上报
     *
     * @param orderId 订单号
     * @param status  道具发放结果
     * @param resMsg  道具发放提示语
     */
    public void sendPropertyStatistic(String orderId, String status, String resMsg) {
        log("sendDaoJuStatistic---orderID:" + orderId + ",status:" + status + ",resMsg:" + resMsg);

        // A HashMap gives no fixed key order, so consumers must read the JSON by key, not by
        // position.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("action", "send_property");
        map.put("dbt_orderId", orderId);
        map.put("status", status);
        map.put("msg", resMsg);
        // A new Gson is built for each event; the map keys become the JSON field names.
        NDStatisticLib.onEvent(mContext,"in_app_purchase",new Gson().toJson(map));
    }

    /**
     * 订单校验开始统计
     */
    public void startVerifyOrderStatistic(String productID, String dragonOrderID, String platformOrderID) {
        log("startVerifyOrderStatistic---productID:" + productID + ",orderID:" + dragonOrderID);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("action", "platform_verify");
        // The product ID is sent as "sku" and the app-side order ID as "dbt_orderId", matching the
        // field names of the other events.
        map.put("sku", productID);
        map.put("dbt_orderId", dragonOrderID);
        map.put("plat_orderID", platformOrderID);
        NDStatisticLib.onEvent(mContext,"in_app_purchase",new Gson().toJson(map));

    }

    /**
     * 订单校验完成统计
     */
    public void verifyOrderResultStatistic(String result, String productID, String dragonOrderID, String platformOrderID) {
        log("startVerifyOrderStatistic---productID:" + productID + ",orderID:" + dragonOrderID);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("action", "verify_result");
        // The "result" field is what separates this event from the platform_verify event for the
        // same order.
        map.put("result", result);
        map.put("sku", productID);
        map.put("dbt_orderId", dragonOrderID);
        map.put("plat_orderID", platformOrderID);
        NDStatisticLib.onEvent(mContext,"in_app_purchase",new Gson().toJson(map));

    }
}
