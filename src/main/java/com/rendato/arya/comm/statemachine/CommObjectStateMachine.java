/*
 * Drives a Bluetooth device layer through named events. dispatchEvent runs a matching fire method
 * on a fresh thread, each fire method runs its do action and then logs, and the do actions call
 * into the shared DeviceLayer. A failed enable or connect sends "error" back through
 * dispatchEvent, so a failure arrives later on yet another thread. deviceLayer must be assigned
 * before any action that uses it, and the device address must be set before connecting.
 */
package com.rendato.arya.comm.statemachine;

import com.rendato.app_bluetooth.device.CommObjectStateMachineInterface;
import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.DeviceLayer;

public class CommObjectStateMachine implements CommObjectStateMachineInterface {
    Object owner;
    /**
     * Public and not set by the constructor; enable, disable, scan, endScan and connect all
     * dereference it, so each throws NullPointerException until a caller assigns it.
     */
    public DeviceLayer deviceLayer;
    private String deviceAddress;

    public CommObjectStateMachine(Object owner) {
        this.owner = owner;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * Each call starts its own thread, so events are not ordered relative to one another and the
     * caller never waits. Only "enable", "error" and "end" are recognised and any other string
     * does nothing. A null event throws inside the thread, where the catch prints the stack trace.
     */
    public void dispatchEvent(final String event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("CommObject", "runninng handler for " +
                            "doComplete"
                    );
                    if(event.equals("enable")) {
                        fireEnable();
                    }
                    if(event.equals("error")) {
                        fireError();
                    }
                    if(event.equals("end")) {
                        fireEnd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void fireEnable() {
        doEnable();
        Log.e("CommObject", "triggering event enable "
        );
    }

    public void fireDisable() {
        doDisable();
        Log.e("CommObject", "triggering event disable "
        );
    }

    public void fireError() {
        doError();
        Log.e("CommObject", "triggering event error");
    }

    public void fireConnect() {
        doConnect();
        Log.e("CommObject", "triggering event connect");
    }

    public void fireScan() {
        doScan();
        Log.e("CommObject", "triggering event scan" +
                "+ current State "

        );
    }

    public void fireEnd() {

    }

    //Transition actions and guards
    @Override
    public void doEnable() {
        Log.e("CommObject", "Entering doEnable");
        // A false return goes to the error path through a new dispatch thread rather than a direct
        // fireError call, so doEnable returns before doError logs.
        boolean deviceEnabled = deviceLayer.enable();
        if(!deviceEnabled) {
            Log.e("CommObject", "changing to error state");
            dispatchEvent("error");
        }
    }

    @Override
    public void doError() {
        Log.e("CommObject", "Entered error state");
    }

    @Override
    public void doScan() {
        Log.e("CommObject", "Entered doScan state");
        deviceLayer.scanDevices();
        Log.e("CommObject", "completed doScan state");
    }

    @Override
    public void endScan() {
        Log.e("CommObject", "Entered endScan state");
        deviceLayer.stopScan();
        Log.e("CommObject", "completed endScan state");
    }

    @Override
    public void doDisconnect() {
        Log.e("CommObject", "Entered doDisconnect state");
    }

    @Override
    public void doDisable() {
        Log.e("CommObject", "Entering doDisable");
        deviceLayer.disable();
    }

    @Override
    public void doConnect() {
        Log.e("CommObject", "Entering doConnect " + getDeviceAddress()
        );
        // Uses the address stored by setDeviceAddress; if none was set, null is passed to the
        // device layer.
        boolean deviceConnected = deviceLayer.connect(getDeviceAddress());
        if(!deviceConnected) {
            Log.e("CommObject", "error in connecting to the device");
            dispatchEvent("error");
        }
    }

    @Override
    public void doRun() {
        Log.e("CommObject", "Entering doRun");
    }

    @Override
    public void doExitRun() {
        Log.e("CommObject", "Entering doExitRun");
    }

    @Override
    public void doPair() {
        Log.e("CommObject", "Entering doPair");
    }

}
