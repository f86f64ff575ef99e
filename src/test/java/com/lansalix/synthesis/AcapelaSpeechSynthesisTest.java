/*
 * Exercises AcapelaSpeechSynthesis both through the chat interaction and directly with a recording
 * callback. A real voice load is refused by the licence check, so the tests set init_flag
 * themselves and feed ttsevents the engine's event codes. The assertions show the mapping: 6
 * reports speech start, 2 carries a word's start and length, and 7 ends the utterance. An end can
 * also come from a watcher started after the last word, so the tests poll with sleeps.
 * CopyOnWriteArrayList is used because callbacks may arrive on other threads.
 */
package com.lansalix.synthesis;

import static org.junit.Assert.assertEquals;

import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.miko_blockly.MainActivity_SpeechSythesis;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;

/**
 * Speech synthesis on the engine stand-in, whose licence check stays in force; the engine's
 * own events are then given to ttsevents. Robolectric makes System.loadLibrary a no-op in
 * instrumented packages, so the engine's library "loads" here.
 */
@RunWith(RobolectricTestRunner.class)
public class AcapelaSpeechSynthesisTest {

    MainActivity_SpeechSythesis act;
    File voice;

    @Before
    public void setUp() throws Exception {
        act = PhoneHost.launch();
        // Cleared after launch, so events from starting the activity are not counted.
        UnityPlayer.received.clear();
        // One voice for the engine to list; loading it still meets the refused licence.
        voice = new File(mikoProperties.getInstance(act).getVOICE_DIR(), "en_GB_voice.qvcu");
        // The file is empty; only its presence in the voice folder matters here.
        voice.createNewFile();
    }

    @After
    public void tearDown() {
        // Removed so that later tests find no voice.
        voice.delete();
    }

    /** Events Unity received that begin with the given JSON. */
    static long events(String json) {
        return UnityPlayer.received.stream().filter(e -> e.startsWith(json)).count();
    }

    /** Up to 7 s: a watcher that starts late keeps the end back for its five seconds. */
    static void await(String json) throws InterruptedException {
        // 350 rounds of 20 ms make up the 7 s limit. The loop stops at the first match, and the
        // assert then requires exactly one, so a duplicate fails.
        for (int i = 0; i < 350 && events(json) < 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, events(json));
    }

    @Test
    public void speakIsRefusedByTheLicenceAndEngineEventsReachUnity() throws Exception {
        SocialInteraction_SpeechChat chat = AndroidUnityInterface.getInstance().socialInteraction;
        chat.setParams(act, "robot");
        AndroidUnityInterface.getInstance().setBluetooth(false);

        chat.initSynthesis();
        // The voice found does not load under the refused licence: init reports failure, once.
        await("{\"code\":13,\"status\":false");
        AcapelaSpeechSynthesis tts = (AcapelaSpeechSynthesis) chat.synthesis;
        chat.speak("Hello there~Hello!");
        // Because init failed, speak records ERROR_NO_VOICE_LOADED.
        assertEquals(AcapelaSpeechSynthesis.ERROR_NO_VOICE_LOADED, tts.ERROR_CODE);

        // Behind the licence: the engine as if its voice had loaded, and its events for the text.
        tts.init_flag = true;
        tts.ttsevents(6, 0, 0, 0, 0);
        // Words at 0,5 and 6,5 cover "Hello" and "there", the 11-character spoken part before '~'.
        tts.ttsevents(2, 0, 5, 0, 0);
        tts.ttsevents(2, 6, 5, 0, 0);
        tts.ttsevents(7, 0, 0, 0, 0);
        // Unity receives the display part, Hello!, with code 5, not the spoken text.
        await("{\"code\":5,\"status\":true,\"data\":\"Hello!\"}");
        assertEquals(1, events("{\"code\":12,\"status\":true"));
        assertEquals(1, events("{\"code\":11,\"status\":true"));
    }

    /** The synthesis set up as the interaction sets it up, reporting to a recorder. */
    AcapelaSpeechSynthesis synthesis(List<String> heard) {
        AcapelaSpeechSynthesis tts = new AcapelaSpeechSynthesis();
        // Each callback appends a label, so a test can compare the exact order of what the
        // synthesis reported.
        tts.callback = new SpeechSynthesisCallback() {
            public void initComplete(boolean status) { heard.add("init " + status); }
            public void speechStarted() { heard.add("start"); }
            public void speechEnd() { heard.add("end"); }
            public void partialSpeech(int start, int length) { heard.add("word " + start + "," + length); }
        };
        tts.setParams(act, "json");
        tts.enable = true;
        tts.initSpeechSynthesis();
        // Behind the licence: the engine as if its voice had loaded.
        tts.init_flag = true;
        return tts;
    }

    static void awaitOneEnd(List<String> heard, long ms) throws InterruptedException {
        // Polls in 20 ms steps up to ms, then requires exactly one end, so a second report would
        // fail.
        for (long t = 0; t < ms && !heard.contains("end"); t += 20) {
            Thread.sleep(20);
        }
        assertEquals(1, heard.stream().filter("end"::equals).count());
    }

    @Test
    public void speakSplitsTextFromDisplayText() {
        AcapelaSpeechSynthesis tts = synthesis(new CopyOnWriteArrayList<>());
        tts.speak("Hi there~Hi!");
        assertEquals("Hi there", tts.texttospeak);
        assertEquals("Hi!", tts.dtext);
        // The second and third '~' parts become the display text, joined again by '~'; a fourth
        // part is dropped.
        tts.speak("Hi there~Hi!~a rhyme~dropped");
        assertEquals("Hi there", tts.texttospeak);
        assertEquals("Hi!~a rhyme", tts.dtext);
        tts.speak("Just this");
        assertEquals("Just this", tts.texttospeak);
        // With no '~', the same text is both spoken and displayed.
        assertEquals("Just this", tts.dtext);
    }

    @Test
    public void wordEventsOutsideTheTextAreSkippedAndTheLastWordStartsTheWatcher() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        AcapelaSpeechSynthesis tts = synthesis(heard);
        tts.speak("Hello there");
        heard.clear();
        tts.ttsevents(6, 0, 0, 0, 0);
        tts.ttsevents(2, 0, 5, 0, 0);
        // A word of length 0 is skipped.
        tts.ttsevents(2, 6, 0, 0, 0);
        // 8 + 5 = 13 runs past the 11 characters, so the word is skipped.
        tts.ttsevents(2, 8, 5, 0, 0);
        // 6 + 5 ends exactly at 11, the end of the text, so it is reported and starts the watcher.
        tts.ttsevents(2, 6, 5, 0, 0);
        assertEquals(List.of("start", "word 0,5", "word 6,5"), heard);
        // No event 7: the watcher reports the end about five seconds after the last word.
        Thread.sleep(4500);
        assertEquals(0, heard.stream().filter("end"::equals).count());
        awaitOneEnd(heard, 2000);
    }

    @Test
    public void completionIsReportedOncePerUtterance() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        AcapelaSpeechSynthesis tts = synthesis(heard);
        tts.speak("Hello there");
        tts.ttsevents(6, 0, 0, 0, 0);
        tts.ttsevents(2, 6, 5, 0, 0);
        tts.ttsevents(7, 0, 0, 0, 0);
        // A repeated event 7 adds no second end.
        tts.ttsevents(7, 0, 0, 0, 0);
        awaitOneEnd(heard, 7000);
        // A stopped utterance reports no end, neither from event 7 nor from its watcher.
        tts.speak("Hello there");
        tts.ttsevents(6, 0, 0, 0, 0);
        tts.ttsevents(2, 6, 5, 0, 0);
        tts.stop();
        tts.ttsevents(7, 0, 0, 0, 0);
        // 5.5 s outlasts the watcher's five seconds, so a late end from it would have been
        // counted.
        Thread.sleep(5500);
        assertEquals(1, heard.stream().filter("end"::equals).count());
    }

    @Test
    public void waitingSpeaksNothingAndAPausedUtteranceStillEnds() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        AcapelaSpeechSynthesis tts = synthesis(heard);
        tts.setText("Hello there");
        tts.waiting();
        // waiting clears the text set just before it, leaving an empty string to speak.
        assertEquals("", tts.texttospeak);
        tts.speak("Hello there");
        tts.ttsevents(6, 0, 0, 0, 0);
        tts.pause();
        tts.resume();
        // Pause and resume do not cancel the utterance; event 7 still gives exactly one end.
        tts.ttsevents(7, 0, 0, 0, 0);
        awaitOneEnd(heard, 2000);
    }
}
