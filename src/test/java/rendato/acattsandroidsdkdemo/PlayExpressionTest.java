/*
 * Plays expressions through AndroidUnityInterface.playExpression with the robot connected, and
 * checks the robot packets by their 4-byte tags, the speech text, the audio event and the delays.
 * The connect step sets up synthesis and audio before initSocialInteraction, and writes a 3-byte
 * sound file into the audio directory for the ax entry. Media players report a 300 ms duration.
 * expression_exit is static: tearDown resets it so the next test's playback is not cut short.
 */
package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import host.PhoneHost;
import rendato.interaction.interaction.ExpressionMsg;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;
import robot.Robot;

/** Expressions played through the hub: robot packets to the robot stand-in, speech, audio and delays on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robot.Radio.class)
public class PlayExpressionTest {

    private AndroidUnityInterface ui;
    private SocialInteraction_SpeechChat chat;
    private Robot robot;
    private File sound;

    @Before
    public void connect() throws Exception {
        UnityPlayer.received.clear();
        PhoneHost.launch();
        ui = AndroidUnityInterface.getInstance();
        chat = ui.socialInteraction;
        ui.setBluetooth(true);
        robot = Robot.install("miko", "00:11:22:33:44:55");
        chat.setParams(ui.act, "Miko_4455");
        chat.initSynthesis();
        chat.initAudio();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        sound = new File(AndroidUnityInterface.p.getAudioDIR(), "hi.mp3");
        Files.write(sound.toPath(), new byte[]{1, 2, 3});
        chat.initSocialInteraction();
        // Playback needs a live link, so setup waits up to 15 s for a connect event with status
        // true.
        assertTrue(Robot.until(() -> events(AndroidUnityInterface.ROBOT_CONNECT + ",\"status\":true") > 0, 15000));
    }

    @After
    public void end() {
        // doEnd closes the connection opened in setup before the next test builds its own.
        chat.doEnd();
        sound.delete();
        AndroidUnityInterface.expression_exit = false;
    }

    static long events(String codeAndStatus) {
        // codeAndStatus is the code followed by the status text, so the prefix matches only events
        // with that code and status.
        return UnityPlayer.received.stream().filter(e -> e.startsWith("{\"code\":" + codeAndStatus)).count();
    }

    private String tags() {
        // Each received packet is reduced to its first 4 bytes, the tag, and the tags are joined
        // by spaces in arrival order.
        return robot.received.stream().map(p -> new String(p, 0, 4)).collect(Collectors.joining(" "));
    }

    /** Plays the list on a thread of its own, as the chat and the Blockly bridge do. */
    private static Thread play(ArrayList<ExpressionMsg> list, AtomicBoolean played) {
        // playExpression blocks until the list is done, so it runs here on another thread. The
        // test can then watch the robot while a delay is still pending.
        Thread t = new Thread(() -> played.set(AndroidUnityInterface.playExpression(list)));
        t.start();
        return t;
    }

    @Test
    public void robotPacketsGoOutAtOnceAndTheDelayHoldsTheNextExpression() throws Exception {
        ArrayList<ExpressionMsg> list = new ArrayList<>();
        // One expression holding image, text, delay, two motions, audio and a motion-stop entry.
        // Its delay entry is 800 ms.
        list.add(AndroidUnityInterface.loadExpressionString("{"
                + "\"ix\":{\"imagetype\":0,\"seqCount\":1,\"seq\":[{\"frame\":40,\"rate\":10}]},"
                + "\"tx\":{\"seqCount\":1,\"seq\":[{\"length\":5,\"data\":\"hello\"}]},"
                + "\"dx\":{\"seqCount\":1,\"seq\":[{\"length\":9,\"data\":\"delay=800\"}]},"
                + "\"mx\":{\"seqCount\":1,\"seq\":[{\"linear\":3,\"time\":30,\"type\":4}]},"
                + "\"mx3\":{\"seqCount\":1,\"seq\":[{\"angular\":13,\"time\":30,\"type\":4}]},"
                + "\"ax\":{\"seqCount\":1,\"seq\":[{\"length\":6,\"time\":0,\"data\":\"hi.mp3\"}]},"
                + "\"mx2\":{\"motion_type\":4,\"mston_flag\":1,\"mston\":1,\"seqCount\":0,\"seq\":[]}}"));
        ExpressionMsg blue = AndroidUnityInterface.loadExpressionString(ui.const_blue);
        // Only the atx part of the parsed JSON is kept and grafted onto the blue expression.
        blue.atx = AndroidUnityInterface.loadExpressionString(
                "{\"atx\":{\"seqCount\":1,\"seq\":[{\"length\":8,\"data\":\"hey~Hey!\"}]}}").atx;
        list.add(blue);
        list.add(AndroidUnityInterface.loadExpressionString(new String(ui.act.getAssets().open("emoticon/happy").readAllBytes())));
        AtomicBoolean played = new AtomicBoolean();
        Thread t = play(list, played);

        // The first expression's robot packets are all out and acked while its delay still runs.
        assertTrue(Robot.until(() -> tags().contains("VEL2"), 3000));
        // All five robot packets of the first expression are sent before its 800 ms delay ends, so
        // delay_complete is still false.
        assertEquals("IMG1 VEL1 VEL3 MST3 VEL2", tags());
        assertFalse(ui.delay_complete);
        assertEquals("hello", chat.synthesis.getText());
        t.join(5000);
        assertTrue(played.get());
        // After the delay the blue expression adds RGB1, and the happy emoticon adds IMG1 and
        // RGB1.
        assertEquals("IMG1 VEL1 VEL3 MST3 VEL2 RGB1 IMG1 RGB1", tags());
        // The spoken text is the part of "hey~Hey!" after the tilde.
        assertEquals("Hey!", AndroidUnityInterface.TTStext);
        // The audio event is posted to the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events(AndroidUnityInterface.PLAY_AUDIO + ",\"status\":true"));
    }

    @Test
    public void expressionExitStopsThePlayDuringADelay() throws Exception {
        ArrayList<ExpressionMsg> list = new ArrayList<>();
        // The JSON the hub writes loads back as the same expression.
        list.add(AndroidUnityInterface.loadExpressionString(AndroidUnityInterface.SerializeString(
                AndroidUnityInterface.loadExpressionString(ui.const_green_delayed_1_sec))));
        list.add(AndroidUnityInterface.loadExpressionString(ui.motion_stop));
        // played starts true, so a false value afterwards shows that playExpression returned
        // false.
        AtomicBoolean played = new AtomicBoolean(true);
        Thread t = play(list, played);

        assertTrue(Robot.until(() -> tags().equals("RGB1"), 2000));
        assertEquals(9, robot.received.get(0)[32]); // green: the colour field's low byte
        // Raising the flag during the one-second delay must end the play within 1 s, and the
        // motion-stop expression must never be sent.
        AndroidUnityInterface.expression_exit = true;
        t.join(1000);
        assertFalse(t.isAlive());
        assertFalse(played.get());
        assertEquals("RGB1", tags());
    }
}
