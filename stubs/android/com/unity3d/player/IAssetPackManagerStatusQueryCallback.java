/*
 * Stand-in for the Unity engine's callback interface that the game's C# side implements to
 * receive the result of an asset pack status query from AssetPackManagerWrapper.
 */
package com.unity3d.player;

public interface IAssetPackManagerStatusQueryCallback {
    void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes);
}
