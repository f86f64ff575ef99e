/*
 * Listener the update code calls back into; downloadStatus reports which of totalUpdates is
 * running and how far along it is.
 */
package com.example.bootloadertestf;

/**
 * What an update reports to the app: its result, events for Unity and download progress.
 */
public interface BootCallback {
    void bootCallback(boolean status);

    void sendEventUnity(int event);

    void downloadStatus(int totalUpdates, int currentUpdate, int progress);
}
