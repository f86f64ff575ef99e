/*
 * Runs the acattsandroid speech engine behind the speechSynthesis lifecycle. setParams reads mode,
 * speed and shape from mikoProperties and must run before doInit, which creates the engine with
 * this object as its event callback and loads the first voice found. speak splits a '~'-joined
 * string into text and dtext and calls start, which speaks text; the engine then reports start,
 * word progress and finish through ttsevents. Completion is reported once per utterance, guarded
 * by complete_flag, either on the finish event or by completionWatcher after the last word.
 * stateChange runs named transitions on new threads that call back into the base lifecycle
 * methods.
 */
package com.lansalix.synthesis;

import android.app.Activity;
import android.os.Environment;
import android.support.annotation.Keep;

import com.acapelagroup.android.tts.acattsandroid;
import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public class AcapelaSpeechSynthesis extends speechSynthesis implements
        acattsandroid.iTTSEventsCallback {

    static {
        // The engine's native library is loaded when the class is initialized, before any
        // acattsandroid object can be created.
        System.loadLibrary("acattsandroid");
    }

    public static int ERROR_NO_VOICE_LOADED = -2;
    public static int ERROR_OPENING_AUDIO_FILE = -3;
    public static int ERROR_BUFFER_SPEAK = -4;
    public static int ERROR_CALLBACK_NOT_FOUND = -5;
    public static int ERROR_BABILE_NUMALLOC = -6;
    public static int ERROR_BABILE_INITLANGDBAEX = -7;
    public static int ERROR_BABILE_ALLOC = -8;
    public static int ERROR_BABILE_MALLOC = -9;
    public static int ERROR_BABILE_INIT = -10;
    public static int ERROR_BABILE_SETSETTINGS = -11;
    public static int ERROR_BABILE_LICENSE = -12;
    public static int NO_ERROR = 0;
    public static int NOT_INITIALIZED = 1;
    String[] voicesList;
    /**
     * When true, shape, speed and volume settings are pushed to the engine; setParams clears it
     * for speech mode 1.
     */
    boolean voice_shape_flag = true;
    public static String TAG = "com.lansalix.synthesis.AcapelaSpeechSynthesis";
    Activity act;
    public acattsandroid TTS = null;
    String params;
    /**
     * Follows the result of initSynthesis; stop, pause, resume, loadVoice, getVoices, isSpeaking
     * and event handling reach the engine only while it is true.
     */
    boolean init_flag = false;
    /**
     * The text last sent to the engine; the word offsets in ttsevents index into it.
     */
    public String texttospeak = "";

    /**
     * Set by doStart, doStop, doPause and doResume when they fail, and logged by doError.
     */
    public int ERROR_CODE = NO_ERROR;
    /**
     * Once doShutdown sets it, ttsevents ignores every later engine event.
     */
    boolean shutdown_flag = false;
    @Keep
    public String dtext;
    @Keep
    public String text;
    /**
     * Asks completionWatcher to stop waiting early; the watcher clears it itself at start and at
     * end.
     */
    public boolean exit_flag = false;
    /**
     * Waits up to five seconds after the last word, then reports completion
     * unless it was already reported.
     */
    Runnable completionWatcher = new Runnable() {

        @Override
        public void run() {
            exit_flag = false;
            int patience = 0;

            while (!exit_flag) {
                try {
                    Log.d(TAG, "Event started sleeping");
                    if (!exit_flag) {
                        patience++;
                        Thread.sleep(100);
                        // Sleeps in 100 ms steps; patience reaches 51 before 51 × 100 = 5100
                        // exceeds 5000, so the wait lasts about 5.1 s.
                        if (patience * 100 > 5000) {
                            break;
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            exit_flag = false;
            // Reports only if neither the finish event nor doStop has already set the flag; this
            // holds too when exit_flag ended the wait early.
            if (complete_flag.compareAndSet(false, true)) {
                stateChange("complete");
                Log.d(TAG, "Event end speech 1111");
            }
        }
    };
    /**
     * The running completionWatcher, if any; it is joined before being replaced or cleared.
     */
    Thread eventThread = null;
    /**
     * Speed of default
     */
    int speedValue;
    /**
     * Shape as default
     */
    int shapeValue;

    /**
     * Default volume ratio
     */
    int volumeRatioValue;

    mikoProperties properties = null;
    /**
     * True once the current utterance's end has been reported or stopped; the speech-started event
     * resets it.
     */
    final AtomicBoolean complete_flag = new AtomicBoolean(false);

    public AcapelaSpeechSynthesis() {
        super();
        initContext();
    }

    public void initContext() {

    }

    @Override
    public int doError() {
        // Logs ERROR_CODE and then asks for the idle state on another thread.
        logError();
        stateChange("doIdle");

        return 0;

    }

    public void logError() {

        Log.e(TAG, "error is " + ERROR_CODE);
    }

    @Override
    public int doShutdown() {
        speechShutdown();
        shutdown_flag = true;
        return 0;
    }

    @Override
    public int doComplete() {
        // Ends and joins any running completionWatcher first, so the watcher has finished before
        // idle and speechEnd run on the new thread.
        if (eventThread != null) {
            exit_flag = true;
            try {
                eventThread.join();
                eventThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.e(TAG, "Entering for doComplete");
        stateChange("doComplete");
        Log.e(TAG, "leaving for doComplete");
        return 0;
    }

    @Override
    public void stateChange(String code) {
        // Each call starts a new thread and returns at once, so the caller never waits and two
        // calls made back to back may run in either order. The codes start, doComplete, complete,
        // doError and doIdle map to base lifecycle methods; any other string does nothing.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Log.e(TAG, "runninng handler for doComplete");
                    if (code.equals("start")) {
                        Log.e(TAG, "entering do start ");
                        start();
                    }
                    if (code.equals("doComplete")) {
                        Log.e(TAG, "entering do complete ");
                        idle();
                        callback.speechEnd();
                    }

                    if (code.equals("complete")) {
                        Log.e(TAG, "calling complete event");
                        complete();
                    }

                    if (code.equals("doError")) {
                        Log.e(TAG, "entering do doError ");
                        error();
                    }
                    if (code.equals("doIdle")) {
                        Log.e(TAG, "entering do doIdle ");
                        idle();
                    }

                } catch (Exception e) {
                    // Exceptions from the lifecycle methods or the callback are logged here and
                    // never reach the caller.
                    e.printStackTrace();
                    Log.e(TAG, "error  " + e.getMessage());
                }
            }
        }).start();

    }

    @Override
    public int doPause() {
        // Any non-zero code, NOT_INITIALIZED included, is stored and sent to the error state; the
        // method itself always returns 0, as doResume does too.
        int code = speechPause();
        if (code != NO_ERROR) {
            ERROR_CODE = code;
            stateChange("doError");
        }
        return 0;

    }

    @Override
    public int doResume() {
        int code = speechResume();
        if (code != NO_ERROR) {
            ERROR_CODE = code;
            stateChange("doError");
        }
        return 0;
    }

    @Override
    public int doProcess() {
        return 0;
    }

    @Override
    public int doWait() {

        return 0;
    }

    @Override
    public int doStop() {
        Log.e(TAG, "Calling do Stop");
        int code = speechStop();
        // Marks completion as handled, so neither a later finish event nor a running watcher
        // reports complete for the stopped utterance.
        complete_flag.set(true);
        if (code != NO_ERROR) {
            ERROR_CODE = code;
            stateChange("doError");
        }
        return 0;

    }

    /**
     * Entry point for the action
     */
    @Override
    public int doStart() {

        Log.e(TAG, "doStart ");
        int code = NO_ERROR;

        // With no text, ERROR_CODE is reset to NO_ERROR and the idle state is requested.
        if (text != null) {
            Log.e(TAG, "speaking text " + text);
            String openTag = "<speak xml:lang='en-UK'>";
            String closeTag = "</speak>";
            texttospeak = text;
            startx = openTag.length();
            endx = closeTag.length();
            // Both TTS from doInit and properties from setParams are used here without null
            // checks, so both must be in place first.
            code = TTS.speak(texttospeak);
            // When audio saving is on, the same text is also written to a WAV file named by the
            // current time in yyyyMMdd_HHmmss form, under .klug/TTS on external storage.
            if (properties.getTTSAudio()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String currentDateandTime = sdf.format(new Date());
                TTS.synthesizeToFile(texttospeak, Environment.getExternalStorageDirectory() + "/.klug/TTS/" + currentDateandTime + ".wav");
            }
            Log.e(TAG, "speaking code " + code);
            if (code != NO_ERROR) {
                ERROR_CODE = code;
                stateChange("doError");
            }
        } else {
            Log.e(TAG, "speaking null " + code);
            ERROR_CODE = code;
            stateChange("doIdle");
        }
        return 0;
    }

    @Override
    public int doInit() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        String method = ste[2].getMethodName();
        Log.e(TAG, "running method " + method + ": current State ");
        initSynthesis();

        // doIdle is requested whether or not init succeeded; the result reaches the callback
        // through initComplete.
        stateChange("doIdle");
        return 0;
    }

    @Override
    public void setParams(Activity _act, String _params) {
        act = _act;
        params = _params;
        properties = mikoProperties.getInstance(act);
        // Mode 0 enables voice settings and mode 1 disables them; any other mode leaves
        // voice_shape_flag as it was, true by default.
        if (properties.getSpeechMode() == 0) {
            voice_shape_flag = true;
        } else if (properties.getSpeechMode() == 1) {
            voice_shape_flag = false;
        }
        speedValue = properties.getSpeed();
        shapeValue = properties.getShape();
        volumeRatioValue = properties.getVolumeRatio();

        Log.e(TAG, "from properties file " + "Speed:" + speedValue + "\tShape:" + shapeValue + "\tVolume Ratio:" + volumeRatioValue);
    }

    public boolean initSynthesis() {
        String[] voicePath;
        boolean status = true;
        try {
            // Passing this registers ttsevents as the engine's event callback.
            TTS = new acattsandroid(act, this, null);
            if (TTS != null) {
                TTS.setLog(true);
                TTS.setLicense(12345678,
                        456,
                        properties.getKey1());
                String version = TTS.getVersion();
                Log.i(TAG, "Version : " + version);

                File file = properties.getVOICE_DIR();
                voicePath = new String[1];
                voicePath[0] = file.getAbsolutePath();
                voicesList = TTS.getVoicesList(voicePath);

                int code;
                // Only the first voice found in the voice directory is loaded. When none is found,
                // or loading it fails, init reports failure.
                if (voicesList != null && voicesList.length > 0) {
                    code = TTS.load(voicesList[0], "");
                    Log.e(TAG, "loading voices:" + voicesList[0] + ":" + code);
                    status = code == NO_ERROR;
                } else {
                    status = false;
                }

            } else {
                Log.e(TAG, "tts is null:");

                status = false;
            }

            Log.e(TAG,
                    "setting sare " + TTS.getSpeechRate() + ":"
                            + TTS.getPitch() + ":"
                            + TTS.getTTSSettings("SPEED") + ":"
                            + TTS.getTTSSettings("VOICESHAPE"));
            // Shape and speed from properties replace the engine's values only when voice settings
            // are enabled.
            if (voice_shape_flag) {
                TTS.setTTSSettings("VOICESHAPE", shapeValue);
                TTS.setTTSSettings("SPEED", speedValue);

            }

            // init_flag follows status, so a failed voice load leaves every engine call it guards
            // disabled.
            init_flag = status;

            callback.initComplete(status);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error in speech init " + e.getMessage());
            // Any exception during setup reports initComplete(false) and returns false.
            status = false;
            callback.initComplete(false);
        }

        return status;
    }

    /**
     * Applies fixed shape, speed and volume values only when the engine exists and voice settings
     * are enabled; otherwise nothing changes.
     */
    public void resetOriginalVoiceSettings() {
        if (TTS != null) {
            if (voice_shape_flag) {
                TTS.setTTSSettings("VOICESHAPE", 133);
                TTS.setTTSSettings("SPEED", 80);
                TTS.setTTSSettings("VOLUMERATIO", 50);
            }

        }

    }

    /**
     * Uses the same guard as resetOriginalVoiceSettings, with values chosen by the caller.
     */
    public void setVoiceSettings(int voiceShape, int speed, int volumeratio) {
        if (TTS != null) {
            if (voice_shape_flag) {
                TTS.setTTSSettings("VOICESHAPE", voiceShape);
                TTS.setTTSSettings("SPEED", speed);
                TTS.setTTSSettings("VOLUMERATIO", volumeratio);
            }

        }

    }

    /**
     * Returns NOT_INITIALIZED (1) without touching the engine when init failed; otherwise returns
     * the engine's load code.
     */
    public int loadVoice(String name) {
        int status = NO_ERROR;
        if (init_flag) {

            status = TTS.load(name, "");
        } else {
            status = NOT_INITIALIZED;
        }
        return status;
    }

    /**
     * get all the available voices
     */
    public String[] getVoices() {
        // Returns the voices found during init, or null if init failed.
        if (init_flag) {
            return voicesList;
        } else {
            return null;
        }
    }

    @Override
    public String getDtext() {
        return dtext;
    }

    @Override
    public void setDtext(String dtext) {
        this.dtext = dtext;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;

    }

    @Override
    public int speak(String text_dtext) {


        // "a~b" gives text a and dtext b, and "a~b~c" gives dtext "b~c"; parts after a third '~'
        // are dropped. Without '~', both fields take the whole string. String.split drops trailing
        // empty parts, so "a~" yields one part and both fields become "a~".
        String[] tmpArr = text_dtext.split("~");

        if (tmpArr != null) {
            if (tmpArr.length >= 2) {
                text = tmpArr[0];
                if (tmpArr.length >= 3) {
                    dtext = tmpArr[1] + "~" + tmpArr[2];
                } else {
                    dtext = tmpArr[1];
                }

                Log.e(TAG, "dtextxx is " + dtext + ":" + text + ":" + tmpArr.length + ":" + text_dtext);

            } else {
                text = text_dtext;
                dtext = text_dtext;
                Log.e(TAG, "dtext is " + dtext + ":" + text + ":" + text_dtext);
            }
        }
        // start speaks only text, and dtext is kept for getDtext; nothing is spoken unless enable
        // is set.
        start();
        return 0;
    }

    public boolean isSpeaking() {
        // returns true if TTS engine is speaking else
        // it returns false
        if (init_flag)
            return TTS.isSpeaking();
        else
            return false;
    }

    /**
     * closes the Acapela TTS engine
     */
    public int speechShutdown() {
        int code = NO_ERROR;
        // Guarded by TTS rather than init_flag, so an engine whose voice load failed is still shut
        // down.
        if (TTS != null) {
            code = TTS.shutdown();
        }
        return code;
    }

    public int speechStop() {
        Log.e(TAG, "Speech Ended");
        int code = NO_ERROR;
        if (init_flag) {
            Log.e(TAG, "stopping the TTS");
            // A failed stop is tried once more, and the code from the second attempt is returned.
            code = TTS.stop();
            if (code != NO_ERROR) {
                Log.e(TAG, "stopping tts" + code);
                code = TTS.stop();
            }
            Log.e(TAG, "stopping tts" + code);
        } else {
            code = NOT_INITIALIZED;
        }
        return code;
    }

    public int speechPause() {
        int code = NO_ERROR;
        if (init_flag) {
            code = TTS.pause();
        } else {
            code = NOT_INITIALIZED;
        }
        return code;
    }

    public int speechResume() {
        int code = NO_ERROR;
        if (init_flag) {
            code = TTS.resume();
        } else {
            code = NOT_INITIALIZED;
        }
        return code;
    }

    int startx, endx;

    @Override
    public void ttsevents(long TTS_event, long arg1, long arg2, long arg3,
                          long arg4) {
        // Events are dropped before a successful init and after shutdown.
        if (init_flag && !shutdown_flag) {
            // 6: speech started, 7: speech finished, 2: partial result (word offset and length)
            if (TTS_event == 6L) {
                Log.d(TAG, "Event is " + TTS_event + ":" + arg1 + ":" + arg2);
                // A new utterance clears complete_flag so that its end can be reported once.
                complete_flag.set(false);
                callback.speechStarted();
                Log.e(TAG, "started speech");
            } else if (TTS_event == 7L) {
                Log.d(TAG, "Event is " + TTS_event + ":" + complete_flag);
                if (complete_flag.compareAndSet(false, true)) {

                    Log.d(TAG, "Event is " + TTS_event + ":" + arg1 + ":" + arg2);
                    stateChange("complete");

                    Log.d(TAG, "end speech");
                }

            } else if (TTS_event == 2L) {
                Log.d(TAG, "Event is " + TTS_event + ":" + arg1 + ":" + arg2 + ":" + texttospeak.length());

                // arg1 is the word's offset and arg2 its length in texttospeak; words that would
                // run past the end, or have zero length, are not passed on. Example: in "hello
                // world", arg1 6 and arg2 5 give "world", and because 6 + 5 = 11 reaches the
                // length, the watcher starts.
                if ((int) (arg1 + arg2) <= texttospeak.length()) {

                    if (arg2 > 0) {
                        String word = texttospeak.substring((int) arg1,
                                (int) (arg1 + arg2));

                        Log.d(TAG, "Word  : " + word);
                        callback.partialSpeech((int) arg1, (int) arg2);
                        if ((int) (arg1 + arg2) >= texttospeak.length()) {
                            // Any watcher started by an earlier last word is ended and joined
                            // before a fresh five-second wait begins.
                            if (eventThread != null) {
                                exit_flag = true;
                                try {
                                    eventThread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            eventThread = new Thread(completionWatcher);
                            eventThread.start();
                        }
                    }
                }
            }
        }
    }
}
