/*
 * Stand-in for the Unity engine's UnityPlayerActivity (com.unity3d.player), which ships with the
 * Unity player and is not served by any registry. It is a plain Activity with no player view: the
 * game's launcher activity extends it so the project's code runs without the engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
