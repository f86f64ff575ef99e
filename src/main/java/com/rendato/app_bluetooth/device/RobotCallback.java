/*
 * Listener for the Bluetooth link; the robot list arrives as a plain Object that the receiver must
 * cast.
 */
package com.rendato.app_bluetooth.device;

/**
 * What the Bluetooth link reports: connection codes, the robot's messages and the list of robots.
 */
public interface RobotCallback {
    void RobotConnectCallback(int code);

    void RobotMessageCallback(byte[] x);

    void GetRobotList(Object c);
}
