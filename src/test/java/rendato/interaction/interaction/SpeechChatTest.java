/*
 * Runs chat sessions of SocialInteraction_SpeechChat against a RobotServer's web socket and HTTP
 * endpoints, started the way the interface starts them: the user's details, then the recogniser,
 * whose start opens the socket and logs in. launch points the system properties app.key3 and
 * app.key4 at the server and sets up synthesis, audio and a phone recognition service. Tests
 * compare server.messages, the text the server read, with server.frames, what went over the wire.
 * They also check events decoded from UnityPlayer.received and the text last handed to the
 * synthesis object. end records each session's internet monitor thread, and the class waits for
 * all of them once every test has run.
 */
package rendato.interaction.interaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rendato.acattsandroidsdkdemo.AndroidUnityInterface.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;

import com.boot.download.UserDetails;
import com.google.gson.Gson;
import com.lansalix.synthesis.AcapelaSpeechSynthesis;
import com.rendato.miko_blockly.MainActivity_SpeechSythesis;
import com.unity3d.player.UnityPlayer;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import robot.Robot;
import server.RobotServer;

/**
 * The chat session against the server stand-in's web socket, started as Unity starts it.
 * The engine stand-in refuses its licence, so an answer's speech is seen as the text the engine
 * was given (texttospeak).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lansalix.synthesis", shadows = Robot.Radio.class)
public class SpeechChatTest {

    private RobotServer server;
    private MainActivity_SpeechSythesis act;
    private AndroidUnityInterface ui;
    private SocialInteraction_SpeechChat chat;
    private AcapelaSpeechSynthesis tts;
    private final UserDetails ann = new UserDetails();

    @Before
    public void launch() throws Exception {
        server = RobotServer.start();
        System.setProperty("app.key4", server.url());
        System.setProperty("app.key3", server.wsUrl());
        // The activity returned here is the one given to setParams and used for system services
        // below.
        act = PhoneHost.launch();
        ui = AndroidUnityInterface.getInstance();
        chat = ui.socialInteraction;
        // These flags are static, so a previous test may have left them set.
        AndroidUnityInterface.expression_exit = false;
        AndroidUnityInterface.LOGOUT_FLAG = false;
        ui.trigger_value = "0";
        ui.recommendation_flag = false;
        // No robot is connected unless a test connects one: its packets are then not sent.
        ui.setBluetooth(false);
        chat.setParams(act, "Miko_4455");
        chat.initSynthesis();
        chat.initAudio();
        // The cast gives access to texttospeak, the text last given to the engine, which the tests
        // compare with the expected answers.
        tts = (AcapelaSpeechSynthesis) chat.synthesis;
        // The phone's speech recognition service.
        ComponentName cn = new ComponentName("com.phone.speech", "com.phone.speech.Recognizer");
        // Registering a service that answers the RecognitionService intent lets the platform find
        // a recogniser when initSpeechReco creates one.
        shadowOf(act.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(act.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ann.setUsername("ann@example.com");
        ann.setPassword("ann-secret");
        // The model R-100 appears in the login message checked at the start of the first test.
        ann.setNBotname("R-100");
        // Cleared last so that events raised during setup don't count in any test.
        UnityPlayer.received.clear();
    }

    @After
    public void end() {
        chat.doEnd();
        // The thread may be null if the session never started one, hence the null check in
        // monitorsEnded.
        monitors.add(chat.internetThread);
        AndroidUnityInterface.expression_exit = false;
        server.stop();
        System.clearProperty("app.key3");
        System.clearProperty("app.key4");
    }

    /** After doEnd each session's internet monitor ends at its next 10 s check: none outlives the class. */
    private static final List<Thread> monitors = new ArrayList<>();

    @AfterClass
    public static void monitorsEnded() throws InterruptedException {
        for (Thread t : monitors) {
            if (t != null) {
                // 12 s per thread is longer than the 10 s check interval, so each monitor has time
                // to reach its next check and end.
                t.join(12000);
            }
        }
    }

    /** Unity's start of a chat: the user, then the recogniser, whose onInit opens the socket. */
    private void start() {
        ui.setUserData(ann);
        chat.initSpeechReco();
    }

    /** The user says a phrase to the recogniser. */
    private void say(String phrase) {
        // Idling the main looper runs pending work, such as the recogniser's creation, before
        // runSpeechReco starts listening.
        shadowOf(Looper.getMainLooper()).idle();
        chat.runSpeechReco();
        Bundle heard = new Bundle();
        heard.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
        // Delivers the phrase as the latest recogniser's result, as if the user had said it.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
    }

    /** The data of Unity's events of this code and status, in order. */
    private static List<String> data(int code, boolean status) {
        return UnityPlayer.received.stream().map(e -> new Gson().fromJson(e, AndroidUnityData.class))
                .filter(e -> e.getCode() == code && e.getStatus() == status).map(AndroidUnityData::getData)
                .collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Robot.until(condition, 10000));
    }

    private String sent(String prefix) {
        // Returns the first server message with this prefix, or null, which the tests wait on.
        return server.messages.stream().filter(m -> m.startsWith(prefix)).findFirst().orElse(null);
    }

    @Test
    public void aChatLogsInSendsEachPhraseEncryptedAndPlaysEachAnswer() throws Exception {
        // A robot is connected in this test only, so the expression packets of answers can be
        // checked.
        Robot robot = Robot.install("miko", "00:11:22:33:44:55");
        ui.setBluetooth(true);
        chat.initSocialInteraction();
        assertTrue(Robot.until(() -> !data(ROBOT_CONNECT, true).isEmpty(), 15000));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        // The last known network location becomes the "update_location~12.5,77.25" message checked
        // below.
        shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        start();
        await(() -> sent("update_location~") != null);
        // The login is the first message: user name, password, robot model, then further fields.
        assertTrue(server.messages.get(0).startsWith("LD_DETAILS_NEW:ann@example.com,ann-secret,R-100,"));
        assertEquals("update_location~12.5,77.25", sent("update_location~"));
        // One TUTORIAL event with empty data and one news popup follow the login for a user whose
        // tutorial is done.
        assertEquals(List.of(""), data(TUTORIAL, true));
        assertEquals(List.of("UI_EVENT:notification_flag_news"), data(UI_POPUPS, true));

        // A statement: sent encrypted with the login's key, answered with expressions, then a recommendation.
        say("hello robot");
        await(() -> !data(RECOMMENDATION, true).isEmpty());
        String hello = sent("V2_PROCESS:hello robot^^");
        // The wire frame at the same index as the phrase differs from its text, so the phrase was
        // encrypted with the key from the login.
        String frame = server.frames.get(server.messages.indexOf(hello));
        assertNotEquals(hello, frame);
        assertEquals("You said hello robot.", tts.texttospeak);
        assertEquals(List.of(""), data(TTS_START, true));
        assertEquals(List.of("Ask me about hello robot"), data(RECOMMENDATION, true));

        // A question with a swear word: masked for Unity; its plain-text answer spoken, then the default rim.
        robot.received.clear();
        say("what is a BadWord");
        // robot.received was cleared just before, so these two packets both come from this answer.
        await(() -> robot.received.size() == 2);
        // Each phrase is shown with a trailing space. The swear word keeps its first and last
        // letters, with stars between: "BadWord" becomes "B*****d". The spoken text keeps the word
        // as said.
        assertEquals(List.of("hello robot ", "what is a B*****d "), data(RUN_SPEECH_RECO, true));
        assertEquals("I wonder what is a BadWord too.", tts.texttospeak);
        // The expected light packet is built from ui.const_blue through the same packData path, so
        // the robot's two packets can be compared byte for byte.
        byte[] rim = AndroidUnityInterface.loadExpressionString(ui.const_blue).packData().get(0);
        assertArrayEquals(rim, robot.received.get(0));
        assertArrayEquals(rim, robot.received.get(1));

        // A popup graph: the server's Graph_Popup answer becomes Unity's notification.
        chat.startPopup("g_news");
        await(() -> !data(START_NOTIFICATION, true).isEmpty());
        assertEquals(List.of("g_news~~"), data(START_NOTIFICATION, true));

        chat.doEnd();
        // doEnd closes the socket: the server must end up with no open connection.
        await(() -> server.chat.connections().isEmpty());
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheAppStaysLoggedOut() throws Exception {
        ann.setPassword("guess");
        start();
        await(() -> server.answers.contains("wrong email or password"));

        // With no key the next phrase goes out in plain text, and is refused too.
        chat.process("hello robot");
        await(() -> server.answers.contains("not logged in"));
        // Frame 1 is the phrase in plain text: without a login there is no key to encrypt with.
        assertTrue(server.frames.get(1).startsWith("V2_PROCESS:hello robot^^"));
        // No TUTORIAL event of either status and nothing spoken after a refused login.
        assertTrue(data(TUTORIAL, true).isEmpty() && data(TUTORIAL, false).isEmpty());
        assertEquals("", tts.texttospeak);
    }

    @Test
    public void noAnswerOrAClosedSocketGiveTheInternetLossEventsAndAPhraseReconnects() throws Exception {
        // A silent server never replies, so the login's reply wait runs out and gives
        // INTERNET_LOSS true.
        server.silent = true;
        start();
        // The login is never answered: the reply wait (about 11 s) runs out.
        assertTrue(Robot.until(() -> !data(INTERNET_LOSS, true).isEmpty(), 15000));
        assertTrue(data(TUTORIAL, true).isEmpty());

        server.silent = false;
        // Closes every server connection, iterating over a copy so the closes don't change the
        // collection being walked. The app must report SOCKET_CONNECTION_FAIL and another loss.
        new ArrayList<>(server.chat.connections()).forEach(WebSocket::close);
        await(() -> !data(SOCKET_CONNECTION_FAIL, false).isEmpty());
        assertTrue(data(INTERNET_LOSS, true).size() >= 2);

        // The next phrase finds the socket gone: the robot says so, the app logs in again and ends the loss.
        UnityPlayer.received.clear();
        chat.process("hello robot");
        await(() -> !data(TUTORIAL, true).isEmpty());
        assertEquals("Oh no! The internet seems to be on a break. Attempting to reconnect.", tts.texttospeak);
        // A second LD_DETAILS_NEW message shows the phrase made the app log in again.
        assertEquals(2, server.messages.stream().filter(m -> m.startsWith("LD_DETAILS_NEW:")).count());
        // Exactly one INTERNET_LOSS false event ends the loss.
        await(() -> data(INTERNET_LOSS, false).size() == 1);
    }

    @Test
    public void inModeZeroNothingIsEncryptedAndATimedOutAnswerIsSkipped() throws Exception {
        // In mode 0 no message is encrypted, so every message equals its frame, as the last
        // assertion checks.
        server.mode = 0;
        start();
        await(() -> !data(TUTORIAL, true).isEmpty());

        // The server times the phrase out, then answers it late: that answer is not played.
        server.thinkMs = RobotServer.DEADLINE_MS + 500;
        chat.process("tell me a story");
        await(() -> server.answers.size() == 2);
        server.thinkMs = 0;
        chat.process("hello robot");
        await(() -> !data(RECOMMENDATION, true).isEmpty());
        assertEquals("You said hello robot.", tts.texttospeak);
        // Only one TTS_START: just the hello answer was spoken, and the late story answer was
        // skipped.
        assertEquals(1, data(TTS_START, true).size());
        assertEquals(server.messages, server.frames);
    }

    @Test
    public void aNewUsersTutorialGraphStartsAndEndsTheGraphWay() throws Exception {
        // This user has no finished tutorial, so the login leads into the tutorial graph instead
        // of a plain TUTORIAL event.
        server.user("ann@example.com").tutorial = "0";
        start();
        // startTutorial starts the demo graph; its start_graph expression turns the auto trigger on, unspoken.
        await(() -> ui.trigger_value.equals("1"));
        assertEquals(List.of(""), data(TUTORIAL, false));
        // The message after the login starts the demo graph on the server.
        assertEquals("Start_Graph:g_miko_demo_start", server.messages.get(1));
        assertEquals("", tts.texttospeak);

        // A phrase completes the graph: its answer is spoken, the end turns the trigger off and ends the tutorial.
        chat.process("my name is Ann");
        // The tutorial endpoint gets two calls, one at the start and one at the end. The trigger
        // goes back to "0" at the end.
        await(() -> server.received("/api/tutorial").size() == 2);
        assertEquals("You said my name is Ann.", tts.texttospeak);
        assertEquals("0", ui.trigger_value);
    }

    /** An app without the parent app's swear-word list (another package) still sends and shows each phrase. */
    @Test
    public void withoutTheSwearWordListAPhraseIsStillSent() throws Exception {
        // With no database handler, the phrase is still sent and shown as said.
        chat.databaseHandler = null;
        start();
        await(() -> !data(TUTORIAL, true).isEmpty());
        chat.process("hello robot");
        await(() -> sent("V2_PROCESS:hello robot^^") != null);
        assertEquals(List.of("hello robot "), data(RUN_SPEECH_RECO, true));
    }

    /** Every phrase has its reply watched, not only the first message of the run. */
    @Test
    public void aLaterPhraseLeftUnansweredGivesTheInternetLoss() throws Exception {
        start();
        await(() -> !data(TUTORIAL, true).isEmpty());
        chat.process("hello robot");
        await(() -> !data(RECOMMENDATION, true).isEmpty());
        // Waits for the speed test set off by the first answer to finish, so the loss seen next
        // can only come from the unanswered second phrase.
        await(() -> !chat.speedTestThreadStart);
        server.silent = true;
        chat.process("tell me a story");
        assertTrue(Robot.until(() -> !data(INTERNET_LOSS, true).isEmpty(), 15000));
    }

    /** A server host that can't be found counts as no internet from the third check on, as a refused connection does. */
    @Test
    public void anUnknownServerHostIsNoInternetAtTheThirdCheck() {
        // A host under the reserved .invalid domain never resolves.
        System.setProperty("app.key4", "http://robot-server.invalid/");
        // The first two checks still report internet; only the third reports none.
        assertTrue(chat.CheckInternet());
        assertTrue(chat.CheckInternet());
        assertFalse(chat.CheckInternet());
    }
}
