/*
 * Bound service that hands its clients a DeviceManagementBinder for registering DeviceDataCallback
 * listeners. onCreate registers a receiver for the A2DP state broadcast and asks
 * BluetoothA2dpCompat for the proxy. When the proxy connects it is stored and every listener is
 * told; each broadcast tells every listener the data changed. onDestroy undoes both steps.
 */
package com.rendato.connect2.switches;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

/**
 * Holds the A2DP proxy for the app's clients (A2dpManager1). The proxy is asked for when the
 * service is created; registered callbacks hear when it is ready and when a device's A2DP state
 * changes. Everything runs on the main thread.
 */
public class BluetoothSwitcherService extends Service {

    private static final String TAG = "BluetoothSwitcherService";
    private final DeviceManagementBinder mBinder = new DeviceManagementBinder();
    /**
     * Duplicates are allowed: a callback registered twice is called twice for each event and needs
     * two unregister calls, since remove drops only the first match.
     */
    private final ArrayList<DeviceDataCallback> mCallbacks = new ArrayList<>();
    private BluetoothA2dpCompat mAudioProxy;

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "a2dp state " + intent.getIntExtra(BluetoothA2dpCompat.EXTRA_STATE, -1));
            // Loops over a copy, so a callback may register or unregister from inside
            // onDeviceDataChanged without a ConcurrentModificationException. A RemoteException
            // from one callback is logged and the remaining callbacks still run.
            for (DeviceDataCallback callback : new ArrayList<>(mCallbacks)) {
                try {
                    callback.onDeviceDataChanged();
                } catch (RemoteException e) {
                    Log.e(TAG, "device data callback failed " + e.getMessage());
                }
            }
        }
    };

    public class DeviceManagementBinder extends Binder {

        /**
         * A proxy that is already there is announced to the new callback at once.
         */
        public void registerCallback(DeviceDataCallback callback) {
            // Added before the announce, so a callback that reacts to onAudioProxyAvailable is
            // already in the list for later broadcasts.
            mCallbacks.add(callback);
            if (mAudioProxy != null) {
                announceProxy(callback);
            }
        }

        public void unregisterCallback(DeviceDataCallback callback) {
            mCallbacks.remove(callback);
        }

        /**
         * null until the proxy is connected, and again after it is lost.
         */
        public BluetoothA2dpCompat getAudioProxy() {
            return mAudioProxy;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mStateReceiver, new IntentFilter(BluetoothA2dpCompat.ACTION_CONNECTION_STATE_CHANGED));
        // The result only says whether the request was accepted; the proxy itself comes later
        // through onProxyConnected.
        boolean asked = BluetoothA2dpCompat.obtain(this, new BluetoothA2dpCompat.BluetoothA2dpCompatCallback() {
            @Override
            public void onProxyConnected(BluetoothA2dpCompat proxy) {
                mAudioProxy = proxy;
                for (DeviceDataCallback callback : new ArrayList<>(mCallbacks)) {
                    announceProxy(callback);
                }
            }

            @Override
            public void onProxyDisconnected() {
                // Clients are not told about the loss; they only see it when getAudioProxy returns
                // null.
                mAudioProxy = null;
            }
        });
        Log.e(TAG, "a2dp proxy requested " + asked);
    }

    private void announceProxy(DeviceDataCallback callback) {
        try {
            callback.onAudioProxyAvailable();
        } catch (RemoteException e) {
            Log.e(TAG, "audio proxy callback failed " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so no state broadcast reaches callbacks while the proxy is
        // being shut down.
        unregisterReceiver(mStateReceiver);
        if (mAudioProxy != null) {
            mAudioProxy.shutdown();
            mAudioProxy = null;
        }
        super.onDestroy();
    }
}
