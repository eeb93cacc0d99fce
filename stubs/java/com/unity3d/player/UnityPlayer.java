// Stand-in for the Unity engine's message entry, which can't be had here. Instead of reaching a
// game object it logs "gameObject.method message" under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
