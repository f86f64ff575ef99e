/*
 * Wraps an A2DP proxy object behind an implementation chosen by platform version, so callers use
 * one API. The static block picks BluetoothA2dpHoneycombImpl on SDK HONEYCOMB and up and copies
 * the action and extra names from it. obtain asks that implementation for a proxy and, when it
 * arrives, hands the caller a new wrapper holding it. Each instance method forwards to IMPL
 * together with that stored proxy.
 */
package com.rendato.connect2.switches;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.rendato.arya.comm.utils.Log;

import java.util.List;

public class BluetoothA2dpCompat {
    private static BluetoothA2dpVersionImpl IMPL;
    /**
     * State values that getConnectionState returns and getDevicesMatchingConnectionStates takes;
     * PLAYING and NOT_PLAYING use 10 and 11, outside the 0 to 3 connection range.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;
    public static final int STATE_PLAYING = 10;
    public static final int STATE_NOT_PLAYING = 11;

    public static final String ACTION_CONNECTION_STATE_CHANGED;
    public static final String EXTRA_STATE;
    public static final String EXTRA_PREVIOUS_STATE;
    /**
     * The raw proxy handed over by IMPL; it is final, so each wrapper stays tied to one proxy.
     */
    private final Object mReceiver;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new BluetoothA2dpHoneycombImpl();
        }else
        {
            Log.e("BluetoothA2dpCompact","dod not find suitable library for connection");
        }
        ACTION_CONNECTION_STATE_CHANGED = IMPL.getStateChangedAction();
        EXTRA_STATE = IMPL.getExtraState();
        EXTRA_PREVIOUS_STATE = IMPL.getExtraPreviousState();
    }
    interface BluetoothA2dpStubCallback {
        void onProxyDisconnected();
        void onProxyConnected(Object proxy);
    }

    public interface BluetoothA2dpCompatCallback {
        void onProxyDisconnected();
        void onProxyConnected(BluetoothA2dpCompat proxy);
    }

    interface BluetoothA2dpVersionImpl {
        boolean obtain(Context context, BluetoothA2dpStubCallback callback);
        boolean connect(Object proxy, BluetoothDevice device);
        boolean disconnect(Object proxy, BluetoothDevice device);
        List<BluetoothDevice> getDevicesMatchingConnectionStates(Object proxy, int[] states);
        int getConnectionState(Object proxy, BluetoothDevice device);
        void shutdown(Object proxy);
        String getStateChangedAction();
        String getExtraState();
        String getExtraPreviousState();
    }

    /**
     * A fallback that does nothing: operations report false, lists are null, and
     * getConnectionState returns -1, which matches none of the STATE constants.
     */
    static class BluetoothA2dpStubImpl implements BluetoothA2dpVersionImpl {
        public boolean obtain(Context context, BluetoothA2dpStubCallback callback) {
            return false;
        }

        public boolean connect(Object proxy, BluetoothDevice device) {
            return false;
        }

        public boolean disconnect(Object proxy, BluetoothDevice device) {
            return false;
        }

        public List<BluetoothDevice> getDevicesMatchingConnectionStates(Object proxy, int[] states) {
            return null;
        }

        public int getConnectionState(Object proxy, BluetoothDevice device) {
            return -1;
        }

        public void shutdown(Object proxy) {
        }

        public String getStateChangedAction() {
            return null;
        }

        public String getExtraState() {
            return null;
        }

        public String getExtraPreviousState() {
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException when context or callback is null, and returns IMPL.obtain's
     * result directly. The proxy itself comes later through the adapted callback, and each
     * onProxyConnected wraps it in a new instance.
     */
    public static boolean obtain(Context context, final BluetoothA2dpCompatCallback callback) {
        if (context == null || callback == null) {
            throw new IllegalArgumentException();
        }

        BluetoothA2dpStubCallback stubCallback = new BluetoothA2dpStubCallback() {
            @Override
            public void onProxyDisconnected() {
                callback.onProxyDisconnected();
            }

            @Override
            public void onProxyConnected(Object proxy) {
                callback.onProxyConnected(new BluetoothA2dpCompat(proxy));
            }
        };

        return IMPL.obtain(context, stubCallback);
    }

    /**
     * Private, so instances come only from obtain's callback and always hold a proxy supplied by
     * IMPL.
     */
    private BluetoothA2dpCompat(Object receiver) {
        mReceiver = receiver;
    }

    public boolean connect(BluetoothDevice device) {
        return IMPL.connect(mReceiver, device);
    }

    public boolean disconnect(BluetoothDevice device) {
        return IMPL.disconnect(mReceiver, device);
    }

    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return IMPL.getDevicesMatchingConnectionStates(mReceiver, states);
    }

    public int getConnectionState(BluetoothDevice device) {
        return IMPL.getConnectionState(mReceiver, device);
    }

    /**
     * Forwards to IMPL with the stored proxy; the wrapper keeps its reference afterwards.
     */
    public void shutdown() {
        IMPL.shutdown(mReceiver);
    }

}
