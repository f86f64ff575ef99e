/*
 * Listener the bootloader library calls on connection success, on the image and program update
 * steps, with progress values, and with an error flag.
 */
package com.example.bootloadertestf;

/**
 * What the bootloader library reports while it flashes the robot.
 */
public interface BootloaderCallback {
    void updateImagecallback();

    void updateProgramCallback();

    void progressStatusCallBack(int progress);

    void errorCallBack(boolean flag);

    void connectSuccess();
}
