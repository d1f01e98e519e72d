/*
 * Declares asset pack operations addressed by pack name: status queries and download-status
 * callbacks, pack paths, removal, cancellation and a mobile-data confirmation.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * The asset pack calls the game's C# side makes; AssetPackManagerWrapper.getInstance returns it.
 */
interface AssetPackBridge {
    /**
     * Returns an Object handle, the same type unregisterListener accepts.
     */
    Object registerListener(IAssetPackManagerDownloadStatusCallback callback);

    String getPackPath(String packName);

    void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void unregisterListener(Object listener);

    void cancelPacks(String[] packNames);

    void getDownloadStatus(String[] packNames, IAssetPackManagerDownloadStatusCallback callback);

    void queryStatus(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void removePack(String packName);
}
