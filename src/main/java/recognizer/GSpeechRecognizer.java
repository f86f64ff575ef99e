/*
 * Drives the platform speech recognizer in two modes. In question mode the recognised text goes to
 * callback.process; in keyword mode the recognizer listens again after silence until something is
 * heard. doInit must report onInit(true) before doStart, startKeyword or doResume do anything,
 * because startListening checks init_flag. The listening flag stops a second session from starting
 * and is cleared by a cancel, an error or a result.
 */
package recognizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.Log;

import java.util.ArrayList;

/**
 * Wraps Android's speech recognizer. Lifecycle calls arrive through SpeechRecognizer, recognizer
 * events through the RecognitionListener methods, and results leave through callback. The
 * recognizer may only be used on the main thread, so every call to it is posted there; the
 * listener methods run there as well.
 */
@Keep
public class GSpeechRecognizer extends SpeechRecognizer implements RecognitionListener {

    public static String TAG = "recognizer.GSpeechRecognizer";
    Activity act;
    /**
     * Created in doInit and destroyed in doShutdown; null outside that span.
     */
    android.speech.SpeechRecognizer recognizer = null;
    /**
     * Set only after the recognizer exists; startListening does nothing while it is false.
     */
    boolean init_flag = false;
    /**
     * In keyword mode a recognised phrase calls onKeyWordStart1 (its stats) and onKeyWordStart
     * instead of process, and silence restarts the listening.
     */
    boolean keyword = false;
    /**
     * True from startListening until a cancel, an error or a result, so a second start cannot
     * restart a session that is already running.
     */
    boolean listening = false;

    public GSpeechRecognizer(Activity _act) {
        act = _act;
    }

    @Override
    public void setParams(Activity _act, String _params) {
        act = _act;
    }

    @Override
    public int doInit() {
        // doInit returns 0 at once; the real result reaches callback.onInit only after the posted
        // task runs.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a recognition service on the phone there is nothing to create.
                if (!android.speech.SpeechRecognizer.isRecognitionAvailable(act)) {
                    Log.e(TAG, "speech recognition is not available");
                    callback.onInit(false);
                    return;
                }
                recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(act);
                recognizer.setRecognitionListener(GSpeechRecognizer.this);
                init_flag = true;
                Log.e(TAG, "speech recognizer created");
                callback.onInit(true);
            }
        });
        return 0;
    }

    @Override
    public int doStart() {
        // Question mode, with keyword false.
        listen(false);
        return 0;
    }

    @Override
    public int doResume() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resumes in whatever mode keyword last held. For example, a doPause during
                // keyword listening leaves keyword true, so doResume listens for a keyword again.
                startListening();
            }
        });
        return 0;
    }

    @Override
    public int doPause() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelListening();
            }
        });
        return 0;
    }

    @Override
    public int doStop() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // keyword is cleared before the cancel, so a later doResume listens for a
                // question, not a keyword.
                keyword = false;
                cancelListening();
            }
        });
        return 0;
    }

    @Override
    public int doShutdown() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keyword = false;
                listening = false;
                // Clearing init_flag stops startListening from touching the destroyed recognizer;
                // a new doInit is needed before any further listening.
                init_flag = false;
                if (recognizer != null) {
                    recognizer.destroy();
                    recognizer = null;
                }
            }
        });
        return 0;
    }

    @Override
    public void doExit() {
        // Only the mode is cleared; a listening already running goes on until its result or error.
        keyword = false;
    }

    @Override
    public boolean getInit() {
        return init_flag;
    }

    @Override
    public void startKeyword() {
        listen(true);
    }

    /**
     * Only a keyword listening is dropped; a question being heard goes on.
     */
    @Override
    public void stopKeyWord() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keyword) {
                    keyword = false;
                    cancelListening();
                }
            }
        });
    }

    /**
     * Sets the mode and starts listening unless a listening is already running, which then
     * continues in the new mode.
     */
    void listen(final boolean key) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, startKeyword while a question is being heard sets keyword true
                // without restarting, so that session's result is handled as a keyword.
                keyword = key;
                startListening();
            }
        });
    }

    /**
     * Main thread only.
     */
    void startListening() {
        if (init_flag && !listening) {
            Log.e(TAG, "start listening, keyword mode " + keyword);
            listening = true;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Free-form model, for open speech rather than short search phrases.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            recognizer.startListening(intent);
        }
    }

    /**
     * Main thread only.
     */
    void cancelListening() {
        if (listening) {
            Log.e(TAG, "cancel listening");
            // Cleared here so that the next startListening can begin a new session straight away.
            listening = false;
            recognizer.cancel();
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(TAG, "ready for speech");
    }

    @Override
    public void onBeginningOfSpeech() {
        // The listening light is only for a question, not for every sound heard in keyword mode.
        if (!keyword) {
            callback.onBegin();
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // levels are not used
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        // audio is not used
    }

    @Override
    public void onEndOfSpeech() {
        Log.d(TAG, "end of speech");
    }

    @Override
    public void onError(int error) {
        Log.e(TAG, "recognition error " + error + ", keyword mode " + keyword);
        // Cleared first so that the restart below, or any later start, can begin a new session.
        listening = false;
        // For example, ERROR_NETWORK in question mode leads to OnSpeechError and then onError,
        // while ERROR_NO_MATCH in question mode leads to onError only.
        boolean heardNothing = error == android.speech.SpeechRecognizer.ERROR_NO_MATCH
                || error == android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
        // In keyword mode hearing nothing only means listening again; other errors end it.
        if (keyword && heardNothing) {
            startListening();
            return;
        }
        // Keyword mode ends on any error it cannot listen through, so the next start is a question
        // unless startKeyword is called again.
        keyword = false;
        // Any other error is a failure of the recognizer itself.
        if (!heardNothing) {
            callback.OnSpeechError();
        }
        callback.onError();
    }

    @Override
    public void onResults(Bundle results) {
        // Cleared before the callbacks below, so any of them can start a new listening at once.
        listening = false;
        ArrayList<String> texts = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
        // The first text is the recognizer's best guess.
        String text = (texts != null && texts.size() > 0) ? texts.get(0) : null;
        Log.e(TAG, "recognised " + text + ", keyword mode " + keyword);
        if (keyword) {
            // An empty result in keyword mode just listens again, the same as silence in onError.
            if (text == null) {
                startListening();
            } else {
                // Keyword mode ends at the first phrase heard, whatever it says, and the text
                // itself is not passed on.
                keyword = false;
                callback.onKeyWordStart1();
                callback.onKeyWordStart();
            }
        } else if (text == null) {
            // Question mode with no text is reported as a plain error, without OnSpeechError.
            callback.onError();
        } else {
            callback.process(text);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // only final results are used
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        // no vendor events are used
    }
}
