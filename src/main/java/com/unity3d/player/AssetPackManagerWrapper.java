/*
 * Connects the Play Asset Delivery AssetPackManager to the AssetPackBridge callbacks. It turns
 * task results and pack state updates into callback calls posted to a Looper. getInstance builds
 * one shared instance, and its manager, pending-pack set and fetch listener are shared state
 * guarded by synchronizing on that instance. getDownloadStatus checks each pack's state and hands
 * packs that are not yet settled to fetchPack. fetchPack registers one StateUpdateListener, or
 * adds the caller's callback to the existing one, and records the pack as pending. The listener
 * drops packs from that set as they reach status 4, 5 or 0, and unregisters itself once the set is
 * empty.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements AssetPackBridge {
    /**
     * The single shared instance, set lazily by getInstance and also used as the lock object for
     * pendingPacks and listener.
     */
    private static AssetPackManagerWrapper instance;
    private AssetPackManager packManager;
    /**
     * Names of packs passed to fetchPack whose state has not yet reached status 4, 5 or 0; a
     * repeated name is held once, so one settled update clears it.
     */
    private HashSet pendingPacks;
    /**
     * The listener registered by fetchPack, or null when none is registered; onPackState clears it
     * once pendingPacks becomes empty.
     */
    private StateUpdateListener listener;

    private AssetPackManagerWrapper(Context context) {
        // Guards against a second construction; getInstance is the only path that creates the
        // instance.
        if (AssetPackManagerWrapper.instance != null) {
            throw new RuntimeException(
                    "AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        }
        this.packManager = AssetPackManagerFactory.getInstance(context);
        this.pendingPacks = new HashSet();
    }

    /**
     * Starts a download of one pack and routes its state updates to callback. The first call
     * creates and registers the shared listener with the given looper. Later calls made while it
     * is registered only add their callback, so every callback is posted on the looper of the
     * first call. The pack is recorded as pending so the listener can unregister itself once all
     * fetched packs have settled.
     */
    private void fetchPack(String packName, IAssetPackManagerDownloadStatusCallback callback, Looper looper){
        // Holding the instance lock keeps this check-and-register from interleaving with
        // onPackState unregistering and clearing the listener.
        synchronized (AssetPackManagerWrapper.instance) {
            if( this.listener == null ) {
                StateUpdateListener newListener = new StateUpdateListener(callback, looper);
                this.packManager.registerListener(newListener);
                this.listener = newListener;
            }else {
                this.listener.addCallback(callback);
            }
            this.pendingPacks.add(packName);
            this.packManager.fetch(Collections.singletonList(packName));
        }
    }

    /**
     * Runnable that delivers a mobile-data confirmation result on the Looper captured by
     * MobileDataConfirmationListener.
     */
    private static final class MobileDataConfirmationTask implements Runnable{
        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private boolean confirmed;

        MobileDataConfirmationTask(IAssetPackManagerMobileDataConfirmationCallback callback, boolean confirmed)
        {
            super();
            this.callback = callback;
            this.confirmed = confirmed;
        }

        @Override
        public final void run()
        {
            this.callback.onMobileDataConfirmationResult(this.confirmed);
        }
    }

    /**
     * Receives the result code of showCellularDataConfirmation and passes it to the callback as a
     * boolean, on the Looper of the thread that built the listener; that thread needs a Looper for
     * the post to work.
     */
    private static final class MobileDataConfirmationListener implements OnSuccessListener {
        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private Looper looper;

        public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback)
        {
            super();
            this.callback = callback;
            this.looper = Looper.myLooper();
        }

        /**
         * With a null callback nothing is posted, so the result is dropped.
         */
        private void notifyResult(Integer resultCode) {
            if( this.callback == null ) {
                return;
            }
            // Only Activity.RESULT_OK counts as confirmed; any other value reports false.
            new Handler(looper).post(new MobileDataConfirmationTask(this.callback,resultCode.intValue() == Activity.RESULT_OK));
        }

        @Override
        public final void onSuccess(Object result){
            this.notifyResult((Integer) result);
        }
    }


    /**
     * Runnable that hands a finished status query to its callback; the three arrays are parallel,
     * with index i describing one pack.
     */
    private static final class StatusResultTask implements Runnable{
        private IAssetPackManagerStatusQueryCallback callback;
        private int[] errorCodes;
        private String[] packNames;
        private int[] statuses;
        private long totalBytes;

        StatusResultTask(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String[] packNames, int[] statuses, int[] errorCodes) {
            super();
            this.callback = callback;
            this.totalBytes = totalBytes;
            this.packNames = packNames;
            this.statuses = statuses;
            this.errorCodes = errorCodes;
        }

        @Override
        public final void run(){
            this.callback.onStatusResult(this.totalBytes, this.packNames, this.statuses, this.errorCodes);
        }
    }
    /**
     * Turns the getPackStates task into exactly one onStatusResult call posted to the creator's
     * Looper, whether the task succeeded or failed.
     */
    private static final class StatusQueryListener implements OnCompleteListener {
        private IAssetPackManagerStatusQueryCallback callback;
        private Looper looper;
        private String[] packNames;

        public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames) {
            super();
            this.callback = callback;
            this.looper = Looper.myLooper();
            this.packNames = packNames;
        }

        @Override
        public final void onComplete(Task task) {
            if( this.callback == null ) {
                return;
            }
            // index fills the parallel arrays in map iteration order, so each pack's name, status
            // and error code stay at the same position.
            int index = 0;
            String message;
            try {
                AssetPackStates states = ((AssetPackStates)task.getResult());
                Map packStates = states.packStates();
                // The arrays are sized from the returned map, not from packNames; an empty map
                // gives the callback empty arrays.
                int count = packStates.size();
                String[] names = new String[count];
                int[] statuses = new int[count];
                int[] errorCodes = new int[count];
                Iterator stateIterator = packStates.values().iterator();
                while (stateIterator.hasNext()) {
                    AssetPackState state = ((AssetPackState)stateIterator.next());
                    names[index] = state.name();
                    statuses[index] = state.status();
                    errorCodes[index] = state.errorCode();
                    index += 1;
                }
                // totalBytes is the figure for the whole query, reported once alongside the
                // per-pack arrays.
                new Handler(this.looper).post(new StatusResultTask(this.callback,states.totalBytes(),names,statuses,errorCodes));
                return;
            } catch (RuntimeExecutionException e) {
                message = e.getMessage();

                // Report the error only for the pack named in the message, if any
                // When the error message contains a requested name, only that pack is reported and
                // the other names are left out.
                for (String name : this.packNames) {
                    if (message.contains(name)) {
                        new Handler(this.looper).post(
                                new StatusResultTask(this.callback , 0, new String[] {name},
                                        new int[]{0}, new int[]{getErrorCode(e)}));
                        return;
                    }
                }


                // No requested name appears in the message, so every requested pack gets status 0
                // and the same code from the exception, with totalBytes 0. Example: packNames
                // {"a","b"} with an AssetPackException code c in the cause chain yields statuses
                // {0,0} and errorCodes {c,c}.
                String[] names = this.packNames;
                int[] statuses = new int[names.length];
                int[] errorCodes = new int[names.length];
                for(int i = 0; i < names.length; i++) {
                    statuses[i] = 0;
                    errorCodes[i] = getErrorCode(e);
                }

                new Handler(this.looper).post(
                        new StatusResultTask(this.callback, 0, names, statuses, errorCodes));
                return;
            }
        }
    }

    /**
     * Handles the state lookup for one pack requested by getDownloadStatus. Packs with a nonzero
     * error code or status 4, 5 or 0 are reported once to this callback, and the others are passed
     * to fetchPack.
     */
    private static final class DownloadStatusListener implements OnCompleteListener {
        private IAssetPackManagerDownloadStatusCallback callback;
        private Looper looper;
        private String packName;

        public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback, String packName) {
            super();
            this.callback = callback;
            this.looper = Looper.myLooper();
            this.packName = packName;
        }

        /**
         * Reports a single snapshot with progress 0; bytes downloaded equals the total only for
         * status 4 and is 0 otherwise. Example: status 4 with totalBytes 5000 posts 5000 of 5000,
         * while status 5 posts 0 of 5000. The single-element set means only this callback is
         * called.
         */
        private void dispatchStatus(String name, int status, int errorCode, long totalBytes) {
            long downloaded = 0;
            if(status == 4) {
                downloaded = totalBytes;
            }

            new Handler(this.looper).post(new StatusUpdateTask(Collections.singleton(this.callback),
                    name, status, totalBytes, downloaded, 0, errorCode));
        }

        @Override
        public final void onComplete(Task task) {
            try {
                AssetPackStates states = ((AssetPackStates)task.getResult());
                Map packStates = states.packStates();
                // An empty result posts nothing, so the callback hears nothing for this pack.
                if (packStates.size() == 0) {
                    return;
                }

                Iterator stateIterator = packStates.values().iterator();
                while (stateIterator.hasNext()) {
                    AssetPackState state = ((AssetPackState)stateIterator.next());
                    if ((state.errorCode() != 0) || (state.status() == 4 || state.status() == 5) || state.status() == 0) {
                        // The query covered one pack, so the whole-result totalBytes serves as
                        // that pack's size.
                        this.dispatchStatus(state.name(), state.status(), state.errorCode(), states.totalBytes());
                    } else {
                        // Pack still needs downloading: start fetching it
                        AssetPackManagerWrapper.instance.fetchPack(state.name(), this.callback, this.looper);
                    }
                }
            }catch(RuntimeExecutionException e) {
                // On failure the requested name is reported with status 0, size 0 and the code
                // found in the exception's cause chain.
                this.dispatchStatus(this.packName, 0, getErrorCode(e), 0);
            }
        }
    }


    /**
     * Runnable that delivers one pack's state to every callback in the set. Callers pass a copy or
     * a single-element set, so callbacks added after posting do not change a queued delivery.
     */
    private static final class StatusUpdateTask implements Runnable{
        private Set callbacks;
        private long bytesToDownload;
        private long bytesDownloaded;

        private int errorCode;
        private String packName;
        private int progressPercent;
        private int status;
        StatusUpdateTask(Set callbacks, String packName, int status, long bytesToDownload, long bytesDownloaded, int progressPercent, int errorCode) {
            super();
            this.callbacks = callbacks;
            this.packName = packName;
            this.status = status;
            this.bytesToDownload = bytesToDownload;
            this.bytesDownloaded = bytesDownloaded;
            this.progressPercent = progressPercent;
            this.errorCode = errorCode;
        }

        @Override
        public final void run() {
            Iterator callbackIterator = this.callbacks.iterator();
            while (callbackIterator.hasNext()) {
                IAssetPackManagerDownloadStatusCallback callback = ((IAssetPackManagerDownloadStatusCallback)callbackIterator.next());
                callback.onStatusUpdate(this.packName, this.status, this.bytesToDownload, this.bytesDownloaded, this.progressPercent, this.errorCode);
            }
        }
    }



    @Override
    public final Object registerListener(IAssetPackManagerDownloadStatusCallback callback) {
        StateUpdateListener newListener = new StateUpdateListener(callback);
        this.packManager.registerListener(newListener);
        return newListener;
    }

    @Override
    public final String getPackPath(String packName) {
        // When the manager gives no location, an empty string is returned instead of null.
        AssetPackLocation location = this.packManager.getPackLocation(packName);
        if(location == null) {
            return "";
        }

        return location.assetsPath();
    }
    @Override
    public final void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback) {
        // The listener is built on this thread, so the result is posted back to this thread's
        // Looper. Only success is listened for, so a failed task reaches no callback.
        this.packManager.showCellularDataConfirmation(activity).addOnSuccessListener(new MobileDataConfirmationListener(callback));
    }

    @Override
    public final void unregisterListener(Object listener) {
        // Objects this class did not create are ignored, including null.
        if(!(listener instanceof StateUpdateListener)) {
            return;
        }

        this.packManager.unregisterListener(((StateUpdateListener)listener));
    }

    @Override
    public final void cancelPacks(String[] packNames) {
        this.packManager.cancel(Arrays.asList(packNames));
    }

    /**
     * A non-static inner class, so it can reach the wrapper's pendingPacks and listener; it fans
     * each state update out to all of its callbacks on one Looper.
     */
    private final class StateUpdateListener implements AssetPackStateUpdateListener {
        private HashSet callbacks;
        private Looper looper;

        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback) {
            this(callback, Looper.myLooper());
        }

        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
            super();
            callbacks = new HashSet();
            this.callbacks.add(callback);
            this.looper = looper;
        }

        /**
         * The snapshot is taken while holding this listener's lock, so the posted task never
         * iterates the live set that addCallback changes.
         */
        private Set copySet(HashSet set) {
            return ((Set)set.clone());
        }

        /**
         * Synchronized with addCallback so the callback set is not changed mid-copy. For status 4,
         * 5 or 0 the pack leaves pendingPacks. When the set becomes empty, the wrapper's shared
         * listener is unregistered and cleared, so the next fetchPack registers a new one.
         */
        private synchronized void onPackState(AssetPackState state) {
            if (state.status() == 4 || (state.status() == 5 || state.status() == 0)) {
                synchronized (AssetPackManagerWrapper.instance) {
                    AssetPackManagerWrapper.this.pendingPacks.remove(state.name());
                    if (AssetPackManagerWrapper.this.pendingPacks.isEmpty()) {
                        AssetPackManagerWrapper.this.unregisterListener(AssetPackManagerWrapper.this.listener);
                        AssetPackManagerWrapper.this.listener = null;
                    }
                }
            }

            if( this.callbacks.size() == 0 ) {
                return;
            }

            new Handler(this.looper).post(new StatusUpdateTask(this.copySet(this.callbacks),
                    state.name(), state.status(), state.totalBytesToDownload(), state.bytesDownloaded(),
                    state.transferProgressPercentage(), state.errorCode()));
        }

        public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
            this.callbacks.add(callback);
        }

        @Override
        public final void onStateUpdate(AssetPackState state) {
            this.onPackState(state);
        }
    }

    // Walks the cause chain for an AssetPackException; -100 when none is found
    private static int getErrorCode(Throwable error){
        // Example: a RuntimeExecutionException whose cause is an AssetPackException returns that
        // exception's code; an exception with no such cause anywhere in its chain returns -100.
        do {
            if (error instanceof AssetPackException) {
                return ((AssetPackException) error).getErrorCode();
            }
            error = error.getCause();
        } while(error != null);

        return -100;
    }

    /**
     * Lazily creates the single instance without taking a lock, so the first call should come from
     * one thread; the constructor throws if an instance already exists.
     */
    public static AssetPackBridge getInstance(Context context){
        if (AssetPackManagerWrapper.instance == null) {
            AssetPackManagerWrapper.instance = new AssetPackManagerWrapper(context);
        }
        return AssetPackManagerWrapper.instance;
    }

    @Override
    public final void getDownloadStatus(String[] packNames, IAssetPackManagerDownloadStatusCallback callback) {
        // Each name gets its own single-pack query and listener, so one failing pack does not hide
        // the others and each result is reported separately.
        for (String name : packNames) {
            this.packManager.getPackStates(Collections.singletonList(name)).addOnCompleteListener(new DownloadStatusListener(callback, name));
        }
    }

    @Override
    public final void queryStatus(String[] packNames, IAssetPackManagerStatusQueryCallback callback) {
        // Runs one query for all names; the listener keeps the requested names so it can still
        // build a result when the query fails.
        this.packManager.getPackStates(Arrays.asList(packNames)).addOnCompleteListener(new StatusQueryListener(callback, packNames));
    }

    @Override
    public final void removePack(String packName) {
        this.packManager.removePack(packName);
    }
}
