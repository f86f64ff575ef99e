/*
 * STAND-IN for the part of Unity that receives messages from Java. Unity itself is not rebuilt:
 * each message is printed as Unity would receive it, and kept in `received` for whoever drives
 * the app in Unity's place.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * Only the message is kept in received; the target object and method are printed, not
     * delivered to any Unity object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        received.add(message);
        System.out.println("[Unity] " + gameObject + "." + method + " " + message);
    }
}
