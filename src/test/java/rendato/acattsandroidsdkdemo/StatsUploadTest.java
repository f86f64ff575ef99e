/*
 * Parses a hand-built STAT reply with Stats and checks that updateStats posts the parsed figures
 * to the server's stats path. It also checks that a refused robot name leaves success_flag false.
 * The server address comes from app.key4, set before the activity launches.
 */
package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import host.PhoneHost;
import robot.Robot;
import server.RobotServer;

/** The stats upload: the figures parsed from the robot's STAT reply reach the server's stats path. */
@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {

    private RobotServer server;

    @Before
    public void launch() throws Exception {
        server = RobotServer.start();
        System.setProperty("app.key4", server.url());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("app.key4");
    }

    @Test
    public void parsedStatsReachTheServer() throws Exception {
        // battery 380 at 5, intentional motor runtime 42 at 37, temperature 31 at 56, off the charger
        char[] stat = new char[63];
        // Zeros fill every field not set below, so the extra and unintended figures parse as 0.
        Arrays.fill(stat, '0');
        "STAT=380".getChars(0, 8, stat, 0);
        "00042".getChars(0, 5, stat, 37);
        "31".getChars(0, 2, stat, 56);

        Stats stats = new Stats();
        stats.setActivity(PhoneHost.launch());
        // The robot name becomes robot_id in the upload.
        stats.setBotName("R-100");
        stats.updateParams(new String(stat));
        stats.updateStats();

        // The posted figures come from the STAT reply: 00042 becomes 42, and every zero field is
        // sent as "0".
        assertEquals(Map.of("robot_id", "R-100", "iMotorRunTime", "42", "battery", "380", "temperature", "31", "status", "1",
                "extra1", "0", "extra2", "0", "extra3", "0", "extra4", "0"), server.await("/api/stats", 1).get(0));
        // The upload reply is handled asynchronously, so the flag is polled for up to 5 s.
        assertTrue(Robot.until(() -> stats.success_flag, 5000));

        // the server refuses a robot it does not know: no success
        stats.setBotName("R-999");
        stats.updateStats();
        // Waiting for the second request makes sure the refused upload has been sent before the
        // flag is checked.
        server.await("/api/stats", 2);
        // The flag must stay false for the whole 2 s, so the first upload's success does not carry
        // over.
        assertFalse(Robot.until(() -> stats.success_flag, 2000));
    }
}
