/*
 * Adapts the platform A2DP profile to the BluetoothA2dpCompat version interface, taking the proxy
 * as a plain Object and casting it where needed. obtain asks the default adapter for the A2DP
 * profile proxy and passes its arrival and loss on to the stub callback. The other methods act on
 * that proxy until shutdown hands it back to the adapter. The action and extra names are the
 * platform's own constants.
 */
package com.rendato.connect2.switches;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.rendato.arya.comm.utils.Log;

import java.util.List;

/**
 * BluetoothA2dpCompat on the platform's BluetoothA2dp profile proxy. connect and disconnect are
 * hidden in the SDK, so they are reached by reflection.
 */
class BluetoothA2dpHoneycombImpl implements BluetoothA2dpCompat.BluetoothA2dpVersionImpl {

    private static final String TAG = "BluetoothA2dpHoneycombImpl";

    public boolean obtain(Context context, final BluetoothA2dpCompat.BluetoothA2dpStubCallback callback) {
        // The boolean only says whether the request was accepted; the proxy itself arrives later
        // through onServiceConnected, on the listener given here.
        return BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                Log.e(TAG, "a2dp proxy connected");
                callback.onProxyConnected(proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                Log.e(TAG, "a2dp proxy disconnected");
                callback.onProxyDisconnected();
            }
        }, BluetoothProfile.A2DP);
    }

    public boolean connect(Object proxy, BluetoothDevice device) {
        return invoke(proxy, "connect", device);
    }

    public boolean disconnect(Object proxy, BluetoothDevice device) {
        return invoke(proxy, "disconnect", device);
    }

    /**
     * Calls the hidden BluetoothA2dp method name(device); false when it fails or is missing.
     */
    private boolean invoke(Object proxy, String name, BluetoothDevice device) {
        try {
            // The method is looked up by name, with one BluetoothDevice parameter, on every call.
            // Any reflective failure, including a proxy that is not a BluetoothA2dp, lands in the
            // catch and gives false.
            return (Boolean) BluetoothA2dp.class.getMethod(name, BluetoothDevice.class).invoke(proxy, device);
        } catch (Exception e) {
            Log.e(TAG, "a2dp " + name + " failed " + e);
            return false;
        }
    }

    public List<BluetoothDevice> getDevicesMatchingConnectionStates(Object proxy, int[] states) {
        // Unlike invoke, a proxy that is not a BluetoothA2dp throws ClassCastException here
        // instead of failing quietly.
        return ((BluetoothA2dp) proxy).getDevicesMatchingConnectionStates(states);
    }

    public int getConnectionState(Object proxy, BluetoothDevice device) {
        return ((BluetoothA2dp) proxy).getConnectionState(device);
    }

    public void shutdown(Object proxy) {
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, (BluetoothProfile) proxy);
    }

    public String getStateChangedAction() {
        return BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED;
    }

    public String getExtraState() {
        return BluetoothProfile.EXTRA_STATE;
    }

    public String getExtraPreviousState() {
        return BluetoothProfile.EXTRA_PREVIOUS_STATE;
    }
}
