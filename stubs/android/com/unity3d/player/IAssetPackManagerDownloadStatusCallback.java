/*
 * Stand-in for the Unity engine's callback interface that the game's C# side implements to
 * receive asset pack download updates from AssetPackManagerWrapper.
 */
package com.unity3d.player;

public interface IAssetPackManagerDownloadStatusCallback {
    void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded,
                        int transferProgress, int errorCode);
}
