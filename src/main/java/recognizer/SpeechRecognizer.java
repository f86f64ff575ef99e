/*
 * Abstract base for a speech recognizer. Each public lifecycle call checks enable and passes the
 * work to the matching abstract do* method, which a subclass implements. The subclass then reports
 * results through callback. The trigger counter is kept here for every subclass, and incTrigger,
 * resetTrigger and getTrigger are the only members that touch it.
 */
package recognizer;

import android.app.Activity;
import android.support.annotation.Keep;

/**
 * Each lifecycle call runs its do* method only when enable is true. enable starts false, so
 * nothing runs until it is set. Keyword listening and the trigger count are not gated.
 */
@Keep
public abstract
class SpeechRecognizer {

    public static String TAG = "SpeechRecognizer";
    /**
     * call back for recognition events
     */
    public SpeechRecognizerCallback callback;
    public boolean enable = false;
    /**
     * Turns that failed since the last resetTrigger (nothing to send, or no connection).
     */
    int trigger = 0;

    /**
     * enable is checked here and again inside init.
     */
    public void initSpeechRecognizer() {
        // Because init checks enable as well, calling init directly behaves the same as calling
        // this method.
        if (enable)
            init();
    }

    public void init() {
        if (enable) doInit();
    }

    public void start() {
        if (enable) doStart();
    }

    public void resume() {
        if (enable) doResume();
    }

    public void pause() {
        if (enable) doPause();
    }

    public void stop() {
        if (enable) doStop();
    }

    public void shutdown() {
        if (enable) doShutdown();
    }

    public void incTrigger() {
        // The count has no cap; getTrigger only tells zero from non-zero, so counts of 1 and 5
        // read alike.
        trigger++;
    }

    public void resetTrigger() {
        trigger = 0;
    }

    /**
     * True while no turn has failed since the last resetTrigger.
     */
    public boolean getTrigger() {
        return trigger == 0;
    }

    /**
     * Not gated by enable, so parameters can be set before the recognizer is enabled.
     */
    public abstract void setParams(Activity act, String params);

    /**
     * Prepares the recognizer and reports readiness through callback.onInit.
     */
    public abstract int doInit();

    /**
     * Starts listening for one utterance, which goes to callback.process.
     */
    public abstract int doStart();

    /**
     * Listens again in the current mode after a pause.
     */
    public abstract int doResume();

    /**
     * Drops the current listening; the mode is kept for resume.
     */
    public abstract int doPause();

    /**
     * Drops the current listening and leaves keyword mode.
     */
    public abstract int doStop();

    public abstract int doShutdown();

    /**
     * Leaves keyword mode; a listening already running is not touched.
     */
    public abstract void doExit();

    /**
     * True once doInit has a working recognizer, until shutdown.
     */
    public abstract boolean getInit();

    /**
     * Listens continuously; a recognised phrase calls callback.onKeyWordStart.
     */
    public abstract void startKeyword();

    /**
     * Like startKeyword, this is not gated by enable.
     */
    public abstract void stopKeyWord();
}
