// Stand-in for the game engine's player activity: a plain Activity that the plug-ins are handed
// as the game's activity. The engine itself (its view, scripts and native code) is not here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
