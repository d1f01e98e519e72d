/*
 * Wires two upload pipelines, one for analytics events and one for user/device profile data, into
 * the statistics and user-info agents, and gives both a shared configuration Builder. initSDK
 * stores the Builder, builds a one-time snapshot of global properties and registers callbacks with
 * the agents. The agents call these callbacks whenever they build a payload: they add common
 * fields, then post the payload through a blocking Volley request. Each callback checks the
 * server's response code and either reports success or throws ServiceUnavailableException. Static
 * fields hold state shared by the callbacks and the public API: the one-shot trigger type, the
 * one-shot extra properties, the latest user-info snapshot and the stored app version.
 */
package com.weltaria.common.standalone;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.weltaria.common.UserAppEnv;
import com.weltaria.common.newstatistic.NDConfig;
import com.weltaria.common.newstatistic.NDStatisticsAgent;
import com.weltaria.common.newstatistic.NDUserInfoAgent;
import com.weltaria.common.newstatistic.SystemInformation;
import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.newstatistic.utils.NDUtils;
import com.weltaria.common.newstatistic.utils.RemoteService;
import com.weltaria.common.onlineconfig.DBTOnlineConfigAgent;
import com.weltaria.common.utils.EncryptUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class NDStatisticLib {

    /**
     * Set only at the end of initUserInfoSDK; the guarded flushCurrentUserInfo overloads refuse to
     * run until it is true.
     */
    private static boolean isUserInfoSDKInitialized;
    /**
     * SharedPreferences file name used to remember the app version whose user info the server last
     * accepted.
     */
    private static final String Request_Pref_Key="NSStatistics_StatisticHelper";
    private static final String Request_Version_Key="Request_Version_Key";
    private static JSONObject mUserProperties;
    /**
     * Lazily opened by getVersionString or updateVersionString with the first Context they
     * receive, then reused.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * One-shot trigger sent as _trigger_type in the next user-info payload. It is 0 by default, 1
     * for a first install and 5 for a version change. A custom value can be set by
     * flushCurrentUserInfo. The payload builder resets it to 0 right after reading it.
     */
    private static int trigger_type ;

    /**
     * Every callback reads its settings from this Builder when it runs, so initSDK must assign it
     * before any agent can invoke a callback.
     */
    static Builder mBuilder;
    /**
     * Built once in initSDK, so any value in it (app version, channel) is a snapshot taken at
     * initialization.
     */
    private static JSONObject globalProperties;
    private static boolean isInitialized;
    /**
     * The most recent user-info payload built by the dynamic-properties callback; getUserProperty
     * reads from it.
     */
    private static JSONObject predefinedUserInfoObjects;
    /**
     * Falls back to DEFAULT_REQUEST_FREQUENCY (30 * 1000 = 30000) the first time the interval
     * callback reads it.
     */
    private static Integer eventRequestInterval;
    private static final int DEFAULT_REQUEST_FREQUENCY = 30 * 1000;
    /**
     * Null means "use the default", which getIsUserRegisterEvent resolves to true.
     */
    private static Boolean isUseRegisterEventFlag;
    private static final String TAG = "DBT-NDStatisticHelper";
    /**
     * Null is resolved to false by allowPreInitSDK.
     */
    private static Boolean canPreInitSDK;

    //    临时的客制化用户属性
    private static JSONObject tempJSONProperties = new JSONObject();

    /**
     * Lazily turns an unset flag into false, so with no assignment the normal path is a full
     * initialization inside initSDK.
     */
    private static boolean allowPreInitSDK(){
        if (canPreInitSDK == null){
            canPreInitSDK = false;
        }
        return canPreInitSDK;
    }

    private static final String REQUEST_API_VERSION = "3.7";
    private static final String REQUEST_INFO_API_VERSION = "3.6";


    /**
     * The order matters here. mBuilder must be set before getGlobalProperties and initSDKPre read
     * it. The statistics agent needs preInitContext (from initSDKPre) to finish before
     * initContextAfterPreInit.
     */
    public static void initSDK(Context context, Builder builder) {
        log("正式初始化SDK");
        UserAppEnv.getAppEnv();
        mBuilder = builder;
        globalProperties = getGlobalProperties(context);
        // Runs the event-pipeline setup here unless it was allowed to run earlier through
        // preInitSDK.
        if (!allowPreInitSDK()){
            initSDKPre(context);
        }
        NDStatisticsAgent.getInstance().initContextAfterPreInit(context);
        initUserInfoSDK(context);
    }

    /**
     * Registers the interval, server-time and payload callbacks plus the event transport with the
     * statistics agent. It marks the class initialized only at the end, so onEvent drops events
     * until this has run.
     */
    static void initSDKPre(Context context) {
        // 设置是否开启Log
        NDLog.setEnableLog(mBuilder.isDebug);

        // 关闭 AppVersion过滤
        if(!getIsUserRegisterEvent()){
            // With register-event mode off, the app-version filter is turned off; the null check
            // covers getInstance returning no config.
            NDConfig instance = NDConfig.getInstance(context);
            if (instance != null){
                instance.setEventAppVersionFilter(false);
            }
        }
        // The agent asks for the interval through this callback. Without an override it returns
        // 30000.
        NDStatisticsAgent.getInstance().setIntervalListener(new NDStatisticsAgent.SendServerIntervalInterface() {

            @Override
            public int getInterval() {
                if (eventRequestInterval == null) {
                    eventRequestInterval = DEFAULT_REQUEST_FREQUENCY;

                }
                return eventRequestInterval;
            }
        });
        // Events are timestamped against the server time that the online-config agent keeps, not
        // only the device clock.
        NDStatisticsAgent.getInstance().setCalibrationTimeListener(new NDStatisticsAgent.CalibrationTimeInterface() {
            @Override
            public long getCalibrationTimeStamp() {
                return DBTOnlineConfigAgent.getDynamicServerTime();
            }
        });
        // Called for each batch of events. It returns a new object made of the global snapshot
        // plus fresh date, install and attribution fields.
        NDStatisticsAgent.getInstance().preInitContext(context, new NDStatisticsAgent.CustomGlobalEventInterface() {
            @Override
            public JSONObject getCustomGlobalEvent() {
                // 设置 _date
                TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
                // _date is the calendar day in the Asia/Shanghai zone (UTC+8), not the device
                // zone. For example, an instant at 20:00 UTC falls at 04:00 the next day in
                // Shanghai, so _date is the next day's yyyyMMdd.
                DateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                sdf1.setTimeZone(timeZone);
                String date = sdf1.format(new Date());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.CHINA);

                // 设置首次安装时间
                long firstInstallTime = ExtraUtils.getFirstInstallTime(context);
                sdf.setTimeZone(timeZone);
                // The first-install time uses the pattern yyyyMMdd HH:mm:ss, also in Shanghai
                // time; the user-info payload formats the same time differently.
                String fstTime = sdf.format(new Date(firstInstallTime));

                // 动态创建AF的信息
                String afId = "";
                String afSource = "";
                String afCampaign = "";
                String afSite = "";
                String chnlAzb = "";
                // A null Builder value becomes an empty string, so the attribution keys are always
                // present in event payloads.
                if(mBuilder.getAfId() != null) afId = mBuilder.getAfId();
                if(mBuilder.getAfSource() != null) afSource = mBuilder.getAfSource();
                if(mBuilder.getAfCampaign() != null) afCampaign = mBuilder.getAfCampaign();
                if(mBuilder.getAfSite() != null) afSite = mBuilder.getAfSite();
                if(mBuilder.getChannelAB() != null) chnlAzb = mBuilder.getChannelAB();

                JSONObject object = new JSONObject();
                try {
                    // The global snapshot goes in first, and the puts that follow come after it;
                    // _chnl_ab, which is empty in the snapshot, then takes the Builder's channel
                    // AB value.
                    NDUtils.mergeJSONObject(globalProperties, object);
                    object.put("_date", date);
                    object.put("_oaid", "");
                    object.put("_inst_ver", ExtraUtils.getInstallVersionName(context));
                    object.put("_fst_time", fstTime);
                    object.put("_gaid", "");

                    // Add af tracker info
                    object.put("afid", afId);
                    object.put("afsource", afSource);
                    object.put("afcampaign", afCampaign);
                    object.put("afsite", afSite);
                    object.put("_chnl_ab",chnlAzb);

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                return object;
            }
        }, new RemoteService() {
            // Event transport. A Builder host URL replaces the agent's URL. It returns "{code:0}"
            // only for an accepted code; every other outcome throws ServiceUnavailableException,
            // including null, non-string or unparseable responses.
            @Override
            public String performRequest(String url, String params, boolean forceSendData, SSLSocketFactory sslSocketFactory) throws ServiceUnavailableException, JSONException {

                String requestUrl = url;
                if (mBuilder.getHostUrl()!= null) requestUrl = mBuilder.getHostUrl()+"/EventStatServ/report.do";

                log("Current request url is ==" + requestUrl + ",param is ==" + params);
                // Blocks until Volley delivers a response or an error; null means the request
                // failed.
                Object httpResp = sendRequestSync(context, requestUrl, params);

                if (httpResp != null) {
                    if (httpResp instanceof String) {
                        String code;
                        // In register-event mode the body is JSON with code and msg. A missing key
                        // makes getString throw JSONException, which leaves this method. A
                        // non-empty msg is logged as an error, but success is still decided only
                        // by code.
                        if (getIsUserRegisterEvent()){
                            JSONObject respJSON;
                            try {
                                respJSON = new JSONObject((String)httpResp);
                            } catch (JSONException e) {
                                logUserInfo("request successful， but response is not valid date format.");
                                throw new ServiceUnavailableException("Service unavailable");
                            }
                            code = respJSON.getString("code");
                            String msg = respJSON.getString("msg");
                            if (!TextUtils.isEmpty(msg)){
                                NDLog.e(TAG, "【紧急】存在事件未注册，请联系对应添加该事件的开发。！！！，事件信息 = " + msg);
                            }
                        }else {
                            // Outside register-event mode the whole response body is the code.
                            code = (String) httpResp;
                        }

                        // A code that cannot be converted falls back to 10, which is not an
                        // accepted value. A body of "-2" becomes -2 and passes; a body of "abc"
                        // becomes 10 and throws.
                        int respCode = ExtraUtils.ObjectToIntDef(code, 10);
                        // Accepted codes are 0, -1, -2 and -3; each of them is reported to the
                        // agent as the same success string.
                        if (respCode == 0 || respCode == -1 || respCode == -2 || respCode == -3) {
                            log("Request successful res code is==" + respCode);
                            return "{code:0}";
                        } else {
                            log("request successful， but code is not valid");
                            throw new ServiceUnavailableException("Service unavailable");
                        }
                    } else {
                        log("Request successful but res fail");
                    }
                } else {
                    log("Bad Request");
                }
                // Reached for a null response or a non-string response; both count as failures.
                throw new ServiceUnavailableException("Service unavailable");
            }
        });
        isInitialized = true;
    }

    /**
     * Returns null when no version has been stored yet; canAppUpload treats that as a first
     * install.
     */
    private static String getVersionString(Context context) {
        if(sharedPreferences == null)
        {
            sharedPreferences = context.getSharedPreferences(Request_Pref_Key,Context.MODE_PRIVATE);
        }
        return  sharedPreferences.getString(Request_Version_Key,null);
    }
    /**
     * apply() writes asynchronously, but the in-memory preferences show the new value at once for
     * the next getVersionString.
     */
    private static void updateVersionString(Context context, String version){
        if(sharedPreferences == null)
        {
            sharedPreferences = context.getSharedPreferences(Request_Pref_Key,Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putString(Request_Version_Key,version).apply();
    }
    /**
     * Registers four callbacks with the user-info agent: payload header, device profile, upload
     * gating and transport. Auto upload is enabled first, and the flag is set only once
     * registration is done.
     */
    static void initUserInfoSDK(Context context) {
        NDUserInfoAgent.getInstance().setAutoUploadEnable(true);
        NDUserInfoAgent.getInstance().initContext(context, new NDUserInfoAgent.UserInfoCustomGlobalEventInterface() {
            @Override
            public JSONObject getCustomGlobalEvent() {
                JSONObject object = new JSONObject();
                try {
                    // 设备ID
                    object.put("_dev_id", ExtraUtils.getDeviceId(context));
                    object.put("_dbt_id", mBuilder.getDbtId());
                    object.put("apiver", REQUEST_INFO_API_VERSION);
                    // The trigger is read and then reset to 0 in the same build. A custom or
                    // install trigger therefore applies to exactly one payload, and later payloads
                    // report 0.
                    object.put("_trigger_type",trigger_type);
                    resetTriggerType();

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                return object;
            }
        }, new NDUserInfoAgent.DynamicPropertiesInterface() {
            @Override
            public JSONObject getDynamicSuperProperties() {
                // Builds a new profile on each call and publishes it to predefinedUserInfoObjects
                // before filling it. getUserProperty therefore sees the latest build, including
                // keys added further down.
                JSONObject predefinedUserInfoObject = new JSONObject();
                predefinedUserInfoObjects = predefinedUserInfoObject;
                // getNonEmptyString("") yields null. Android's JSONObject.put with a null value
                // removes the key, so _mac, _imei, _imsi, _gaid and the other fields built this
                // way are left out of the payload.
                String mac = getNonEmptyString("");
                String imeiFromProcess = getNonEmptyString("");
                String imsiFromProcess = getNonEmptyString("");
                // 动态创建AF的信息
                String afId = mBuilder.getAfId() != null ? mBuilder.getAfId() : "";
                String afSource = mBuilder.getAfSource() != null ? mBuilder.getAfSource() : "";
                String afCampaign = mBuilder.getAfCampaign() != null ? mBuilder.getAfCampaign() : "";
                String afSite = mBuilder.getAfSite() != null ? mBuilder.getAfSite() : "";
                String adID = getNonEmptyString("");
                String chnl_flag = getNonEmptyString("");
                String chnl2_flag = getNonEmptyString("");
                String chnlAzb = getNonEmptyString("");
                // A null or empty channel AB value also becomes null, which leaves _chnl_ab out of
                // the profile.
                String chnlAb = getNonEmptyString(mBuilder.getChannelAB());
                String oAid = getNonEmptyString("");
                String cpu_abi = getNonEmptyString("");

                // 设置首次安装时间
                TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
                // Install time here uses the pattern yyyy-MM-dd HH:mm:ss in Shanghai time, unlike
                // the compact form in event payloads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                long firstInstallTime = ExtraUtils.getFirstInstallTime(context);
                sdf.setTimeZone(timeZone);
                String fstTime = sdf.format(new Date(firstInstallTime));

                Map<String, Object> deviceInfo = SystemInformation.getInstance(context).getDeviceInfo();

                try {
                    predefinedUserInfoObject.put("_pkg", ExtraUtils.getAppPkgName(context));
                    predefinedUserInfoObject.put("_app_version", SystemInformation.getInstance(context).getAppVersionName());
                    predefinedUserInfoObject.put("_chnl", mBuilder.getChannel() != null ? mBuilder.getChannel() : "");
                    predefinedUserInfoObject.put("_manufacturer", deviceInfo.get("_mfr"));
                    predefinedUserInfoObject.put("_brand", deviceInfo.get("_brand"));
                    // Empty attribution values turn into null here, so unset attribution keys are
                    // left out, whereas event payloads send them as empty strings.
                    predefinedUserInfoObject.put("afid", getNonEmptyString(afId));
                    predefinedUserInfoObject.put("afsource", getNonEmptyString(afSource));
                    predefinedUserInfoObject.put("afcampaign", getNonEmptyString(afCampaign));
                    predefinedUserInfoObject.put("afsite", getNonEmptyString(afSite));
                    predefinedUserInfoObject.put("lang", ExtraUtils.getLocaleLanguageString(context));
                    predefinedUserInfoObject.put("zone", ExtraUtils.getOsTimeZone(context));
                    predefinedUserInfoObject.put("_ad_id", "");
                    predefinedUserInfoObject.put("_andr_id", ExtraUtils.getAndroidID(context));
                    predefinedUserInfoObject.put("_dev_model", deviceInfo.get("_dev_model"));
                    predefinedUserInfoObject.put("_imei", imeiFromProcess);
                    predefinedUserInfoObject.put("_imsi", imsiFromProcess);
                    predefinedUserInfoObject.put("_inst_time", fstTime);
                    predefinedUserInfoObject.put("_inst_ver", ExtraUtils.getInstallVersionName(context));
                    predefinedUserInfoObject.put("_mac", mac);
                    predefinedUserInfoObject.put("_ori_chnl", mBuilder.getOriChannel());
                    predefinedUserInfoObject.put("_os_type", 1);
                    predefinedUserInfoObject.put("_dev_type", 1);
                    predefinedUserInfoObject.put("_os_version", deviceInfo.get("_os_ver"));
                    predefinedUserInfoObject.put("_region", "");
                    predefinedUserInfoObject.put("_gaid", adID);

                    predefinedUserInfoObject.put("_chnl_flag", chnl_flag);             // chnl_flag present no value
                    predefinedUserInfoObject.put("_chnl2_flag", chnl2_flag);           // chnl_flag2 chnl2_flag present no value
                    predefinedUserInfoObject.put("_chnl_country", "");
                    predefinedUserInfoObject.put("_chnl_azb", chnlAzb);           // chnl_azb
                    predefinedUserInfoObject.put("_chnl_ab", chnlAb);
                    predefinedUserInfoObject.put("_oaid", oAid);
                    predefinedUserInfoObject.put("_cpu_abi", cpu_abi);

                    // 添加临时的客制化内容
                    if((tempJSONProperties != null) && tempJSONProperties.length()>0){
                        // Extra properties from flushCurrentUserInfo(int, String) are merged in
                        // once, then cleared so they do not repeat in later payloads.
                        NDUtils.mergeJSONObject(tempJSONProperties, predefinedUserInfoObject);
                        resetTempProperty();
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return predefinedUserInfoObject;
            }
        }, new NDUserInfoAgent.CustomUploadInterface() {
            // Gating for automatic upload: true on first install or after a version change.
            // canUpload also sets trigger_type to 1 or 5 as a side effect.
            @Override
            public boolean canUpload() {
                return canAppUpload(context);
            }

            // Called by the agent after the server accepts an upload. It stores the current
            // version so later canUpload checks return false until the version changes.
            @Override
            public void canUploadAccepted() {
                canAppUploadAccepted(context);
            }
        },new RemoteService(){
            // User-info transport. A Builder user host URL replaces the agent's URL with
            // userHostUrl + "/UserStatServ/reportV2", and the body must be JSON with code and msg.
            @Override
            public String performRequest(String url, String params, boolean forceSendData, SSLSocketFactory sslSocketFactory) throws ServiceUnavailableException, JSONException {
                String requestUrl = url;
                if (mBuilder.getUserHostUrl() != null) requestUrl = mBuilder.getUserHostUrl()+"/UserStatServ/reportV2";
                logUserInfo("Current request url is ==" + requestUrl+",param is ==" + params);
                Object httpResp = sendRequestInfoSync(context, requestUrl, params);

                if (httpResp != null) {
                    if (httpResp instanceof String) {
                        JSONObject respJSON;
                        try {
                            respJSON = new JSONObject((String)httpResp);
                        } catch (JSONException e) {
                            logUserInfo("request successful， but response is not valid date format.");
                            throw new ServiceUnavailableException("Service unavailable");
                        }
                        String code = respJSON.getString("code");
                        String msg = respJSON.getString("msg");
                        // Codes 0000, 9999, 3009 and 3001 count as success. Any other code,
                        // including a missing one (getString throws), ends in a failure.
                        switch (code){
                            case "0000":
                            case "9999":
                            case "3009":
                            case "3001":
                                // 3001 still counts as a success, but a non-empty msg is logged as
                                // an error so it can be seen.
                                if ("3001".equals(code) && (!TextUtils.isEmpty(msg))){
                                    NDLog.e(TAG, "【紧急】用户属性接口存在报错信息，请根据报错信息联系对应开发。！！！，报错信息 = " + msg);
                                }
                                logUserInfo("Request successful res code is==" + code);
                                return "{code:0}";
                            default:
                                logUserInfo("request successful， but code is not valid");
                                throw new ServiceUnavailableException("Service unavailable");
                        }
                    } else {
                        logUserInfo("Request successful but res fail");
                    }
                } else {
                    logUserInfo("Bad Request");
                }
                throw new ServiceUnavailableException("Service unavailable");
            }
        });

        isUserInfoSDKInitialized = true;
    }

    /**
     * Posts the form built by getEncryptData, with headers for the project id and package. It
     * blocks the calling thread on the future, which is both the success and the error listener.
     */
    private static Object sendRequestSync(final Context context, final String url, final String data) {
        RequestFuture requestFuture = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                requestFuture, requestFuture) {
            @Override
            protected Map<String, String> getParams() {

                return getEncryptData(data);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("dbtid", mBuilder.getDbtId());
                headers.put("pkg", ExtraUtils.getAppPkgName(context));
                return headers;
            }
        };


        request.setTag("NDStatisticsThread");
        // Each attempt times out after 5000 ms and is never retried (0 retries, backoff 0.0). A
        // timeout becomes an ExecutionException below.
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                0, 0.0f));

        VolleySingleton.getInstance(context).addToRequestQueue(request);

        try {
            return requestFuture.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns null; the caller reports that as a failure.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // null is returned after an interrupt or any Volley error, and both transports treat it as
        // "Bad Request".
        return null;
    }

    /**
     * Same blocking POST as sendRequestSync, but the form comes from getEncryptInfoData, which
     * sends no apiVer field.
     */
    private static Object sendRequestInfoSync(final Context context, final String url, final String data) {
        RequestFuture requestFuture = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                requestFuture, requestFuture) {
            @Override
            protected Map<String, String> getParams() {

                // The API version for user info travels inside the JSON payload as apiver (3.6),
                // not as a form field.
                return getEncryptInfoData(data);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("dbtid", mBuilder.getDbtId());
                headers.put("pkg", ExtraUtils.getAppPkgName(context));

                return headers;
            }
        };


        request.setTag("NDStatisticsThread");
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                0, 0.0f));

        VolleySingleton.getInstance(context).addToRequestQueue(request);

        try {
            return requestFuture.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Form fields: apiVer, the encrypted payload and an MD5 sign computed over the plaintext
     * payload.
     */
    private static Map<String, String> getEncryptData(final String data) {
        Map<String, String> updates = new HashMap<>();

        // Register-event mode reports API version 3.7; otherwise it reports 3.5.
        String apiVer = getIsUserRegisterEvent() ? REQUEST_API_VERSION : "3.5";
        updates.put("apiVer", apiVer);
        updates.put("ENCODE_DATA", EncryptUtil.DBT_EasyEncrypt(data));
        try {
            // If the digest throws, the form is still sent, just without a sign field.
            updates.put("sign", EncryptUtil.getMD5String(data));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updates;
    }

    /**
     * Same encryption and sign as getEncryptData, with no apiVer field.
     */
    private static Map<String, String> getEncryptInfoData(final String data) {
        Map<String, String> updates = new HashMap<>();


        updates.put("ENCODE_DATA", EncryptUtil.DBT_EasyEncrypt(data));
        try {
            updates.put("sign", EncryptUtil.getMD5String(data));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updates;
    }

    /**
     * Called once from initSDK after mBuilder is set. Identifiers that are not collected are sent
     * as empty strings, so the keys are still present.
     */
    private static JSONObject getGlobalProperties(Context context) {
        Map<String, Object> deviceInfo = SystemInformation.getInstance(context).getDeviceInfo();
        String androidId = ExtraUtils.getAndroidID(context);
        float timeZoneOffset = ExtraUtils.getTimeZoneOffset();

        JSONObject object = new JSONObject();
        try {
            object.put("_dbt_id", mBuilder.getDbtId());  // 项目id
            object.put("_dev_id", ExtraUtils.getDeviceId(context));   // 设备ID

            object.put("_user_id", "");
            object.put("_mfr", deviceInfo.get("_mfr"));
            object.put("_brand", deviceInfo.get("_brand"));
            object.put("_ori_chnl", mBuilder.getOriChannel());
            object.put("_chnl2_flag", "");

            object.put("_chnl", mBuilder.getChannel() != null ? mBuilder.getChannel() : "");
            object.put("_pkg", ExtraUtils.getAppPkgName(context));
            object.put("_mac", "");
            object.put("_ad_id", "");
            object.put("_imei", "");
            object.put("_imsi", "");
            object.put("_devsn", "");
            object.put("_andr_id", androidId);
            object.put("_zone_offset" , timeZoneOffset);

            // Only register-event mode adds app version, OS version and carrier here. Outside it,
            // getMergedEventProperties adds them to each event instead.
            if (getIsUserRegisterEvent()){
                object.put("_app_ver", SystemInformation.getInstance(context).getAppVersionName());
                object.put("_os_ver", deviceInfo.get("_os_ver"));
                object.put("_carrier", deviceInfo.get("_carrier"));
            }

            object.put("_chnl_flag", "");             // chnl_flag
            object.put("_chnl_country", "");           // chnl_country
            object.put("_chnl_azb", "");           // chnl_azb
            object.put("_chnl_ab", "");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * 新安装或版本号变化时允许上报用户信息
     * @return boolean
     */
    private static boolean canAppUpload(Context context) {
        String historyVersionString = getVersionString(context);
        String currentVersionString = SystemInformation.getInstance(context).getAppVersionName();
        // null 新安装直接发送
        if(historyVersionString == null) {
            // No stored version means nothing has been accepted yet, so upload with trigger 1.
            trigger_type = 1;
            return true;
        }
        //  历史 版本号和当前版本号不相等的时候
        if(!historyVersionString.equals(currentVersionString)) {
            // For example, stored "1.0" and current "1.1" give trigger 5 and an upload; once
            // accepted, "1.1" is stored and the next check returns false.
            trigger_type = 5;
            return true;
        }

        return false;
    }
    /**
     * 上报被接受后保存当前版本号
     */
    private static void canAppUploadAccepted(Context context) {
        // Writes only when the stored version is missing or different, which avoids a needless
        // preferences write.
        String historyVersionString = getVersionString(context);
        String currentVersionString = SystemInformation.getInstance(context).getAppVersionName();

        // version changed
        if((historyVersionString == null )|| !historyVersionString.equals(currentVersionString)) {
            updateVersionString(context, currentVersionString);
        }
    }

    /**
     * Passed straight to the statistics agent; this class does not check the value.
     */
    public static void updateBulkSize(Integer bulkSize) {
        NDStatisticsAgent.getInstance().setBulkSize(bulkSize);
    }

    /**
     * Sets the agent's send interval directly. This path does not touch eventRequestInterval or
     * the interval callback.
     */
    public static void updateRequestInterval(Integer interval) {
        NDStatisticsAgent.getInstance().setSendInterval(interval);
    }

    /**
     * 是否区分注册事件，默认区分
     * @return boolean
     */
    private static boolean getIsUserRegisterEvent() {
        // An unset flag becomes true, so register-event mode is on by default.
        if(isUseRegisterEventFlag == null) isUseRegisterEventFlag = true;
        return isUseRegisterEventFlag;
    }

    public static void onEvent(Context context, String eventId) {
        // Events that arrive before initSDKPre has finished are logged and dropped, not queued.
        if(!isInitialized){
            log("统计SDK未初始化，丢弃传入事件" + eventId);
            NDLog.d(TAG, "");
            return;
        }
        // With no caller properties the event carries only the default per-event fields.
        JSONObject jsonObject = getMergedEventProperties(context, null);
        NDStatisticsAgent.getInstance().track(eventId, jsonObject);
    }

    public static void onEvent(Context context, String eventId, String eventJsonString) {
        if(!isInitialized){
            log("统计SDK未初始化，丢弃传入事件" + eventId);
            NDLog.d(TAG, "");
            return;
        }
        try {
            // A malformed JSON string drops the event and logs "Json Format Error!".
            JSONObject jsonObject = new JSONObject(eventJsonString);
            JSONObject newEventObject = getMergedEventProperties(context, jsonObject);
            NDStatisticsAgent.getInstance().track(eventId, newEventObject);
        } catch (JSONException e) {
            e.printStackTrace();
            log("Json Format Error!");
        }
    }

    /**
     * Builds the per-event fields, then merges the caller's properties in after them. Outside
     * register-event mode it adds app version, OS version, carrier and network type; in register
     * mode it adds app version and a fixed _active_duration of 0.
     */
    private static JSONObject getMergedEventProperties(Context context, JSONObject eventJSONObject) {
        Map<String, Object> deviceInfo =
                SystemInformation.getInstance(context).getDeviceInfo();
        JSONObject newEventObject = new JSONObject();
        try {
            if(!getIsUserRegisterEvent()){
                newEventObject.put("_app_ver", SystemInformation.getInstance(context).getAppVersionName());
                newEventObject.put("_os_ver", deviceInfo.get("_os_ver"));
                newEventObject.put("_carrier", deviceInfo.get("_carrier"));
                newEventObject.put("_network_type", SystemInformation.getInstance(context).getNetworkType());
            }else {
                newEventObject.put("_app_ver", SystemInformation.getInstance(context).getAppVersionName());
                newEventObject.put("_active_duration", 0);
            }

            // A null caller object means only the defaults are sent.
            if(eventJSONObject != null){
                NDUtils.mergeJSONObject(eventJSONObject, newEventObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newEventObject;
    }

    /**
     * Holds the project, host, channel and attribution settings. Callbacks read them through
     * mBuilder each time they run, so changes to this same instance after initSDK show up in later
     * payloads.
     */
    public static class Builder {
        private String dbtId;
        private String devId;
        private String hostUrl;
        private String userHostUrl;
        private boolean isDebug;
        private int requestInterval;
        private String oriChannel;
        private String channel;
        private String afId;
        private String afSource;
        private String afCampaign;
        private String afSite;
        private String channelAB;

        public Builder setRequestInterval(int requestInterval) {
            this.requestInterval = requestInterval;
            return this;
        }

        public Builder setDebug(boolean debug) {
            isDebug = debug;
            return this;
        }

        public Builder setDbtId(String dbtId) {
            this.dbtId = dbtId;
            return this;
        }

        public Builder setDevId(String devId) {
            this.devId = devId;
            return this;
        }

        public Builder setHostUrl(String hostUrl) {
            this.hostUrl = hostUrl;
            return this;
        }

        public Builder setOriChannel(String oriChannel) {
            this.oriChannel = oriChannel;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setAfId(String afId) {
            this.afId = afId;
            return this;
        }

        public Builder setAfSource(String afSource) {
            this.afSource = afSource;
            return this;
        }
        public Builder setAfCampaign(String afCampaign) {
            this.afCampaign = afCampaign;
            return this;
        }
        public Builder setAfSite(String afSite) {
            this.afSite = afSite;
            return this;
        }
        /**
         * Returns void, so it cannot be chained like the other setters.
         */
        public void setChannelAB(String channelAB) {
            this.channelAB = channelAB;
        }

        /**
         * Returns void. A null value keeps the agent's own URL for user-info uploads.
         */
        public void setUserHostUrl(String userHostUrl) {
            this.userHostUrl = userHostUrl;
        }

        public String getDbtId() {
            return dbtId;
        }

        public String getHostUrl() {
            return hostUrl;
        }

        public boolean isDebug() {
            return isDebug;
        }

        public int getRequestInterval() {
            return requestInterval;
        }

        public String getOriChannel() {
            return oriChannel;
        }

        public String getChannel() {
            return channel;
        }


        public String getAfId() {
            return afId;
        }

        public String getAfSource() {
            return afSource;
        }
        public String getAfCampaign() {
            return afCampaign;
        }
        public String getAfSite() {
            return afSite;
        }

        public String getDevId() {
            return devId;
        }

        public String getChannelAB() {
            return channelAB;
        }

        public String getUserHostUrl() {
            return userHostUrl;
        }
    }

    private static void log(String log) {
        NDLog.i(TAG, log);
    }

    /**
     * Does nothing unless pre-init is allowed; when it runs, initSDK later skips initSDKPre.
     */
    static void preInitSDK(Context context) {
        if (!allowPreInitSDK()) return;
        log("预初始化SDK");
        initSDKPre(context);
    }

    /**
     * 空字符串转为null
     * @param param
     * @return String
     */
    private static String getNonEmptyString(String param) {
        // Both null and "" become null, so a later JSONObject.put removes the key.
        if(param == null || "".equals(param)){
            param = null;
        }
        return param;
    }


    static void logUserInfo(String inputString){
        NDLog.i(TAG + "【User Info】", inputString);
    }

    /**
     * 更新自定义属性
     */
    private static void  updateUserDefinedInfo() {
        // Refreshes the cached custom properties; it is called after every set, unset or clear so
        // getUserDefinedProperty does not return stale values.
        mUserProperties = NDUserInfoAgent.getInstance().getUserDefineProperties();
    }

    /**
     * 获取自定义属性的值
     * @param propertyKey
     * @return object
     */
    static Object getUserDefinedProperty(String propertyKey) {
        if (TextUtils.isEmpty(propertyKey)) return null;

        // Loads the cache on first use; returns null if the agent has no custom properties.
        if (mUserProperties == null) {
            mUserProperties = NDUserInfoAgent.getInstance().getUserDefineProperties();
            if (mUserProperties == null) return null;
        }

        if (mUserProperties.has(propertyKey)) {
            try {
                return mUserProperties.get(propertyKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 获取userInfo 如果设置了自定义属性，也可通过此方法获取
     * @param propertyKey
     * @return object
     */
    public static Object getUserProperty(String propertyKey){
        if (TextUtils.isEmpty(propertyKey)) return null;
        // Returns null until the profile callback has built a snapshot at least once, even if
        // custom properties exist.
        if (predefinedUserInfoObjects == null) return null;

        // Built-in profile fields take priority; custom properties are checked only when the key
        // is not in the snapshot.
        if (predefinedUserInfoObjects.has(propertyKey)) {
            try {
                return predefinedUserInfoObjects.get(propertyKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 判断是否有自定义属性设置
        return getUserDefinedProperty(propertyKey);
    }

    /**
     * 设置用户自定义属性
     * @param propertyKey
     * @param propertyValue
     */
    public static void setUserProperty(String propertyKey, String propertyValue){
        // The property is stored in the agent first, then sent as a one-key JSON through
        // flushCurrentUserInfo(String) with trigger 0. If user info is not initialized, the send
        // is skipped but the stored value stays.
        NDUserInfoAgent.getInstance().setUserProperty(propertyKey,propertyValue);
        updateUserDefinedInfo();

        JSONObject object = new JSONObject();
        try {
            object.put(propertyKey,propertyValue);
            flushCurrentUserInfo(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置多个用户属性
     * @param propertiesString
     */
    public static void setUserProperties(String propertiesString){
        try {
            // Invalid JSON is logged, and nothing is stored or flushed.
            JSONObject jsonProperties = new JSONObject(propertiesString);

            NDUserInfoAgent.getInstance().setUserProperties(jsonProperties);
            updateUserDefinedInfo();
            // The original string is flushed, not the parsed object; the same content is parsed
            // again there.
            flushCurrentUserInfo(propertiesString);
        } catch (JSONException jsonException) {
            logUserInfo("Set User Info Json Parse fail. ");
        }
    }

    /**
     * 删除对应的一个缓存属性
     * @param propertyKey
     */
    public static void unsetUserProperty(String propertyKey){
        // Removes the key from the agent's cache without sending an upload.
        NDUserInfoAgent.getInstance().unsetUserProperty(propertyKey);
        updateUserDefinedInfo();
    }

    /**
     * 批量删除用户属性key缓存属性
     * @param propertiesString
     */
    public static void unsetUserProperties(String propertiesString){
        try {
            JSONObject jsonObject = new JSONObject(propertiesString);
            NDUserInfoAgent.getInstance().unsetUserProperties(jsonObject);
            updateUserDefinedInfo();
        } catch (JSONException e) {
            logUserInfo("UnSet User Info Json Parse fail. ");
        }
    }

    /**
     * Clears every custom property in the agent and then the local cache.
     */
    public static void clearUserDefinedProperties() {
        NDUserInfoAgent.getInstance().clearUserDefinedProperties();
        updateUserDefinedInfo();
    }

    /**
     * 上报用户信息到服务器，可以设置自定义trigger_type
     * @param triggerType
     */
    public static void flushCurrentUserInfo(int triggerType) {
        // Guards against use before initUserInfoSDK, since the trigger would otherwise sit unread.
        if (!isUserInfoSDKInitialized){
            logUserInfo("SDK 未初始化，请检查SDK是否已经初始化或者调用【flushCurrentUserInfo(triggerType)】过早");
            return;
        }
        // The agent's next payload build reads this value and resets it to 0.
        trigger_type = triggerType;
        NDUserInfoAgent.getInstance().flushCurrentUserInfo();
    }

    /**
     * Not guarded by the initialization flag; the trigger currently held is used, 0 unless set.
     */
    public static void flushCurrentUserInfo() {
        NDUserInfoAgent.getInstance().flushCurrentUserInfo();
    }

    /**
     * 上报用户信息到服务器，可以设置自定义trigger_type，可以增加自定义属性
     * @param triggerType
     * @param userPropertiesJson
     */
    public static void flushCurrentUserInfo(int triggerType,String userPropertiesJson) {
        // Not guarded by the initialization flag itself; flushCurrentUserInfo(String) checks it
        // before calling here.
        trigger_type = triggerType;
        try {
            // Replaces any pending extra properties; the profile callback merges them into the
            // next payload and then clears them.
            tempJSONProperties = new JSONObject(userPropertiesJson);
            NDUserInfoAgent.getInstance().flushCurrentUserInfo();
        } catch (JSONException jsonException) {
            // On a parse failure both one-shot values are cleared, so a later flush does not carry
            // this trigger.
            resetTriggerType();
            resetTempProperty();
            jsonException.printStackTrace();
        }
    }

    /**
     * 上报默认的用户信息到服务器（含自定义属性）
     * @param userPropertiesJson 自定义属性
     */
    public static void flushCurrentUserInfo(String userPropertiesJson) {
        // Checks that user info is initialized, then flushes with trigger 0 and the given extra
        // properties.
        if (!isUserInfoSDKInitialized){
            logUserInfo("SDK 未初始化，请检查SDK是否已经初始化或者调用【flushCurrentUserInfo(triggerType)】过早");
            return;
        }

        flushCurrentUserInfo(0, userPropertiesJson);
    }

    /**
     * 上报当前设备上的用户信息
     * @param flush 是否立即上传
     */
    public static void flushCurrentUserInfo(boolean flush) {
        // Delegates directly; the flag's meaning is defined by the agent.
        NDUserInfoAgent.getInstance().flushCurrentUserInfo(flush);
    }

    /**
     * null, not an empty object; the profile callback checks for null before merging.
     */
    private static void resetTempProperty() {
        tempJSONProperties = null;
    }

    /**
     * 0 is the trigger reported when no install, version change or custom trigger is pending.
     */
    private static void resetTriggerType() {
        trigger_type = 0;
    }
}
