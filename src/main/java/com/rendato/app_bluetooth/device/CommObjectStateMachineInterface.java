/*
 * One method for each action in the Bluetooth connection cycle: enabling, scanning, pairing,
 * connecting, running, disconnecting and disabling.
 */
package com.rendato.app_bluetooth.device;

/**
 * The steps of the connection state machine, run as its events fire.
 */
public interface CommObjectStateMachineInterface {
    void doEnable();

    void doError();

    void doScan();

    void endScan();

    void doDisconnect();

    void doDisable();

    void doConnect();

    void doRun();

    void doExitRun();

    void doPair();
}
