/*
 * Listener given a boolean connection status for an A2DP link.
 */
package com.rendato.connect2;

public interface A2DPCallback {
    void connectStatus(boolean s);
}
