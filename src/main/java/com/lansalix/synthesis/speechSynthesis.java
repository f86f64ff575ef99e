/*
 * Defines the lifecycle of a speech engine: public methods such as start, init, pause and stop
 * forward to the matching abstract do* hook, but only while enable is true. AcapelaSpeechSynthesis
 * fills in the hooks and uses stateChange to call back into these wrappers.
 */
package com.lansalix.synthesis;

import android.app.Activity;
import android.support.annotation.Keep;

@Keep
public abstract
class speechSynthesis {

    public static String TAG = "speechSynthesis";
    /**
     * call back for synthesis events
     */
    public SpeechSynthesisCallback callback;
    /**
     * Defaults to false, so every wrapper does nothing until a caller sets it.
     */
    public boolean enable = false;

    public void setParams(final Activity act, final String params) {

    }

    /**
     * Same as init(); the enable check is made in both.
     */
    public void initSpeechSynthesis() {
        if (enable)
            init();
    }

    public void start() {
        if (enable) {
            doStart();
        }

    }

    public void init() {
        if (enable) doInit();
    }

    public void waiting() {
        if (enable) doWait();
    }

    public void process() {
        if (enable) doProcess();
    }

    public void complete() {
        if (enable) doComplete();
    }

    public void error() {
        if (enable) doError();
    }

    /**
     * Does nothing whatever enable holds, and there is no do* hook for idle.
     */
    public void idle() {
        if (!enable) {

        }
    }

    public void resume() {
        if (enable) doResume();
    }

    public void pause() {
        if (enable) doPause();
    }

    public void shutdown() {
        if (enable) doShutdown();
    }

    public void stop() {
        if (enable) doStop();
    }

    /**
     * By default ignores its argument and returns 0; AcapelaSpeechSynthesis overrides it.
     */
    public int speak(String text_dtext) {

        return 0;
    }

    public abstract int doStart();

    public abstract int doInit();

    public abstract int doWait();

    public abstract int doProcess();

    public abstract int doPause();

    public abstract String getDtext();

    public abstract void setDtext(String dtext);

    public abstract String getText();

    public abstract void setText(String text);

    public abstract int doComplete();

    public abstract int doError();

    public abstract int doStop();

    public abstract int doShutdown();

    public abstract int doResume();

    public abstract void stateChange(String code);


}
