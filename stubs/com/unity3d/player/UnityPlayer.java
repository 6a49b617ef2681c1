// Stand-in for Unity's player, the engine that hosts this plug-in and is not rebuilt here: the
// activity that Unity runs, and the messages sent to Unity's game objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Every message sent, as { gameObject, method, message }, in order.
     */
    public static final List<String[]> SENT_MESSAGES = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
        SENT_MESSAGES.add(new String[] {gameObject, method, message});
    }
}
