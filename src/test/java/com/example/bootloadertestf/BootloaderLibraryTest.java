/*
 * Robolectric tests that run updates through BootDownload into a Robot object, with the
 * Robot.Radio shadow installed. update performs a check and an update run, then waits for Unity's
 * boot result. The tests compare the robot's firmware or sectors, the chunks it received, the
 * progress events and the server's records against the server's files. After each test, the
 * library's read thread is stopped before the server goes down.
 */
package com.example.bootloadertestf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rendato.interaction.interaction.RobotBluetoothTest.events;

import com.boot.download.BootDownload;
import com.boot.download.UserDetails;
import com.rendato.arya.comm.utils.mikoProperties;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityData;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import robot.Robot;
import server.RobotServer;

/**
 * Updates flashed over the robot's bootloader, reached through the downloader. The server's files
 * have a short last chunk (firmware 10000 bytes, images 9180 bytes, chunks of 4096) and the robot
 * checks each chunk's hash over what it got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robot.Radio.class)
public class BootloaderLibraryTest {

    private RobotServer server;
    private Robot robot;
    private BootDownload downloader;
    private File base;

    @Before
    public void launch() throws Exception {
        server = RobotServer.start();
        System.setProperty("app.key4", server.url());
        base = mikoProperties.getInstance(PhoneHost.launch()).getBaseDIR();
        downloader = AndroidUnityInterface.getInstance().downloader;
        // The robot keeps the firmware, sectors, received packets and bootloader flag that the
        // tests inspect.
        robot = Robot.install("miko", "00:11:22:33:44:55");
        UnityPlayer.received.clear();
    }

    @After
    public void stop() {
        BootloaderLibrary library = ReflectionHelpers.getField(downloader, "bootloaderLibrary");
        // Reads the private bootloaderLibrary field by reflection to stop its device's read thread
        // before the server stops.
        library.applicationLayer.instance.getDevice().stopReadThread();
        server.stop();
        System.clearProperty("app.key4");
    }

    /** Ann updates robot `id`, which the phone knows as Miko_4455; true when Unity hears it went well. */
    private boolean update(String id) throws Exception {
        UserDetails ann = new UserDetails();
        ann.setUsername("ann@example.com");
        ann.setPassword("ann-secret");
        ann.setNBotname(id);
        assertTrue(downloader.checkForUpdate(ann));
        downloader.startUpdateProcess("Miko_4455", id);
        // The update is not finished when startUpdateProcess returns, so this polls for up to
        // 60000 ms until the first BOOT_STATUS event arrives; the result is that event's status.
        assertTrue(Robot.until(() -> !events(AndroidUnityInterface.BOOT_STATUS).isEmpty(), 60000));
        return events(AndroidUnityInterface.BOOT_STATUS).get(0).getStatus();
    }

    private void assertImagesFlashed() throws InterruptedException {
        byte[] file = server.files.get("faces.img");
        assertEquals(3, robot.sectors.size());
        for (int i = 0; i < 3; i++) {
            // Image i is expected in sector 12 + i, matching the GameRangeMin the record holds.
            // The file has 9180 bytes, so sector 14 expects the last 988 bytes followed by 3108
            // zeros, because copyOfRange pads past the end.
            assertArrayEquals(Arrays.copyOfRange(file, i * 4096, (i + 1) * 4096), robot.sectors.get(12 + i));
        }
        // the library reports the end twice: on the robot's line, and once its reader has stopped
        assertTrue(Robot.until(() -> events(AndroidUnityInterface.BOOT_STATUS).size() == 2, 5000));
        assertTrue(events(AndroidUnityInterface.BOOT_STATUS).stream().allMatch(AndroidUnityData::getStatus));
    }

    private long chunks() {
        // Packets over 100 bytes count as chunks: the 10000-byte firmware goes as 4096, 4096 and
        // 1808 bytes, which is three chunks.
        return robot.received.stream().filter(p -> p.length > 100).count();
    }

    /** The progress Unity heard while the robot was flashed: one step a chunk, then done. */
    private List<String> flashProgress() {
        List<String> all = events(AndroidUnityInterface.DOWNLOAD_STATUS).stream().map(AndroidUnityData::getData)
                .collect(Collectors.toList());
        // The last four entries: one step per chunk, then 100.
        return all.subList(all.size() - 4, all.size());
    }

    @Test
    public void firmwareIsFlashedAfterTheRobotRestartsIntoItsBootloader() throws Exception {
        assertTrue(update("R-300"));

        assertArrayEquals(server.files.get("firmware.bin"), robot.firmware);
        assertEquals(3, chunks());
        assertFalse(robot.inBootloader);
        assertEquals(Arrays.asList("1:1:50", "1:1:66", "1:1:83", "1:1:100"), flashProgress());
        Map<String, String> record = server.robot("R-300").records.get("3");
        assertEquals("5", record.get("iVersion"));
        assertEquals("2.0", record.get("GameVersion"));
        // The download folder is removed after a successful flash; the failure test shows it kept.
        assertFalse(new File(base, "3_v5").exists());
    }

    @Test
    public void gameImagesAreFlashedIntoTheAnnouncedSectors() throws Exception {
        assertTrue(update("R-400"));

        assertImagesFlashed();
        assertFalse(robot.inBootloader);
        assertEquals(Arrays.asList("1:1:50", "1:1:66", "1:1:83", "1:1:100"), flashProgress());
        Map<String, String> record = server.robot("R-400").records.get("4");
        assertEquals("3", record.get("iVersion"));
        assertEquals("12", record.get("GameRangeMin"));
        assertEquals("3", record.get("No_Images"));
        assertFalse(new File(base, "4_v3").exists());
    }

    /** A chunk that reached the robot wrong (<INCORRECT_DATA>) is sent again, program and images alike. */
    @Test
    public void aChunkTheRobotGotWrongIsSentAgain() throws Exception {
        // left in its bootloader by an update that did not finish
        robot.inBootloader = true;
        // With noisyChunks at 1, one chunk is sent again, making four chunks instead of three.
        robot.noisyChunks = 1;
        assertTrue(update("R-300"));
        assertArrayEquals(server.files.get("firmware.bin"), robot.firmware);
        assertEquals(4, chunks());

        // Received packets and Unity messages are cleared so the image run is counted on its own.
        robot.received.clear();
        UnityPlayer.received.clear();
        robot.inBootloader = true;
        robot.noisyChunks = 1;
        assertTrue(update("R-400"));
        assertImagesFlashed();
        assertEquals(4, chunks());
    }

    /** A chunk wrong every time ends in <FIRMWARE_UPDATE_FAILURE>: Unity hears of it, nothing is recorded. */
    @Test
    public void aChunkWrongEveryTimeFailsTheUpdate() throws Exception {
        robot.inBootloader = true;
        // With noisyChunks at 3 the update fails, and the record stays at version 4.
        robot.noisyChunks = 3;
        assertFalse(update("R-300"));

        assertNull(robot.firmware);
        // The robot stays in its bootloader after the failed update.
        assertTrue(robot.inBootloader);
        assertEquals("4", server.robot("R-300").records.get("3").get("iVersion"));
        // kept for the next try
        assertTrue(new File(base, "3_v5").exists());
    }
}
