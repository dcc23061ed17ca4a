// Stand-in for the Unity engine's player, which can't run here: only the members this plug-in calls.
// Messages to the game's objects are logged under the tag "Unity" instead of reaching a game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
