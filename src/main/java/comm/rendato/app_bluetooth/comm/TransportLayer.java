/*
 * Splits outgoing messages into fixed-size frames for a Bluetooth device layer, sends them one at
 * a time while waiting for an acknowledgement, and checks incoming frames before passing their
 * payload to the application. Outgoing data runs sendMessage → send_data → transmit → sendCommand
 * → deviceLayer.write. transmit then waits in wait_for_ack until setACK, triggered by a
 * READ_MESSAGE in handleMessage, releases a semaphore permit. Device state changes also arrive
 * through handleMessage, which keeps the connected flag and forwards most events to the
 * CommHandler made by setApplicationHandler. setApplicationHandler and setcommInterface must run
 * before events or frames arrive, because applicationlayer and app are used without null checks.
 */
package comm.rendato.app_bluetooth.comm;

import com.rendato.app_bluetooth.device.bluetoothDevice;
import com.rendato.arya.comm.statemachine.CommObjectStateMachine;
import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.handler.Message;
import comm.rendato.app_bluetooth.comm.message.AryaMessage;
import comm.rendato.app_bluetooth.comm.message.commandInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Receives device-layer events as a CommHandler.Callback; the constructor registers this object as
 * the callback of the bluetoothDevice it creates.
 */
public class TransportLayer implements CommHandler.Callback {

    private final static String TAG = TransportLayer.class.getSimpleName();
    private String mConnectedDeviceName;
    /**
     * When false, wait_for_ack returns true at once and each written frame is reported to the
     * application straight away instead of waiting for a reply.
     */
    public boolean ackmode = true;
    /**
     * Filler byte 'X' that pads the unused payload area of a message's last frame.
     */
    byte[] pad_tag;
    /**
     * Header of outgoing frames; updateId advances its id once per frame, and read_data expects
     * that id back in TYPE_PHONE replies.
     */
    private AckMessage ackmsg;
    private StartTag stag;
    private EndTag etag;
    /**
     * Reused to decode every incoming frame's header, so its fields reflect only the most recent
     * frame.
     */
    private AckMessage replyack;
    /**
     * Payload bytes per frame: the frame size minus the ack header, start tag and end tag sizes.
     */
    public int effective_buffer = 0;
    /**
     * Fair semaphore that carries the ack handshake between transmit, setACK and wait_for_ack; it
     * never holds more than two free permits.
     */
    private final Semaphore timer_mutex = new Semaphore(1, true);
    /**
     * Per-frame wait for an acknowledgement in wait_for_ack.
     */
    private int ack_timeout_ms = 10000;
    /**
     * Connected flag: set by STATE_CONNECTED and STATE_RECONNECT, cleared by disconnects, by a
     * failed read-thread restart and by a failed sendRaw.
     */
    private boolean comm_flag = false;
    public int buffer_size = 0;
    int waitACK = 0;
    boolean shutDown = false;
    int mode = 1;
    /**
     * Bytes of the latest READ_MESSAGE, returned by getACKMessage.
     */
    byte[] ackdata = null;
    CommHandler applicationlayer;
    /**
     * When true, transmit skips both the write and the ack wait and reports success.
     */
    public boolean mictesting = false;
    int id = 0;
    /**
     * Public and not final, so changing it changes the frame size used by both send_data and
     * read_data.
     */
    public static int DEFAULT_BUFFER_SIZE = 100;

    /**
     * Builds the device layer with a null argument and wires it back to this object, so device
     * events reach handleMessage from construction. effective_buffer is computed only here and
     * does not follow later changes to DEFAULT_BUFFER_SIZE.
     */
    public TransportLayer() {
        setBufferSize(DEFAULT_BUFFER_SIZE);
        pad_tag = new byte[1];
        pad_tag[0] = 'X';
        ackmsg = new AckMessage();
        stag = new StartTag();
        etag = new EndTag();
        replyack = new AckMessage();
        commStateMachine = new CommObjectStateMachine(null);
        commStateMachine.deviceLayer = new bluetoothDevice(null);
        commStateMachine.deviceLayer.callback = this;

        effective_buffer = DEFAULT_BUFFER_SIZE - replyack.getSize() - stag.getSize() - etag.getSize();
        Log.e(TAG, "Completed transport layer " + effective_buffer);
    }

    public void unpairDevices() {
        commStateMachine.deviceLayer.unpairDevice();
    }

    /**
     * handleMessage forwards device events through this CommHandler, and it would throw a
     * NullPointerException if this method had not been called first.
     */
    public void setApplicationHandler(CommHandler.Callback application) {
        applicationlayer = new CommHandler(application);
    }

    /**
     * The device-layer mode decides whether read_data checks frames at all.
     */
    public void setMode(int mode) {
        commStateMachine.deviceLayer.setMode(mode);
    }

    public int getMode() {
        return commStateMachine.deviceLayer.getMode();
    }


    public CommObjectStateMachine commStateMachine;
    byte[] buffer;


    /**
     * app receives decoded payloads from read_data and send results from send_data.
     */
    public void setcommInterface(commandInterface app) {
        this.app = app;
    }


    public DeviceLayer getDevice() {
        return commStateMachine.deviceLayer;
    }

    /**
     * Allocates a fresh zeroed array and discards the previous contents; send_data and read_data
     * build their own local arrays and never use this one.
     */
    public void setBufferSize(int size) {
        this.buffer_size = size;
        buffer = new byte[buffer_size];
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getBufferSize() {
        return buffer_size;
    }

    /**
     * Ends with a zero-length array, not null, because setBufferSize(0) allocates an empty one.
     */
    public void clearBuffer() {
        buffer = null;
        setBufferSize(0);
    }

    /**
     * Marks the layer as shutting down and stops the read thread. Then, if the device is still on
     * and connected, it repeats send_data with a SHUTDOWN message until one call returns true; any
     * exception ends the attempt and is only logged.
     */
    public void shutdown() {
        try {
            boolean flag = false;
            shutDown = true;

            if (commStateMachine.deviceLayer != null) {
                commStateMachine.deviceLayer.stopReadThread();
            }

            if (this.isOn() && this.isConnected()) {
                while (!flag)
                    flag = send_data(new AryaMessage("SHUTDOWN", null, 0, -1));
            }
        } catch (Exception e) {
            Log.e(TAG, "shutdown error " + e.getMessage());
        }
        shutDown = true;
    }


    commandInterface app;

    /**
     * The message id travels in each frame's count field; the result is false as soon as any frame
     * fails to transmit or is not acknowledged.
     */
    public boolean sendMessage(byte[] msg, int packet_Len, int msg_id) {
        AryaMessage arya_msg = new AryaMessage("", msg, packet_Len, msg_id);
        Log.e("TIME", "adding message in queue" + System.currentTimeMillis());
        return send_data(arya_msg);
    }

    /**
     * Checks one received frame laid out as start tag, ack header, a fixed payload of limit bytes
     * and end tag. TYPE_PHONE headers must carry the id of the last frame sent; TYPE_BOT headers
     * need a non-negative id and a positive count; any other type fails.
     */
    public boolean read_data(byte[] msg) {
        boolean flag = true;

        if (getMode() == 0) {

            // Frames are checked while the device layer reads packets (mode 0, as setMode sets
            // it); in mode 1 every input returns true unchecked.
            int limit = DEFAULT_BUFFER_SIZE - replyack.getSize() - stag.getSize() - etag.getSize();
            // The four parts add up to DEFAULT_BUFFER_SIZE, so any input shorter than that (100
            // bytes by default) is rejected before parsing; longer input passes, and bytes after
            // the end tag are ignored.
            if (msg == null || msg.length < stag.getSize() + replyack.getSize() + limit + etag.getSize()) {
                Log.e(TAG, "Error in verifying the message length");
                return false;
            }
            // Sized to a whole frame, but only the first limit bytes are filled and the rest stay
            // zero.
            byte[] ack_msg = new byte[DEFAULT_BUFFER_SIZE];
            int count = 0;
            Log.e(TAG, "verifying the start tag " + stag.getId() + ":" + count);
            stag.unpackbytes(msg, count);

            if (stag.getId() != stag.DEFAULT_ID) {
                Log.e(TAG, "Error in verifying the start tag " + stag.getId());
                return false;
            }
            count += stag.getSize();
            replyack.unpackbytes(msg, count);
            int type = replyack.getType();

            Log.e(TAG, "verifying the ack tag " + ackmsg.getId() + ":" + type);

            if (type == replyack.TYPE_PHONE) {
                Log.e(TAG, "ack return message " + replyack.getId() + ":" + replyack.getType());
                // A reply must echo the sequence number of the latest frame send_data wrote, so a
                // reply to an earlier frame is rejected.
                if (ackmsg.getId() != replyack.getId()) {
                    Log.e(TAG, "Error in verifying the ack tag " + ackmsg.getId() + ":" + replyack.getType());
                    return false;
                }
            } else if (type == replyack.TYPE_BOT) {
                Log.e(TAG, "bot generated message " + replyack.getId() + ":" + replyack.getType() + ":" + replyack.getCount());

                if (replyack.getId() < 0 || replyack.getCount() <= 0) {
                    Log.e(TAG, "Error in verifying the ack tag " + replyack.getId() + ":" + replyack.getId());
                    return false;
                }
            } else {
                Log.e(TAG, "invalid the ack tag " + replyack.getId() + ":" + replyack.getType());
                return false;
            }
            count += replyack.getSize();
            Log.e("ZZZ", "array lengh " + msg.length + ":" + count);

            // Always true here because every other type has already returned. The payload is
            // handed on before the end tag is checked, so a frame with a bad end tag still reaches
            // recv_callback even though read_data returns false.
            if (type == replyack.TYPE_BOT || type == replyack.TYPE_PHONE) {

                Log.e(TAG, "copying the data for processing " + type + ":" + count);
                System.arraycopy(msg, count, ack_msg, 0, limit);
                app.recv_callback(type, ack_msg, replyack.getCount());
            }

            count += limit;
            Log.e(TAG, "verifying the end tag " + count);
            etag.unpackbytes(msg, count);

            if (etag.getId() != etag.DEFAULT_ID) {
                Log.e(TAG, "Error in verifying the end tag " + etag.getId());
                return false;
            }

        }
        return flag;
    }


    /**
     * Sends one prebuilt buffer without framing. On failure it disables the device and clears the
     * connected flag. With ackmode off it releases an ack permit itself after a successful send.
     */
    public synchronized boolean sendRaw(byte[] msg, boolean wait_for_ack) {

        boolean data_flag = false;

        data_flag = transmit(msg);

        if (data_flag == false) {
            Log.e("ZZ", "Arya false in send data");
            commStateMachine.deviceLayer.disable();
            comm_flag = false;
        } else {
            if (ackmode == false) {
                setACK(0);
                data_flag = true;
            } else
                data_flag = true;
        }

        return data_flag;
    }

    /**
     * Cuts the message into chunks of limit bytes and sends each one as a frame: start tag, ack
     * header, payload, end tag. All frames are built in the one reused ack_msg array and sent in
     * order. With a limit of 80, a 200-byte message goes out as 80, 80 and 40 bytes, and the last
     * chunk is padded with 40 'X' bytes. A zero-length message sends nothing and returns true.
     */
    private boolean send_data(AryaMessage msg) {

        boolean data_flag = false;
        Log.e(TAG, "Arya in send data");

        int limit = DEFAULT_BUFFER_SIZE - ackmsg.getSize() - stag.getSize() - etag.getSize();
        byte[] ack_msg = new byte[DEFAULT_BUFFER_SIZE];
        int packet_size = msg.getLen();

        int count = 0;

        while (count < msg.getLen() && packet_size > 0) {
            // Each frame gets a new sequence number; read_data checks replies only against the
            // latest one.
            ackmsg.updateId();     //packet sequence number
            ackmsg.setType(replyack.TYPE_PHONE); //type packet generated from phone
            Log.e(TAG, "update message id " + ackmsg.getId());

            /** pack the starttag **/
            byte[] stag_tag = stag.packbytes();
            System.arraycopy(stag_tag, 0, ack_msg, 0, stag_tag.length);
            int frameOffset = stag_tag.length;

            // The count field carries the message id, which is the same for every frame of one
            // message.
            ackmsg.setCount(msg.getId());
            byte[] arya_msg = ackmsg.packbytes();
            System.arraycopy(arya_msg, 0, ack_msg, frameOffset, arya_msg.length);
            frameOffset += arya_msg.length;
            Log.e(TAG, "ACK message length is " + arya_msg.length);

            // On the last or only chunk, the remaining bytes are copied and padded up to limit, so
            // the receiver always sees a payload of the same length.
            if (packet_size <= limit) {
                System.arraycopy(msg.getBdata(), count, ack_msg, frameOffset, packet_size);
                frameOffset += packet_size;
                for (int i = 0; i < limit - packet_size; i++) {
                    ack_msg[frameOffset] = pad_tag[0];
                    frameOffset++;
                }
                count += packet_size;
                byte[] etag_buf = etag.packbytes();
                System.arraycopy(etag_buf, 0, ack_msg, frameOffset, etag_buf.length);
                frameOffset += etag_buf.length;
            } else {
                //make the possible packet to be sent
                System.arraycopy(msg.getBdata(), count, ack_msg, frameOffset, limit);
                frameOffset += limit;
                count += limit;
                byte[] etag_buf = etag.packbytes();
                System.arraycopy(etag_buf, 0, ack_msg, frameOffset, etag_buf.length);
                frameOffset += etag_buf.length;
            }

            // remaining bytes still to be sent
            packet_size = msg.getLen() - count;

            data_flag = transmit(ack_msg);

            // A failed frame stops the rest of the message; the application hears of it through
            // recv_callback with null data.
            if (data_flag == false) {
                Log.e("ZZ", "Arya false in send data");
                app.recv_callback(ackmsg.TYPE_PHONE, null, 0);
                setACK(0);
                return data_flag;
            } else {
                // Without ack mode no reply is awaited, so each frame is reported to the
                // application as soon as it is written.
                if (ackmode == false) {
                    app.recv_callback(ackmsg.TYPE_PHONE, null, 0);
                    setACK(0);
                }

                Log.e("ZZ", "Arya transmit successful " + count + ":" + packet_size);
            }
        }
        Log.e("ZZ", "Arya true in send data remaining and send ");
        data_flag = true;
        return data_flag;
    }


    public boolean isConnected() {
        return comm_flag;
    }

    /**
     * Not synchronized, so a READ_MESSAGE can reach setACK while transmit holds this object's lock
     * inside wait_for_ack. It always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (msg == null) {
            Log.e(TAG, "error is handling message");
            return false;
        }

        Log.e(TAG, "handle message ");
        Log.e(TAG, "handle message " + msg.getTag());
        switch (msg.what) {
            case DeviceLayer.MESSAGE_STATE_CHANGE:
                // The cast means a state message must carry an Integer object.
                int devicestate = (int) msg.getObject();

                Log.e(TAG, "MESSAGE_STATE_CHANGE: " + devicestate);
                switch (devicestate) {
                    case DeviceLayer.STATE_CONNECTED:
                        Log.e("ZZ", "setting the connect flag to true,starting the receiver thread");
                        comm_flag = true;
                        applicationlayer.dispatchMessage(msg);

                        break;

                    case DeviceLayer.STATE_DISCONNECTED:
                        Log.e(TAG, "Device is disconnected");
                        comm_flag = false;
                        applicationlayer.dispatchMessage(msg);
                        break;
                    case DeviceLayer.STATE_ENABLED:
                        Log.e(TAG, "Device enabled");
                        applicationlayer.dispatchMessage(msg);
                        break;

                    // Restarts the read thread and treats the link as connected again; the
                    // application is told only if the restart fails.
                    case DeviceLayer.STATE_RECONNECT:
                        commStateMachine.deviceLayer.stopReadThread();
                        comm_flag = true;
                        if (commStateMachine.deviceLayer.startReadThread() == false) {
                            Log.e(TAG, "Error starting read thread,critical error");
                            comm_flag = false;
                            applicationlayer.dispatchMessage(msg);
                        }
                        break;

                    case DeviceLayer.STATE_CONNECTING:
                        applicationlayer.dispatchMessage(msg);
                        break;

                    case DeviceLayer.STATE_DISABLED:
                        Log.e(TAG, "device disabled");
                        this.setOn(false);
                        applicationlayer.dispatchMessage(msg);
                        break;

                    // This case sits inside the device-state switch, so a name is stored only when
                    // the state value equals MESSAGE_DEVICE_NAME.
                    case DeviceLayer.MESSAGE_DEVICE_NAME:
                        mConnectedDeviceName = msg.getString();
                        break;
                }

                break;

            case DeviceLayer.READ_MESSAGE:

                ackdata = (byte[]) msg.getObject();

                Log.e(TAG, "message read by the read thread");
                if (ackdata != null) {
                    // Bytes 100 and 101 are logged only when the array is longer than 101, which
                    // keeps both indexes in bounds.
                    Log.e(TAG, "ACK Data received is " + (new String(ackdata) + (ackdata.length > 101 ? ":" + ackdata[0] + ":" + ackdata[100] + ":" + ackdata[101] : "") + "::" + ackdata.length));
                    // Any read counts as the acknowledgement, whatever its content, and wakes
                    // wait_for_ack; the original message is then forwarded to the application.
                    setACK(0);
                    if (ackdata.length > 0 && (ackdata[0] == 'A' || ackdata[0] == 'C')) {
                        Log.e(TAG, "message is not an ack message");
                        Message msg1 = new Message();
                        msg1.setObject(ackdata);
                        msg1.setTag(DeviceLayer.BOT_MESSAGE);
                        applicationlayer.dispatchMessage(msg);
                    } else {
                        Log.e(TAG, "message is not an ack message");
                        Message msg1 = new Message();
                        msg1.setObject(ackdata);
                        msg1.setTag(DeviceLayer.BOT_MESSAGE);
                        applicationlayer.dispatchMessage(msg);
                    }

                } else
                    Log.e(TAG, "data received is null");
                Log.e(TAG, "received message ");
                break;
        }
        return false;
    }

    public byte[] getACKMessage() {
        return ackdata;
    }

    public void enable() {
        commStateMachine.fireEnable();
    }

    public boolean isScanning() {
        return commStateMachine.deviceLayer.isScanning();
    }

    /**
     * Does nothing, silently, when the device is off.
     */
    public void connect(String address) {
        if (isOn()) {
            Log.e(TAG, "Device is on connecting to " + address);
            commStateMachine.setDeviceAddress(address);
            commStateMachine.fireConnect();
        }
    }

    /**
     * Unlike enable, this first re-registers this object as the device callback.
     */
    public void startCommunication() {
        Log.e(TAG, "Starting communication..");
        commStateMachine.deviceLayer.setCallback(this);
        commStateMachine.fireEnable();
    }

    public void stopScan() {
        commStateMachine.endScan();
    }

    public void startScan() {
        commStateMachine.fireScan();
    }

    /**
     * Writes one buffer and then, unless ackmode is off or mictesting is on, blocks until setACK
     * signals an ack or ack_timeout_ms passes. It returns false without writing when the device is
     * off or not connected. data needs at least three bytes, because the first three are logged.
     */
    public synchronized boolean transmit(byte data[]) {
        boolean data_flag = false;
        boolean complete_flag = false;


        if (isOn() && isConnected()) {
            Log.e("ZZ", "Arya : IN TRANSMIT");
            Log.e("ZZ" + id, "sending the command: " + data[0] + ":" + data[1] + ":" + data[2]);

            if (mictesting == false) {
                // One permit before the write, whatever stale acks left, so an ack that comes
                // before wait_for_ack makes the second.
                timer_mutex.drainPermits();
                timer_mutex.release();
                data_flag = sendCommand(data);
            }
            else
                data_flag = true;

            if (data_flag) {
                Log.e("ZZ" + id, "waiting for data acknowledgement");
                complete_flag = mictesting == false ? wait_for_ack() : true;
                if (complete_flag == true) {
                    Log.e("ZZ" + id, "Arya : BT 299 ACK successful");
                    data_flag = true;
                } else {
                    Log.e("ZZ" + id, "Arya : BT 306 NACK or timeout");
                    data_flag = false;
                }
            }
        }

        return data_flag;
    }

    /**
     * The value goes into waitACK; the permit is released whatever the value is.
     */
    public void setACK(int ack_data) {

        this.waitACK = ack_data;
        if (timer_mutex != null) {
            // Releases while at most one permit is free, so an ack that comes before wait_for_ack
            // takes the first is kept; repeated acks never raise the count above two.
            if (timer_mutex.availablePermits() <= 1) {
                Log.e(TAG, "releasing mutex");
                timer_mutex.release();
            } else {
                Log.e(TAG, "not relasing mutex");
            }
        }
    }

    /**
     * -1 means there is no device layer.
     */
    public int getInputStreamAvailable() {
        return commStateMachine.deviceLayer != null ? commStateMachine.deviceLayer.getInputStreamAvailable() : -1;
    }

    public byte[] readBuffer(int packetSize) {
        return commStateMachine.deviceLayer != null ? commStateMachine.deviceLayer.readBuffer(packetSize) : null;
    }

    public InputStream getIns() {
        return commStateMachine.deviceLayer.getIns();
    }

    public OutputStream getOuts() {
        return commStateMachine.deviceLayer.getOuts();
    }


    /**
     * Handshake on a single-permit semaphore: the first acquire takes the free permit, and the
     * timed tryAcquire then succeeds only after setACK releases another, before or after it.
     */
    public boolean wait_for_ack() {
        boolean complete_flag = false;

        if (ackmode == false) {
            complete_flag = true;
        } else {
            try {
                timer_mutex.acquire();
                // After taking the free permit it pauses 100 ms, so every acknowledged frame costs
                // at least that long.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e("ZZ", "Sema lock fail");
                return complete_flag;
            }
            try {
                Log.e("ZZ", "Arya waiting for sema lock " + false);
                // Succeeds only once setACK has released another permit, before or during this
                // wait. With the default 10000 ms, a frame that gets no reply blocks for about
                // 10.1 s in total.
                complete_flag = timer_mutex.tryAcquire(ack_timeout_ms, TimeUnit.MILLISECONDS);
                Log.e("ZZ", "Arya succesfful sema lock " + complete_flag);
                // Both outcomes give a permit back; the next transmit drains and resets the count
                // either way.
                if (complete_flag == true) {
                    Log.e(TAG, "releasing timer");
                    timer_mutex.release();
                } else {
                    timer_mutex.release();
                }
            } catch (InterruptedException e) {
                Log.e("ZZ", "Arya interrupted tl 498" + e.getMessage());
            }
        }
        return complete_flag;
    }

    /**
     * Shuts down, asks the state machine to disable, then checks isOn every 100 ms. If the device
     * is still on at the hundredth check, after 99 sleeps or about 9.9 s, it disables the device
     * directly.
     */
    public void stop() {
        try {
            this.shutdown();
            commStateMachine.fireDisable();
            int count = 0;
            while (this.isOn()) {
                count++;
                if (count >= 100) {
                    commStateMachine.deviceLayer.disable();
                    return;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            Log.e(TAG, "error disabling comm" + e.getMessage());
        }
    }

    /**
     * null when there is no device layer.
     */
    public ArrayList<String> getList() {
        return commStateMachine.deviceLayer != null ? commStateMachine.deviceLayer.getDevices() : null;
    }

    public boolean isOn() {
        return commStateMachine.deviceLayer != null ? commStateMachine.deviceLayer.isOn() : false;
    }

    /**
     * Writes the device's enabled field directly, bypassing the state machine; handleMessage calls
     * this on STATE_DISABLED.
     */
    public void setOn(boolean flag) {
        Log.e(TAG, "setting enable flag" + flag);
        commStateMachine.deviceLayer.enabled = flag;
    }


    /**
     * Same write as sendCommand, but it also logs the payload decoded as text in the platform
     * charset. Success means the device reported writing every byte, and an exception gives false.
     */
    public synchronized boolean sendDataCommand(byte[] data) {
        boolean data_flag = false;

        try {
            if (this.isOn() == false || this.isConnected() == false)
                Log.e("ZZ", "socket is null");
            else {
                Log.e("errrr", "Sending Data :" + new String(data));
                int sent = commStateMachine.deviceLayer.write(data);
                Log.e(TAG, "complete writing data " + data.length);
                data_flag = sent == data.length;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return data_flag;
    }

    /**
     * Writes with no framing and no ack wait. transmit calls it while already holding this
     * object's lock, which the same thread may take again.
     */
    public synchronized boolean sendCommand(byte[] data) {
        boolean data_flag = false;

        try {

            if (this.isOn() == false || this.isConnected() == false)
                Log.e("ZZ", "socket is null");
            else {
                int sent = commStateMachine.deviceLayer.write(data);
                Log.e("ZZ", "complete writing data " + data.length);
                data_flag = sent == data.length;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return data_flag;
    }

}
