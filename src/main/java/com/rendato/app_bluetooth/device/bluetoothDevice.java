package com.rendato.app_bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.CommHandler;
import comm.rendato.app_bluetooth.comm.DeviceLayer;
import comm.rendato.app_bluetooth.comm.TransportLayer;
import comm.rendato.app_bluetooth.comm.handler.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Shutdown sequence:
 *  <pre>
 * <terminating the rx thread>
 *               |
 * <close the socket>
 *               |
 * <Disable the BA>
 * </pre>
 *
 * Algo for connection is
 * <pre>
 *
 * <Check if BA is enabled>
 *      if enabled - disable the Bluetooth adapter
 * <Enable the Bluetooth adapter>
 *
 *
 * <Find any of the paired device with the device name in the box>
 *         if found
 *             Connect allowed
 *         else
 *             Connect not allowed
 *
 *
 * <connect to the device>
 *    if connected
 *         Connect allowed
 *    else
 *         Dont get into connect mode and dont do the start the communication with device
 *
 * </pre>
 *
 * State values: 0 connected, 1 none, 2 disconnected, 3 enabled,
 * 4 scan stopped, 5 scanning, 6 reconnect, 8 connecting.
 */
public class bluetoothDevice extends DeviceLayer implements CommHandler.Callback {

    public static String TAG = "BluetoothLibraryX";

    private BluetoothAdapter BA = null;
    private ConnectThread mConnectThread = null;
    private BluetoothDevice device = null;
    private BluetoothSocket mSocket = null;
    private RXThread_BLE mrxthread = null;
    InputStream  ins  = null;
    OutputStream outputStream = null;
    boolean adapterResetFlag = false;

    private Set<BluetoothDevice> pairedDevices = null;
    /**
     * This is the standard Serial Port Profile UUID for RFCOMM.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private int mState;
    public String device_name = null;

    /**
     * This is static, so every instance shares one retry budget. It is reset after a successful
     * connect and by scanDevices().
     */
    static int retryCount = 0;
    public int mode =  0;
    //Scan flag
    boolean scanflag = false;

    private CommHandler mHandler = new CommHandler(this);

    public CommHandler getHandler() {
        return mHandler;
    }

    public bluetoothDevice(Object context) {
        super(context);
    }

    /**
     * To return the bluetooth socket
     * @return the current socket, or null
     */
    public BluetoothSocket getBluetoothSocket(){
        return this.mSocket;
    }

    @Override
    public byte[] readBuffer(int count) {
        // The count argument is not used. One read can return fewer bytes than the buffer holds,
        // so the result is trimmed to the number of bytes read. End of stream (-1) or any other
        // failure gives null.
        byte[] ba  = new byte[TransportLayer.DEFAULT_BUFFER_SIZE + 3];
        byte[] ret = null;

        try {
                ins = getIns();
                int readcount = ins.read(ba);
                ret = new byte[readcount];
                System.arraycopy(ba, 0, ret, 0, ret.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public InputStream getIns(){
        try {
                // The stream is fetched once and cached. With no socket, the exception is caught
                // and null is returned.
                if(ins == null){
                    ins = getBluetoothSocket().getInputStream();
                }
        }catch (Exception e){
            e.printStackTrace();
        }
        return ins;
    }

    @Override
    public OutputStream getOuts(){
        try {
                if(outputStream == null){
                    outputStream =  getBluetoothSocket().getOutputStream();
                }
        }catch (Exception e){
            e.printStackTrace();
        }
        return outputStream;
    }


    @Override
    public int getInputStreamAvailable() {
        int iAvailable = 0;
        try {
            ins = getIns();
            iAvailable = ins.available();

        }catch (Exception e){
            e.printStackTrace();
        }
        return  iAvailable;

    }



    public void closeSocket(){
        if(mSocket != null){
            Log.e(TAG, "Bluetooth socket closed");
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
    }


    /**
     * Kill a thread by calling cancel then doing a join
     * Close the socket
     * Disable the adaptor
     */
    public synchronized void stopThreadsSocketBA(){
        Log.e(TAG, "Stopping threads, closing socket and disabling BA");
        try {
                //stop the read thread
                if (mrxthread != null) {
                    Log.e(TAG, "Destroying rx thread...");
                    mrxthread.cancel();
                    // This join has no timeout, so shutdown waits for the rx thread to finish
                    // before the socket is closed.
                    mrxthread.join();
                    mrxthread = null;
                }

                if (mConnectThread != null) {
                    Log.e(TAG, "Destroying connect thread...");
                    mConnectThread.cancel();
                    mConnectThread = null;
                }

                closeSocket();
        }catch (Exception e){
            Log.e(TAG, "error in shutdown");
        }
        // Both this call and toggleOffAdaptor() dispatch state 1, so listeners see it twice.
        setState(STATE_NONE);
        toggleOffAdaptor();
    }



    @Override
    public void disable()
    {
        toggleOffAdaptor();
    }

    @Override
    public void toggleOffAdaptor()
    {
        if(BA != null){
            BA.disable();
        }
        setState(STATE_NONE);
    }



    public void setEnabled(boolean state){
        enabled = state;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void setConnected(boolean state) {
        connected = state;
    }

    @Override
    public boolean isConnected(){
        return connected;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case READ_MESSAGE: callback.handleMessage(msg); break;
            // state change
            case MESSAGE_STATE_CHANGE:
                    int state = (int)msg.getObject();
            Log.e(TAG, "MESSAGE_STATE_CHANGE: " + state);
            switch (state) {
                // Only states 0 to 6 reach the callback; any other value, such as 8 (connecting),
                // is logged and dropped. Message type 2 is passed on unchanged, other types are
                // ignored, and true is always returned.
                case STATE_CONNECTED: setConnected(true);callback.handleMessage(msg);break;
                case STATE_NONE: setEnabled(false);Log.e(TAG, "State is NONE");callback.handleMessage(msg);break;
                case STATE_DISCONNECTED: setConnected(false);callback.handleMessage(msg);break;
                case STATE_ENABLED: setEnabled(true);callback.handleMessage(msg);break;
                case STOP_SCAN: setScanFlag(false);callback.handleMessage(msg);break;
                case STATE_SCANNING: setScanFlag(true);callback.handleMessage(msg);break;
                // State 6 starts a reconnect attempt before the callback hears of it.
                case STATE_RECONNECT: reConnect();Log.e(TAG, "State is STATE_RECONNECT");callback.handleMessage(msg);break;
            }
        }
        return true;
    }

    @Override
    public void setMode(int value){
        mode = value ;
    }

    @Override
    public int getMode(){
        return mode;
    }
    /**
     * Start the read thread to begin managing a Bluetooth connection
     * @param mmSocket The BluetoothSocket on which the connection was made
     */
    public  synchronized void connected(BluetoothSocket mmSocket) {
        Log.e(TAG,"entering connected");
        //if the read thread is there, just destroy the old one
        stopReadThread();
        Log.e(TAG,"waiting for threads to exit connected");

        if(!startReadThread()) {
            Log.e(TAG, "Error in starting the read thread");
            setState(STATE_DISCONNECTED);
            reConnect();
        }
        else {
            Log.e("ZZ", "start RXThread_BLE thread");
            setState(STATE_CONNECTED);
            Log.e("ZZ", "start STATE_CONNECTED");
        }
    }


    @Override
    public ArrayList<String> getDevices() {
        // This needs BA to be set, so call it only after init() has run.
        pairedDevices = BA.getBondedDevices();
        ArrayList<String> list = new ArrayList<>();
        for (BluetoothDevice bt : pairedDevices) {
            list.add(bt.getName());
            Log.e("GG", "paired device name  " + bt.getName());
        }
        return list;
    }


    /**
     * Update the current connection state and dispatch it to the handler.
     */
    private synchronized void setState(int state) {
        // Tag 1 with the state as its object is the shape that handleMessage reads under case 1.
        Log.e(TAG, "setState() " +  mState + " -> " + state);
        mState = state;
        Message msg = new Message();
        msg.setTag(MESSAGE_STATE_CHANGE);
        msg.setObject(state);
        mHandler.dispatchMessage(msg);
    }


    @Override
    public boolean isOn() {
        boolean bResult = false;

        if(BA != null) {
            if (BA.isEnabled()) {
                Log.e("ZZ", "enabled : setting connected");
                bResult = true;
            } else {
                Log.e("ZZ", "disabled : setting disconnected");
            }
        }else{
            // A missing adapter triggers the full shutdown path, and false is returned.
            stopThreadsSocketBA();
        }
        return bResult;
    }


    @Override
    public void unpairDevice(){
           try
        {
            if(BA == null)
            {
                BA = BluetoothAdapter.getDefaultAdapter();
            }
            if(BA != null)
            {
                for(BluetoothDevice device : BA.getBondedDevices())
                {
                    Log.d("unpairDevice()", "Start Un-Pairing...");
                    // removeBond is not public API, so it is called by reflection. Every bonded
                    // device is unpaired, not only the target.
                    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                    Log.d("unpairDevice()", "Un-Pairing finished.");
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     *  Full reset of the Bluetooth adapter:
     *  if the adapter is enabled, stop threads and disable it, wait, then enable it and wait.
     *
     * @return false if there is no adapter or if interrupted while waiting
     */
    public boolean init()
    {

        // This blocks the calling thread for at least 3 seconds, or 6 when the adapter was already
        // on.
        boolean bInitResult = true;
        if(BA == null)
        {
            BA = BluetoothAdapter.getDefaultAdapter();
            Log.e(TAG, "Initializing bluetooth adapter...");
        }
        // A phone without Bluetooth has no adapter to enable.
        if (BA == null) {
            return false;
        }
        if (BA != null  &&  BA.isEnabled()) {
            Log.e(TAG,"bluetooth is enabled ");
            stopThreadsSocketBA();
            adapterResetFlag = true;
        }
        else
        {
            Log.e(TAG,"Enabling bluetooth adapter...");
        }
        try{
                //if bluetooth is resetted, wait for three seconds
                if(adapterResetFlag) {
                    // After a reset, wait before enabling again. enable() only starts the
                    // switch-on, so the second sleep gives the adapter time to come up before the
                    // bonded list is read.
                    Thread.sleep(3000);
                    adapterResetFlag = false;
                }
                BA.enable();
                Log.e(TAG,"BA Enabled!");
                //Sleep for BA to be enabled
                Thread.sleep(3000);
                getDevices();
        }catch(InterruptedException e){
            e.printStackTrace();
            bInitResult = false;
        }
        return bInitResult;
    }

    /**
     * Initialize the adapter and report the enabled state
     * @return result of init()
     */
    @Override
    public boolean enable() {
        Log.e(TAG, "Enabling file device ");
        boolean bResult = init();
        Log.e(TAG, "done enabling the device " + bResult);
        if(bResult){
            this.setState(STATE_ENABLED);
            Log.e(TAG, "calling callback message");
        }
        else
        {
            Log.e(TAG, "Init status false, calling stopThreadsSocketBA");
            stopThreadsSocketBA();
        }
        return bResult;
    }

    @Override
    public void reConnect() {

        // Each attempt runs enable(), which resets the adapter and sleeps 3 to 6 seconds. After 3
        // attempts the state goes to 2 and the counter restarts at 0, so a later call begins a
        // fresh round.
        if(retryCount < 3) {
            if(enable()) {
                connect(this.device_name);
            }
            retryCount++;
        }
        else
        {
            setState(STATE_DISCONNECTED);
            retryCount = 0;
        }
    }


    /**
     * Write the message to the socket's output stream
     * @param transmitMessage bytes to send
     * @return true if the bytes were written
     */
    public boolean  writeRXCharacteristic(byte[] transmitMessage) {

        try {
            // With no socket the bytes are not sent; a reconnect is started instead.
            if(this.mSocket == null) {
                Log.e(TAG, "socket is null ");
                reConnect();
            }
            else{
                if(outputStream == null){
                    outputStream =  mSocket.getOutputStream();
                }
                Log.e("ZZ", "checking the input stream");
                Log.e("ZZ", "completed checking input stream,writing the value");
                Log.e("TIME", "writing data" + System.currentTimeMillis());
                outputStream.write(transmitMessage);
                outputStream.flush();
                Log.e("TIME", "completed writing data" + System.currentTimeMillis());
                Log.e(TAG, "write TXchar - status=");
                return true;
            }
        }catch (Exception e){
            Log.e(TAG, "error in writing data");
            // Write failures are reported as state 2 and a false return; nothing is thrown to the
            // caller.
            setState(STATE_DISCONNECTED);
        }
        return false;
    }


    /**
     * Cancel discovery and move into the stop-scan state
     */
    @Override
    public void stopScan() {
        Log.e(TAG,"entered --stopScan");
        if(BA != null){
            BA.cancelDiscovery();
        }
        setState(STOP_SCAN);
        Log.e(TAG,"completed --stopScan");
    }


    @Override
    public boolean isScanning(){
        return scanflag;
    }

    public void setScanFlag(boolean state){
        scanflag = state;
    }


    @Override
    public void scanDevices() {
        retryCount = 0;
    }

    @Override
    public int write(byte[] bBytes) {
        int iSentLength = -1;
        try {
            // The return value is -1 unless the adapter is on, the link is flagged connected, the
            // data is non-null and writeRXCharacteristic wrote it. Then it is the full length
            // passed in, because writeRXCharacteristic reports no count.
            if (isOn()  && isConnected() && bBytes != null) {
                Log.d(TAG, "start writing data ");
                long start = System.currentTimeMillis();
                boolean written = writeRXCharacteristic(bBytes);
                long end = System.currentTimeMillis();
                Log.d(TAG, "time taken to write data is " + (end - start));
                iSentLength = written ? bBytes.length : -1;
            }else{
                Log.e(TAG, "the devices is not ON or connected");
            }
        }catch(Exception e){
            Log.e(TAG, "Exception in writing data " + e.getMessage());
        }
        return iSentLength;
    }

    @Override
    public byte[] read(int count) {
        //TODO need to implement
        return null;
    }

    /**
     * call this to start the read thread
     *
     * @return
     * boolean  -> True -> started the thread
     *          -> False->Error in starting the thread
     */
    @Override
    public boolean startReadThread()
    {
            boolean bRet = true;
            mrxthread = new RXThread_BLE(this);
            if(mrxthread != null)
            {
                Log.e(TAG, "starting the read thread");
                mrxthread.start();
            }
            else{
                Log.e(TAG, "error in starting the read thread");
                bRet = false;
            }
            return bRet;
    }


    // stop the thread
    @Override
    public void stopReadThread()
    {
        if(mrxthread != null)
        {
            try {

                Log.e(TAG, "stopping stopReadThread thread ");
                mrxthread.cancel();
                // The wait is capped at 2 seconds, after which the reference is dropped even if
                // the thread is still running.
                mrxthread.join(2 * 1000);
                mrxthread = null;
                Log.e(TAG, "completed stopping stopReadThread thread ");
            }catch (Exception e){
                Log.e(TAG, "stopping stopReadThread thread " + e.getMessage());
            }
        }
    }


    /**
     *  Connects the socket on a background thread,
     *  since connecting blocks.
     *  */
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {

            try {
                // Get a BluetoothSocket to connect with the given BluetoothDevice
                BluetoothSocket tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
                Log.e("ZZ", "Created socket");
                mmSocket = tmp;
                // The streams are dropped so that getIns() and getOuts() fetch them again from the
                // new socket instead of reusing ones from an earlier socket.
                outputStream = null;
                ins = null;

            } catch (Exception e) {
                Log.e("ZZ", "Socket Type: create() failed" + e.getMessage());
                mmSocket = null;
            }

        }

        @Override
        public void run() {
            Log.e("ZZ", "running connect thread");
            if(mmSocket == null) {
                reConnect();
            }
            else{
                Log.e("ZZ", "Attempting to connect socket...");
                try {

                    Thread.sleep(500);
                    // The socket is connected only if it is not already connected; connect()
                    // blocks until it succeeds or throws.
                    if(!mmSocket.isConnected()) {
                        mmSocket.connect();
                    }
                    Log.e("ZZ", "Socket created successfully");
                } catch (Exception e)
                {
                    // A failed connect goes through connectionFailed() into reConnect(), so
                    // failures loop back here until the retry limit is reached.
                    Log.e(TAG,"Couldn't establish Bluetooth connection!");
                    mmSocket = null;
                    connectionFailed();
                    return;
                }
                Log.e("ZZ", "completed connect thread");
                // The order matters here: publish the socket first, then leave scan mode (state
                // 4), then start the read thread (state 0). The retry budget is cleared only once
                // all of that has run.
                mSocket = mmSocket;
                stopScan();
                connected(mSocket);
                retryCount = 0;
            }

        }

        /* Closes the socket and clears the outer socket reference */
        public void cancel() {
            // closeSocket closes this thread's socket, connected or still connecting, and clears
            // the outer reference.
            mSocket = mmSocket;
            if(mSocket != null){
                closeSocket();
            }
        }
    }

    /**
     * This method is responsible for stopping the current connect thread
     * and all the existing read thread
     */
    @Override
    public void stopConnectThread(){
        Log.e(TAG, "stopping connect thread");
        try {
            // Cancel the connect thread
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread.join(2 * 1000);
                mConnectThread = null;
            }
            //Stop the existing threads
            stopReadThread();
            setState(STATE_DISCONNECTED);
        }catch (Exception e){
            Log.e(TAG, "stopping connect thread " + e.getMessage());
        }
    }

    /**
     *  Connection lost due to some other reason
     */
    private void connectionLost() {
        Log.e("ZZ", "connection lost");
        reConnect();
    }

    /**
     * Indicate that the connection attempt failed and retry.
     */
    private void connectionFailed() {
        Log.e("ZZ", "connection failed");
        reConnect();
    }



    @Override
    public boolean startConnectThread(String device_name){
        boolean bRet = true;
        if(this.isOn()) {
            Log.e("GG", "create mConnectThread");
            // The thread connects to this.device, the device chosen by connect(); the name
            // argument is not used.
            mConnectThread = new ConnectThread(this.device);
            mConnectThread.start();
            Log.e("GG", "start mConnectThread");
            // State 8 is set after the thread has started, so a quick failure can report its own
            // state before this one.
            setState (STATE_CONNECTING);
            Log.e("GG", "start STATE_CONNECTING");
        }
        else {
            // With the adapter off, threads are stopped and state 2 (disconnected) is reported.
            stopConnectThread();
            Log.e("GG", "error in starting thread " + "STATE_CONNECTING");
            bRet = false;
        }
        return bRet;
    }


    /**
     * Find the paired device matching the given name and start the connect thread.
     * @param device_name name of the device to connect to
     *
     * @return True if connection has been initiated successfully. False otherwise.
     */
    @Override
    public boolean connect(String device_name) {

        this.device_name = device_name;
        // The address fragment comes from characters 5 to 8 of the name, so a name such as
        // "XXXXX12AB" gives "12:AB". Names shorter than 9 characters have none and can match
        // only by name.
        String device_address = device_name.length() < 9 ? null : device_name.substring(5, 7) + ":" + device_name.substring(7, 9);
        String wifi_address = device_address == null ? "" : "" + device_name.substring(5, 9);

        Log.e("Device", ""+device_address);
        Log.e(TAG,"Attempting to connect...");
        pairedDevices = BA.getBondedDevices();
        //TODO check if its possible to remove this
        Boolean running = Boolean.valueOf(false);

        if (this.device_name.regionMatches(true, 5, "d", 0, 1)) {
            running = Boolean.valueOf(false);
        } else if (this.device_name.regionMatches(true, 5, "k", 0, 1)) {
            running = Boolean.valueOf(false);
        }else{
            running = Boolean.valueOf(false);
        }

        // A device found by an earlier connect must not stand in for this name.
        this.device = null;
        if(pairedDevices != null) {
            for (BluetoothDevice bt : pairedDevices) {

                Log.e(TAG, "present devices is " + bt.getName() + ":" + device_name);
                Log.e("Device", ""+bt.getAddress()+"---"+bt.getName());

                if(device_address != null && bt.getAddress().contains(device_address)) {
                    Log.e("Device", "Address Found");
                }

                if(bt.getName().contains("MIKO")) {
                    Log.e("Device", "Name Found");
                }

                // A device named "miko" in any case whose address contains that fragment is
                // accepted, as is an exact name match in any case. The first bonded device that
                // satisfies either test wins.
                if (bt.getName().equalsIgnoreCase("miko") && device_address != null && bt.getAddress().contains(device_address)) {
                    this.device = bt;
                    break;
                }
                if (bt.getName().equalsIgnoreCase(this.device_name)) {
                    this.device = bt;
                    break;
                }
            }
            // No matching bonded device means state 2 and no connect thread.
            if(this.device == null) {
                Log.e(TAG, "Device is null!");
                setState(STATE_DISCONNECTED);
                return false;
            }
            else {
                Log.e("GG", "connecting to device name  " + this.device.getName());
                return startConnectThread(this.device.getName());
            }
        }
        else{
            Log.e(TAG, "Cannot find device");
            setState(STATE_DISCONNECTED);
            return false;
        }
    }

    /**
     * Return the current connection state.
     */
    public int getState() {
        // The read is synchronized so it sees the value written under setState's lock.
        synchronized (this) {
                return mState;
        }
    }
}
