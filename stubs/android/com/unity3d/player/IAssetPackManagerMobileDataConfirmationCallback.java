/*
 * Stand-in for the Unity engine's callback interface that the game's C# side implements to learn
 * whether the player allowed asset pack downloads over mobile data.
 */
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean accepted);
}
