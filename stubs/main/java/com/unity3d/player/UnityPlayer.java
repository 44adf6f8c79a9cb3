// Stand-in for the game engine's player class, which is always there in the game: empty, since
// the plug-ins only look it up by name (gcs.WebView takes its in-engine branch when it is found).
package com.unity3d.player;

public class UnityPlayer {
}
