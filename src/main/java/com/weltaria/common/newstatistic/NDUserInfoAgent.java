/*
 * Wraps one NDUserInfoSDK created in initContext. Property setters, removals and flushes forward
 * to it and return without effect while sdk is still null. initContext adapts the caller's upload
 * and dynamic-property interfaces to the SDK's own callbacks and fixes the retry count and send
 * interval. setAutoUploadEnable has to come before initContext to start the automatic-upload
 * check.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;

import com.weltaria.common.newstatistic.utils.RemoteService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The user-info entry point over NDUserInfoSDK: the stored user properties and their uploads.
 * Calls made before initContext do nothing.
 */
public class NDUserInfoAgent {
    public interface UserInfoCustomGlobalEventInterface {
        JSONObject getCustomGlobalEvent();
    }

    public interface DynamicPropertiesInterface {
        JSONObject getDynamicSuperProperties();
    }

    public interface CustomUploadInterface {
        boolean canUpload();

        void canUploadAccepted();
    }

    /**
     * The SDK reads these through getFailRetryCount and getSendInterval; the interval is 3000 ms.
     */
    private static final int FAIL_RETRY_COUNT = 2;
    private static final int SEND_INTERVAL = 3000;
    private static final NDUserInfoAgent instance = new NDUserInfoAgent();

    /**
     * Read only inside initContext, so a change made afterwards does not take effect until
     * initContext runs again.
     */
    private boolean autoUploadEnable;
    private UserInfoCustomGlobalEventInterface customGlobalEvent;
    private NDUserInfoSDK sdk;

    public static NDUserInfoAgent getInstance() {
        return instance;
    }

    public void setAutoUploadEnable(boolean enable) {
        autoUploadEnable = enable;
    }

    public void initContext(Context context, UserInfoCustomGlobalEventInterface globalEvent,
                            final DynamicPropertiesInterface dynamicProperties,
                            final CustomUploadInterface uploadInterface, RemoteService remoteService) {
        customGlobalEvent = globalEvent;
        // The application context keeps no activity alive, and its package name serves as the app
        // id.
        Context appContext = context.getApplicationContext();
        NDUserInfoConfig config = new NDUserInfoConfig(appContext, appContext.getPackageName());
        // The adapters forward to uploadInterface and dynamicProperties without null checks, so
        // passing null makes the SDK's first callback throw NullPointerException.
        sdk = NDUserInfoSDK.getInstance(config, remoteService, new NDUserInfoSDK.UserInfoConfigurationInterface() {
            @Override
            public void canUploadAccepted() {
                uploadInterface.canUploadAccepted();
            }

            @Override
            public boolean canUploadDataJudgement() {
                return uploadInterface.canUpload();
            }

            @Override
            public int getFailRetryCount() {
                return FAIL_RETRY_COUNT;
            }

            @Override
            public int getSendInterval() {
                return SEND_INTERVAL;
            }
        });
        sdk.setDynamicSuperPropertiesTracker(new NDUserInfoSDK.UserInfoDynamicSuperPropertiesTracker() {
            @Override
            public JSONObject getDynamicSuperProperties() {
                return dynamicProperties.getDynamicSuperProperties();
            }
        });
        // The automatic-upload check happens only here, not when the flag is set later.
        if (autoUploadEnable) {
            sdk.checkAutoUpload();
        }
    }

    public JSONObject getCustomGlobalEvent() {
        // Null before initContext or when no global event interface was given.
        return customGlobalEvent != null ? customGlobalEvent.getCustomGlobalEvent() : null;
    }

    public JSONObject getUserDefineProperties() {
        return sdk != null ? sdk.getSuperProperties() : null;
    }

    public void setUserProperty(String key, String value) {
        try {
            // A JSONException is only printed, and the property is then not set.
            setUserProperties(new JSONObject().put(key, value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setUserProperties(JSONObject properties) {
        if (sdk != null) {
            sdk.setSuperProperties(properties);
        }
    }

    public void unsetUserProperty(String key) {
        if (sdk != null) {
            sdk.removeSuperProperty(key);
        }
    }

    /**
     * Removes each key that the object names.
     */
    public void unsetUserProperties(JSONObject properties) {
        // Only the keys are used; {"vip":"gold","level":3} removes both vip and level. A null
        // object throws NullPointerException.
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            unsetUserProperty(keys.next());
        }
    }

    public void clearUserDefinedProperties() {
        if (sdk != null) {
            sdk.clearSuperProperties();
        }
    }

    public void flushCurrentUserInfo() {
        if (sdk != null) {
            sdk.uploadUserInfo();
        }
    }

    public void flushCurrentUserInfo(boolean flush) {
        if (sdk != null) {
            sdk.uploadUserInfoWithFlag(flush);
        }
    }
}
