/*
 * Stand-in for Google Play Asset Delivery (com.google.android.play.core.assetpacks), which no
 * registry here serves: where an installed pack's files lie.
 */
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
