/*
 * Receives a SpeechRecognizer's events: readiness, recognised text, errors and keyword detections.
 */
package recognizer;

public interface SpeechRecognizerCallback {
    void onInit(boolean status);

    void onBegin();

    void process(String text);

    void onError();

    void OnSpeechError();

    void onKeyWordStart();

    void onKeyWordStart1();

    void startCallback();
}
