/*
 * Bridges a RobotCallback to a TransportLayer over Bluetooth and reports outcomes as
 * RobotConnectCallback codes: 0 on connection, 2 on failure or disconnection. onCreateView brings
 * the adapter up with timed retries, then scans and connects to a given address. sendData forwards
 * raw bytes, and handleMessage turns state changes and incoming data into callbacks.
 * getPairedDevicesList and changeName work directly on the default BluetoothAdapter, turning the
 * names and addresses of bonded devices into robot names.
 */
package comm.rendato.app_bluetooth.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.support.annotation.Keep;

import com.rendato.app_bluetooth.device.RobotCallback;
import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.handler.Message;

import java.util.ArrayList;
import java.util.Set;

public class ApplicationLayer implements CommHandler.Callback{
    static String TAG = "ApplicationLayer";

    /**
     * 1 selects the Bluetooth path in onCreateView; any other value makes it report code 0 without
     * touching the transport.
     */
    public  int bluetooth = 1;
    public TransportLayer instance;
    RobotCallback act;
    /**
     * getPairedDevicesList and changeName assign this before awaitEnabled reads it, so
     * awaitEnabled must only run after one of them has set it.
     */
    private BluetoothAdapter mBtAdapter;

    @Keep
    public ApplicationLayer(RobotCallback act){
        this.act = act;
        instance = new TransportLayer();
        instance.setApplicationHandler(this);
    }

    @Keep
    public int getBluetoothStatus(){
        return bluetooth;
    }

    @Keep
    public void shutDown(){
        if(instance!=null) {
            instance.shutdown();
        }
    }

    @Keep
    public void setBluetooth(int bluetooth) {
        this.bluetooth =  bluetooth;
    }

    public void resetACK(){
        instance.setACK(0);
    }
    @Keep
    public synchronized void sendData(byte [] data,boolean flag){

        if(!instance.sendRaw(data,flag)){
            act.RobotConnectCallback(2);
            Log.e(TAG,"Error in sending data ");
        }
        else{
            Log.e(TAG,"data sent successfully");
        }
    }

    @Keep
    public void onCreateView(String address){

        if(bluetooth == 1 ) {
            try {
                //Wait for bluetooth adapter to turn on for 10 seconds.
                // If not switched on then toggle the bluetooth off
                // and re-attempt enabling. If enabling fails for three consecutive attempts, report a disconnection
                int repeat = 0;
                int count = 0;
                Log.e(TAG, "In onCreate View");

                instance.startCommunication();
                // Each pass sleeps 1 s. On the tenth pass the adapter is toggled off, given 3 s
                // and enabled again, and count restarts. The third such cycle, about 39 s in, sets
                // count to -1 as a failure marker and leaves the loop.
                while (!instance.isOn()) {
                    count++;
                    Thread.sleep(1000);
                    Log.e(TAG, "waiting for bluetooth adapter to start...");
                    if (count == 10) {
                        repeat++;
                        Log.e(TAG, "Re-attempting to connect...");
                        instance.getDevice().toggleOffAdaptor();
                        Thread.sleep(3000);
                        instance.getDevice().enable();
                        count = 0;
                        if (repeat == 3) {
                            count = -1;
                            break;
                        }
                    }
                }
                // count is never negative otherwise, so -1 can only mean the retries ran out.
                if(count==-1){
                    act.RobotConnectCallback(2);
                    return;
                }

                Log.e(TAG, "Starting scan...");

                instance.startScan();
                Log.e(TAG, "completed enable");
                instance.connect(address);
            } catch (Exception e) {
                Log.e(TAG, "error in starting transport layer " + e.getMessage() );
                act.RobotConnectCallback(2);
            }
        }
        else{
            act.RobotConnectCallback(0);

        }
    }




    @Override
    public boolean handleMessage(Message msg) {

        if (msg == null) {
            Log.e(TAG, "error is handling message");
            return false;
        }

        Log.e(TAG, "handle message ");
        Log.e(TAG, "handle message " + msg.getTag());
        // An unrecognised what value, or a state other than connected or disconnected, is ignored.
        switch (msg.what) {
            case DeviceLayer.MESSAGE_STATE_CHANGE:
                int state = (int)msg.getObject();
                Log.e(TAG, "MESSAGE_STATE_CHANGE: " + state);
                switch (state) {
                    case DeviceLayer.STATE_CONNECTED:
                        act.RobotConnectCallback(0);
                        break;
                    case DeviceLayer.STATE_DISCONNECTED:
                        act.RobotConnectCallback(2);
                        break;
                }
                break;
            case DeviceLayer.READ_MESSAGE:
            // DeviceLayer.MESSAGE_DEVICE_NAME has the same value as BOT_MESSAGE, so those messages
            // also land here and are cast to byte[].
            case DeviceLayer.BOT_MESSAGE:
                byte[] data = (byte[])msg.getObject();
                act.RobotMessageCallback(data);
                break;

        }
        // Returning false makes CommHandler.dispatchMessage go on to run its own default
        // handleMessage after this one.
        return false;
    }



    /**
     * enable() only starts switching on, and an adapter that is off lists no bonded devices: wait
     * up to 10 seconds for it.
     */
    private void awaitEnabled() {
        // Returns without error if the adapter is still off after the last poll, and callers then
        // read whatever getBondedDevices gives.
        for (int i = 0; i < 100 && !mBtAdapter.isEnabled(); i++) {
            SystemClock.sleep(100);
        }
    }

    @Keep
    public void getPairedDevicesList() {
        Log.e(TAG,"Inside Find Robots");
        String newName,substrings,substringe;
        ArrayList<String> list = new ArrayList<String>();
        newName = new String();
        substringe = new String();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();


        if(!mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
            awaitEnabled();
        }
        Set<BluetoothDevice> bondDevices = mBtAdapter.getBondedDevices();
        Log.e("DevicePaired",""+bondDevices);

        // An empty bonded set still ends in GetRobotList, with an empty list.
        if(bondDevices.size()>0){
            for(BluetoothDevice foundBlueDev : bondDevices) {
                Log.e("Device",""+foundBlueDev);
                // A device named miko in any case is renamed from its address. For
                // 00:11:22:33:AB:CD (length 17), characters 12-13 give AB and characters 15-16
                // give CD, so the entry becomes Miko_ABCD. Addresses of six characters or fewer
                // are skipped.
                if (foundBlueDev.getName().equalsIgnoreCase("miko")){
                        Log.e("DEVICE","New Bot");
                        if(foundBlueDev.getAddress().length()>6) {
                            substrings = foundBlueDev.getAddress().substring(foundBlueDev.getAddress().length() - 5, foundBlueDev.getAddress().length() - 3);
                            Log.e("DEVICEADDRESS", "" + substrings);
                            String s = foundBlueDev.getName();
                            s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
                            s = s.concat("_").concat(substrings);
                            substringe = foundBlueDev.getAddress().substring(foundBlueDev.getAddress().length() - 2, foundBlueDev.getAddress().length());
                            Log.e("DEVICEADDRESS", "" + substringe);
                            newName = s.concat(substringe);
                            Log.e("DEVICENAME", "" + newName);
                            list.add(newName);
                        }
                }

                else if (foundBlueDev.getName().contains("Miko")){
                    Log.e("DEVICE","Old Bot");
                    newName = foundBlueDev.getName();
                    Log.e("DEVICENAME",""+newName);
                    list.add(newName);
                }
            }
        }
        else
            Log.e(TAG,"no devices found");

        act.GetRobotList(list);
    }
    public String changeName(String GivenName){
        ArrayList<String> list = new ArrayList<>();
        String newName,unique,plainAddress;
        newName = new String();
        plainAddress = new String();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBtAdapter.isEnabled()){
            mBtAdapter.enable();
            awaitEnabled();
        }
        Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();
        Log.e("DevicePaired",""+bondedDevices);
        // GivenName must be at least 9 characters long or substring throws. For Miko_ABCD the
        // search key is ABCD, which is matched against addresses with the colons removed.
        unique = GivenName.substring(5,9);
        unique = unique+"";
        if(bondedDevices.size()>0){
            // The first device whose name equals GivenName, or whose address contains the key,
            // decides the result; later devices are not examined.
            for(BluetoothDevice foundBlueDev : bondedDevices){
                if(GivenName.equals(foundBlueDev.getName())) {
                    return GivenName;
                }


                plainAddress = foundBlueDev.getAddress().replaceAll(":","" );
                if (plainAddress.contains(unique)){
                        // For a 12-character address with the colons removed, this keeps the last
                        // five hex digits, and highByte is the first two of them.
                        String macTail = plainAddress.substring(7);
       /// Checking greater than or less than 0x8F in high bytes
                        int highByte = (Integer.parseInt(macTail.substring(0,2), 16));
                        if(highByte >= 0x8F){
               ///// Subtracting 0x8C17 and prefixing the result with Miko_
                            String offsetHex = "8C17";
                            int offset = (Integer.parseInt(offsetHex,16));
                            int macValue = (Integer.parseInt(macTail, 16));
                            // With the tail 90000, the high part 0x90 passes the test. 0x90000 -
                            // 0x8C17 = 0x873E9, which gives hex 873e9. Dropping the first digit
                            // and uppercasing yields Miko_73E9.
                            macTail = Integer.toHexString(macValue-offset);
                            macTail = macTail.substring(1);
                            macTail = macTail.toUpperCase();
                            newName = "Miko_"+macTail;
                            return newName;
                        }
                        // The address matched but its high part is below 0x8F, so the given name
                        // stands.
                        return GivenName;

                }
            }
        }

        return GivenName;
    }


}
