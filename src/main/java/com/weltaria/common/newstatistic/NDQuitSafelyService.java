/*
 * Registers at most one JVM shutdown hook, and only while NDContextConfig reports the feature
 * enabled. The hook runs NDStatisticsAgent.sendQueued(true) on a separate thread and waits at most
 * the configured timeout for it.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;

/**
 * When the manifest enables it, sends the events still queued as the process shuts down, waiting
 * at most the configured timeout.
 */
class NDQuitSafelyService {
    private static NDQuitSafelyService instance;
    private final Context context;
    Thread shutdownHook;

    private NDQuitSafelyService(Context context) {
        this.context = context;
    }

    static synchronized NDQuitSafelyService getInstance(Context context) {
        if (instance == null) {
            instance = new NDQuitSafelyService(context.getApplicationContext());
        }
        return instance;
    }

    synchronized void start() {
        final NDContextConfig config = NDContextConfig.getInstance(context);
        // Once the hook exists, later calls return; while the feature is disabled, each call
        // checks again.
        if (shutdownHook != null || !config.isQuitSafelyEnabled()) {
            return;
        }
        shutdownHook = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread sender = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        NDStatisticsAgent.getInstance().sendQueued(true);
                    }
                });
                // The sender runs on its own thread so the hook can stop waiting on it after the
                // timeout.
                sender.setDaemon(true);
                sender.start();
                try {
                    // The timeout is in milliseconds; a value of 0 makes join wait until the
                    // sender ends.
                    sender.join(config.getQuitSafelyTimeout());
                } catch (InterruptedException ignored) {
                }
            }
        }, "NDQuitSafely");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
}
