/*
 * Drives SocialInteraction_SpeechChat over the Robot.Radio Bluetooth shadow, with a Robot object
 * that records every packet it receives and can send reports back. The tests cover listing bonded
 * robots, renaming, connecting, commands that wait for the robot's acknowledgement, parsing
 * replies into AndroidUnityInterface fields and events, and failures on a dead link. launch resets
 * the shared state before each test, and end calls doEnd so a test's threads can't feed events
 * into the next one. Results are read from the JSON strings in UnityPlayer.received, decoded with
 * Gson into AndroidUnityData.
 */
package rendato.interaction.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import com.google.gson.Gson;
import com.rendato.app_bluetooth.device.bluetoothDevice;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import comm.rendato.app_bluetooth.comm.DeviceLayer;
import comm.rendato.app_bluetooth.comm.TransportLayer;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import robot.Robot;

/** Robots found, the Bluetooth link to the robot stand-in, commands and the robot's replies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robot.Radio.class)
public class RobotBluetoothTest {

    private AndroidUnityInterface ui;
    private SocialInteraction_SpeechChat chat;
    private Robot robot;

    @Before
    public void launch() {
        // Cleared first so that events left from an earlier test can't satisfy this test's has()
        // and events() checks.
        UnityPlayer.received.clear();
        PhoneHost.launch();
        ui = AndroidUnityInterface.getInstance();
        chat = ui.socialInteraction;
        ui.setBluetooth(true);
        // The interface is a singleton shared by all tests, and reports such as FALST, IMUST and
        // COUNT change these fields, so the chained assignment puts all four back to 0.
        ui.mstat = ui.imust = ui.fallstatus = ui.encoderCountPointer = 0;
        ui.two_wheel_flag = false;
        // The robot's address ends in 44:55, which is what the name ending 4455 used by
        // connected() has to match.
        robot = Robot.install("miko", "00:11:22:33:44:55");
    }

    @After
    public void end() {
        chat.doEnd();
        // expression_exit is static, so it is restored here for the next test.
        AndroidUnityInterface.expression_exit = false;
    }

    /** Unity's events of this code, in order. */
    public static List<AndroidUnityData> events(int code) {
        // Every stored event is parsed again on each call, so polling conditions that call this
        // repeatedly see events as they arrive.
        return UnityPlayer.received.stream().map(e -> new Gson().fromJson(e, AndroidUnityData.class))
                .filter(e -> e.getCode() == code).collect(Collectors.toList());
    }

    public static boolean has(int code, boolean status) {
        // ROBOT_CONNECT uses its status to tell connected (true) from not connected (false), so a
        // test can check for either outcome.
        return events(code).stream().anyMatch(e -> e.getStatus() == status);
    }

    private void connect(String name) {
        // setParams has to come first: initSocialInteraction connects to the robot of the name
        // given here.
        chat.setParams(ui.act, name);
        chat.initSocialInteraction();
    }

    private void connected() throws InterruptedException {
        connect("Miko_4455");
        assertTrue(Robot.until(() -> has(AndroidUnityInterface.ROBOT_CONNECT, true), 15000));
    }

    @Test
    public void findRobotsListsBondedRobotsToUnity() {
        // The list holds the installed robot and the paired robot but not the headset, so
        // findRobots filters bonded devices by name. Sorting makes the check independent of the
        // order in which they are found.
        Robot.pair("Miko_AB12", "00:11:22:33:AB:12");
        Robot.pair("Headset", "00:11:22:33:66:77");

        chat.findRobots();

        // The names arrive as a JSON array in the data of the first ROBOT_LIST event.
        List<String> robots = new Gson().fromJson(events(AndroidUnityInterface.ROBOT_LIST).get(0).getData(), List.class);
        assertEquals(Arrays.asList("Miko_4455", "Miko_AB12"), robots.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void changeNameSubtractsFromHighAddressTails() {
        // Three bonded devices share one name and have address tails ending 9A123, 8F000 and
        // 8E000. The assertions below show which matches changeName rewrites and which it keeps.
        Robot.pair("miko", "00:11:22:39:A1:23");
        Robot.pair("miko", "00:11:22:38:F0:00");
        Robot.pair("miko", "00:11:22:38:E0:00");

        assertEquals("Miko_150C", chat.binterface.changeName("Miko_A123")); // 0x9A123 - 0x8C17 = 0x9150C
        assertEquals("Miko_63E9", chat.binterface.changeName("Miko_F000")); // 0x8F000 - 0x8C17 = 0x863E9
        assertEquals("Miko_E000", chat.binterface.changeName("Miko_E000")); // high byte 0x8E: kept
        assertEquals("Miko_7777", chat.binterface.changeName("Miko_7777")); // no bonded address holds 7777
    }

    @Test
    public void connectReportsRobotConnectAndDoEndShutsTheLinkDown() throws Exception {
        connected();
        // Each FALST report from the robot must surface as a MOTION_PLAY event once the link is
        // up.
        robot.report("FALST=1");
        assertTrue(Robot.until(() -> !events(AndroidUnityInterface.MOTION_PLAY).isEmpty(), 2000));

        // After doEnd, a report must give no event, so no reader may be left on the link. The 300
        // ms sleep gives any leftover reader time to deliver before the check.
        chat.doEnd();
        UnityPlayer.received.clear();
        robot.report("FALST=1");
        Thread.sleep(300);
        assertTrue(events(AndroidUnityInterface.MOTION_PLAY).isEmpty());
    }

    @Test
    public void noMatchingRobotReportsNotConnected() throws Exception {
        // A name that no bonded address matches gives ROBOT_CONNECT false, never true, and nothing
        // is written to the robot.
        connect("Miko_9999");
        assertTrue(Robot.until(() -> has(AndroidUnityInterface.ROBOT_CONNECT, false), 15000));
        assertFalse(has(AndroidUnityInterface.ROBOT_CONNECT, true));
        assertTrue(robot.received.isEmpty());
    }

    @Test
    public void commandsReachTheRobotAndWaitForItsAck() throws Exception {
        connected();
        // The first frame of the stop expression goes through ui.getEvent the way the interface
        // receives bytes to send, then a padded GETST request follows directly.
        byte[] stop = AndroidUnityInterface.loadExpressionString(ui.motion_stop).packData().get(0);
        AndroidUnityData data = new AndroidUnityData();
        data.setBdata(stop);
        long start = System.currentTimeMillis();
        ui.getEvent(data);
        chat.SendData(SocialInteraction_SpeechChat.generate100ByteData("GETST"), true);
        // without the robot's acks each send would wait 10 s and report the link lost
        assertTrue(System.currentTimeMillis() - start < 3000);

        // The robot got exactly the two packets, in the order they were sent, and the stop frame
        // byte for byte.
        assertEquals(2, robot.received.size());
        assertTrue(Arrays.equals(stop, robot.received.get(0)));
        assertTrue(new String(robot.received.get(1)).startsWith("GETSTXXX"));
        // The robot's answer to GETST becomes a ROBOT_STATS event carrying its status line, padded
        // with X. Robot.stat builds the expected text.
        assertTrue(Robot.until(() -> !events(AndroidUnityInterface.ROBOT_STATS).isEmpty(), 2000));
        assertTrue(events(AndroidUnityInterface.ROBOT_STATS).get(0).getData()
                .startsWith(Robot.stat(386, false, false, 120, 45, 31) + "XXX"));
        // Both acknowledgements arrived, so no lost link was reported.
        assertFalse(has(AndroidUnityInterface.ROBOT_CONNECT, false));
    }

    @Test
    public void robotRepliesGiveTheirEventsAndFlags() throws Exception {
        connected();
        // The loopback packet's reply is what turns chat.send_modr_request true.
        chat.SendData(SocialInteraction_SpeechChat.generate100ByteData(SocialInteraction_SpeechChat.LOOPBACK_TEST_BYTE), true);
        assertTrue(Robot.until(() -> chat.send_modr_request, 2000));

        List<String> motions = new ArrayList<>();
        // Waiting for the MOTION_PLAY count after each report keeps reports and events matched one
        // to one. The loop at the end then checks each event's data against its report, in order.
        for (String report : new String[]{"CPL=1", "MSTAT=3", "FALST=1"}) {
            robot.report(report);
            motions.add(report);
            assertTrue(report, Robot.until(() -> events(AndroidUnityInterface.MOTION_PLAY).size() == motions.size(), 2000));
        }
        // After MSTAT=3, mstat holds 1, not the reported number.
        assertEquals(1, ui.mstat);
        assertEquals(1, ui.fallstatus);
        // FALST=2 sets fallstatus to 2 and also sets two_wheel_flag.
        robot.report("FALST=2");
        assertTrue(Robot.until(() -> ui.fallstatus == 2 && ui.two_wheel_flag, 2000));
        robot.report("IMUST=2");
        assertTrue(Robot.until(() -> ui.imust == 2, 2000));
        // COUNT=123 is stored at encoderCount[0] and the pointer moves on to 1.
        robot.report("COUNT=123");
        assertTrue(Robot.until(() -> ui.encoderCountPointer == 1, 2000));
        assertEquals(123, ui.encoderCount[0]);
        for (int i = 0; i < motions.size(); i++) {
            assertTrue(events(AndroidUnityInterface.MOTION_PLAY).get(i).getData().startsWith(motions.get(i) + "XXX"));
        }
    }

    @Test
    public void writeOnADeadLinkReportsNotConnected() throws Exception {
        connected();
        // With the robot off, the write fails. The not-connected report is checked without
        // waiting, so it must already be there when SendData returns.
        robot.on = false;

        chat.SendData(SocialInteraction_SpeechChat.generate100ByteData("VEL1="), true);

        assertTrue(has(AndroidUnityInterface.ROBOT_CONNECT, false));
        assertTrue(robot.received.isEmpty());
    }

    @Test
    public void anAckThatComesWhileTheWriteIsGoingOutCounts() throws Exception {
        connected();
        // With quick set, the robot acknowledges while the write is still going out. That early
        // acknowledgement must count, or the send would wait out its timeout and report the link
        // lost.
        robot.quick = true;
        long start = System.currentTimeMillis();
        chat.SendData(SocialInteraction_SpeechChat.generate100ByteData("VEL1="), true);
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertFalse(has(AndroidUnityInterface.ROBOT_CONNECT, false));
    }

    @Test
    public void repliesQueuedWhileTheAppIsBusyKeepTheirOwnBytes() throws Exception {
        connected();
        List<String> got = new CopyOnWriteArrayList<>();
        // The handler blocks on CPL=1 while FALST=1 is queued behind it. If both replies shared
        // one buffer, the parked message would read "FALST" by the time it is recorded.
        chat.binterface.instance.setApplicationHandler(msg -> {
            byte[] data = (byte[]) msg.getObject();
            if (msg.what == DeviceLayer.READ_MESSAGE && new String(data, 0, 5).equals("CPL=1")) {
                LockSupport.parkNanos(400_000_000L); // the next reply arrives meanwhile
                got.add(new String(data, 0, 5));
            }
            return false;
        });
        robot.report("CPL=1");
        robot.report("FALST=1");
        assertTrue(Robot.until(() -> !got.isEmpty(), 3000));
        assertEquals("CPL=1", got.get(0));
    }

    @Test
    public void stoppingTheConnectThreadClosesTheSocket() throws Exception {
        connected();
        // The socket is taken before the thread is stopped so that its state can be checked
        // afterwards.
        BluetoothSocket socket = ((bluetoothDevice) chat.binterface.instance.getDevice()).getBluetoothSocket();
        chat.binterface.instance.getDevice().stopConnectThread();
        assertFalse(socket.isConnected());
    }

    @Test
    public void connectFindsOnlyTheNamedRobot() throws Exception {
        connected();
        DeviceLayer device = chat.binterface.instance.getDevice();
        // connect returns false for a name that matches neither bonded robot.
        assertFalse(device.connect("Miko_9999")); // not the robot of the last connect
        // A second robot whose name is shorter than the usual pattern can still be connected by
        // its exact name, and the connect is reported.
        Robot.install("MikoOld", "00:11:22:33:66:77"); // a name shorter than Miko_XXXX
        UnityPlayer.received.clear();
        assertTrue(device.connect("MikoOld"));
        assertTrue(Robot.until(() -> has(AndroidUnityInterface.ROBOT_CONNECT, true), 5000));
    }

    @Test
    public void aFailedWriteIsNotReportedAsSent() throws Exception {
        connected();
        robot.on = false;
        TransportLayer t = chat.binterface.instance;
        // sendCommand returns false when the write fails, so callers can't take the packet as
        // sent.
        assertFalse(t.sendCommand(SocialInteraction_SpeechChat.generate100ByteData("VEL1=")));
    }
}
