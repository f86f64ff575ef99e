/*
 * STAND-IN for the robot, a Bluetooth device: bonded to the phone, it serves the RFCOMM socket the
 * app opens to it and answers each packet as its firmware does, keeping its state (battery,
 * charger, motor runtimes, temperature) across reconnects and recording what it received.
 * Read mode (the phone's transport mode 0): each 100-byte packet gets one X-padded 103-byte reply
 * ending in "\r\n", which also frees the phone's ack wait; the loopback test gets its 22-byte echo.
 * Tests that use it install its shadow: @Config(shadows = Robot.Radio.class).
 */
package robot;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public class Robot {

    private static final Map<String, Robot> ROBOTS = new ConcurrentHashMap<>();
    /**
     * Time the robot takes to answer a packet. The phone starts its ack wait just after its write,
     * so an answer that came at once could free nothing and leave the phone waiting 10 s.
     */
    private static final int LATENCY_MS = 50;
    private static final List<String> ACKED = Arrays.asList("VEL1=", "VEL2=", "IMG1=", "RGB1=");

    // What the robot keeps, reported by STAT: raw battery level, charger, its own low-battery
    // bit, intentional and unintentional motor runtimes, temperature in Celsius.
    public volatile int battery = 386;
    public volatile boolean charging = false;
    public volatile boolean batteryLow = false;
    public volatile int motorRuntime = 120;
    public volatile int unintendedRuntime = 45;
    public volatile int temperature = 31;
    /** In its bootloader the robot answers <MODR> with <BOOT>, else with <TRGF>. */
    public volatile boolean inBootloader = false;
    /** Switched off: the phone's writes fail and nothing answers. */
    public volatile boolean on = true;

    /** Every 100-byte packet received, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "robot");
        t.setDaemon(true);
        return t;
    });
    private volatile Link link;

    /** Bonds a device of this name and address to the phone (e.g. "miko", "00:11:22:33:44:55"). */
    public static BluetoothDevice pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** A robot bonded to the phone under this name and address; it answers the sockets opened to it. */
    public static Robot install(String name, String address) {
        pair(name, address);
        Robot robot = new Robot();
        ROBOTS.put(address, robot);
        return robot;
    }

    /** The STAT reply: the fields at the offsets the app reads, the rest zeros. */
    public static String stat(int battery, boolean charging, boolean low, int run, int unintended, int temp) {
        return String.format("STAT=%03d,%28s%05d,%05d,%7s%02d,%d,%d,", battery, "", run, unintended, "", temp,
                charging ? 1 : 0, low ? 1 : 0).replace(' ', '0');
    }

    /** Sends a message of the robot's own (CPL=1 when a motion ends, FALST=1 when it falls, ...). */
    public void report(String text) {
        send(link, padded(text));
    }

    /** Waits up to ms for the condition. */
    public static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private byte[] answer(String packet) {
        if (packet.startsWith("<LOOPBACK_TEST_BYTE>")) {
            return "<LOOPBACK_TEST_BYTE>\r\n".getBytes(ISO_8859_1);
        }
        if (packet.startsWith("<MODR>")) {
            return padded(inBootloader ? "<BOOT>" : "<TRGF>");
        }
        if (packet.startsWith("GETST")) {
            return padded(stat(battery, charging, batteryLow, motorRuntime, unintendedRuntime, temperature));
        }
        // ACK=1..4 for the commands it knows, ACK=0 for any other packet
        return padded("ACK=" + (ACKED.indexOf(packet.substring(0, 5)) + 1));
    }

    /** 101 bytes of X-padded text and "\r\n": the phone's reader takes up to 103 bytes as one reply. */
    private static byte[] padded(String text) {
        byte[] b = new byte[103];
        Arrays.fill(b, (byte) 'X');
        System.arraycopy(text.getBytes(ISO_8859_1), 0, b, 0, text.length());
        b[101] = '\r';
        b[102] = '\n';
        return b;
    }

    private void send(Link to, byte[] reply) {
        radio.execute(() -> {
            try {
                Thread.sleep(LATENCY_MS);
                to.toPhone.write(reply);
                to.toPhone.flush();
            } catch (IOException | InterruptedException e) {
                System.out.println("[Robot] link gone: " + e.getMessage());
            }
        });
    }

    /** One RFCOMM connection: the phone's writes arrive here, the replies go back through toPhone. */
    private class Link extends PipedOutputStream {
        final PipedOutputStream toPhone;
        private final ByteArrayOutputStream part = new ByteArrayOutputStream();

        Link(ShadowBluetoothSocket socket) {
            toPhone = socket.getInputStreamFeeder();
            socket.setOutputStream(this);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (!on) {
                throw new IOException("Broken pipe");
            }
            part.write(b, off, len);
            while (part.size() >= 100) {
                byte[] all = part.toByteArray();
                byte[] packet = Arrays.copyOf(all, 100);
                part.reset();
                part.write(all, 100, all.length - 100);
                received.add(packet);
                byte[] reply = answer(new String(packet, ISO_8859_1));
                System.out.println("[Robot] " + new String(packet, 0, 5, ISO_8859_1) + " -> " + new String(reply, ISO_8859_1).replaceAll("X*\r\n$", ""));
                send(this, reply);
            }
        }
    }

    /** The phone's view of a bonded device: an RFCOMM socket to an installed robot reaches that robot. */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice real;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            Robot robot = ROBOTS.get(real.getAddress());
            if (robot == null) {
                return super.createRfcommSocketToServiceRecord(uuid);
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            robot.link = robot.new Link(shadowOf(socket));
            return socket;
        }
    }
}
