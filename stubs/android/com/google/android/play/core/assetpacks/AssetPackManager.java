/*
 * Stand-in for Google Play Asset Delivery (com.google.android.play.core.assetpacks), which no
 * registry here serves. It does the work on local files: each pack is a folder, named as the
 * pack, under the directory that the system property "assetpacks.dir" names; fetch copies it into
 * the app's files on a worker thread and reports each state change to the registered listeners
 * on the main thread, going on once the main thread has handled the report.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetPackManager {
    public static final String SOURCE_DIR_PROPERTY = "assetpacks.dir";

    private static final int PENDING = 1;
    private static final int DOWNLOADING = 2;
    private static final int COMPLETED = 4;
    private static final int FAILED = 5;
    private static final int CANCELED = 6;
    private static final int NOT_INSTALLED = 8;
    private static final int CHUNK_SIZE = 64 * 1024;

    private final File sourceDir;
    private final File installDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<AssetPackStateUpdateListener> listeners = new CopyOnWriteArraySet<>();
    /** The latest state of each fetch that has not ended. */
    private final Map<String, AssetPackState> running = new ConcurrentHashMap<>();
    private final Set<String> canceled = ConcurrentHashMap.newKeySet();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    AssetPackManager(Context context) {
        sourceDir = new File(System.getProperty(SOURCE_DIR_PROPERTY, ""));
        installDir = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fails with an AssetPackException naming the first pack that is neither installed nor in the
     * source folder.
     */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        TaskCompletionSource<AssetPackStates> result = new TaskCompletionSource<>();
        Map<String, AssetPackState> states = new HashMap<>();
        long totalBytes = 0;
        for (String name : packNames) {
            AssetPackState state = stateOf(name);
            if (state == null) {
                result.setException(new AssetPackException(AssetPackException.PACK_UNAVAILABLE,
                        "Asset pack " + name + " is not available."));
                return result.getTask();
            }
            states.put(name, state);
            totalBytes += state.totalBytesToDownload();
        }
        result.setResult(new AssetPackStates(totalBytes, states));
        return result.getTask();
    }

    /**
     * fetch returns nothing here and only queues copies on the single worker; the library's fetch
     * returns a Task of AssetPackStates.
     */
    public void fetch(List<String> packNames) {
        for (final String name : packNames) {
            if (running.containsKey(name)) {
                continue;
            }
            running.put(name, new AssetPackState(name, PENDING, 0, 0, sizeOf(new File(sourceDir, name))));
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(name);
                }
            });
        }
    }

    /**
     * cancel returns nothing here and only marks packs, which a running copy checks after each
     * chunk; the library's cancel returns the resulting AssetPackStates.
     */
    public void cancel(List<String> packNames) {
        for (String name : packNames) {
            if (running.containsKey(name)) {
                canceled.add(name);
            }
        }
    }

    /**
     * removePack deletes the folder at once on the calling thread and returns nothing; the
     * library's removePack returns a Task.
     */
    public void removePack(String packName) {
        deleteTree(new File(installDir, packName));
    }

    /**
     * Null while the pack is not installed.
     */
    public AssetPackLocation getPackLocation(String packName) {
        File pack = new File(installDir, packName);
        return pack.isDirectory() ? new AssetPackLocation(pack.getAbsolutePath()) : null;
    }

    /**
     * Asks in a dialog on the activity; resolves with Activity.RESULT_OK (-1) for OK and
     * Activity.RESULT_CANCELED (0) for cancel.
     */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        final TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
        new AlertDialog.Builder(activity)
                .setTitle("Download over mobile data?")
                .setMessage("The game's content can be downloaded now over mobile data, or later over Wi-Fi.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.trySetResult(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.trySetResult(Activity.RESULT_CANCELED);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.trySetResult(Activity.RESULT_CANCELED);
                    }
                })
                .show();
        return result.getTask();
    }

    private AssetPackState stateOf(String name) {
        AssetPackState state = running.get(name);
        if (state != null) {
            return state;
        }
        File installed = new File(installDir, name);
        if (installed.isDirectory()) {
            long size = sizeOf(installed);
            return new AssetPackState(name, COMPLETED, 0, size, size);
        }
        File source = new File(sourceDir, name);
        return source.isDirectory() ? new AssetPackState(name, NOT_INSTALLED, 0, 0, sizeOf(source)) : null;
    }

    private void download(String name) {
        File source = new File(sourceDir, name);
        File target = new File(installDir, name);
        File partial = new File(installDir, "." + name + ".part");
        long total = sizeOf(source);
        try {
            if (!source.isDirectory()) {
                report(name, FAILED, AssetPackException.PACK_UNAVAILABLE, 0, 0);
                return;
            }
            if (!target.isDirectory()) {
                report(name, PENDING, 0, 0, total);
                deleteTree(partial);
                long done = 0;
                byte[] buffer = new byte[CHUNK_SIZE];
                for (File file : filesOf(source)) {
                    File copy = new File(partial, source.toURI().relativize(file.toURI()).getPath());
                    copy.getParentFile().mkdirs();
                    try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            report(name, DOWNLOADING, 0, done, total);
                            if (canceled.contains(name)) {
                                deleteTree(partial);
                                report(name, CANCELED, 0, done, total);
                                return;
                            }
                        }
                    }
                }
                partial.mkdirs();
                if (!partial.renameTo(target)) {
                    throw new IOException("Cannot move " + partial + " to " + target);
                }
            }
            // The stub goes from DOWNLOADING straight to COMPLETED; the library also reports
            // TRANSFERRING in between.
            report(name, COMPLETED, 0, total, total);
        } catch (IOException e) {
            deleteTree(partial);
            report(name, FAILED, AssetPackException.DOWNLOAD_FAILED, 0, total);
        } finally {
            running.remove(name);
            canceled.remove(name);
        }
    }

    /**
     * Delivers the state to the listeners on the main thread and waits until the main thread has
     * also run what they posted there, so that a call they make (such as cancel) is seen before
     * the next step.
     */
    private void report(String name, int status, int errorCode, long done, long total) {
        final AssetPackState state = new AssetPackState(name, status, errorCode, done, total);
        running.put(name, state);
        final CountDownLatch handled = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AssetPackStateUpdateListener listener : listeners) {
                    listener.onStateUpdate(state);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handled.countDown();
                    }
                });
            }
        });
        try {
            handled.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static List<File> filesOf(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(filesOf(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    private static long sizeOf(File dir) {
        long size = 0;
        for (File file : filesOf(dir)) {
            size += file.length();
        }
        return size;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
