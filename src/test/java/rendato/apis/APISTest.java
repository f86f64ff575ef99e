/*
 * Calls each APIS endpoint against a local RobotServer whose address is given in app.key4 before
 * launch, and checks what the server received. Login and parameter calls return parsed replies.
 * The analytics calls are checked by the fields they post, and waiting on the first analytics post
 * before making the second keeps the order of the recorded posts fixed.
 */
package rendato.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import host.PhoneHost;
import server.RobotServer;

/** The server calls, against the server stand-in the launched app is pointed at. */
@RunWith(RobolectricTestRunner.class)
public class APISTest {

    private RobotServer server;

    @Before
    public void launch() throws Exception {
        server = RobotServer.start();
        System.setProperty("app.key4", server.url());
        PhoneHost.launch();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("app.key4");
    }

    @Test
    public void eachCallReachesTheServer() throws Exception {
        assertEquals("success", APIS.loginAPI("ann@example.com", "ann-secret", "phone-key", "1").getStatus());
        assertEquals("ann@example.com", server.received("/api/login").get(0).get("email"));

        assertEquals("notification_flag_news", APIS.parameter_api("ann@example.com", "1").get(0).getvName());
        // For a user the server does not know, parameter_api returns null instead of an empty
        // list.
        assertNull(APIS.parameter_api("nobody@example.com", "1"));

        APIS.analytics_api("ann@example.com", "MyMikoApp", "ROBOT_CONNECTION_SUCCESSFUL");
        server.await("/api/analytics", 1);
        APIS.dynamic_analytics_api("ann@example.com", "MyMikoApp", "Ping_Speed", "12.5");
        List<Map<String, String>> analytics = server.await("/api/analytics", 2);
        // The plain analytics call always posts value 1, and the dynamic call posts the value it
        // was given; both send flag 0.
        assertEquals(Map.of("username", "ann@example.com", "game", "MyMikoApp", "event", "ROBOT_CONNECTION_SUCCESSFUL",
                "flag", "0", "value", "1"), analytics.get(0));
        assertEquals(Map.of("username", "ann@example.com", "game", "MyMikoApp", "event", "Ping_Speed",
                "flag", "0", "value", "12.5"), analytics.get(1));

        // Only the request is checked: the server must have received exactly the email and key.
        new APIS().getAppConfiguration("ann@example.com", "phone-key");
        assertEquals(Map.of("email", "ann@example.com", "key", "phone-key"), server.received("/api/app_configuration").get(0));
    }
}
