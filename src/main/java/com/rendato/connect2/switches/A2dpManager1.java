/*
 * Toggles the A2DP connection of a bonded device from an Activity, through an audio proxy obtained
 * from BluetoothSwitcherService. init must run first: it registers a receiver for adapter state
 * changes, starts and binds that service, and turns Bluetooth on if needed. Once the service is
 * bound, a DeviceDataCallback is registered on its binder, and the callback's
 * onAudioProxyAvailable fills mAudioProxy; until then toggleDeviceState returns -1. close releases
 * the callback, the binding and the receiver.
 */
package com.rendato.connect2.switches;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.rendato.arya.comm.utils.Log;

import java.util.List;
import java.util.Set;

public class A2dpManager1 {
    /**
     * Holds the values {2, 1} from BluetoothA2dpCompat, so a device that is still connecting
     * counts as connected in disconnectAllDevices.
     */
    private static final int[] STATES_CONNECTED = { BluetoothA2dpCompat.STATE_CONNECTED, BluetoothA2dpCompat.STATE_CONNECTING };
    Activity act;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothA2dpCompat mAudioProxy;
    private BluetoothSwitcherService.DeviceManagementBinder mDeviceManagementBinder;
    /**
     * Needs a prior init, which sets act and registers mBroadcastReceiver. The unbind is tied to
     * mDeviceManagementBinder because that field is set only once the connection callback has run.
     */
    public void close()
    {
        if (mDeviceManagementBinder != null) {
            mDeviceManagementBinder.unregisterCallback(mDeviceDataCallback);
            act.getApplication().unbindService(mServiceConnection);
        }
        act.getApplication().unregisterReceiver(mBroadcastReceiver);
    }
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("ZZ","bluetooth state is changed");
            // Every adapter state change re-runs updateApplicationState, so whenever Bluetooth
            // leaves the on state it is asked to turn on again.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                updateApplicationState();
            }
        }
    };


    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("ZZ","bluetoothswticher onServiceDisconnected");

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("ZZ","bluetoothswticher onServiceConnected");
            // Only the switcher service's own binder type is accepted; any other IBinder is
            // ignored and no callback is registered.
            if (service instanceof BluetoothSwitcherService.DeviceManagementBinder) {
                Log.e("ZZ","bluetoothswticher onDeviceManagerConnected");
                onDeviceManagerConnected((BluetoothSwitcherService.DeviceManagementBinder) service);
            }
        }
    };

    private final DeviceDataCallback mDeviceDataCallback = new DeviceDataCallback.Stub() {

        public void onDeviceDataChanged() throws RemoteException {
            Log.e("ZZ","onDeviceDataChanged");
        }

        // Arrives through the binder registered in onDeviceManagerConnected, so
        // mDeviceManagementBinder is already set when onAudioProxyAvailable1 reads it.
        public void onAudioProxyAvailable() throws RemoteException {
            Log.e("ZZ","onAudioProxyAvailable");
            onAudioProxyAvailable1();
        }
    };
    private void onDeviceManagerConnected(BluetoothSwitcherService
                                                  .DeviceManagementBinder binder) {
        mDeviceManagementBinder = binder;
        mDeviceManagementBinder.registerCallback(mDeviceDataCallback);
        Log.e("ZZ","calling onDeviceDataChanged");
    }
    /**
     * Returns false without a proxy. Otherwise it disconnects each device in a connected or
     * connecting state and returns true, even when none matched.
     */
    private boolean disconnectAllDevices() {
        if (mAudioProxy == null) {
            return false;
        }

        // disconnect any device that might be connected (connecting)
        List<BluetoothDevice> devices =
                mAudioProxy.getDevicesMatchingConnectionStates(STATES_CONNECTED);
        for (BluetoothDevice device : devices) {
            mAudioProxy.disconnect(device);
        }
        return true;
    }
    private void onAudioProxyAvailable1() {
        mAudioProxy = mDeviceManagementBinder.getAudioProxy();

    }
    private void attemptEnableBluetooth() {
        if (!mBluetoothAdapter.enable()) {
            Log.e("ZZ","enabling the bluetooth device");
        }
    }
    public void init(Activity a)
    {
        act = a;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        act.getApplication().registerReceiver(mBroadcastReceiver, filter);
        // Calling startService before bindService keeps the service running after close unbinds,
        // since a started service lives until it is stopped.
        Intent intent = new Intent(act.getApplication(),BluetoothSwitcherService.class);
        act.getApplication().startService(intent);
        act.getApplication().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        updateApplicationState();
    }
    /**
     * Never prompts: when the adapter is off it calls enable() directly, unlike toggleDeviceState,
     * which opens the system enable request.
     */
    private void updateApplicationState() {
        if (mBluetoothAdapter == null) {
            Log.e("ZZ","bluetooth failure");
        } else if (mBluetoothAdapter.isEnabled()) {
            Log.e("ZZ","getting the device list");
        } else {
            Log.e("ZZ","enabling the bluetooth");
            mBluetoothAdapter.enable();
        }
    }
    private void onDeviceStateChanged() {
        Log.e("ZZ","device state is changed");
    }
    public int toggleDeviceState(String id)
    {
        Log.e("ZZ","toggleDeviceState");
        int ret = -1;
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the user is asked to enable it and -1 is returned; the caller must
        // call again once the adapter is on.
        if (bta != null && !bta.isEnabled()) {
            Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            btIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            act.startActivity(btIntent);
            Log.e("ZZ", "btIntent");
        }
        else {
            if (bta != null && bta.isEnabled()) {
                Set<BluetoothDevice> devicesArray = bta.getBondedDevices();
                BluetoothDevice device = null;

                // the last bonded device with a matching name is used
                for (BluetoothDevice curDevice : devicesArray) {

                    if (id.equalsIgnoreCase(curDevice.getName())) {
                        device = curDevice;
                    }
                }

                // Returns -1 both when no bonded device has this name and when the audio proxy has
                // not arrived yet; 0 comes back only after a toggle is issued.
                if (device == null || mAudioProxy == null) {
                    Log.e("ZZ","device or audio proxy is null");
                    return ret;
                }
                Log.e("ZZ","deivce found");
                toggleDeviceState(device);
                ret = 0;
            }
            else Log.e("ZZ","bluetooth adapter is disabled");
        }
        return ret;
    }

    private void toggleDeviceState(BluetoothDevice device) {
        // Only STATE_DISCONNECTED (0) leads to connect. Connecting (1), connected (2) and
        // disconnecting (3) all lead to disconnect, so a second toggle cancels a connection in
        // progress.
        if (mAudioProxy.getConnectionState(device) == BluetoothA2dpCompat.STATE_DISCONNECTED) {
            Log.e("ZZ","connecting to device");

            mAudioProxy.connect(device);
        } else {
            Log.e("ZZ","disconnecting to device");
            mAudioProxy.disconnect(device);
        }
    }

}
