package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's launcher activity. UnityCallAndroid reaches the running activity through
 * currentActivity.
 */
public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }
}
