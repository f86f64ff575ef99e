/*
 * Runs Blockly exercises end to end. getResponse receives the solution XML and the answer XML
 * joined by $!$. The pages generate and run both programs, and the JavaScript interface records
 * each program's blocks. On completed() it compares the two programs, plays the matching prefix on
 * the robot and sends Unity a BLOCKLY_USER_XML status. Tests either go through getResponse and
 * poll with until, which also advances the main looper, or call start, the block methods and
 * completed on the interface directly.
 */
package com.rendato.miko_blockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.lansalix.synthesis.AcapelaSpeechSynthesis;
import com.rendato.arya.comm.utils.ByteUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;
import robot.Robot;
import webview.BlocklyPages;

/**
 * Unity's exercise (solution and user XML) turned into programs by the compiler page, run in
 * the turtle page, checked, the matching part played on the robot stand-in and the result sent to
 * Unity. The pages' scripts run on the WebView stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Robot.Radio.class, BlocklyPages.class})
public class BlocklyExerciseTest {

    private MainActivity_SpeechSythesis act;
    private SocialInteraction_SpeechChat chat;
    private Robot robot;

    @Before
    public void connect() throws Exception {
        UnityPlayer.received.clear();
        act = PhoneHost.launch();
        AndroidUnityInterface ui = AndroidUnityInterface.getInstance();
        chat = ui.socialInteraction;
        ui.setBluetooth(true);
        robot = Robot.install("miko", "00:11:22:33:44:55");
        chat.setParams(act, "Miko_4455");
        chat.initSocialInteraction();
        // Waits up to 15 s for the code 1 connection event; clearing afterwards keeps connection
        // events out of results().
        assertTrue(Robot.until(() -> UnityPlayer.received.contains("{\"code\":1,\"status\":true,\"data\":\"\"}"), 15000));
        UnityPlayer.received.clear();
    }

    @After
    public void end() {
        chat.doEnd();
        // The flag is static, so it is reset to keep the next test from starting with it set.
        AndroidUnityInterface.expression_exit = false;
    }

    /** A workspace of the start block and one colour change. */
    static String xml(String colour) {
        return "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"turtle_start\"><next><block type=\"turtle_change_color\">"
                + "<field name=\"COLOR\">" + colour + "</field></block></next></block></xml>";
    }

    /** Unity's BLOCKLY_USER_XML results, in order. */
    static List<Boolean> results() {
        // Parses every received event with Gson and keeps only the BLOCKLY_USER_XML statuses, in
        // the order they arrived.
        return UnityPlayer.received.stream().map(e -> new Gson().fromJson(e, AndroidUnityData.class))
                .filter(e -> e.getCode() == AndroidUnityInterface.BLOCKLY_USER_XML).map(AndroidUnityData::getStatus)
                .collect(Collectors.toList());
    }

    /** The RGB1 packets the robot got, as "colour,pattern,rate,time". */
    private List<String> lights() {
        // Packets are picked out by their first four ASCII bytes. The fields at offsets 29, 21, 25
        // and 33 are read as 4-byte big-endian ints; for example, red gives "3,1,75,20".
        return robot.received.stream().filter(p -> new String(p, 0, 4).equals("RGB1"))
                .map(p -> field(p, 29) + "," + field(p, 21) + "," + field(p, 25) + "," + field(p, 33))
                .collect(Collectors.toList());
    }

    static int field(byte[] packet, int offset) {
        return ByteUtils.fromBytes(packet, offset, 4);
    }

    /** Unity's request for one exercise; the pages then generate, run and check both programs. */
    private void exercise(String solution, String answer) throws Exception {
        int before = results().size();
        act.getResponse(xml(solution) + "$!$" + xml(answer));
        // Waits for a new result rather than a total, because earlier results stay in the list.
        assertTrue(until(() -> results().size() > before));
    }

    /** Waits for the condition while the app's main thread runs, its clock kept in step. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        return Robot.until(() -> {
            // Each poll advances the main looper by 10 ms so that posted work runs; the whole wait
            // is capped at 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        }, 10000);
    }

    @Test
    public void unityGetsTrueForTheRightAnswerAndFalseForAWrongOne() throws Exception {
        // The compiler page loads, is reloaded with the app's files and generates the empty workspace.
        assertTrue(until(() -> !results().isEmpty()));
        assertEquals(List.of(false), results());
        UnityPlayer.received.clear();

        exercise("red", "red");
        assertEquals(List.of(true), results());
        // A single RGB1 packet for red: colour 3, pattern 1, rate 75, time 20.
        assertEquals(List.of("3,1,75,20"), lights());

        exercise("red", "blue");
        assertEquals(List.of(true, false), results());
        // The first block differs, so no prefix is played; the one packet left is red from the
        // earlier exercise.
        assertEquals(1, robot.received.size()); // a wrong first block plays nothing
    }

    @Test
    public void checkReplaysAllOfAMatchAndTheMatchBeforeAMismatch() {
        JavaScriptInterfaceWebView js = act.jsInterface;
        js.start(); js.changeColor("red"); js.changeColor("blue");
        // Colour names are compared without regard to case, so Red matches red.
        js.start(); js.changeColor("Red"); js.changeColor("blue");
        js.completed();
        assertEquals(List.of(true), results());
        // Both matching blocks are replayed in order: red as colour 3, blue as colour 8.
        assertEquals(List.of("3,1,75,20", "8,1,75,20"), lights());

        // A mismatch at the third block replays the first two.
        robot.received.clear();
        js.start(); js.changeColor("red"); js.changeColor("blue"); js.changeColor("green");
        js.start(); js.changeColor("red"); js.changeColor("blue"); js.changeColor("white");
        js.completed();
        assertEquals(List.of(true, false), results());
        assertEquals(List.of("3,1,75,20", "8,1,75,20"), lights());

        // Unequal lengths fail, after the common part is replayed.
        robot.received.clear();
        js.start(); js.changeColor("red");
        js.start(); js.changeColor("red"); js.changeColor("blue");
        js.completed();
        assertEquals(List.of(true, false, false), results());
        // Only the shared red block is played.
        assertEquals(List.of("3,1,75,20"), lights());
    }

    @Test
    public void turnsTakeTheirAngleFromTheDegreeTableAndUnknownDegreesAddNothing() {
        JavaScriptInterfaceWebView js = act.jsInterface;
        // Left and left match regardless of case. A right turn of 100 degrees is not in the table
        // and adds no block, so the two programs match.
        js.start(); js.turn("Left", 45); js.turn("right", 100);
        js.start(); js.turn("left", 45);
        js.completed();
        assertEquals(List.of(true), results());
        // Only the 45-degree turn is sent, as one VEL1 packet.
        assertEquals(1, robot.received.size());
        byte[] turn = robot.received.get(0);
        assertEquals("VEL1", new String(turn, 0, 4));
        assertEquals(0, field(turn, 25)); // linear
        assertEquals(-8, field(turn, 29)); // angular: 45 degrees left
    }

    @Test
    public void colourPatternsSetTheirPatternRateAndColour() {
        JavaScriptInterfaceWebView js = act.jsInterface;
        js.start(); js.changePattern("blink", "red"); js.changePattern("fadeIn", "green");
        js.start(); js.changePattern("Blink", "Red"); js.changePattern("fadeIn", "Green");
        js.completed();
        assertEquals(List.of(true), results());
        // blink gives pattern 5 with rate 15, and fadeIn gives pattern 8 with rate 90; both have
        // time 100.
        assertEquals(List.of("3,5,15,100", "9,8,90,100"), lights());
    }

    /** A spoken text is taken whole, commas and command words included, and played when it matches. */
    @Test
    public void spokenTextWithACommaOrACommandWordIsComparedWhole() {
        chat.initSynthesis();
        // Synthesis and audio are started so that a matching speak block can be played.
        chat.initAudio();
        JavaScriptInterfaceWebView js = act.jsInterface;
        js.start(); js.playTTS("move on, please");
        js.start(); js.playTTS("move on, thanks");
        js.completed();
        js.start(); js.playTTS("turn"); js.playTTS("move on, please");
        js.start(); js.playTTS("turn"); js.playTTS("move on, please");
        js.completed();
        // The first pair differs only after the comma, so it fails; the second pair matches.
        assertEquals(List.of(false, true), results());
        // The text reaches the synthesis whole, comma included.
        assertEquals("move on, please", ((AcapelaSpeechSynthesis) chat.synthesis).texttospeak);
    }

    @Test
    public void aProgramWhoseCodeHoldsAHashSignRuns() throws Exception {
        chat.initSynthesis();
        chat.initAudio();
        assertTrue(until(() -> !results().isEmpty())); // the compiler page is ready
        String speak = "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"turtle_start\"><next><block type=\"turtle_speak\">"
                + "<field name=\"TEXT\">Step #1</field></block></next></block></xml>";
        act.getResponse(speak + "$!$" + speak);
        // Passes only once a result is true, meaning the program containing '#' ran on both sides
        // and matched.
        assertTrue(until(() -> results().contains(true)));
    }
}
