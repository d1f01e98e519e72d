/*
 * Collects stored and dynamic properties for one app ID and hands user-info reports to an
 * UploadManager. getInstance keeps one instance per Context and app ID, and starts the quit-safely
 * service the first time a Context is seen. Each instance is an anonymous subclass whose
 * UploadManager sends its upload decisions, retry count and interval to the caller's configuration
 * interface and remote service. The enable flag and super properties come from a per-app
 * preferences file that is loaded asynchronously, and every read-modify-write of the super
 * properties runs under a lock on that storage object. A report merges stored and then dynamic
 * properties into "properties", adds a header with a fresh UUID and the local time, and then
 * merges the agent's global custom event at the top level.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;

import com.weltaria.common.newstatistic.persistence.StorageEnableFlag;
import com.weltaria.common.newstatistic.persistence.StorageSuperProperties;
import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.newstatistic.utils.NDUtils;
import com.weltaria.common.newstatistic.utils.PropertyUtils;
import com.weltaria.common.newstatistic.utils.RemoteService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

abstract class NDUserInfoSDK {
    /**
     * Supplies properties computed at send time; they are merged into each report after the stored
     * super properties, and only when PropertyUtils.checkProperty accepts them.
     */
    public interface UserInfoDynamicSuperPropertiesTracker {
        JSONObject getDynamicSuperProperties();
    }

    /**
     * The UploadManager built in getInstance forwards its hooks to these callbacks on every call,
     * so upload conditions are checked live rather than fixed at creation.
     */
    public interface UserInfoConfigurationInterface {
        /**
         * 数据达到可以发送时的回调
         */
        void canUploadAccepted();

        /**
         * 判断是否达到上传条件
         */
        public boolean canUploadDataJudgement();

        /**
         * 返回上报失败重试次数
         */
        int getFailRetryCount();

        /**
         * 返回发送间隔
         */
        int getSendInterval();
    }

    private NDUserInfoConfig config;

    /**
     * Maps each Context to an inner map from app ID to instance; it is a raw type and is cast on
     * read in getInstance.
     */
    private static final Map instances = new HashMap();

    private final StorageSuperProperties superProperties;
    private final StorageEnableFlag enableFlag;
    /**
     * Shared by all instances, so every preference load in the process runs on the same single
     * worker, in order.
     */
    private static final AsyncPreferenceLoader prefsLoader = new AsyncPreferenceLoader();
    /**
     * The common preferences file, requested once by the first instance constructed in the
     * process.
     */
    private static Future defaultPrefsFuture;
    private final UploadManager uploadManager;

    private SystemInformation systemInformation;
    private UserInfoDynamicSuperPropertiesTracker dynamicPropertiesTracker;

    NDUserInfoSDK(final NDUserInfoConfig config)
    {
        this.config = config;
        if (defaultPrefsFuture == null) {
            defaultPrefsFuture = prefsLoader.loadPreferences(config.context, "com.wedobest.nduserinfo");
        }
        // The per-app file name gives each app ID its own enable flag and super properties; both
        // storage objects wrap this same Future.
        Future specPrefsFuture = prefsLoader.loadPreferences(config.context, "com.wedobest.nduserinfo_" + config.appId);

        enableFlag = new StorageEnableFlag(specPrefsFuture);

        superProperties = new StorageSuperProperties(specPrefsFuture);

        systemInformation = SystemInformation.getInstance(config.context);

        // Called from the constructor, so an override runs before any field initializers of the
        // subclass.
        this.uploadManager = createUploadManager(config.context);

        NDLog.i("NDStatistic.NDUserInfoSDK", String.format(Locale.CHINA, "NDUserInfoSDK Initialized with Version : %s, Launch Mode: %s", "1.0.19", config.getMode().name()));
    }

    protected abstract UploadManager createUploadManager(final Context context);

    /**
     * 获取或初始化UserInfoSDK实例
     * @param config NDUserInfo 配置
     * @param remoteService  上报数据接口实例
     * @param configurationInterface 接口
     * @return 实例，config 为 null 时返回 null
     */
    public static NDUserInfoSDK getInstance(final NDUserInfoConfig config, final RemoteService remoteService, final UserInfoConfigurationInterface configurationInterface)
    {
        if (config == null) {
            NDLog.w("NDStatistic.NDUserInfoSDK", "Cannot initial SDK instance with null config instance.");
            return null;
        }
        NDUserInfoSDK instance;
        synchronized(instances) {
            Map<String,NDUserInfoSDK> instanceMap = (Map<String,NDUserInfoSDK>)instances.get(config.context);
            if (instanceMap == null) {
                instanceMap = new HashMap<String, NDUserInfoSDK>();
                instances.put(config.context, instanceMap);
                // Starts NDQuitSafelyService only when the first instance for this Context is
                // created.
                NDQuitSafelyService.getInstance(config.context).start();
            }
            // An existing instance is returned as it is; remoteService and configurationInterface
            // passed later for the same pair are ignored.
            instance = instanceMap.get(config.appId);
            if (instance == null) {
                instance = new NDUserInfoSDK(config) {

                    @Override
                    protected UploadManager createUploadManager(Context context) {
                        return new UploadManager(context) {

                            @Override
                            protected void onUploadAccepted() {
                                configurationInterface.canUploadAccepted();
                            }

                            @Override
                            protected boolean canUpload() {
                                return configurationInterface.canUploadDataJudgement();
                            }

                            @Override
                            protected int getFailRetryCount() {
                                return configurationInterface.getFailRetryCount();
                            }

                            @Override
                            protected RemoteService getRemoteService() {
                                return remoteService;
                            }

                            @Override
                            protected int getSendInterval() {
                                return configurationInterface.getSendInterval();
                            }
                        };
                    }
                };
                instanceMap.put(config.appId, instance);
            }
        }
        return instance;
    }

    public void clearSuperProperties()
    {
        if (isDisabled()) return;

        synchronized (superProperties) {
            // Writing an empty object replaces all stored super properties at once.
            superProperties.put(new JSONObject());
        }
    }

    public void uploadUserInfo() {
        // Nothing is built or sent while the stored enable flag is false.
        if (this.isEnabled()) {
            this.buildAndSendReport(false);
        }
    }

    public void uploadUserInfoWithFlag(boolean autoClick) {
        if (this.isEnabled()) {
            this.buildAndSendReport(autoClick);
        }
    }

    void buildAndSendReport(boolean autoClick)
    {
        final JSONObject propertiesJSON = new JSONObject();
        // The stored properties are copied into a new object by the merge below, so the report
        // does not write back to storage.
        final JSONObject superPropertiesJSON = getSuperProperties();
        final JSONObject report = new JSONObject();

        // A failure at any step is printed, and the report is still sent with whatever fields were
        // added before the failure.
        try {
            NDUtils.mergeJSONObject(superPropertiesJSON, propertiesJSON);
            if (dynamicPropertiesTracker != null) {
                final JSONObject dynamicProps = dynamicPropertiesTracker.getDynamicSuperProperties();
                // Dynamic properties that fail the check are dropped without notice.
                if (dynamicProps != null && PropertyUtils.checkProperty(dynamicProps)) {
                    NDUtils.mergeJSONObject(dynamicProps, propertiesJSON);
                }
            }

            report.put("properties", propertiesJSON);
            addReportHeader(report);
            // The agent's global event is merged at the top level of the report, beside
            // "properties" and the header fields.
            JSONObject obj = NDUserInfoAgent.getInstance().getCustomGlobalEvent();
            if (obj != null) {
                NDUtils.mergeJSONObject(obj, report);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadManager.sendReport(report, config.appId, autoClick);
    }

    void addReportHeader(JSONObject report) throws JSONException {
        final String uuid = UUID.randomUUID().toString();
        // SimpleDateFormat is not thread-safe, so a new formatter is built for each call, in the
        // configured time zone.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

        dateFormat.setTimeZone(config.getTimeZone());
        final String eventTimeString = dateFormat.format(new Date());

        report.put("report_type", 1);
        report.put("_uuid", uuid);
        report.put("_user_time", eventTimeString);
    }

    public JSONObject getSuperProperties()
    {
        synchronized (superProperties)
        {
            return superProperties.get();
        }
    }

    boolean isDisabled() {
        return !isEnabled();
    }

    public boolean isEnabled() {
        return enableFlag.get();
    }

    public void setDynamicSuperPropertiesTracker(final UserInfoDynamicSuperPropertiesTracker tracker) {
        // Ignored while disabled, so a tracker set before the flag is enabled has to be set again.
        if (isDisabled()) return;
        this.dynamicPropertiesTracker = tracker;
    }

    public void setSuperProperties(final JSONObject superProperties)
    {
        if (isDisabled()) return;

        try {
            // Null or rejected input is dropped quietly, or raised as NDDebugException in debug
            // mode.
            if (superProperties != null && PropertyUtils.checkProperty(superProperties)) {
                // The read, merge and write happen under one lock, so concurrent setters and
                // removers cannot overwrite each other's changes.
                synchronized (this.superProperties) {
                    final JSONObject propertiesJSON = this.superProperties.get();
                    NDUtils.mergeJSONObject(superProperties, propertiesJSON);
                    this.superProperties.put(propertiesJSON);
                }
            } else if (config.isDebugMode()) {
                throw new NDDebugException("Set super properties failed. Please refer to the SDK debug log for details.");
            }
        } catch (NDDebugException e) {
            // Rethrown so the debug exception gets past the generic catch below.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkAutoUpload()
    {
        // When the interface accepts, onUploadAccepted runs even if the instance is disabled and
        // uploadUserInfo sent nothing; otherwise the manager is told this app ID's upload was
        // deferred.
        if (uploadManager.canUpload()) {
            uploadUserInfo();
            NDLog.i("NDStatistic.NDUserInfoSDK", "Meet the conditions of 【 Auto Upload 】, Gonna upload Soon.");
            uploadManager.onUploadAccepted();
        } else {
            uploadManager.onUploadDeferred(config.appId);
        }
    }


    /**
     * Remove a single superProperty, so that it will not be sent will future events.
     * If there is a dynamic super property registered with the same name, it will still
     * be sent.
     *
     * @param propertyName name of the property to unregister
     */
    public void removeSuperProperty(final String propertyName)
    {
        if (isDisabled()) return;

        if (propertyName == null) {
            return;
        }
        try {
            synchronized (superProperties) {
                JSONObject cachedSuperProperties = superProperties.get();
                // Removing a name that is not present changes nothing, but the object is still
                // written back.
                cachedSuperProperties.remove(propertyName);
                superProperties.put(cachedSuperProperties);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
