/*
 * Lazily built singleton that answers typed settings lookups. A system property named "app." plus
 * the key overrides that key. The constructor loads the resource and fixes the base folder once.
 * Getters read their value again on every call, so a system property set later still takes effect,
 * except base_dir. Only the Context passed to the first getInstance is used.
 */
package com.rendato.arya.comm.utils;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from app.properties beside the code. A system property of the
 * same name wins over the file, so a run or a test can point the server keys at this machine.
 * Works without a Context: the folders then lie under the JVM's temporary folder.
 */
public class mikoProperties {
    private static final String TAG = "mikoProperties";
    private static final String SETTINGS_FILE = "app.properties";
    /**
     * Created by the first getInstance call and never replaced.
     */
    private static mikoProperties instance = null;

    private final Properties settings = new Properties();
    private final File baseDIR;

    private mikoProperties(Context context) {
        // A missing resource leaves settings empty rather than failing, and a load error is only
        // logged; either way every key without a system property then reads as empty text.
        try (InputStream in = mikoProperties.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (Exception e) {
            Log.e(TAG, "settings not read " + e.getMessage());
        }
        File root = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        baseDIR = new File(root, get("base_dir"));
    }

    public static synchronized mikoProperties getInstance(Context context) {
        if (instance == null) {
            instance = new mikoProperties(context);
        }
        return instance;
    }

    private String get(String key) {
        // The system property wins, then the file's value, then empty text, so no getter here
        // returns a null String. For example, with -Dapp.key4 set, getBaseURL returns that URL
        // whatever the file says.
        return System.getProperty("app." + key, settings.getProperty(key, ""));
    }

    private boolean flag(String key) {
        // Only "true" in any letter case gives true; a missing key or any other text gives false.
        return Boolean.parseBoolean(get(key));
    }

    private int number(String key) {
        // Spaces around the value are trimmed first; a missing or non-numeric value throws
        // NumberFormatException to the caller.
        return Integer.parseInt(get(key).trim());
    }

    private File folder(String key) {
        File dir = new File(baseDIR, get(key));
        // Creates the folder and its parents on each call; the returned File does not show whether
        // that succeeded.
        dir.mkdirs();
        return dir;
    }

    /** The TTS engine's licence. */
    public String getKey1() {
        return get("key1");
    }

    /** The chat web socket's URI. */
    public String getKey3() {
        return get("key3");
    }

    /** The server's base URL. */
    public String getKey4() {
        return get("key4");
    }

    public String getBaseURL() {
        return getKey4();
    }

    public String getGame() {
        return get("game");
    }

    public File getBaseDIR() {
        // Created again here so it exists even if it was removed after construction.
        baseDIR.mkdirs();
        return baseDIR;
    }

    public File getAudioDIR() {
        return folder("audio_dir");
    }

    public File getVOICE_DIR() {
        return folder("voice_dir");
    }

    public boolean getBluetooth() {
        return flag("bluetooth");
    }

    public boolean getNotification() {
        return flag("notification");
    }

    public boolean getPOPUP() {
        return flag("popup");
    }

    public boolean getRecommendation() {
        return flag("recommendation");
    }

    public boolean getWaterMark() {
        return flag("watermark");
    }

    public boolean isSilentMode() {
        return flag("silent_mode");
    }

    public boolean getTTSAudio() {
        return flag("tts_audio");
    }

    public boolean enableAttribution() {
        return flag("attribution");
    }

    public boolean onboaring() {
        return flag("onboarding");
    }

    /** The login sends the robot's name and the app's version. */
    public boolean versionInfo() {
        return flag("version_info");
    }

    /** Audio files kept under hidden names: "hi.mp3" is stored as "hi.m". */
    public boolean getAudioHideMode() {
        return flag("audio_hide_mode");
    }

    /** 0 turns voice shaping on, 1 turns it off. */
    public int getSpeechMode() {
        return number("speech_mode");
    }

    public int getSpeed() {
        return number("speed");
    }

    public int getShape() {
        return number("shape");
    }

    public int getVolumeRatio() {
        return number("volume_ratio");
    }
}
