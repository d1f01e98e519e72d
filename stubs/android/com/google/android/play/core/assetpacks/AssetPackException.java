/*
 * Stand-in for Google Play Asset Delivery (com.google.android.play.core.assetpacks), which no
 * registry here serves: the failure of an asset pack request, with its error code.
 */
package com.google.android.play.core.assetpacks;

public class AssetPackException extends Exception {
    /** The pack is neither installed nor in the pack source folder. */
    public static final int PACK_UNAVAILABLE = -2;
    /** Copying the pack into the app's files failed. */
    public static final int DOWNLOAD_FAILED = -6;

    private final int errorCode;

    public AssetPackException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
