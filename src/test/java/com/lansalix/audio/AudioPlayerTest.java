/*
 * Drives the interaction's audio player on Robolectric's MediaPlayer and counts the PLAY_AUDIO end
 * events that reach UnityPlayer.received. setUp ties the chat to a launched activity and makes
 * every decoded file last 300 ms. Tests write files into the app's audio folder, call play, playx
 * or stop, and then move the main looper's clock with play(ms) so that completion callbacks can
 * fire. tearDown empties the folder and clears the hide-mode property, so that no test depends on
 * another.
 */
package com.lansalix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.miko_blockly.MainActivity_SpeechSythesis;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;

/** Audio files played on Robolectric's MediaPlayer; each end reaches Unity as PLAY_AUDIO. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    MainActivity_SpeechSythesis act;
    SocialInteraction_SpeechChat chat;
    File dir;

    @Before
    public void setUp() {
        act = PhoneHost.launch();
        chat = AndroidUnityInterface.getInstance().socialInteraction;
        chat.setParams(act, "robot");
        chat.initAudio();
        // The phone's decoder: every file it is given plays for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        dir = mikoProperties.getInstance(act).getAudioDIR();
        // This list is cleared last, so events raised while launching and initialising are not
        // counted by ends().
        UnityPlayer.received.clear();
    }

    @After
    public void tearDown() {
        // System properties last for the whole JVM, so if this one stayed set, later tests would
        // look names up under short extensions.
        System.clearProperty("app.audio_hide_mode");
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    void file(String name) throws Exception {
        // The three bytes are arbitrary and only the file's existence matters, because the media
        // info provider ignores its source and gives every file 300 ms.
        Files.write(new File(dir, name).toPath(), new byte[]{1, 2, 3});
    }

    static long ends() {
        // Matches the JSON prefix up to the comma after the code, so a different code that begins
        // with the same digits is not counted.
        return UnityPlayer.received.stream().filter(e -> e.startsWith("{\"code\":" + AndroidUnityInterface.PLAY_AUDIO + ",")).count();
    }

    static void play(long ms) {
        // The main looper is paused, so advancing its clock is the only way completion callbacks
        // run and natural ends get reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void unityPlaysAFileFromTheAudioFolderAndHearsItsEnd() throws Exception {
        file("hi.mp3");
        chat.audio.play("hi.mp3");
        // 200 ms is short of the 300 ms track, so there is no end yet; a further 200 ms passes the
        // end, and exactly one end is counted.
        play(200);
        assertEquals(0, ends());
        play(200);
        assertEquals(1, ends());
    }

    @Test
    public void theEndIsReportedAtOnceOrAtTheTrackEndAsEachCallSays() throws Exception {
        file("hi.mp3");
        // An expression's audio frame with time 0 plays through play(name, 0): the end comes at once.
        AndroidUnityInterface.playExpression(AndroidUnityInterface.loadExpressionString(
                "{\"ax\":{\"seqCount\":1,\"loop\":0,\"seq\":[{\"id\":0,\"length\":6,\"time\":0,\"data\":\"hi.mp3\"}]}}"));
        assertEquals(1, ends());
        // With 0xFF the end waits for the track: the count is still 1 after the call and becomes 2
        // once 400 ms pass.
        chat.audio.play("hi.mp3", 0xFF);
        assertEquals(1, ends());
        play(400);
        assertEquals(2, ends());

        chat.audio.playx("Step_Sound.mp3", 0xFF, act.getAssets().openFd("Step_Sound.mp3"));
        assertEquals(2, ends());
        play(400);
        assertEquals(3, ends());
        // With 1 the end is counted at once, before any looper time passes.
        chat.audio.playx("Step_Sound.mp3", 1, act.getAssets().openFd("Step_Sound.mp3"));
        assertEquals(4, ends());

        // stop() reports the end even with nothing playing.
        play(400);
        chat.audio.stop();
        assertEquals(5, ends());
    }

    @Test
    public void hiddenNamesAreLookedUpUnderTheirShortExtension() throws Exception {
        file("hi.m");
        file("hey.w");
        // Not found under its own name: nothing plays and the end comes at once.
        chat.audio.play("hi.mp3", 1);
        // Without hide mode the missing hi.mp3 creates no player, yet an end is counted at once.
        assertNull(chat.audio.mp);
        assertEquals(1, ends());
        System.setProperty("app.audio_hide_mode", "true");
        // With hide mode on, hi.mp3 is found as hi.m, which plays; flag 1 counts its end at once
        // while it keeps playing.
        chat.audio.play("hi.mp3", 1);
        assertTrue(chat.audio.mp.isPlaying());
        assertEquals(2, ends());
        // hey.wav is found as hey.w; with no flag its end waits until the 300 ms track completes.
        chat.audio.play("hey.wav");
        assertEquals(2, ends());
        play(400);
        assertEquals(3, ends());
    }

    @Test
    public void eachDroppedPlayerIsReleasedAndAMissingFileEndsAtOnce() throws Exception {
        file("hi.mp3");
        chat.audio.play("hi.mp3");
        MediaPlayer ended = chat.audio.mp;
        play(400);
        chat.audio.play("hi.mp3");
        MediaPlayer playing = chat.audio.mp;
        chat.audio.play("hi.mp3");
        // The finished player and the one cut off mid-track both reach END, meaning they were
        // released when a new play replaced them.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        play(400);
        // Only two ends: the first track's natural completion and the last play's; the replaced
        // player adds none.
        assertEquals(2, ends());
        chat.audio.play("gone.mp3");
        assertEquals(3, ends());
        // A missing file adds an end at once and leaves no player behind.
        assertNull(chat.audio.mp);
    }
}
