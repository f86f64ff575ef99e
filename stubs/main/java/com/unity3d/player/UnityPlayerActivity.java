/*
 * STAND-IN for Unity's UnityPlayerActivity. The app's screens are drawn by a Unity game that is
 * not rebuilt here; this is a plain Activity whose content is one plain View where Unity's
 * player view would be.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * No other lifecycle callback is overridden, so pause, resume and destroy reach no player, unlike
 * Unity's activity, which forwards them to its player.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }
}
