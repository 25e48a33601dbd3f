// Stand-in for the Unity engine's player class, which is not rebuilt here. It holds only what the
// plug-in reads: the activity that the engine runs, set by whoever plays the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
