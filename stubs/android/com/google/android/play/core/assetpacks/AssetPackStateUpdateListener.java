/*
 * Stand-in for Google Play Asset Delivery (com.google.android.play.core.assetpacks), which no
 * registry here serves: receives each state change of a fetch, on the main thread.
 */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
