// Stand-in for the game engine's player activity: a plain Activity that the plug-ins are handed
// as the game's activity. Its content is an empty layout where the engine's player view would be
// (plug-ins look at the content view's first child). The engine itself (its view, scripts and
// native code) is not here.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
