package comm.rendato.app_bluetooth.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rendato.app_bluetooth.device.RXThread_BLE;
import com.rendato.app_bluetooth.device.bluetoothDevice;
import com.unity3d.player.UnityPlayer;

import comm.rendato.app_bluetooth.comm.handler.Message;
import comm.rendato.app_bluetooth.comm.handler.MessageQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.PhoneHost;
import rendato.acattsandroidsdkdemo.AndroidUnityInterface;
import robot.Robot;

import static rendato.interaction.interaction.RobotBluetoothTest.has;

/** TransportLayer's framing: 100-byte frames of start tag, ack record, X-padded payload, end tag. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Robot.Radio.class)
public class TransportLayerTest {

    /**
     * Builds one 100-byte frame with four big-endian ints (start tag, type, sequence id, count),
     * then "hello" and X padding up to byte 96, then the end tag. The payload area is bytes 16 to
     * 95, 80 bytes, of which "hello" fills 5 and X the other 75.
     */
    private static byte[] frame(int start, int type, int id, int count, int end) {
        ByteBuffer b = ByteBuffer.allocate(100).putInt(start).putInt(type).putInt(id).putInt(count).put("hello".getBytes());
        while (b.position() < 96) {
            b.put((byte) 'X');
        }
        return b.putInt(end).array();
    }

    @Test
    public void sendMessageSplitsIntoPaddedFrames() throws Exception {
        UnityPlayer.received.clear();
        PhoneHost.launch();
        AndroidUnityInterface ui = AndroidUnityInterface.getInstance();
        Robot robot = Robot.install("miko", "00:11:22:33:44:55");
        ui.socialInteraction.setParams(ui.act, "Miko_4455");
        ui.socialInteraction.initSocialInteraction();
        // The connect event is reported through Unity, so waiting on it ensures the transport
        // instance below exists and has a link.
        assertTrue(Robot.until(() -> has(AndroidUnityInterface.ROBOT_CONNECT, true), 15000));
        TransportLayer t = ui.socialInteraction.binterface.instance;
        // The 165 bytes cycle through the alphabet, so each frame's slice of the message can be
        // told apart by content.
        byte[] msg = new byte[165];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = (byte) ('a' + i % 26);
        }

        // A 165-byte message needs three frames of 80, 80 and 5 bytes; the 160-byte one fills
        // exactly two, with no empty trailing frame. Five frames in all.
        assertTrue(t.sendMessage(msg, 165, 7));
        assertTrue(t.sendMessage(msg, 160, 8));

        // from and size give each frame's slice of msg: frame 3 carries bytes 160 to 164 and 75 Xs
        // of padding.
        int[] from = {0, 80, 160, 0, 80};
        int[] size = {80, 80, 5, 80, 80};
        assertEquals(5, robot.received.size());
        for (int f = 0; f < 5; f++) {
            byte[] frame = robot.received.get(f);
            ByteBuffer b = ByteBuffer.wrap(frame);
            assertEquals(StartTag.DEFAULT_ID, b.getInt(0));
            assertEquals(AckMessage.TYPE_PHONE, b.getInt(4));
            // Sequence ids run on from 1 to 5 across both messages; they do not restart with a new
            // message.
            assertEquals(f + 1, b.getInt(8)); // sequence id
            assertEquals(f < 3 ? 7 : 8, b.getInt(12)); // message id
            assertEquals(new String(msg, from[f], size[f]) + "X".repeat(80 - size[f]), new String(frame, 16, 80));
            assertEquals(EndTag.DEFAULT_ID, b.getInt(96));
        }

        // a reply to the phone must echo the last frame's sequence id
        t.mode = 0;
        t.setcommInterface((type, data, count) -> { });
        // Frame 5 was the last one sent, so a reply carrying id 5 is accepted and id 4 is refused.
        assertTrue(t.read_data(frame(0x3c, AckMessage.TYPE_PHONE, 5, 8, 0x3e)));
        assertFalse(t.read_data(frame(0x3c, AckMessage.TYPE_PHONE, 4, 8, 0x3e)));
        ui.socialInteraction.doEnd();
        // expression_exit is static and would outlive this test, so it is reset here.
        AndroidUnityInterface.expression_exit = false;
    }

    @Test
    public void readDataRejectsFramesThatBreakItsRules() {
        TransportLayer t = new TransportLayer();
        t.mode = 0;
        List<String> got = new ArrayList<>();
        // The callback records the type, the count and the 80-byte payload, so the test can see
        // which frames were handed on.
        t.setcommInterface((type, data, count) -> got.add(type + ":" + count + ":" + new String(data, 0, 80)));
        int phone = AckMessage.TYPE_PHONE, bot = AckMessage.TYPE_BOT;

        // Each of these frames breaks a single rule: null input, 99 bytes instead of 100, a wrong
        // start tag, a reply whose id does not match, a negative id, a zero count, or an unknown
        // type. None may reach the callback.
        assertFalse(t.read_data(null));
        assertFalse(t.read_data(Arrays.copyOf(frame(0x3c, bot, 0, 1, 0x3e), 99)));
        assertFalse(t.read_data(frame(0x3d, bot, 0, 1, 0x3e))); // start tag
        assertFalse(t.read_data(frame(0x3c, phone, 1, 1, 0x3e))); // not the last frame's id (none sent: 0)
        assertFalse(t.read_data(frame(0x3c, bot, -1, 1, 0x3e)));
        assertFalse(t.read_data(frame(0x3c, bot, 0, 0, 0x3e)));
        assertFalse(t.read_data(frame(0x3c, 3, 0, 1, 0x3e))); // neither bot nor phone
        assertTrue(got.isEmpty());

        // A bot frame with id 0 and count 2 passes and is delivered as type 1 with count 2.
        assertTrue(t.read_data(frame(0x3c, bot, 0, 2, 0x3e)));
        assertFalse(t.read_data(frame(0x3c, phone, 0, 1, 0x3d))); // bad end tag: the payload was already handed on
        // The delivered payload is the full 80-byte area: "hello" plus 75 Xs.
        String payload = "hello" + "X".repeat(75);
        // Both frames appear here, which shows that read_data hands the payload on before it
        // checks the end tag.
        assertEquals(Arrays.asList("1:2:" + payload, "2:1:" + payload), got);
    }

    @Test
    public void readDataChecksFramesWhileTheDeviceReadsPackets() {
        TransportLayer t = new TransportLayer();
        t.setcommInterface((type, data, count) -> { });
        // In the default mode a wrong start tag is refused.
        assertFalse(t.read_data(frame(0x3d, AckMessage.TYPE_BOT, 0, 1, 0x3e)));
        t.setMode(1); // the bootloader reads the stream itself
        assertTrue(t.read_data(frame(0x3d, AckMessage.TYPE_BOT, 0, 1, 0x3e)));
    }

    @Test
    public void aPhoneWithoutBluetoothFailsToEnable() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported, enabling the device must return false rather than throw.
        assertFalse(new TransportLayer().getDevice().enable());
    }

    @Test
    public void aReadThreadWhoseReaderFailsEnds() throws Exception {
        // no socket: the reader fails at once
        RXThread_BLE rx = new RXThread_BLE((bluetoothDevice) new TransportLayer().getDevice());
        rx.setDaemon(true);
        rx.start();
        rx.join(2000);
        // The join waits up to 2 s; a thread that is still alive would mean the reader's failure
        // does not end its loop.
        assertFalse(rx.isAlive());
    }

    @Test
    public void aReaderWaitingOnAResizedQueueGetsTheNextMessage() throws Exception {
        MessageQueue q = new MessageQueue();
        Message[] got = new Message[1];
        Thread reader = new Thread(() -> got[0] = q.next());
        reader.setDaemon(true);
        reader.start();
        // The reader must already be blocked in next() before the resize, so this checks that
        // setSize keeps the waiter waiting on the same queue.
        assertTrue(Robot.until(() -> reader.getState() == Thread.State.WAITING, 2000));
        q.setSize(10);
        Message m = new Message();
        q.add(m);
        reader.join(2000);
        assertSame(m, got[0]);
    }
}
