/*
 * Drives speech recognition as Unity would: initSpeechReco, runSpeechReco and keyDetection on the
 * launched app's SocialInteraction_SpeechChat. Results and errors are injected through
 * Robolectric's ShadowSpeechRecognizer, and the JSON events the app sends to UnityPlayer are
 * filtered by code. A recognition service is visible only after installRecognitionService
 * registers one, so each test chooses whether recognition can start at all. setUp resets the
 * interface's Bluetooth and busy state and clears UnityPlayer.received, so each test counts only
 * its own events.
 */
package recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;

import com.rendato.miko_blockly.MainActivity_SpeechSythesis;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;

/** Speech recognition on Robolectric's SpeechRecognizer, started as Unity starts it. */
@RunWith(RobolectricTestRunner.class)
public class GSpeechRecognizerTest {

    MainActivity_SpeechSythesis act;
    AndroidUnityInterface ui;
    SocialInteraction_SpeechChat chat;

    @Before
    public void setUp() throws Exception {
        // The chat socket that onInit opens points at a closed port: the chat is not this job.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("app.key3", "ws://127.0.0.1:" + s.getLocalPort());
        }
        act = PhoneHost.launch();
        ui = AndroidUnityInterface.getInstance();
        chat = ui.socialInteraction;
        chat.setParams(act, "robot");
        ui.setBluetooth(false);
        ui.setBusy(false);
        UnityPlayer.received.clear();
    }

    @After
    public void tearDown() {
        // The property is process-wide and must not leak into other test classes.
        System.clearProperty("app.key3");
    }

    /** The phone's recognition service, as a speech app installs it. */
    void installRecognitionService() throws Exception {
        // The package manager exposes a service only when it has both the component and an intent
        // filter for RecognitionService.SERVICE_INTERFACE.
        ComponentName cn = new ComponentName("com.phone.speech", "com.phone.speech.Recognizer");
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        pm.addServiceIfNotPresent(cn);
        pm.addIntentFilterForService(cn, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    static List<String> events(int code) {
        List<String> out = new ArrayList<>();
        for (String e : UnityPlayer.received) {
            // The trailing comma in the prefix keeps code 1 from matching events with code 14 or
            // 15.
            if (e.startsWith("{\"code\":" + code + ",")) out.add(e);
        }
        return out;
    }

    static ShadowSpeechRecognizer recognizer() {
        // Idling the main looper first runs any posted work that creates or starts a recognizer,
        // so the latest one is the one just used.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    static Bundle heard(String text) {
        Bundle b = new Bundle();
        ArrayList<String> texts = new ArrayList<>(List.of(text));
        // Results are placed under RESULTS_RECOGNITION, the key the app reads the recognised texts
        // from.
        b.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, texts);
        return b;
    }

    @Test
    public void aRecognisedPhraseReachesTheChat() throws Exception {
        installRecognitionService();
        chat.initSpeechReco();
        assertEquals(List.of("{\"code\":14,\"status\":true,\"data\":\"\"}"), events(AndroidUnityInterface.INIT_SPEECK_RECO));

        chat.runSpeechReco();
        ShadowSpeechRecognizer reco = recognizer();
        assertNotNull(reco.getLastRecognizerIntent());
        reco.triggerOnResults(heard("hello robot"));
        // The reported data carries a space after the phrase.
        assertEquals(List.of("{\"code\":15,\"status\":true,\"data\":\"hello robot \"}"), events(AndroidUnityInterface.RUN_SPEECH_RECO));
        // With no chat socket the turn failed, and the trigger count says so.
        assertFalse(chat.speechreco.getTrigger());
    }

    @Test
    public void nothingStartsWithoutAServiceOrWhileDisabledButKeywordListening() throws Exception {
        // No recognition service is registered yet, so init fails without sending an init event.
        chat.initSpeechReco();
        assertFalse(chat.speechreco.getInit());
        assertEquals(0, events(AndroidUnityInterface.INIT_SPEECK_RECO).size());

        installRecognitionService();
        SpeechRecognizer reco = chat.speechreco;
        // Clearing enable blocks initialisation; setting it again allows it.
        reco.enable = false;
        reco.initSpeechRecognizer();
        assertFalse(reco.getInit());
        reco.enable = true;
        reco.initSpeechRecognizer();
        assertTrue(reco.getInit());
        reco.enable = false;
        // With enable false, a normal run starts no recognizer, but keyword detection still starts
        // one.
        chat.runSpeechReco();
        assertNull(recognizer().getLastRecognizerIntent());
        ui.keyDetection(true);
        assertNotNull(recognizer().getLastRecognizerIntent());
        // stop() leaves keyword listening on; only keyDetection(false) ends it.
        reco.stop();
        assertTrue(((GSpeechRecognizer) reco).listening);
        ui.keyDetection(false);
        assertFalse(((GSpeechRecognizer) reco).listening);
    }

    @Test
    public void keywordListeningOutlastsSilenceAndAPhraseStartsATurn() throws Exception {
        installRecognitionService();
        chat.initSpeechReco();
        ui.keyDetection(true);
        ShadowSpeechRecognizer reco = recognizer();
        // During keyword listening a timeout does not end listening and does not mark the
        // interface busy.
        reco.triggerOnError(android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertTrue(((GSpeechRecognizer) chat.speechreco).listening);
        assertFalse(ui.busy);

        // A phrase heard while keyword listening counts as the keyword: an expression event with
        // code 9 and status false, one keyword-stats event, and the interface turns busy.
        reco.triggerOnResults(heard("hey robot"));
        assertTrue(events(AndroidUnityInterface.PLAY_EXPRESSION).contains("{\"code\":9,\"status\":false,\"data\":\"\"}"));
        assertEquals(1, events(AndroidUnityInterface.SEND_KEYWORD_STATS).size());
        assertTrue(ui.busy);

        // The question that follows hears nothing: the turn ends.
        chat.runSpeechReco();
        // The same timeout that keyword listening survives ends a normal run and clears busy.
        reco.triggerOnError(android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertFalse(((GSpeechRecognizer) chat.speechreco).listening);
        assertFalse(ui.busy);
    }

    @Test
    public void aFailingRecognizerReachesUnityButHearingNothingDoesNot() throws Exception {
        installRecognitionService();
        chat.initSpeechReco();
        chat.runSpeechReco();
        // ERROR_NO_MATCH, hearing nothing, is not reported to Unity as a recognition error.
        recognizer().triggerOnError(android.speech.SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(0, events(AndroidUnityInterface.SPEECH_RECO_ERROR).size());

        chat.runSpeechReco();
        recognizer().triggerOnError(android.speech.SpeechRecognizer.ERROR_NETWORK);
        // A network error is reported once, with code 16. The two expression events come one from
        // each run's error.
        assertEquals(List.of("{\"code\":16,\"status\":true,\"data\":\"\"}"), events(AndroidUnityInterface.SPEECH_RECO_ERROR));
        assertEquals(2, events(AndroidUnityInterface.PLAY_EXPRESSION).size());
    }
}
