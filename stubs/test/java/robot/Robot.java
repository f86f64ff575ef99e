/*
 * STAND-IN for the robot, a Bluetooth device: bonded to the phone, it serves the RFCOMM socket the
 * app opens to it and answers each packet as its firmware does, keeping its state (battery,
 * charger, motor runtimes, temperature) across reconnects and recording what it received.
 * Read mode (the phone's transport mode 0): each 100-byte packet gets one X-padded 103-byte reply
 * ending in "\r\n", which also frees the phone's ack wait; the loopback test gets its 22-byte echo.
 * Bootloader (PRGFL / IMGFL restart the robot into it, the phone then connects again; the phone's
 * transport is in mode 1): each command gets a "\r\n"-ended line, each chunk is checked against its
 * hash, and what it flashed is kept (firmware, sectors) so a run can compare it with the file.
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

/**
 * Bytes the phone writes reach Link.write, which buffers them and cuts each packet at the length
 * that expected() picks from the bootloader session: an image chunk plus its hash field, a bare
 * program chunk, or 100 bytes. Each packet is added to received and passed to answer, which hands
 * it to command or chunk while in the bootloader. Any reply is queued on the single daemon radio
 * thread, so replies leave in the order their packets came. A robot is reached only through
 * sockets created after install, because the Link is bound when Radio creates the socket, and
 * report sends through the most recently bound Link.
 */
public class Robot {

    private static final Map<String, Robot> ROBOTS = new ConcurrentHashMap<>();
    /** Time the robot takes to answer a packet. */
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
    /** Over a slow radio: it answers at once, while the phone's write is still going out. */
    public volatile boolean quick = false;
    /** The next this many chunks arrive with a bit flipped, as radio noise would leave them. */
    public volatile int noisyChunks = 0;
    /** The program its bootloader flashed last: the file's bytes, FILE_SIZE of them. */
    public volatile byte[] firmware;
    /** The image chunks its bootloader flashed, by sector. */
    public final Map<Integer, byte[]> sectors = new ConcurrentHashMap<>();

    // The bootloader's session: the announced file and chunk sizes, the program flashed so far, the
    // chunk waiting for its hash, the images still to come and the next one's sector, and how many
    // wrong chunks in a row it has had (TRIES of them fail the update).
    private static final int TRIES = 3;
    private static final int HASH_FIELD = 15;
    private int size, chunk = 4096, images, sector, wrong;
    private boolean bulk;
    private byte[] pending;
    private final ByteArrayOutputStream flash = new ByteArrayOutputStream();

    /** Every packet received, in order: 100-byte ones, and the bootloader's chunks. */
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
        if (packet.length() > 100) {
            return chunk(packet.getBytes(ISO_8859_1));
        }
        if (packet.startsWith("<LOOPBACK_TEST_BYTE>")) {
            return "<LOOPBACK_TEST_BYTE>\r\n".getBytes(ISO_8859_1);
        }
        if (packet.startsWith("<MODR>")) {
            return padded(inBootloader ? "<BOOT>" : "<TRGF>");
        }
        if (inBootloader) {
            return line(command(packet));
        }
        if (packet.startsWith("PRGFL") || packet.startsWith("IMGFL")) {
            // it restarts into its bootloader: no answer, the phone connects again
            inBootloader = true;
            return null;
        }
        if (packet.startsWith("GETST")) {
            return padded(stat(battery, charging, batteryLow, motorRuntime, unintendedRuntime, temperature));
        }
        // ACK=1..4 for the commands it knows, ACK=0 for any other packet
        return padded("ACK=" + (ACKED.indexOf(packet.substring(0, 5)) + 1));
    }

    /** The bootloader's answer to a command ("<NAME>" or "<NAME=value>", X-padded), null to one it does not know. */
    private String command(String packet) {
        String cmd = packet.substring(0, packet.indexOf('>') + 1);
        int eq = cmd.indexOf('=');
        String value = eq < 0 ? "" : cmd.substring(eq + 1, cmd.length() - 1);
        switch (eq < 0 ? cmd : cmd.substring(0, eq + 1)) {
            case "<PRG_TFM>":
            case "<FILE_ADDRESS=":
            case "<FIRMWARE_VER=":
                return "<ACK>";
            case "<FILE_SIZE=":
                size = Integer.parseInt(value);
                return "<ACK>";
            case "<CHUNK_SIZE=":
                chunk = Integer.parseInt(value);
                return "<ACK>";
            case "<ERASE_FLASH>":
                flash.reset();
                return "<ACK>";
            case "<RECEIVE_BULK_DATA>":
                bulk = true;
                return "<ACKD>";
            case "<HASH=":
                // the program chunk is flashed when the phone's hash is the one computed here; the answer's
                // first line tells that hash (the phone skips the line after its hash)
                long got = hash(pending);
                boolean ok = got == Long.parseLong(value);
                if (ok) {
                    flash.write(pending, 0, pending.length);
                }
                pending = null;
                return "<HASH=" + got + ">\r\n" + verdict(ok, "<ACK><FLASH_PROGRAMMED>");
            case "<END_OF_BULK_DATA>":
                // it runs the new program
                bulk = false;
                firmware = flash.toByteArray();
                inBootloader = false;
                return "<ACK>";
            case "<PRG_EXF=":
                // <PRG_EXF=NNNN_SSSS>: NNNN image chunks, the first into sector SSSS
                images = Integer.parseInt(value.substring(0, 4));
                sector = Integer.parseInt(value.substring(5));
                return "<ACK>";
            default:
                return null;
        }
    }

    /** A chunk: of the program, kept until its hash comes; or an image, its hash after it as zero-ended decimal. */
    private byte[] chunk(byte[] got) {
        if (noisyChunks > 0) {
            noisyChunks--;
            got[0] ^= 1;
        }
        if (images == 0) {
            pending = Arrays.copyOf(got, Math.min(chunk, size - flash.size()));
            return line("<ACKD>");
        }
        byte[] image = Arrays.copyOf(got, chunk);
        String sent = new String(got, chunk, HASH_FIELD, ISO_8859_1);
        boolean ok = hash(image) == Long.parseLong(sent.substring(0, sent.indexOf(0)));
        if (ok) {
            sectors.put(sector++, image);
            images--;
            inBootloader = images > 0;
        }
        return line(verdict(ok, images == 0 ? "<IMG_UPDATE_SUCCESS>" : "<ACKD>"));
    }

    /** The answer to a checked chunk; after TRIES wrong ones in a row the update has failed. */
    private String verdict(boolean ok, String done) {
        wrong = ok ? 0 : wrong + 1;
        if (wrong < TRIES) {
            return ok ? done : "<INCORRECT_DATA>";
        }
        wrong = 0;
        bulk = false;
        images = 0;
        return "<FIRMWARE_UPDATE_FAILURE>";
    }

    /** The bootloader's check of a chunk: a one-at-a-time hash in signed 32-bit arithmetic. */
    private static long hash(byte[] data) {
        int h = 0;
        for (byte b : data) {
            h += b & 0xFF;
            h += h << 10;
            h ^= h >> 6;
        }
        h += h << 3;
        h ^= h >> 11;
        h += h << 15;
        return h;
    }

    /** Bytes in the next packet: a chunk while the bootloader waits for one, else a 100-byte command. */
    private int expected() {
        if (images > 0) {
            return chunk + HASH_FIELD;
        }
        return bulk && pending == null && flash.size() < size ? chunk : 100;
    }

    private static byte[] line(String text) {
        return text == null ? null : (text + "\r\n").getBytes(ISO_8859_1);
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
                Thread.sleep(quick ? 0 : LATENCY_MS);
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
            for (int n = expected(); part.size() >= n; n = expected()) {
                byte[] all = part.toByteArray();
                byte[] packet = Arrays.copyOf(all, n);
                part.reset();
                part.write(all, n, all.length - n);
                received.add(packet);
                byte[] reply = answer(new String(packet, ISO_8859_1));
                System.out.println("[Robot] " + (n > 100 ? n + " bytes" : new String(packet, 0, 5, ISO_8859_1)) + " -> "
                        + (reply == null ? "(no answer)" : new String(reply, ISO_8859_1).replaceAll("X*\r\n$", "").replace("\r\n", " ")));
                if (reply != null) {
                    send(this, reply);
                }
            }
            if (quick) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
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
