/*
 * Listener the speech synthesiser reports to: whether init succeeded, when speech starts and ends,
 * and its progress through the text.
 */
package com.lansalix.synthesis;

public interface SpeechSynthesisCallback {
    void initComplete(boolean status);

    void speechStarted();

    void speechEnd();

    /**
     * The word being spoken: its start and length in the text.
     */
    void partialSpeech(int start, int length);
}
