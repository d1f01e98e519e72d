/*
 * Sends two kinds of payment requests to a pay server: verifying a purchase, and reporting that
 * the purchased item was delivered. A single shared instance must first get a context and an
 * InitOrder through init; until then, both requests fail at once through the callback with code
 * -100. Each request validates its input bean, records a statistic through PayStatisticUtil, and
 * builds a parameter map from the bean, the InitOrder app id and the device id. It then posts the
 * map with PurchaseOrderRetryRequest to the InitOrder host URL plus a fixed path. The network
 * callback records a result statistic, then forwards success, or the error code and message, to
 * the caller's CommonCallback, which may be null.
 */
package com.weltaria.common.pay;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.onlineconfig.DBTOnlineConfigAgent;
import com.weltaria.common.pay.bean.InitOrder;
import com.weltaria.common.pay.bean.NetResultBean;
import com.weltaria.common.pay.bean.SendOrderStatus;
import com.weltaria.common.pay.bean.VerifyOrder;
import com.weltaria.common.pay.callback.CommonCallback;
import com.weltaria.common.pay.callback.NetCallback;
import com.weltaria.common.pay.request.PurchaseOrderRetryRequest;
import com.weltaria.common.standalone.ExtraUtils;
import com.weltaria.common.utils.PayStatisticUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class PayManager {

    public static final String TAG = "PayManager";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PayManager payManager;
    /**
     * Set only by init, together with mInitBuilder; null until then, which upSendStatus and
     * verifyOrder treat as not initialized.
     */
    private Context mContext;
    /**
     * Supplies the host URL for every request and the app id, which is sent as dbtId.
     */
    private InitOrder mInitBuilder;

    // 订单验证
    private static final String PURCHASE_ORDER_PATH = "/PayServer/api/v3/order/purchaseOrder";
    // 道具上报
    private static final String UP_SEND_RESULT_PATH = "/PayServer/api/v3/order/updateShipStatus";
    // 支付通道
    private static final String PAY_CHANNEL = "google";
    /**
     * Reported both when init has not run and when a bean fails validateFields; only the message
     * tells the two cases apart.
     */
    private static final String VALIDATE_FIELD_RESULT_CODE = "-100";
    private static final String VALIDATE_FIELD_RESULT_MSG = "Initialize the parameters first.";

    /**
     * The unsynchronized null check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both saw null from creating two instances.
     */
    public static PayManager getInstance() {
        if (payManager == null) {
            synchronized (PayManager.class) {
                if (payManager == null) {
                    payManager = new PayManager();
                }
            }
        }
        return payManager;
    }


    private static void log(String msg) {
        NDLog.i(TAG,msg);
    }

    /**
     * 生成订单号 数字 以日期开头
     * 生成规则：根据时间生产
     * 生成规则：年+月+日+时+分+秒+毫秒+4个随机数+4个随机数
     */
    public String genOrderNo() {
        log("genOrderNo start.");
        Calendar instance = Calendar.getInstance();

        // 支持动态时间
        long dynamicServerTime = DBTOnlineConfigAgent.getDynamicServerTime();
        // A non-zero server time replaces the device clock; zero means no server time is known, so
        // the local time is kept.
        if (dynamicServerTime != 0) {
            instance.setTimeInMillis(dynamicServerTime);
        }

        int year = instance.get(Calendar.YEAR);
        // Calendar months run from 0, so adding 1 gives 1 to 12.
        int month = instance.get(Calendar.MONTH) + 1;
        int day = instance.get(Calendar.DATE);
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        int minute = instance.get(Calendar.MINUTE);
        int second = instance.get(Calendar.SECOND);
        int mills = instance.get(Calendar.MILLISECOND);

        Random rand1 = new Random();
        Random rand2 = new Random();
        // nextInt(10000) yields 0 to 9999, which always fits the 4-digit fields below.
        int i = rand1.nextInt(10000);
        int j = rand2.nextInt(10000);

        // Locale.ENGLISH keeps the digits ASCII under any device locale. Each field is zero-padded
        // to a fixed width, giving 25 digits in all: 4+2+2+2+2+2+3 time digits plus two 4-digit
        // random parts, so a random value of 42 is written as 0042.
        return String.format(Locale.ENGLISH, "%04d%02d%02d%02d%02d%02d%03d%04d%04d", year, month, day, hour, minute, second, mills, i, j);
    }

    public InitOrder getBuilder() {
        return mInitBuilder;
    }

    /**
     * Must run before upSendStatus or verifyOrder. On a null argument it throws and leaves any
     * earlier values in place; calling it again replaces both.
     */
    public void init(Context context, InitOrder builder) {
        if (context == null || builder == null) {
            throw new RuntimeException();
        }
        mContext = context;
        mInitBuilder = builder;
    }


    /**
     * Reports shipStatus 10 for the order to the update path. The mContext check also covers
     * mInitBuilder, because init only ever sets the two together.
     */
    public void upSendStatus(SendOrderStatus sendOrderStatus, CommonCallback commonCallback) {
        log("COMPayUtil---upSendStatus");

        if (mContext == null || sendOrderStatus == null) {
            if (commonCallback != null) {
                commonCallback.onFailed(VALIDATE_FIELD_RESULT_CODE, VALIDATE_FIELD_RESULT_MSG);
            }
            return;
        }


        // 判断非空
        String validateMsg = sendOrderStatus.validateFields();
        // validateFields returns an empty string when the bean is valid and a message otherwise;
        // that message becomes the error text passed to the caller.
        if (!TextUtils.isEmpty(validateMsg)) {
            if (commonCallback != null) {
                commonCallback.onFailed(VALIDATE_FIELD_RESULT_CODE, validateMsg);
            }
            return;
        }

        // 上报统计  准备发货
        PayStatisticUtil.getInstance(mContext).sendPropertyStatistic(sendOrderStatus.getOrderNo(), "10", "");


        Map<String, Object> params = new HashMap<>();
        params.put("dbtId", mInitBuilder.getAppId());
        params.put("deviceId", ExtraUtils.getDeviceId(mContext)); // 设备号
        params.put("orderNo", sendOrderStatus.getOrderNo());
        params.put("shipStatus", 10);

        // The anonymous callback captures sendOrderStatus and commonCallback, so the result
        // statistics carry the same order number as the request.
        new PurchaseOrderRetryRequest(mContext).request(mInitBuilder.getHostUrl(), UP_SEND_RESULT_PATH, params, new NetCallback<NetResultBean>() {

            @Override
            public void onSuccess(NetResultBean response) {
                onUpSendSuccess(response);
            }

            // Called only from onSuccess; records the delivered statistic before notifying the
            // caller.
            public void onUpSendSuccess(NetResultBean result) {
                // 上报统计  已经发货
                PayStatisticUtil.getInstance(mContext).sendPropertyStatistic(sendOrderStatus.getOrderNo(), "10", "上报道具发送成功");
                if (commonCallback != null) {
                    commonCallback.onSuccess();
                }
            }


            // Writes the error code and message into the statistic, then passes them unchanged to
            // the caller.
            @Override
            public void onFailed(String errCode, String errMsg) {
                // 上报统计  已经发货  失败
                PayStatisticUtil.getInstance(mContext).sendPropertyStatistic(sendOrderStatus.getOrderNo(), "10", "上报道具发送失败 code: " + errCode + " errorMsg " + errMsg);
                if (commonCallback != null) {
                    commonCallback.onFailed(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Wraps the purchase credentials in a JSON object with two keys, credentials and group, with
     * group fixed to SY; key order follows HashMap iteration.
     */
    private static String genThirdInfo(String verifyId) {
        Map<String, String> params = new HashMap<>();
        params.put("credentials", verifyId);
        params.put("group", "SY");
        return new Gson().toJson(params);
    }

    /**
     * Maps orderType to the server product type: 1 gives 20, 2 gives 10, 3 gives 30, and anything
     * else gives 20. verifyOrder calls it only after validateFields has limited orderType to 1 to
     * 3.
     */
    private static int genProdType(int orderTypeConstant) {
        int type;
        if (orderTypeConstant == 1) {
            type = 20;
        } else if (orderTypeConstant == 2) {
            type = 10;
        } else if (orderTypeConstant == 3) {
            type = 30;
        } else {
            type = 20;
        }
        return type;
    }

    /**
     * Posts the purchase to the purchase-order path for server-side verification. It fails at once
     * with -100 and sends nothing if init has not run, order is null, or a field is invalid.
     */
    public void verifyOrder(final VerifyOrder order, final CommonCallback commonCallback) {
        log("verifyOrder start.");
        if (mContext == null || order == null) {
            if (commonCallback != null) {
                commonCallback.onFailed(VALIDATE_FIELD_RESULT_CODE, VALIDATE_FIELD_RESULT_MSG);
            }
            return;
        }

        // 核实订单
        String validateMsg = order.validateFields();
        if (!TextUtils.isEmpty(validateMsg)) {
            if (commonCallback != null) {
                commonCallback.onFailed(VALIDATE_FIELD_RESULT_CODE, validateMsg);
            }
            return;
        }

        // 开始验证订单
        PayStatisticUtil.getInstance(mContext).startVerifyOrderStatistic(order.getProductId(), order.getOrderNo(), order.getPlatOrderNo());

        Map<String, Object> data = new HashMap<>();
        data.put("apiVer", "3.0");
        data.put("prodId", order.getProductId());
        data.put("currency", order.getCurrency());
        data.put("prodNum", order.getQuantity());
        data.put("prodType", genProdType(order.getOrderType()));
        // payStatus is always sent as 20.
        data.put("payStatus", 20);
        data.put("orderNo", order.getOrderNo());
        // The same order number fills both orderNo and linkedOrderNo.
        data.put("linkedOrderNo", order.getOrderNo());
        data.put("thirdOrderNo", order.getPlatOrderNo());
        data.put("pkg", mContext.getPackageName());
        data.put("deviceId", ExtraUtils.getDeviceId(mContext));
        // userId is always sent as an empty string.
        data.put("userId", "");
        data.put("amount", order.getProductAmount());
        data.put("payChnl", PAY_CHANNEL);
        data.put("prodName", order.getProductName());
        data.put("dbtId", mInitBuilder.getAppId());
        // The credentials travel only inside this JSON string.
        data.put("thirdInfo", genThirdInfo(order.getCredentials()));


        // 日志中不输出支付凭证
        Map<String, Object> logData = new HashMap<>(data);
        // Removing from the copy rather than from data keeps thirdInfo in the request that is
        // sent.
        logData.remove("thirdInfo");
        log("verifyOrder params = " + logData);

        // Both outcomes record a success or failed statistic with the product id, order number and
        // platform order number before calling back.
        new PurchaseOrderRetryRequest(mContext).request(mInitBuilder.getHostUrl(), PURCHASE_ORDER_PATH, data, new NetCallback<NetResultBean>() {

            @Override
            public void onSuccess(NetResultBean response) {
                onVerifySuccess(response);
            }

            // Called only from onSuccess; logs the server's code and message before recording the
            // statistic.
            public void onVerifySuccess(NetResultBean result) {
                log("verifyOrder onOrderSuccess--- code = " + result.getCode() + ", msg = " + result.getMsg());
                // 验证订单成功
                PayStatisticUtil.getInstance(mContext).verifyOrderResultStatistic("success", order.getProductId(), order.getOrderNo(), order.getPlatOrderNo());
                if (commonCallback != null) {
                    commonCallback.onSuccess();
                }
            }

            @Override
            public void onFailed(String errCode, String errMsg) {
                log("verifyOrder onOrderFailed--- code = " + errCode + ", errorMsg = " + errMsg);
                // 验证订单失败
                PayStatisticUtil.getInstance(mContext).verifyOrderResultStatistic("failed", order.getProductId(), order.getOrderNo(), order.getPlatOrderNo());
                if (commonCallback != null) {
                    commonCallback.onFailed(errCode, errMsg);
                }
            }
        });


    }


}
