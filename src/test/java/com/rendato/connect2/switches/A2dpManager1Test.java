/*
 * Tests A2dpManager1.toggleDeviceState, which finds a bonded device by name and flips its A2DP
 * link through the proxy that BluetoothSwitcherService hands over. launch pairs a headset and a
 * speaker, makes the service bindable and calls init. start then runs the phone for 100 ms so the
 * proxy can arrive. Connection states are read back from the phone's proxy.
 */
package com.rendato.connect2.switches;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTING;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTING;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.PhoneA2dp;
import host.PhoneHost;
import robot.Robot;

/** The A2DP switcher toggles a bonded speaker's audio link through BluetoothSwitcherService's proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneA2dp.Profile.class, PhoneA2dp.Adapter.class})
public class A2dpManager1Test {

    private final A2dpManager1 switcher = new A2dpManager1();
    private PhoneA2dp phone;
    private BluetoothDevice headset;
    private BluetoothDevice speaker;

    private void start() {
        launch();
        // The condition is always false, so the full 100 ms are used before any toggle happens.
        phone.run(() -> false, 100);
    }

    private void launch() {
        phone = new PhoneA2dp();
        headset = Robot.pair("Headset", "00:11:22:33:44:66");
        speaker = Robot.pair("Speaker", "00:11:22:33:44:55");
        phone.bindable(BluetoothSwitcherService.class);
        switcher.init(PhoneHost.launch());
    }

    @Test
    public void toggleConnectsADisconnectedSpeakerAndDisconnectsAConnectedOne() {
        start();
        // 0 means success. The lower-case name still finds the device called Speaker, and the
        // headset is left alone.
        assertEquals(0, switcher.toggleDeviceState("speaker"));
        assertEquals(STATE_CONNECTED, phone.proxy.getConnectionState(speaker));
        assertEquals(STATE_DISCONNECTED, phone.proxy.getConnectionState(headset));
        // Toggling again disconnects the speaker, which is now connected.
        switcher.toggleDeviceState("Speaker");
        assertEquals(STATE_DISCONNECTED, phone.proxy.getConnectionState(speaker));
    }

    /** -1 and nothing toggled: before the service has handed over the proxy, and for a name no bonded device has. */
    @Test
    public void toggleFailsBeforeTheProxyIsReadyAndForAnUnknownName() {
        launch();
        // Before any run there is no proxy, so the toggle returns -1.
        assertEquals(-1, switcher.toggleDeviceState("Speaker"));
        phone.run(() -> false, 100);
        // No bonded device is called Radio.
        assertEquals(-1, switcher.toggleDeviceState("Radio"));
        assertEquals(STATE_DISCONNECTED, phone.proxy.getConnectionState(speaker));
        assertEquals(STATE_DISCONNECTED, phone.proxy.getConnectionState(headset));
    }

    /** BluetoothA2dpCompat's states: only a disconnected device is connected; one on its way either way is dropped. */
    @Test
    public void aSpeakerConnectingOrDisconnectingIsDisconnected() {
        start();
        for (int state : new int[]{STATE_CONNECTING, STATE_DISCONNECTING}) {
            // Each pass puts the speaker into a transitional state; the toggle always leaves it
            // disconnected.
            shadowOf(phone.proxy).addDevice(speaker, state);
            switcher.toggleDeviceState("Speaker");
            assertEquals(STATE_DISCONNECTED, phone.proxy.getConnectionState(speaker));
        }
    }
}
