/*
 * Launches the main activity through PhoneHost and checks the singleton AndroidUnityInterface
 * afterwards, since launching is what fills its fields.
 */
package com.rendato.miko_blockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Notifications;
import host.PhoneHost;
import robot.Robot;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;

/**
 * The launched activity wires the Unity bridge, asks for the Blockly compiler page and shows
 * the not-connected notification without blocking the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launchWiresTheUnityBridgeAndLoadsTheCompilerPage() throws InterruptedException {
        MainActivity_SpeechSythesis act = PhoneHost.launch();

        // Every assertSame below compares against the one launched activity, so a second launch or
        // a fresh interface instance would fail them.
        AndroidUnityInterface ui = AndroidUnityInterface.getInstance();
        assertSame(act, ui.act);
        assertSame(act, ui.act_callback);
        assertNotNull(AndroidUnityInterface.p);
        assertNotNull(ui.socialInteraction);
        assertNotNull(ui.downloader);
        assertSame(ui, act.jsInterface.unityInterface);
        assertEquals("file:///android_asset/background_compiler.html", shadowOf(act.mWebview).getLastLoadedUrl());
        // The notification arrives asynchronously, so the test polls for up to 5000 ms instead of
        // checking once.
        assertTrue(Robot.until(() -> Notifications.shown.contains("Miko isn't connected"), 5000));
        // The flag proves the notification state was read off the main thread.
        assertFalse(Notifications.queriedOnMainThread);
    }
}
