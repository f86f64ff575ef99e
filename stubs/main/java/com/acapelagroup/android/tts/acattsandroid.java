/*
 * STAND-IN for the Acapela TTS engine (com.acapelagroup.android.tts.acattsandroid), which is
 * outside code and not available here. It has no licence key and refuses every licence:
 * load() reports ERROR_BABILE_LICENSE (-12), so no voice is ever loaded and speak() reports
 * ERROR_NO_VOICE_LOADED (-2). It lists the voice files it is pointed at; it speaks nothing.
 */
package com.acapelagroup.android.tts;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The callback given here is kept but never called, so the app gets no speech-started, word or
 * finished event, unlike the engine, whose events are listed above.
 */
public class acattsandroid {
    static final int ERROR_NO_VOICE_LOADED = -2;
    static final int ERROR_BABILE_LICENSE = -12;

    /** The engine's events: 6 speech started, 2 word (offset, length), 7 speech finished. */
    public interface iTTSEventsCallback {
        void ttsevents(long event, long arg1, long arg2, long arg3, long arg4);
    }

    private final iTTSEventsCallback callback;
    private final Map<String, Integer> settings = new HashMap<>();
    private boolean licensed = false;
    private String voice = null;
    private boolean log = false;

    public acattsandroid(Context context, iTTSEventsCallback callback, String dataPath) {
        this.callback = callback;
        settings.put("SPEED", 100);
        settings.put("VOICESHAPE", 100);
        settings.put("VOLUMERATIO", 100);
    }

    public void setLog(boolean on) {
        log = on;
    }

    /** No licence server stands behind this stand-in: every licence is refused. */
    public int setLicense(long userId, long password, String license) {
        licensed = false;
        return ERROR_BABILE_LICENSE;
    }

    public String getVersion() {
        return "stand-in";
    }

    /** The voice files in the given folders. */
    public String[] getVoicesList(String[] paths) {
        ArrayList<String> voices = new ArrayList<>();
        for (String path : paths) {
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        voices.add(f.getAbsolutePath());
                    }
                }
            }
        }
        return voices.toArray(new String[0]);
    }

    public int load(String voice, String options) {
        if (!licensed) {
            return ERROR_BABILE_LICENSE;
        }
        this.voice = voice;
        return 0;
    }

    public int speak(String text) {
        return voice == null ? ERROR_NO_VOICE_LOADED : 0;
    }

    public int synthesizeToFile(String text, String file) {
        return voice == null ? ERROR_NO_VOICE_LOADED : 0;
    }

    /**
     * Always false in this class, whatever was asked to speak.
     */
    public boolean isSpeaking() {
        return false;
    }

    public int getSpeechRate() {
        return settings.get("SPEED");
    }

    public int getPitch() {
        return settings.get("VOICESHAPE");
    }

    public int getTTSSettings(String name) {
        return settings.containsKey(name) ? settings.get(name) : -1;
    }

    public int setTTSSettings(String name, int value) {
        settings.put(name, value);
        return 0;
    }

    public int stop() {
        return voice == null ? ERROR_NO_VOICE_LOADED : 0;
    }

    public int pause() {
        return stop();
    }

    public int resume() {
        return stop();
    }

    public int shutdown() {
        voice = null;
        return 0;
    }
}
