/*
 * Plays audio either from a file in the configured audio directory or from an asset descriptor
 * handed in through playx, using one MediaPlayer at a time. Callers pick a path with play or
 * playx. A time of 0xFF selects the variant that reports the end from a completion listener. Any
 * other value selects the variant that reports the end right after start. Each path first clears
 * the previous player through checkAudio, then creates, prepares and starts a new one, and any
 * thrown error goes to setupFailed.
 */
package com.lansalix.audio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.Log;
import com.rendato.arya.comm.utils.mikoProperties;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Plays one audio file at a time through the single player held in mp. Each play call discards the
 * previous player before creating a new one, and reports the end of playback through act. A file
 * that fails to open or prepare releases its player and reports the end at once.
 */
public class AudioPlayer {

    public static String TAG = "AudioPlayer";
    /**
     * Receives audioEnd from stop, from setupFailed and from each play path. The play paths and
     * setupFailed call it without a null check, so it must be set before any play call.
     */
    @Keep
    public AudioCallback act;
    /**
     * Fetched from mikoProperties on the first play or play1 call. getFileName reads it, so one of
     * those calls must come before getFileName is used.
     */
    mikoProperties properties;
    MediaPlayer mp = null;
    /**
     * Set to true after any play path finishes setup without an exception; nothing in this class
     * sets it back to false.
     */
    public boolean music_init = false;
    /**
     * Only the asset paths read this. playx must store it before play_asset or play1_assets runs,
     * because they read it before their try block.
     */
    AssetFileDescriptor assetFileDescriptor = null;

    Activity activity;

    @Keep
    public AudioPlayer(Activity activity) {
        this.activity = activity;
    }


    /**
     * Stops only a player that is playing and does not release it, so a later checkAudio sees it
     * as idle. The end is reported whenever act is set, even if nothing was playing.
     */
    public void stop() {
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
        if (act != null) {
            act.audioEnd();
        }

    }


    /** A player whose file failed to open or prepare is released, and the end is reported at once. */
    private void setupFailed() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        act.audioEnd();
    }

    /**
     * Returns true only when a player exists but is idle. A player that is still playing is
     * stopped, released and cleared here, and false is returned. With no player, it returns false.
     */
    public boolean checkAudio() {
        if (mp != null) {
            if (!mp.isPlaying()) {
                return true;
            } else {
                mp.stop();
                mp.release();
                mp = null;
            }

        }
        return false;
    }

    @Keep
    public void play(String filename, int time) {
        // A time of 0xFF chooses play, which reports the end from a completion listener; any other
        // value, such as 0, chooses play1, which reports it right after start.
        if (time == 0xFF) {
            play(filename);
        } else {
            play1(filename);
        }
    }

    @Keep
    public void playx(String filename, int time, AssetFileDescriptor descriptor) {
        // Stored first so that the chosen asset path can read its descriptor, start offset and
        // length.
        assetFileDescriptor = descriptor;
        if (time == 0xFF) {
            play_asset(filename);
        } else {
            play1_assets(filename);
        }
    }

    public void play1_assets(String filename) {

        Log.e(TAG, "ZZZZZZZZZZZZZZZZZZZZZzz autioplay 1");
        Environment.getExternalStorageDirectory();
        FileDescriptor fd = assetFileDescriptor.getFileDescriptor();

        filename = "/mnt/sdcard/ab/klug.audio/" + filename;

        try {
            FileInputStream fis = new FileInputStream(fd);
            if (fis.getFD() != null) {
                // checkAudio has already stopped and released a player that was playing. A true
                // result means an idle player is left, which is released here, so mp is cleared
                // before the new player is made.
                if (checkAudio()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }

                mp = new MediaPlayer();

                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Plays only the range that starts at the descriptor's offset and spans its
                // length, not the whole underlying file.
                mp.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                mp.prepare();
                mp.start();

                // The end is reported right after start, without waiting for playback to finish.
                act.audioEnd();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            setupFailed();
            return;
        }

        // Set only when setup did not throw; a failed setup releases its player and reports the end.
        music_init = true;
    }


    public void play1(String filename) {
        Log.e(TAG, "ZZZZZZZZZZZZZZZZZZZZZzz autioplay 1");
        // Loaded on first use because getFileName below needs it.
        if (properties == null) properties = mikoProperties.getInstance(activity);


        Environment.getExternalStorageDirectory();
        FileDescriptor fd = null;
        filename = getFileName(filename);
        Log.e(TAG, "file name after change:" + filename);
        // Example: audio directory /x and name a.mp3 with hide mode on become /x/a.m.
        filename = properties.getAudioDIR().getAbsolutePath() + "/" + filename;

        // The try-with-resources closes the stream once prepare and start have returned.
        try (FileInputStream fis = new FileInputStream(filename)) {
            fd = fis.getFD();
            if (fd != null) {
                // Clears the previous player the same way as play1_assets.
                if (checkAudio()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }

                mp = new MediaPlayer();

                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setDataSource(fd);
                mp.prepare();
                mp.start();
                // As in play1_assets, the end is reported right after start.
                act.audioEnd();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            setupFailed();
            return;
        }

        music_init = true;
    }

    @Keep
    public void play_asset(String filename) {
        Log.e(TAG, "ZZZZZZZZZZZZZZZZZZZZZzz play");
        Environment.getExternalStorageDirectory();

        filename = "/mnt/sdcard/ab/klug.audio/" + filename;

        FileDescriptor fd = assetFileDescriptor.getFileDescriptor();

        try {
            FileInputStream fis = new FileInputStream(fd);

            if (fis.getFD() != null) {
                if (checkAudio()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }

                mp = new MediaPlayer();
                mp.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());

                // Unlike play1_assets, the end is reported only when playback completes.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.e(TAG, "Completed media player xxx1");
                        act.audioEnd();
                    }
                });
                mp.prepare();
                mp.start();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            setupFailed();
            return;
        }

        music_init = true;
    }

    @Keep
    public void play(String filename) {

        Log.e(TAG, "ZZZZZZZZZZZZZZZZZZZZZzz play");
        if (properties == null) properties = mikoProperties.getInstance(activity);

        Environment.getExternalStorageDirectory();
        FileDescriptor fd = null;
        filename = getFileName(filename);
        Log.e(TAG, "file name after change:" + filename);
        filename = properties.getAudioDIR().getAbsolutePath() + "/" + filename;

        try (FileInputStream fis = new FileInputStream(filename)) {
            fd = fis.getFD();
            if (fd != null) {
                if (checkAudio()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
                mp = new MediaPlayer();
                mp.setDataSource(fd);

                // The end is reported when playback completes, as in play_asset.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.e(TAG, "Completed media player xxx1");
                        act.audioEnd();
                    }
                });
                mp.prepare();
                mp.start();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            setupFailed();
            return;
        }

        music_init = true;
    }

    /**
     * Splits the name at its first dot, so the name must contain one, or substring throws. In hide
     * mode, an extension containing mp3 becomes .m and one containing wav becomes .w: a.b.mp3
     * gives extension b.mp3 and result a.m. Other names, and all names outside hide mode, are
     * returned unchanged.
     */
    public String getFileName(String oriName) {
        String eName = oriName;
        int i = oriName.indexOf(".");
        String m_audio_package_name = oriName.substring(0, i);
        String m_audio_package_ext = oriName.substring(i + 1);
        if (properties.getAudioHideMode()) {
            if (m_audio_package_ext.contains("mp3")) {
                eName = m_audio_package_name + ".m";
            } else if (m_audio_package_ext.contains("wav")) {
                eName = m_audio_package_name + ".w";
            }
        }
        return eName;
    }
}
