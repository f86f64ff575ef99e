/*
 * Exercises Stats: startEnquiry polls the connected robot with GETST on a timer, and updateParams
 * parses the STAT reply into the battery level, motor runtimes and temperature. generateBattString
 * turns the parsed level into a percentage string under the charger and low-battery rules. The
 * events helpers from RobotBluetoothTest read the interface's outgoing events.
 */
package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.stream.Collectors;

import host.PhoneHost;
import robot.Robot;

import static rendato.interaction.interaction.RobotBluetoothTest.events;
import static rendato.interaction.interaction.RobotBluetoothTest.has;

/** GETST polled on the timer, the robot's STAT reply parsed; the battery rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robot.Radio.class)
public class StatsTest {

    @Test
    public void enquirySendsGetstAndTheStatReplyIsParsed() throws Exception {
        UnityPlayer.received.clear();
        PhoneHost.launch();
        AndroidUnityInterface ui = AndroidUnityInterface.getInstance();
        ui.setBluetooth(true);
        Robot robot = Robot.install("miko", "00:11:22:33:44:55");
        robot.battery = 380;
        robot.motorRuntime = 250;
        robot.unintendedRuntime = 7;
        robot.temperature = 29;
        ui.socialInteraction.setParams(ui.act, "Miko_4455");
        ui.socialInteraction.initSocialInteraction();
        assertTrue(Robot.until(() -> has(AndroidUnityInterface.ROBOT_CONNECT, true), 15000));

        Stats stats = new Stats();
        stats.setActivity(ui.act);
        stats.startEnquiry();
        // the timer's ticks run on the phone's main thread
        assertTrue(Robot.until(() -> {
            // Idling the looper on each poll lets the timer's tick run, send GETST, and report the
            // stats.
            shadowOf(Looper.getMainLooper()).idle();
            return !events(AndroidUnityInterface.ROBOT_STATS).isEmpty();
        }, 5000));
        stats.stopEnquiry();
        // polling starts again after a stop
        stats.startEnquiry();
        assertTrue(Robot.until(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return events(AndroidUnityInterface.ROBOT_STATS).size() == 2;
        }, 5000));
        stats.stopEnquiry();
        ui.socialInteraction.doEnd();
        AndroidUnityInterface.expression_exit = false;

        // Exactly two packets arrive, one GETST per enquiry, which shows that stopEnquiry ends
        // each timer after its first reply. The second packet is padded with Xs after the command.
        assertEquals(2, robot.received.size());
        assertTrue(new String(robot.received.get(1)).startsWith("GETSTXXX"));
        stats.updateParams(events(AndroidUnityInterface.ROBOT_STATS).get(0).getData());
        // 380 maps to (380 - 360) / 40 = 0.5, so "50".
        assertEquals("50", stats.generateBattString());
        assertFalse(stats.getChargerStatus());
        assertEquals(250, stats.iMotorRunTime);
        assertEquals(7, stats.uMotorRunTime);
        assertEquals(29, stats.botTemp);
    }

    @Test
    public void batteryIsClampedFollowsTheChargerAndLowBatteryFiresOnce() {
        // Starting and stopping once leaves the Stats object idle, so only the updateParams calls
        // below drive it.
        Stats stats = new Stats();
        stats.startEnquiry();
        stats.stopEnquiry();
        UnityPlayer.received.clear();

        stats.updateParams(Robot.stat(380, false, false, 0, 0, 30));
        assertEquals("50", stats.generateBattString()); // (380 - 360) / 40
        stats.updateParams(Robot.stat(390, false, false, 0, 0, 30));
        assertEquals("50", stats.generateBattString()); // a rise off the charger is ignored
        stats.updateParams(Robot.stat(350, false, true, 0, 0, 30));
        // 350 gives (350 - 360) / 40 below zero, which is clamped to "0".
        assertEquals("0", stats.generateBattString());
        // The repeated low reading must not fire a second low-battery event; the expected event
        // lists below rely on that.
        stats.updateParams(Robot.stat(350, false, true, 0, 0, 30));
        stats.updateParams(Robot.stat(420, true, false, 0, 0, 30));
        // (420 - 360) / 52 is above 1, which is clamped to "100".
        assertEquals("100", stats.generateBattString()); // (420 - 360) / 52 while charging
        assertTrue(stats.getChargerStatus());
        assertEquals(Arrays.asList(true, false), events(AndroidUnityInterface.BATTERY_LEVEL).stream()
                .map(AndroidUnityData::getStatus).collect(Collectors.toList()));
        assertEquals(2, events(AndroidUnityInterface.MOTION_PLAY).size()); // low battery, then the charger

        // A STAT reply that is too short cannot be parsed and leaves the level at "-1".
        stats.updateParams("STAT=380,0");
        assertEquals("-1", stats.generateBattString());
        stats.updateParams(Robot.stat(380, false, false, 0, 0, 30));
        // A reply that is not STAT also resets the level to "-1", even after a good reading.
        stats.updateParams("ACK=1");
        assertEquals("-1", stats.generateBattString());
    }
}
