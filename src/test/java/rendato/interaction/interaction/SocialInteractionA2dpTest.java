/*
 * Exercises the A2DP path of SocialInteraction_SpeechChat: finding the robot's speaker among
 * bonded devices and connecting it through PhoneA2dp's profile proxy. A handshake follows, in
 * which a loopback packet and then a MODR packet go to the robot over its Bluetooth link. The
 * robot's reply decides whether A2DP_CONNECT is reported or the robot is treated as disconnected.
 * A RobotServer started for each test takes the analytics events and firmware records, and its URL
 * is passed to the code through the system property app.key4. phone.run polls a condition for up
 * to the given milliseconds and returns whether it came true. Results are read from
 * UnityPlayer.received, robot.received and the server.
 */
package rendato.interaction.interaction;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rendato.acattsandroidsdkdemo.AndroidUnityInterface.A2DP_CONNECT;
import static rendato.acattsandroidsdkdemo.AndroidUnityInterface.ROBOT_CONNECT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.boot.download.UserDetails;
import com.google.gson.Gson;
import com.rendato.connect2.Bt_iadl;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.stream.Collectors;

import host.Notifications;
import host.PhoneA2dp;
import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import robot.Robot;
import server.RobotServer;

/** The A2DP link to the robot's speaker, then the bootloader thread's handshake with the robot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Robot.Radio.class, PhoneA2dp.Profile.class, PhoneA2dp.Adapter.class})
public class SocialInteractionA2dpTest {

    // The robot and its speaker share this address, so the speaker is the remote device of the
    // installed robot.
    private static final String ADDRESS = "00:11:22:33:44:55";
    // These user details are handed to the interface in launch. Their robot model R-300 is the key
    // under which the server keeps the firmware record checked in the bootloader test.
    private final UserDetails ann = new UserDetails();
    private RobotServer server;
    private PhoneA2dp phone;
    private Robot robot;
    private BluetoothDevice speaker;
    private AndroidUnityInterface ui;
    private SocialInteraction_SpeechChat chat;

    @Before
    public void launch() throws Exception {
        server = RobotServer.start();
        // Set before PhoneHost.launch so the code reaches this test's server. end clears it again.
        System.setProperty("app.key4", server.url());
        UnityPlayer.received.clear();
        phone = new PhoneA2dp();
        Notifications.install();
        PhoneHost.launch();
        ui = AndroidUnityInterface.getInstance();
        chat = ui.socialInteraction;
        robot = Robot.install("miko", ADDRESS);
        speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ann.setUsername("ann@example.com");
        ann.setPassword("ann-secret");
        ann.setNBotname("R-300");
        ui.setUserData(ann);
        // Only setParams here: the robot's own link comes up only in tests that call connectRobot,
        // so the last test can run with that link down.
        chat.setParams(ui.act, "Miko_4455");
    }

    @After
    public void end() {
        chat.doEnd();
        AndroidUnityInterface.expression_exit = false;
        server.stop();
        System.clearProperty("app.key4");
    }

    /** Unity's events of this code and status so far. */
    private static int count(int code, boolean status) {
        // Returns a count rather than a list, so tests can note a count and then wait for it to
        // grow.
        return (int) UnityPlayer.received.stream().map(e -> new Gson().fromJson(e, AndroidUnityData.class))
                .filter(e -> e.getCode() == code && e.getStatus() == status).count();
    }

    /** The analytics events of this kind the server received. */
    private long analytics(String event) {
        // Counts server messages on the analytics path whose event field starts with the given
        // text.
        return server.received("/api/analytics").stream().filter(m -> m.get("event").startsWith(event)).count();
    }

    private int state(BluetoothDevice device) {
        return phone.proxy.getConnectionState(device);
    }

    /** Unity's part before the speaker: the robot's Bluetooth link. */
    private void connectRobot() throws InterruptedException {
        chat.initSocialInteraction();
        // The speaker handshake needs this link, since its packets are written to the robot over
        // it.
        assertTrue(Robot.until(() -> count(ROBOT_CONNECT, true) > 0, 15000));
    }

    /** The packets the robot received, without their padding. */
    private String received() {
        // Trailing X padding is stripped and the packets are joined with spaces, so a handshake
        // reads as "<LOOPBACK_TEST_BYTE> <MODR>".
        return robot.received.stream().map(p -> new String(p).replaceAll("X*$", "")).collect(Collectors.joining(" "));
    }

    @Test
    public void initA2dpConnectsTheSpeakerThenTheRobotConfirmsItsFirmware() throws Exception {
        connectRobot();

        chat.initA2DP("Miko_4455");

        // A2DP_CONNECT true comes only after the speaker is connected and the robot has answered
        // the handshake. The next lines check both.
        assertTrue(phone.run(() -> count(A2DP_CONNECT, true) > 0, 10000));
        assertEquals(STATE_CONNECTED, state(speaker));
        assertEquals("<LOOPBACK_TEST_BYTE> <MODR>", received());
        assertTrue(phone.run(() -> Notifications.shown.contains("Miko is connected"), 1000));
        assertFalse(Notifications.queriedOnMainThread);

        // the disconnect is not taken for a connect: no second handshake, no A2DP_CONNECT
        chat.disconnectA2DP("Miko_4455");
        // The disconnect is made to wait for first. The 2.5 s sleep then gives any handshake it
        // might set off time to show up in the analytics count, the robot's packets and the
        // events.
        assertTrue(phone.run(() -> state(speaker) == STATE_DISCONNECTED, 5000));
        Thread.sleep(2500);
        assertEquals(1, analytics("A2DP_CONNECT_SUCCESSFUL"));
        assertEquals("<LOOPBACK_TEST_BYTE> <MODR>", received());
        assertEquals(1, count(A2DP_CONNECT, true));
    }

    /** Unity ends its session and starts another in the same run: the hub hands it a fresh interaction. */
    @Test
    public void aSecondSessionInOneRunGetsTheRobotAndItsSpeakerAgain() throws Exception {
        for (int session = 1; session <= 2; session++) {
            // Counts are taken at the start of each session, so every session must add its own
            // connect events.
            int robots = count(ROBOT_CONNECT, true), speakers = count(A2DP_CONNECT, true);
            ui.setBluetooth(true);
            // chat is read again after setBluetooth, because the previous session ended with doEnd
            // on the old object.
            chat = ui.socialInteraction;
            chat.setParams(ui.act, "Miko_4455");
            chat.initSocialInteraction();
            assertTrue(Robot.until(() -> count(ROBOT_CONNECT, true) > robots, 15000));
            chat.initA2DP("Miko_4455");
            assertTrue(phone.run(() -> count(A2DP_CONNECT, true) > speakers, 10000));
            chat.doEnd();
        }
    }

    /** The speaker connected a second time in one session: the handshake runs again. */
    @Test
    public void aSecondSpeakerConnectionConfirmsTheFirmwareAgain() throws Exception {
        connectRobot();
        for (int i = 1; i <= 2; i++) {
            // A copy for the lambda. The equality requires exactly one new A2DP_CONNECT per
            // initA2DP call, not merely more.
            int connects = i;
            chat.initA2DP("Miko_4455");
            assertTrue(phone.run(() -> count(A2DP_CONNECT, true) == connects, 10000));
        }
        // Both connections ran the full handshake against the robot.
        assertEquals("<LOOPBACK_TEST_BYTE> <MODR> <LOOPBACK_TEST_BYTE> <MODR>", received());
    }

    @Test
    public void initA2dpNewConnectsTheRobotsSpeakerBesideAnotherOne() throws Exception {
        // Another speaker is already connected before the call with the extra argument 1. The
        // robot's speaker must still connect beside it.
        BluetoothDevice other = Robot.pair("Speaker", "00:11:22:33:66:77");
        phone.proxy.connect(other);
        connectRobot();

        chat.initA2DP("Miko_4455", 1);
        long start = System.currentTimeMillis();
        phone.run(() -> false, 1000); // the main thread is not held while the speaker is awaited
        // phone.run(() -> false, 1000) lasts about one second. Taking 3 s or more would mean the
        // main thread was held by initA2DP.
        assertTrue(System.currentTimeMillis() - start < 3000);

        assertTrue(phone.run(() -> count(A2DP_CONNECT, true) > 0, 15000));
        assertEquals(STATE_CONNECTED, state(speaker));
    }

    @Test
    public void initA2dpNewReportsTheRobotNotConnectedWithoutItsSpeakerOrWhenTheConnectIsRefused() throws Exception {
        chat.initA2DP("Miko_9999", 1); // no bonded device is this robot's speaker
        // Exactly one report, so the missing speaker is reported once.
        assertTrue(phone.run(() -> count(ROBOT_CONNECT, false) == 1, 3000));

        PhoneA2dp.connectRefused = true;
        chat.initA2DP("Miko_4455", 1);
        // The second report comes from the refused connect, and the speaker stays disconnected.
        assertTrue(phone.run(() -> count(ROBOT_CONNECT, false) == 2, 10000));
        assertEquals(STATE_DISCONNECTED, state(speaker));
    }

    /** Bluetooth is off and the app may not turn it on: the robot is reported not connected and each connector stops. */
    @Test
    public void withBluetoothOffTheConnectorStopsAndTheRobotIsReportedNotConnected() throws Exception {
        // Bluetooth is off and enabling it is refused, so the connector gives up. Its one
        // A2DP_CONNECT_ERROR analytics event is the signal that it stopped.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PhoneA2dp.enableRefused = true;

        chat.initA2DP("Miko_4455");

        assertTrue(phone.run(() -> analytics("A2DP_CONNECT_ERROR") == 1, 15000));
        // No receiver is left registered for Bt_iadl.filter_1_string, so the stopped connector
        // unregistered itself.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Bt_iadl.filter_1_string)).isEmpty());
    }

    @Test
    public void aSpeakerThatNeverConnectsReportsTheRobotNotConnected() throws Exception {
        // The speaker never connects. The robot receives nothing, because the handshake is only
        // sent after the speaker is connected.
        PhoneA2dp.switchedOff.add(ADDRESS);

        chat.initA2DP("Miko_4455");

        assertTrue(phone.run(() -> count(ROBOT_CONNECT, false) > 0, 15000));
        assertTrue(phone.run(() -> Notifications.shown.contains("Miko isn't connected"), 1000));
        assertEquals(STATE_DISCONNECTED, state(speaker));
        assertTrue(robot.received.isEmpty());
    }

    /** The speaker is the bonded "miko" whose address holds the name's last four digits, or the device of that very name. */
    @Test
    public void theSpeakerIsFoundByTheNamesDigitsInItsAddressOrByItsName() throws Exception {
        // The other device has the same name but no 4455 in its address. The named device's
        // address holds 12AB, not AB12, so it can only be found by its name, which differs from
        // the requested one in letter case.
        BluetoothDevice other = Robot.pair("miko", "00:11:22:33:66:77");
        BluetoothDevice named = Robot.pair("MIKO_AB12", "00:11:22:33:12:AB");
        connectRobot();
        // A device with no name is bonded after the robot link is up. The search must pass over it
        // without failing.
        Robot.pair(null, "00:11:22:33:44:57"); // a bonded device whose name Android does not know

        chat.initA2DP("Miko_4455");
        assertTrue(phone.run(() -> count(A2DP_CONNECT, true) > 0, 10000));
        assertEquals(STATE_CONNECTED, state(speaker));
        chat.initA2DP("Miko_AB12");
        assertTrue(phone.run(() -> state(named) == STATE_CONNECTED && count(A2DP_CONNECT, true) == 2, 10000));
        // Only the matching speakers were connected; the same-named device with a different
        // address was left alone.
        assertEquals(STATE_DISCONNECTED, state(other));
    }

    @Test
    public void aRobotInItsBootloaderHasItsFirmwareRecordResetAndIsDisconnected() throws Exception {
        ui.downloader.checkForUpdate(ann); // Unity's update check: R-300's firmware is game 3
        // The robot answers the handshake as a robot in its bootloader would.
        robot.inBootloader = true;
        connectRobot();

        chat.initA2DP("Miko_4455");

        // Such a reply gives ROBOT_CONNECT false after the full handshake was sent. It also resets
        // the server's record "3" for model R-300 to iVersion "0", and never reports A2DP_CONNECT.
        assertTrue(phone.run(() -> count(ROBOT_CONNECT, false) > 0, 10000));
        assertEquals("<LOOPBACK_TEST_BYTE> <MODR>", received());
        assertEquals("0", server.robot("R-300").records.get("3").get("iVersion"));
        assertEquals(0, count(A2DP_CONNECT, true));
    }

    /** The speaker connects while the robot's Bluetooth link is down: the loopback test gets no reply. */
    @Test
    public void noReplyReportsTheDisconnectionAndTheThreadGivesUpAfterFiveSeconds() throws Exception {
        chat.initA2DP("Miko_4455");

        assertTrue(phone.run(() -> count(ROBOT_CONNECT, false) > 0, 5000)); // the loopback could not be sent
        int reports = count(ROBOT_CONNECT, false);
        assertTrue(phone.run(() -> count(ROBOT_CONNECT, false) > reports, 7000)); // five seconds without a reply
        Thread.sleep(300);
        // Exactly one more report after the five seconds and none in the 300 ms after it, so the
        // thread reports the missing reply once and ends.
        assertEquals(reports + 1, count(ROBOT_CONNECT, false));
        assertEquals(0, count(A2DP_CONNECT, true));
    }
}
