/*
 * Sends encoded form POSTs for the pay module through the shared Volley queue and turns the
 * replies into callback results. postJsonEcode builds a HeaderRequestEcode through
 * createPostJsonEcode. That method serializes the parameter map to JSON, passes it through the app
 * environment's native call and puts the result in a single ENCODE_DATA form field. Each request
 * carries app, device, package and channel headers, and Volley does not retry it. The error
 * listener reports any transport failure as NET_ERR. The success listener decrypts the body,
 * parses it into the caller's type and reports success only for the codes "0" and "0000".
 */
package com.weltaria.common.pay.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.weltaria.common.UserAppEnv;
import com.weltaria.common.pay.PayManager;
import com.weltaria.common.pay.bean.NetResultBean;
import com.weltaria.common.pay.callback.NetCallback;
import com.weltaria.common.standalone.ExtraUtils;
import com.weltaria.common.utils.AESCrypt;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class NetUtil {
    public static final String PASSWORD = "YOUR_AES_PASSWORD";
    public static final String IV = "0000000000000000";
    /**
     * Socket timeout in milliseconds for each request. With zero retries set in
     * HeaderRequestEcode, a request gives up after about 30 seconds.
     */
    private static final int TIME_OUT = 30000;

    public static String TAG = "PayModule-Net";

    /**
     * 采用加密的params参数
     */
    public static <T extends NetResultBean> void postJsonEcode(Context context, Map<String, Object> requestParams, String baseUrl,
                                                               String action, final Type resultType, final NetCallback<T> netCallback) {
        // The request is only built here. Adding it to the queue starts it asynchronously, and the
        // callback fires later from one of the Volley listeners.
        HeaderRequestEcode request = createPostJsonEcode(context, requestParams, baseUrl, action,
                Request.Method.POST, resultType, netCallback);
        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }


    private static String getFullUrl(String baseUrl, String action) {
        // Plain concatenation with no separator, so the slash must be on one side: a base ending
        // in "/pay/" plus action "order" gives "/pay/order".
        return baseUrl + action;
    }

    public static class HeaderRequestEcode extends StringRequest {

        private Context context;
        private HashMap<String,String> paramsMap;

        public HeaderRequestEcode(Context context, int method, String url, HashMap<String,String> paramsMap, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.paramsMap = paramsMap;
            this.context = context;
            // Zero retries with backoff 1.0 means Volley sends the request once. Retrying is left
            // to callers such as PurchaseOrderRetryRequest, which decide by the NET_ERR code.
            setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, 0, 1.0f));
        }

        @Override
        public Map<String, String> getHeaders() {
            // Headers are built anew on each call. The app id comes from the PayManager builder,
            // so PayManager must be set up before any request is sent. The device id is the
            // persisted value from ExtraUtils.getDeviceId.
            Map<String, String> headers = new HashMap<>();
            headers.put("x-appId", PayManager.getInstance().getBuilder().getAppId());
            headers.put("x-deviceId", ExtraUtils.getDeviceId(context));
            headers.put("x-pkg", context.getPackageName());
            headers.put("x-payChnl", "google");
            return headers;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // StringRequest sends this map as the form-encoded body. Without a map, Volley's
            // default is used.
            if (paramsMap != null) {
                return paramsMap;
            }
            return super.getParams();
        }
    }

    private static <T extends NetResultBean> Response.ErrorListener createErrorListener(final NetCallback<T> netCallback
            , final String url) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every VolleyError, whether a timeout, no connection or an HTTP error status,
                // becomes NET_ERR. Callers cannot tell these apart, but they can treat them all
                // alike for retrying.
                if (netCallback != null) {
                    netCallback.onFailed(ErrorCode.NET_ERR.code, ErrorCode.NET_ERR.msg);
                }

                if (error != null)
                {
                    Log.d("PayManager", "请求错误url：" + url);
                    Log.d("PayManager", "请求错误：" + error.getMessage());
                }
            }
        };
    }

    private static <T extends NetResultBean> Response.Listener<String> createSuccessListener(final Type resultType, final NetCallback<T> netCallback
            , final String url) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PayManager", " 出参response:" + response);
                // The reply body is decrypted with the class constants before parsing. Both the
                // raw and the decrypted text are logged.
                String json = AESCrypt.decrypt(response, PASSWORD, IV);
                Log.d("PayManager", " 出参url：" + url);
                Log.d("PayManager", " 出参json：" + json);
                if (netCallback != null) {
                    // JSON转换对象
                    if (!TextUtils.isEmpty(json)) {
                        Gson gson = new Gson();
                        T resultBean = null;
                        try {
                            // The assignment to T is unchecked, so resultType must describe T:
                            // Gson builds whatever type resultType names.
                            resultBean = gson.fromJson(json, resultType);
                        } catch (JsonParseException e) {
                            // A reply that is not JSON fails with SERVER_ERR below.
                        }
                        // Only the codes "0" and "0000" count as success. For example, a bean with
                        // code "1001" is passed on with its own code and message, and a bean
                        // without a code also fails, with a null code.
                        if (resultBean != null && ("0".equals(resultBean.getCode()) || "0000".equals(resultBean.getCode()))) {
                            netCallback.onSuccess(resultBean);
                        } else {
                            if (resultBean != null) {
                                netCallback.onFailed(resultBean.getCode(), resultBean.getMsg());
                            } else {
                                netCallback.onFailed(ErrorCode.SERVER_ERR.code, ErrorCode.SERVER_ERR.msg);
                            }
                        }
                    } else {
                        netCallback.onFailed(ErrorCode.SERVER_ERR.code, ErrorCode.SERVER_ERR.msg);
                    }
                }
            }
        };
    }

    private static <T extends NetResultBean> HeaderRequestEcode createPostJsonEcode(Context context, Map<String, Object> requestParams, String baseUrl,
                                                                                    String action, int requestMethod, final Type resultType, final NetCallback<T> netCallback) {
        Gson gson = new Gson();
        String params = gson.toJson(requestParams);
        // The serialized JSON is handed to the native call with selector "3", and the result is
        // turned into a string. A null result stays null in the map.
        String encryptParams = ExtraUtils.ObjectToString(UserAppEnv.getAppEnv().jniCall("3",params));

        Log.d(TAG,  "params = " + params);

        HashMap<String,String> encodeParamsMap = new HashMap<>();
        encodeParamsMap.put("ENCODE_DATA", encryptParams);
        // The full URL is built three times from the same inputs: once for the request and once
        // for each listener's log lines.
        return new HeaderRequestEcode(context, requestMethod, getFullUrl(baseUrl, action), encodeParamsMap,
                createSuccessListener(resultType, netCallback, getFullUrl(baseUrl, action)),
                createErrorListener(netCallback, getFullUrl(baseUrl, action)));
    }

}
