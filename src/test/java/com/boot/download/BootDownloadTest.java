/*
 * Robolectric tests of BootDownload, reached as the downloader of the AndroidUnityInterface
 * singleton after PhoneHost launches the app. Each test starts a RobotServer and points the
 * app.key4 system property at its URL before the launch. It then checks three outcomes: the
 * records the server holds per robot, the files under the app's base directory, and the messages
 * UnityPlayer.received collected. The robot id in the user's NBotname picks which records the
 * server uses.
 */
package com.boot.download;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.rendato.arya.comm.utils.mikoProperties;
import com.rendato.miko_blockly.MainActivity_SpeechSythesis;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import server.RobotServer;

/** Updates checked and fetched from the server stand-in through the hub's downloader. */
@RunWith(RobolectricTestRunner.class)
public class BootDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RobotServer server;
    private MainActivity_SpeechSythesis act;
    private BootDownload downloader;
    private File base;
    private final UserDetails ann = new UserDetails();

    @Before
    public void launch() throws Exception {
        server = RobotServer.start();
        System.setProperty("app.key4", server.url());
        act = PhoneHost.launch();
        // The hub builds its downloader only once it has an activity, so the downloader is read
        // after the launch.
        downloader = AndroidUnityInterface.getInstance().downloader;
        base = mikoProperties.getInstance(act).getBaseDIR();
        // No stories folder is left from another run, so the existence checks below see only this
        // test's work.
        downloader.deleteRecursive(new File(base, "stories"));
        // The list collects every message sent to Unity; clearing it makes index 0 the first event
        // of this test.
        UnityPlayer.received.clear();
        ann.setUsername("ann@example.com");
        ann.setPassword("ann-secret");
        ann.setBotname("ROBOT_ANN");
        ann.setNBotname("R-100");
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("app.key4");
    }

    /**
     * Builds the exact JSON that sendEvent produces, in Gson's order code, status, data: event(29,
     * true, "1:1:0") gives {"code":29,"status":true,"data":"1:1:0"}.
     */
    private static String event(int code, boolean status, String data) {
        return "{\"code\":" + code + ",\"status\":" + status + ",\"data\":\"" + data + "\"}";
    }

    /** The phone has the apk's package at this version. */
    private void install(String version) {
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.robot.games";
        app.versionName = version;
        shadowOf(act.getPackageManager()).installPackage(app);
    }

    @Test
    public void olderDownloadIsFetchedCheckedUnzippedAndRecorded() throws Exception {
        assertTrue(downloader.checkForUpdate(ann));
        downloader.startUpdateProcess("ROBOT_ANN", "R-100");

        assertEquals("Once upon a time, a small robot said hello.",
                new String(Files.readAllBytes(new File(base, "stories/hello.txt").toPath()), UTF_8));
        // No 1_v2 folder is left in the base directory after the update.
        assertFalse(new File(base, "1_v2").exists());
        Map<String, String> record = server.robot("R-100").records.get("1");
        assertEquals("2", record.get("iVersion"));
        assertEquals("1.1", record.get("GameVersion"));
        List<String> unity = UnityPlayer.received;
        // Progress starts at 0, and the run ends with progress 100 followed by the boot result.
        assertEquals(event(AndroidUnityInterface.DOWNLOAD_STATUS, true, "1:1:0"), unity.get(0));
        assertEquals(Arrays.asList(event(AndroidUnityInterface.DOWNLOAD_STATUS, true, "1:1:100"),
                event(AndroidUnityInterface.BOOT_STATUS, true, "")), unity.subList(unity.size() - 2, unity.size()));
        // the robot is now up to date
        assertFalse(downloader.checkForUpdate(ann));
    }

    @Test
    public void olderApkOpensTheStorePageAfterTheNotification() {
        install("1.0");
        ann.setNBotname("R-200");
        assertTrue(downloader.checkForUpdate(ann));
        downloader.startUpdateProcess("ROBOT_ANN", "R-200");

        // An apk update sends only code 65 and then the boot result, with no download progress.
        assertEquals(Arrays.asList(event(65, true, ""), event(AndroidUnityInterface.BOOT_STATUS, true, "")), UnityPlayer.received);
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.example.robot.games", store.getDataString());
    }

    @Test
    public void tutorialFlagAndStoreVersionComeFromTheServer() {
        server.user("ann@example.com").tutorial = "0";
        // A flag of "0" on the server reads as false; updateTutorial then sets it to "1".
        assertFalse(downloader.getTutorial("ann@example.com"));
        assertTrue(downloader.updateTutorial("ann@example.com"));
        assertEquals("1", server.user("ann@example.com").tutorial);
        assertTrue(downloader.getTutorial("ann@example.com"));

        install("1.0");
        assertEquals(0, downloader.getVersion("org.example.robot.games"));
    }

    /**
     * A missing record is inserted and makes a mandatory update; a record flagged "0" needs one even at the
     * game's version; an unknown robot is an error; an apk as new as the installed one needs none, and its
     * record then follows the installed version.
     */
    @Test
    public void updateDecision() {
        Map<String, Map<String, String>> records = server.robot("R-100").records;
        records.clear();
        // With no record for the robot, checking inserts one at version 1 with failure_cause set
        // and reports that an update is needed.
        assertTrue(downloader.checkForUpdate(ann));
        assertEquals("1", records.get("1").get("iVersion"));
        assertEquals("Initialization", records.get("1").get("failure_cause"));

        records.get("1").put("iVersion", "2");
        // With status "0" an update is still needed, although iVersion is now "2", the version a
        // full run records.
        records.get("1").put("status", "0");
        assertTrue(downloader.checkForUpdate(ann));

        ann.setNBotname("R-999");
        assertFalse(downloader.checkForUpdate(ann));

        install("1.1");
        ann.setNBotname("R-200");
        assertFalse(downloader.checkForUpdate(ann));
        // The record is brought into line with the installed version 1.1.
        assertEquals("1.1", server.robot("R-200").records.get("2").get("iVersion"));
    }

    /** A game whose record is gone by the update run is recorded again and fetched in that run. */
    @Test
    public void updateRunFetchesAGameWithoutARecord() throws Exception {
        assertTrue(downloader.checkForUpdate(ann));
        // The records vanish between the check and the run, so the run itself must insert the
        // record again.
        server.robot("R-100").records.clear();
        downloader.startUpdateProcess("ROBOT_ANN", "R-100");

        assertTrue(new File(base, "stories/hello.txt").exists());
        assertEquals("2", server.robot("R-100").records.get("1").get("iVersion"));
        assertEquals(event(AndroidUnityInterface.BOOT_STATUS, true, ""), UnityPlayer.received.get(UnityPlayer.received.size() - 1));
    }

    @Test
    public void versionRules() {
        // Parts compare as numbers, not text: 2 against 10 makes "1.2" the lower. A result of 1
        // means the first version is lower, and -1 means it is higher.
        assertEquals(1, BootDownload.versionCompare("1.2", "1.10"));
        assertEquals(-1, BootDownload.versionCompare("2.0", "1.9"));
        assertEquals(1, BootDownload.versionCompare("1.2", "1.2.1"));
        assertEquals(0, BootDownload.versionCompare("1.2", "1.2"));

        // Only "10" over "2" needs an update here; equal values, a lower value and even "1.1" over
        // "1" do not.
        assertTrue(downloader.reqUpdate("10", "2"));
        assertFalse(downloader.reqUpdate("2", "2"));
        assertFalse(downloader.reqUpdate("1", "2"));
        assertFalse(downloader.reqUpdate("1.1", "1"));
    }

    private static byte[] zip(String entry, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are read only after
        // the try block.
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(text.getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void fileNotMatchingItsMd5FailsTheUpdate() throws Exception {
        // a good zip, but not the one whose MD5 the server published
        server.files.put("stories.zip", zip("stories/hello.txt", "changed on the way"));
        assertTrue(downloader.checkForUpdate(ann));
        downloader.startUpdateProcess("ROBOT_ANN", "R-100");

        // A bad MD5 ends with a false boot result, nothing unpacked, and the record still at
        // version 1.
        assertEquals(event(AndroidUnityInterface.BOOT_STATUS, false, ""), UnityPlayer.received.get(UnityPlayer.received.size() - 1));
        assertFalse(new File(base, "stories").exists());
        assertEquals("1", server.robot("R-100").records.get("1").get("iVersion"));
    }

    @Test
    public void unzipRefusesAnEntryOutsideItsFolder() throws Exception {
        File slip = tmp.newFile("slip.zip");
        // The entry name climbs out of the target folder; unzip returns false, and nothing appears
        // outside the folder.
        Files.write(slip.toPath(), zip("../outside.txt", "out"));
        assertFalse(downloader.unzip(slip, new File(tmp.getRoot(), "games")));
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
    }
}
