/*
 * Opens SharedPreferences files off the calling thread. Each loadPreferences call wraps a
 * getSharedPreferences lookup in a FutureTask and queues it on one single-thread executor, so
 * loads run one at a time in the order they were submitted. Callers hold the returned Future and
 * block on get only when they need the preferences.
 */
package com.weltaria.common.newstatistic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

class AsyncPreferenceLoader {

    private final Executor executor;

    public AsyncPreferenceLoader()
    {
        executor = Executors.newSingleThreadExecutor();
    }

    public Future loadPreferences(final Context context, final String name)
    {
        final PreferenceLoadTask loadTask = new PreferenceLoadTask(context, name);
        final FutureTask<SharedPreferences> prefLoadFuture = new FutureTask<SharedPreferences>(loadTask);
        // Only queued here; the lookup runs later on the worker thread, and the caller receives
        // the task as its Future.
        executor.execute(prefLoadFuture);
        return prefLoadFuture;
    }

    private static class PreferenceLoadTask implements Callable<SharedPreferences>
    {
        private final Context context;
        private final String prefsName;

        public PreferenceLoadTask(final Context context, final String name) {
            this.context = context;
            this.prefsName = name;
        }

        @Override
        public SharedPreferences call() {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }
}
