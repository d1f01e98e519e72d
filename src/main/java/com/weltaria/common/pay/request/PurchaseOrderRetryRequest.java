/*
 * Sends one order request through NetUtil and sends it again after a delay when the failure is a
 * transport error. request stores its arguments in fields so that retryRequest can replay them on
 * a main-thread Handler after 6 seconds. A single retry counter, never reset, governs both limits:
 * up to 3 retries while the network reports as validated, and up to 10 while it does not. Success,
 * any other failure code and the final transport failure go straight to the caller's callback.
 */
package com.weltaria.common.pay.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.weltaria.common.pay.bean.NetResultBean;
import com.weltaria.common.pay.callback.NetCallback;
import com.weltaria.common.pay.net.ErrorCode;
import com.weltaria.common.pay.net.NetUtil;
import com.weltaria.common.utils.NetworkManager;

import java.util.Map;

/**
 * 订单请求重试
 */
public class PurchaseOrderRetryRequest {
    /**
     * 当前网络状态，延时重试三次
     */
    private static final int WITH_NET_MAX_RETRY_COUNT = 3;
    /**
     * Limit used while the network is not validated. If the device stays offline, this allows at
     * most 11 sends in all.
     */
    private static final int MAX_RETRY_COUNT = 10;
    private static final long RETRY_DELAY_MILLIS = 6000;
    /**
     * Counts the retries already scheduled for this instance. It only grows, so an instance serves
     * a single order, and a reused one starts with its retries used up.
     */
    private int mCurrentRetryCount = 0;

    private Context mContext;

    private String mUrl;
    private String mPath;
    private Map<String, Object> mRequestParams;
    private Handler mHandler;

    private NetCallback<NetResultBean> mNetCallback;

    public PurchaseOrderRetryRequest(Context context) {
        // The handler uses the main looper, so delayed retries, and the request calls they make,
        // run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
    }

    private void retryRequest() {
        mCurrentRetryCount++;
        // The count goes up when a retry is scheduled, not when it runs, so the limit checks in
        // onFailed already include the pending retry.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                request(mUrl, mPath, mRequestParams, mNetCallback);
            }
        }, RETRY_DELAY_MILLIS);
    }

    public void request(String url, String path, Map<String, Object> params, NetCallback<NetResultBean> netCallback) {
        mUrl = url;
        mPath = path;
        mRequestParams = params;
        mNetCallback = netCallback;

        // Replies are parsed as the base NetResultBean only, so fields of any subclass are never
        // filled here.
        final TypeToken<NetResultBean> type = new TypeToken<NetResultBean>() {
        };
        NetUtil.postJsonEcode(mContext, params, url, path, type.getType(), new NetCallback<NetResultBean>() {
            @Override
            public void onSuccess(NetResultBean resultBean) {
                // NetUtil passes only non-null beans to onSuccess, so this guard never drops a
                // reply that came from NetUtil.
                if (resultBean != null) {
                    Log.i("PayManager", "request success---baseUrl:" + url + ",action:" + path + "retryCount:" + mCurrentRetryCount);
                    if (mNetCallback != null) {
                        mNetCallback.onSuccess(resultBean);
                    }
                }
            }

            @Override
            public void onFailed(String code, String errorMsg) {
                Log.i("PayManager", "request fail--- code = " + code + ", errorMsg = " + errorMsg + "retryCount:" + mCurrentRetryCount);
                // 判断是否是网络错误
                if (TextUtils.equals(ErrorCode.NET_ERR.code, code)) {
                    // 判断网络是否可用
                    if (NetworkManager.getInstance().isConnectByValidated(mContext)) {
                        // With a validated network, counts 0, 1 and 2 schedule another send and
                        // count 3 reports the failure, giving at most four sends.
                        if (mCurrentRetryCount < WITH_NET_MAX_RETRY_COUNT) {
                            retryRequest();
                        } else {
                            if (mNetCallback != null) {
                                mNetCallback.onFailed(code, errorMsg);
                            }
                        }
                    } else {
                        // Offline, retries go on until the shared count reaches 10. Offline
                        // retries also use up the online limit: after 5 offline retries, a later
                        // NET_ERR with a validated network is reported at once.
                        if (mCurrentRetryCount >= MAX_RETRY_COUNT) {
                            if (mNetCallback != null) {
                                mNetCallback.onFailed(code, errorMsg);
                            }
                        } else {
                            retryRequest();
                        }
                    }
                } else {
                    // Server-side codes and SERVER_ERR are reported at once, with no retry.
                    if (mNetCallback != null) {
                        mNetCallback.onFailed(code, errorMsg);
                    }
                }
            }
        });
    }

}
