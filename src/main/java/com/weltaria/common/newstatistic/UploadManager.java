package com.weltaria.common.newstatistic;

import android.content.Context;

import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.newstatistic.utils.RemoteService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends user-info reports one at a time off the main thread; the subclass decides when an
 * automatic upload is due, how often a failed one is retried and through which service.
 */
abstract class UploadManager {
    private static final String TAG = "NDStatistic.UploadManager";
    /** The service's own URL; NDStatisticLib replaces it with the configured user host. */
    private static final String USER_INFO_URL = "";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    UploadManager(Context context) {
    }

    protected abstract void onUploadAccepted();

    protected abstract boolean canUpload();

    protected abstract int getFailRetryCount();

    protected abstract RemoteService getRemoteService();

    protected abstract int getSendInterval();

    /**
     * Sends the report, retrying getFailRetryCount() times getSendInterval() ms apart while the
     * service is unavailable. autoClick asks the service to send at once.
     */
    void sendReport(JSONObject report, final String appId, final boolean autoClick) {
        final String data = report.toString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int attempt = 0; ; attempt++) {
                    try {
                        getRemoteService().performRequest(USER_INFO_URL, data, autoClick, null);
                        NDLog.i(TAG, "User info of " + appId + " uploaded.");
                        return;
                    } catch (RemoteService.ServiceUnavailableException e) {
                        if (attempt >= getFailRetryCount()) {
                            NDLog.w(TAG, "User info of " + appId + " not uploaded: " + e.getMessage());
                            return;
                        }
                    } catch (JSONException e) {
                        NDLog.w(TAG, "User info of " + appId + " got an unreadable reply: " + e.getMessage());
                        return;
                    }
                    try {
                        Thread.sleep(getSendInterval());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
    }

    void onUploadDeferred(String appId) {
        NDLog.i(TAG, "The automatic upload of " + appId + " is not due.");
    }
}
