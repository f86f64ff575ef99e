/*
 * Listener called when audio playback ends.
 */
package com.lansalix.audio;

public interface AudioCallback {
    void audioEnd();
}
