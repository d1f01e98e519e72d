package com.weltaria.common.newstatistic;

import android.content.Context;

import com.weltaria.common.newstatistic.utils.NDLog;
import com.weltaria.common.newstatistic.utils.NDUtils;
import com.weltaria.common.newstatistic.utils.RemoteService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues tracked events and sends them as one JSON array through the RemoteService, from a worker
 * thread, once the bulk size is reached or the send interval has passed. Events the service does
 * not take stay queued for the next upload.
 */
public class NDStatisticsAgent {
    public interface SendServerIntervalInterface {
        int getInterval();
    }

    public interface CalibrationTimeInterface {
        long getCalibrationTimeStamp();
    }

    public interface CustomGlobalEventInterface {
        JSONObject getCustomGlobalEvent();
    }

    private static final String TAG = "NDStatistic.NDStatisticsAgent";
    /** The service's own URL; NDStatisticLib replaces it with the configured host. */
    private static final String EVENT_URL = "";
    private static final int DEFAULT_BULK_SIZE = 20;
    private static final int DEFAULT_SEND_INTERVAL = 30 * 1000;
    private static final NDStatisticsAgent instance = new NDStatisticsAgent();

    private final List<JSONObject> queue = new ArrayList<>();
    private final Object sendLock = new Object();
    private SendServerIntervalInterface intervalListener;
    private CalibrationTimeInterface calibrationTimeListener;
    private CustomGlobalEventInterface globalEvent;
    private RemoteService remoteService;
    private Integer bulkSize;
    private Integer sendInterval;
    private Thread worker;

    public static NDStatisticsAgent getInstance() {
        return instance;
    }

    public void setIntervalListener(SendServerIntervalInterface listener) {
        intervalListener = listener;
    }

    public void setCalibrationTimeListener(CalibrationTimeInterface listener) {
        calibrationTimeListener = listener;
    }

    public void preInitContext(Context context, CustomGlobalEventInterface globalEvent, RemoteService remoteService) {
        this.globalEvent = globalEvent;
        this.remoteService = remoteService;
    }

    /**
     * Starts the worker thread that sends the queue; later calls find it running.
     */
    public synchronized void initContextAfterPreInit(Context context) {
        if (worker != null) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop();
            }
        }, "NDStatisticsThread");
        worker.setDaemon(true);
        worker.start();
    }

    public void track(String eventId, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            JSONObject global = globalEvent != null ? globalEvent.getCustomGlobalEvent() : null;
            if (global != null) {
                NDUtils.mergeJSONObject(global, event);
            }
            long calibrated = calibrationTimeListener != null ? calibrationTimeListener.getCalibrationTimeStamp() : 0;
            event.put("_event_id", eventId);
            event.put("_time", calibrated != 0 ? calibrated : System.currentTimeMillis());
            event.put("properties", properties != null ? properties : new JSONObject());
        } catch (JSONException e) {
            NDLog.e(TAG, "Event " + eventId + " dropped: " + e.getMessage());
            return;
        }
        synchronized (queue) {
            queue.add(event);
            queue.notifyAll();
        }
    }

    public void setBulkSize(Integer bulkSize) {
        synchronized (queue) {
            this.bulkSize = bulkSize;
            queue.notifyAll();
        }
    }

    public void setSendInterval(Integer interval) {
        synchronized (queue) {
            this.sendInterval = interval;
            queue.notifyAll();
        }
    }

    private int getBulkSize() {
        return bulkSize != null ? bulkSize : DEFAULT_BULK_SIZE;
    }

    private int getInterval() {
        if (sendInterval != null) {
            return sendInterval;
        }
        return intervalListener != null ? intervalListener.getInterval() : DEFAULT_SEND_INTERVAL;
    }

    /**
     * Sends when the bulk size is reached or the interval has passed since the last upload; after
     * an upload the service did not take, only the interval starts the next one.
     */
    private void sendLoop() {
        long lastSend = System.currentTimeMillis();
        boolean lastFailed = false;
        while (true) {
            synchronized (queue) {
                long wait;
                while ((lastFailed || queue.isEmpty() || queue.size() < getBulkSize())
                        && (wait = lastSend + getInterval() - System.currentTimeMillis()) > 0) {
                    try {
                        queue.wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            lastFailed = !sendQueued(false);
            lastSend = System.currentTimeMillis();
        }
    }

    /**
     * Sends every queued event in one upload and drops them once the service took them.
     *
     * @return false when the service did not take them; they stay queued
     */
    boolean sendQueued(boolean forceSendData) {
        synchronized (sendLock) {
            List<JSONObject> batch;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return true;
                }
                batch = new ArrayList<>(queue);
            }
            try {
                remoteService.performRequest(EVENT_URL, new JSONArray(batch).toString(), forceSendData, null);
            } catch (RemoteService.ServiceUnavailableException | JSONException e) {
                NDLog.w(TAG, batch.size() + " events kept for the next upload: " + e.getMessage());
                return false;
            }
            synchronized (queue) {
                queue.subList(0, batch.size()).clear();
            }
            NDLog.i(TAG, batch.size() + " events uploaded.");
            return true;
        }
    }
}
