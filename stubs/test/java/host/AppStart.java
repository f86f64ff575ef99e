/*
 * The app's start (README): launches MainActivity_SpeechSythesis under Robolectric as Android
 * would, with the robot and server stand-ins, then plays Unity's part, printing each event Unity
 * would receive. Run with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * -Dunity=robot,expression,blockly,a2dp,voice,chat,update,flash,speed picks the parts (all by default).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;

import com.boot.download.UserDetails;
import com.google.gson.Gson;
import com.lansalix.synthesis.AcapelaSpeechSynthesis;
import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.connect2.switches.A2dpManager1;
import com.rendato.connect2.switches.BluetoothSwitcherService;
import com.rendato.miko_blockly.MainActivity_SpeechSythesis;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import rendato.acattsandroidsdkdemo.GetInternetSpeed;
import rendato.acattsandroidsdkdemo.Stats;
import rendato.interaction.interaction.ExpressionMsg;
import rendato.interaction.interaction.SocialInteraction_SpeechChat;
import robot.Robot;
import server.RobotServer;
import webview.BlocklyPages;

/**
 * Unity's calls come here in one fixed order from the test thread, not from the game. Robolectric
 * keeps the main looper paused, so work the app posts runs only when a step idles the looper,
 * never by itself as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Robot.Radio.class, BlocklyPages.class, PhoneA2dp.Profile.class, PhoneA2dp.Adapter.class})
public class AppStart {
    private static final List<String> PARTS = Arrays.asList(
            System.getProperty("unity", "robot,expression,blockly,a2dp,voice,chat,update,flash,speed").split(","));

    private AndroidUnityInterface ui;
    private MainActivity_SpeechSythesis act;

    @Test
    public void start() throws Exception {
        RobotServer server = RobotServer.start();
        System.setProperty("app.key4", server.url());
        System.setProperty("app.key3", server.wsUrl());
        UnityPlayer.received.clear();
        PhoneA2dp phone = new PhoneA2dp();
        phone.bindable(BluetoothSwitcherService.class);
        act = PhoneHost.launch();
        ui = AndroidUnityInterface.getInstance();
        System.out.println("[App] started: " + act.getClass().getSimpleName() + ", Unity bridge wired");
        ui.setUserData(user("ann-secret", "R-300"));
        // The robot, bonded to the phone as "miko"; Unity lists it as Miko_4455.
        Robot robot = Robot.install("miko", "00:11:22:33:44:55");
        ui.socialInteraction.findRobots();
        // idleFor moves the paused main looper's clock on by one second and runs whatever the
        // robot search posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        if (part("robot") || part("expression") || part("blockly") || part("a2dp")) {
            connect();
        }
        if (part("robot")) {
            // Unity asks for the robot's stats.
            AndroidUnityData stats = new AndroidUnityData();
            stats.setCode(AndroidUnityInterface.ROBOT_STATS);
            stats.setBdata(SocialInteraction_SpeechChat.generate100ByteData("GETST"));
            ui.getEvent(stats);
            Robot.until(() -> seen(AndroidUnityInterface.ROBOT_STATS), 2000);
        }
        if (part("expression")) {
            // A green light for a second, then blue.
            ArrayList<ExpressionMsg> show = new ArrayList<>();
            show.add(AndroidUnityInterface.loadExpressionString(ui.const_green_delayed_1_sec));
            show.add(AndroidUnityInterface.loadExpressionString(ui.const_blue));
            System.out.println("[App] expression played: " + AndroidUnityInterface.playExpression(show));
        }
        if (part("blockly")) {
            // A Blockly exercise (start, then the red light) answered right, then wrong (blue).
            String workspace = "<xml xmlns=\"http://www.w3.org/1999/xhtml\"><block type=\"turtle_start\"><next>"
                    + "<block type=\"turtle_change_color\"><field name=\"COLOR\">%s</field></block></next></block></xml>";
            for (String answer : new String[]{"red", "blue"}) {
                int before = UnityPlayer.received.size();
                act.getResponse(String.format(workspace, "red") + "$!$" + String.format(workspace, answer));
                // Polls at most 500 times, each with 10 ms of looper time and 10 ms of real sleep,
                // so about 5 s of looper time at most. It waits for a BLOCKLY_USER_XML event that
                // arrives after this answer began, and the real sleep lets the app's other threads
                // run too.
                for (int i = 0; i < 500 && UnityPlayer.received.stream().skip(before)
                        .noneMatch(e -> e.startsWith("{\"code\":" + AndroidUnityInterface.BLOCKLY_USER_XML + ",")); i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    Thread.sleep(10);
                }
            }
        }
        if (part("a2dp")) {
            // The robot's speaker over A2DP and its handshake; then the A2DP switcher toggles it off.
            int from = UnityPlayer.received.size();
            ui.socialInteraction.initA2DP("Miko_4455");
            phone.run(() -> seen(AndroidUnityInterface.A2DP_CONNECT, from), 10000);
            A2dpManager1 switcher = new A2dpManager1();
            switcher.init(act);
            phone.run(() -> false, 100);
            switcher.toggleDeviceState("miko");
            System.out.println("[App] robot speaker A2DP state " + phone.proxy.getConnectionState(
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")) + ", notifications " + Notifications.shown);
        }
        if (ui.bluetooth_status) {
            ui.socialInteraction.doEnd();
        }
        if (part("voice")) {
            // The TTS engine refuses its licence (no key), so speech stops there; audio plays.
            act = PhoneHost.launch();
            ui.setBluetooth(false);
            ui.socialInteraction.setParams(act, "Miko_4455");
            ui.socialInteraction.initSynthesis();
            ui.socialInteraction.speak("Hello, I am your robot~Hello!");
            System.out.println("[App] speech refused by the TTS licence, engine code "
                    + ((AcapelaSpeechSynthesis) ui.socialInteraction.synthesis).ERROR_CODE);
            // A sound in the audio folder, played to its end through an expression's AUD= packet.
            ui.socialInteraction.initAudio();
            File sound = new File(mikoProperties.getInstance(act).getAudioDIR(), "Step_Sound.mp3");
            Files.copy(act.getAssets().open("Step_Sound.mp3"), sound.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Robolectric's MediaPlayer plays nothing and needs media info for each source. This
            // gives every source a 300 ms length and no preparation delay, so the 400 ms idle
            // below carries playback past its end.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
            AndroidUnityInterface.playExpression(AndroidUnityInterface.loadExpressionString(
                    "{\"ax\":{\"seqCount\":1,\"loop\":0,\"seq\":[{\"id\":0,\"length\":14,\"time\":255,\"data\":\"Step_Sound.mp3\"}]}}"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        if (part("chat")) {
            // Ann logs in and says a few phrases; then, started anew, a wrong password is refused.
            chat(PhoneHost.launch(), server, "ann-secret", "hello robot", "what is a robot", "tell me a story");
            chat(PhoneHost.launch(), server, "guess", "hello robot");
        }
        if (part("update")) {
            // Robot R-100's updates: a download unzipped on the phone.
            act = PhoneHost.launch();
            UserDetails user = user("ann-secret", "R-100");
            user.setBotname("ROBOT_ANN");
            if (ui.downloader.checkForUpdate(user)) {
                ui.downloader.startUpdateProcess(user.getBotname(), user.getNBotname());
            }
            System.out.println("[Server] R-100's records: " + server.robot("R-100").records);
        }
        if (part("flash")) {
            // Robot R-300 (Miko_4455 to the phone): new firmware, flashed over its bootloader.
            act = PhoneHost.launch();
            int from = UnityPlayer.received.size();
            if (ui.downloader.checkForUpdate(user("ann-secret", "R-300"))) {
                ui.downloader.startUpdateProcess("Miko_4455", "R-300");
                Robot.until(() -> seen(AndroidUnityInterface.BOOT_STATUS, from), 60000);
            }
            System.out.println("[Robot] runs the server's firmware.bin: " + Arrays.equals(robot.firmware, server.files.get("firmware.bin")));
        }
        if (part("speed")) {
            // The internet speed test and a stats upload, sent to the server.
            act = PhoneHost.launch();
            int analytics = server.received("/api/analytics").size();
            GetInternetSpeed.getInstance();
            GetInternetSpeed.get_speed("ann@example.com");
            Stats stats = new Stats();
            stats.setActivity(act);
            stats.setBotName("R-100");
            // Unity hands the robot's last STAT reply, its ROBOT_STATS event, to the stats.
            UnityPlayer.received.stream().map(e -> new Gson().fromJson(e, AndroidUnityData.class))
                    .filter(e -> e.getCode() == AndroidUnityInterface.ROBOT_STATS).reduce((a, b) -> b)
                    .ifPresent(e -> stats.updateParams(e.getData()));
            stats.updateStats();
            server.await("/api/analytics", analytics + 3);
            server.await("/api/stats", 1);
            System.out.println("[Server] analytics: " + server.received("/api/analytics"));
            System.out.println("[Server] stats: " + server.received("/api/stats"));
        }
        server.stop();
    }

    private static boolean part(String name) {
        return PARTS.contains(name);
    }

    private static boolean seen(int code) {
        return seen(code, 0);
    }

    private static boolean seen(int code, int from) {
        return UnityPlayer.received.stream().skip(from).anyMatch(e -> e.startsWith("{\"code\":" + code + ","));
    }

    private static UserDetails user(String password, String robot) {
        UserDetails user = new UserDetails();
        user.setUsername("ann@example.com");
        user.setPassword(password);
        user.setNBotname(robot);
        return user;
    }

    /** Unity connects the robot, Miko_4455 to the phone. */
    private void connect() throws InterruptedException {
        ui.setBluetooth(true);
        ui.socialInteraction.setParams(act, "Miko_4455");
        ui.socialInteraction.initSocialInteraction();
        Robot.until(() -> seen(AndroidUnityInterface.ROBOT_CONNECT), 15000);
    }

    /** Unity's start of a chat: the user, the voice, the recogniser (its onInit logs in); then each phrase heard. */
    private void chat(MainActivity_SpeechSythesis act, RobotServer server, String password, String... phrases) throws Exception {
        SocialInteraction_SpeechChat chat = ui.socialInteraction;
        chat.setParams(act, "Miko_4455");
        // No robot is connected in this part: the answers' robot packets are not sent.
        ui.setBluetooth(false);
        chat.initSynthesis();
        chat.initAudio();
        // Robolectric lists no speech recognition service, so one is registered under this
        // component for SpeechRecognizer to find, as on a phone.
        ComponentName cn = new ComponentName("com.phone.speech", "com.phone.speech.Recognizer");
        shadowOf(act.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(act.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ui.setUserData(user(password, "R-100"));
        chat.initSpeechReco();
        Thread.sleep(1500);
        for (String phrase : phrases) {
            int answers = server.answers.size();
            shadowOf(Looper.getMainLooper()).idle();
            chat.runSpeechReco();
            Bundle heard = new Bundle();
            heard.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
            // No microphone is heard: the phrase is handed straight to the latest recogniser's
            // listener as its result.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
            for (int i = 0; i < 100 && server.answers.size() == answers; i++) {
                Thread.sleep(50);
            }
            Thread.sleep(1500);
            System.out.println("[App] given to the speech engine (which refuses its licence): "
                    + ((AcapelaSpeechSynthesis) chat.synthesis).texttospeak);
        }
        chat.doEnd();
    }
}
