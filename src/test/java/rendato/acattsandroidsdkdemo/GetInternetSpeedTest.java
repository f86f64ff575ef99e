/*
 * Runs GetInternetSpeed against a local RobotServer whose address is given in app.key4. The speed
 * test downloads and uploads against the server and posts three figures as analytics events. The
 * test collects these events by name and checks each one.
 */
package rendato.acattsandroidsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import host.PhoneHost;
import server.RobotServer;

/** The speed test measures against the server's speed_test paths and sends its figures to analytics. */
@RunWith(RobolectricTestRunner.class)
public class GetInternetSpeedTest {

    private RobotServer server;

    @Before
    public void launch() throws Exception {
        server = RobotServer.start();
        System.setProperty("app.key4", server.url());
        PhoneHost.launch();
        // Clearing the static instance makes getInstance build a new one that reads the server
        // address just set.
        GetInternetSpeed.gis = null;
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("app.key4");
    }

    @Test
    public void threeFiguresReachAnalytics() throws Exception {
        // a slow line: each of the four downloads takes at least 400 ms
        server.lineMs = 400;
        GetInternetSpeed.getInstance();
        GetInternetSpeed.get_speed("ann@example.com");

        Map<String, String> figures = new HashMap<>();
        // Waits for three analytics posts and keys their values by event name; all three must
        // carry the username passed to get_speed.
        for (Map<String, String> a : server.await("/api/analytics", 3)) {
            assertEquals("ann@example.com", a.get("username"));
            figures.put(a.get("event"), a.get("value"));
        }
        assertEquals(3, figures.size());
        double download = Double.parseDouble(figures.get("Download_Internet_Speed"));
        assertTrue(download > 0);
        // Four downloads at no less than 400 ms each take at least 1600 ms, which caps the figure.
        // For a 102400-byte file the cap is 4 * 102400 / 1600 / 1024 = 0.25.
        assertTrue(download <= 4.0 * server.files.get("random750x750.jpg").length / 1600 / 1024);
        assertTrue(Double.parseDouble(figures.get("Upload_Internet_Speed")) > 0);
        // a figure too, -1 when no ping answers (the host named still carries the port)
        Double.parseDouble(figures.get("Ping_Speed"));
    }
}
