/*
 * Callback contract between BluetoothSwitcherService and its clients. Both methods may throw
 * RemoteException, which the service catches and logs for each callback, so one failing client
 * does not stop the others from being told.
 */
package com.rendato.connect2.switches;

import android.os.RemoteException;

/**
 * What BluetoothSwitcherService tells its registered clients. The service runs in the app's own
 * process and hands its binder over directly, so callbacks are plain calls; Stub is the base
 * clients extend.
 */
public interface DeviceDataCallback {

    /**
     * A device's A2DP connection state changed.
     */
    void onDeviceDataChanged() throws RemoteException;

    /**
     * The A2DP proxy is ready: DeviceManagementBinder.getAudioProxy returns it from now on.
     */
    void onAudioProxyAvailable() throws RemoteException;

    abstract class Stub implements DeviceDataCallback {
    }
}
