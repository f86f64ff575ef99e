/*
 * Finds a bonded Bluetooth device for a robot id and connects or disconnects its A2DP audio
 * profile, running as a started service. onCreate registers a receiver for a custom action.
 * onStartCommand reads the id and the operation flag from the intent extras, and serviceInit picks
 * the device, calls Bt_iadl.getIBluetoothA2dp and makes sure the receiver is registered. When that
 * action is broadcast, connectA2DP launches a ConnectBt task, which searches the bonded devices
 * again on a background thread and drives the profile through hidden methods reached by
 * reflection. done() undoes the registrations and stops the service after every task, after a
 * setup failure and in onDestroy.
 */
package com.rendato.connect2;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetooth;
import android.bluetooth.IBluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.rendato.arya.comm.utils.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class Connector extends Service {

    static final int ENABLE_BLUETOOTH = 1;
    private  static String TAG = "Connector";
    Context application;
    private String robotName;
    private String dname;
    private String PREFS = "bluetoothlauncher";



    private String LOG_TAG = "A2DP_Connect";
    /**
     * Bonded device chosen by serviceInit; connectA2DP only checks it, while ConnectBt looks up
     * its own device again from the id.
     */
    private BluetoothDevice device = null;
    /**
     * These flags record what done() must undo; each is set right after its registration and
     * cleared in done(), so a second done() call skips the unregister steps.
     */
    boolean serviceRegistered = false;
    boolean receiverRegistered = false;
    /**
     * Chooses connect (true) or disconnect (false) for the profile listener in ConnectBt; set from
     * the "operation" extra, defaulting to true when the extras lack it.
     */
    boolean operation =false;
    int w_id;
    @Override
    public void onDestroy() {
        done();
        super.onDestroy();
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the start mode for onStartCommand. It is START_NOT_STICKY when the device is found
     * and A2DP setup starts, or when id is null. It is START_REDELIVER_INTENT when the adapter is
     * off or no bonded device matches, and in that case done() has already asked the service to
     * stop.
     */
    public int serviceInit(String id){
        robotName = id;
        if(robotName!=null) {

            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            android.util.Log.e(TAG,"check BluetoothAdapter");

            // enable() only starts turning the adapter on and returns before it is on, so the
            // check below can still see it disabled right afterwards and take the disabled branch.
            if(bta != null && !bta.isEnabled()){
                android.util.Log.e("ZZ","enabling bluetooth");

                bta.enable();
            }
            if (bta != null && bta.isEnabled()) {
                android.util.Log.e(TAG,"getting devices "+robotName);

                Set<BluetoothDevice> devicesArray = bta.getBondedDevices();
                // Builds an address fragment from characters 5 to 8 of the id: "ABCDE1234" gives
                // "12:34", and the default "Mico-Black" gives "Bl:ac". Ids shorter than 9
                // characters make substring throw StringIndexOutOfBoundsException.
                String prefix = robotName.substring(5, 7) + ":" + robotName.substring(7, 9);
                Log.e("Device", "Address" + robotName + "  status=");
                for (BluetoothDevice curDevice : devicesArray) {
                    Log.e(TAG, "AAAAAAAA " + curDevice.getName() + "--------------" + curDevice.getAddress() + "-------------" + prefix);

                    // The first bonded device that matches wins. It is either one named "miko" in
                    // any case whose address contains the fragment, such as "AA:BB:CC:DD:12:34"
                    // for "12:34", or one whose name equals the whole id, ignoring case.
                    if ("miko".equalsIgnoreCase(curDevice.getName())&&curDevice.getAddress().contains(prefix)) {
                        device = curDevice;
                        break;
                    } else if (robotName.equalsIgnoreCase(curDevice.getName())) {
                        device = curDevice;
                        break;
                    }

                }

                if (device == null) {
                    done();
                    return Service.START_REDELIVER_INTENT;
                }
                android.util.Log.e(TAG,"starting with a2dp");

                Bt_iadl.getIBluetoothA2dp(application);
                // Marks the link as held so that done() will call Bt_iadl.doUnbindService.
                serviceRegistered = true;
                // onCreate has normally registered the receiver already; this guard re-registers
                // it only after done() has dropped it.
                if(!receiverRegistered)
                recevierRegister();
                return Service.START_NOT_STICKY;
            } else {
                android.util.Log.e(TAG,"bluetooth adapter is disabled");
                done();
                return Service.START_REDELIVER_INTENT;
            }
        }
        else{
            android.util.Log.e(TAG,"invalid device"+robotName);
            done();
            return Service.START_NOT_STICKY;

        }
    }






    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(TAG, "starting connector service");
        // When getExtras returns null, robotName keeps whatever value the field already had, and
        // the service is asked to stop before serviceInit runs.
        Bundle b = intent.getExtras();

        Log.e(TAG, "starting bluetooth service");
        if (b != null) {
            // Defaults to "Mico-Black" when the extras carry no "ID"; operation defaults to true,
            // meaning connect.
            robotName = b.getString("ID", "Mico-Black");
            operation = b.getBoolean("operation", true);
        }
        else {
            Toast.makeText(application, "Oops", Toast.LENGTH_LONG).show();
            done();
        }

        return serviceInit(robotName);
    }



    /**
     * Counts only STATE_ON as enabled, so the turning-on and turning-off states both give false.
     */
    private boolean isEnabled() {
        return BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * A device passes only when it is non-null and its address has the form that
     * BluetoothAdapter.checkBluetoothAddress accepts: uppercase hex pairs separated by colons.
     */
    private boolean isValidDevice(BluetoothDevice device) {
        return device != null &&
                BluetoothAdapter.checkBluetoothAddress(device.getAddress());
    }

    /**
     * Triggered by the custom broadcast. It starts a connection task only when Bt_iadl.ibta2 has
     * been filled, and it passes robotName rather than the stored device, so ConnectBt repeats the
     * device search.
     */
    public void connectA2DP()
    {
    	IBluetooth ibta2 = Bt_iadl.ibta2;
        // This check only affects logging; the decision to connect rests on ibta2 alone.
        if (ibta2 != null && isEnabled() &&
                isValidDevice(device)) {

            Log.e(TAG, "devices is a valid device");
        }

        Log.e(TAG, "received data");
        try {
            if (ibta2 != null) {
                Log.e(TAG, "connectin to device" + robotName);
                Log.e(TAG, "connectBluetoothA2dp");
                connectBluetoothA2dp(robotName);
            } else {
                Log.e(TAG, "disconnectin to device" + robotName);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs connectA2DP on every broadcast of the action registered below, ignoring the intent's
     * contents.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "receiving connection request");
            connectA2DP();
        }
    };
    /**
     * registerReceiver is called here without checking receiverRegistered, so callers such as
     * serviceInit guard the call themselves.
     */
    public void recevierRegister()
    {
        IntentFilter filter = new IntentFilter(
                "com.rendato.connect2.Connector.INTERFACE");
        registerReceiver(receiver, filter);
        receiverRegistered = true;

    }

    @Override
    public void onCreate() {
        // application must be set first, because onStartCommand, serviceInit and ConnectBt pass it
        // to Toast, Bt_iadl and the profile proxy.
        application = getApplication();
                recevierRegister();
        Log.e(TAG, "connector service registered");
    }

    /**
     * Returns at once; the connection attempt and the later done() both happen inside the task.
     */
    public void connectBluetoothA2dp(String serial_id) {
        Log.e(TAG, "before calling async task");
        new ConnectBt().execute(serial_id);
        Log.e(TAG, "after calling async task");
    }

    /**
     * Tears down in reverse order of setup: the receiver, then the Bt_iadl link, then stopSelf.
     * Any exception, such as one from unregistering a receiver the system no longer holds, is
     * logged and skips the remaining steps, including stopSelf.
     */
    private void done() {
        try
        {
            if(receiverRegistered)
            unregisterReceiver(receiver);
            receiverRegistered = false;
            if(serviceRegistered)
            Bt_iadl.doUnbindService(application);
            serviceRegistered = false;
            stopSelf();
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"Error not registered receiver");

        }
    }

    /**
     * Takes the id as its single parameter and returns whether a matching bonded device was found
     * and handed to connectUsingBluetoothA2dp.
     */
    private class ConnectBt extends AsyncTask<String, Void, Boolean> {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            done();
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Fetches the raw "bluetooth" binder from the hidden ServiceManager by reflection and
         * picks a path by whether that binder is null. When it is null, the public getProfileProxy
         * route is taken and the work happens later in the listener. Otherwise the binder is
         * wrapped as IBluetoothA2dp, connect is called directly and done() follows. Every
         * exception, reflection failures included, is printed and swallowed.
         */
        public void connectUsingBluetoothA2dp(final Context context, final BluetoothDevice deviceToConnect) {
            try {
                Class ServiceManager = Class.forName("android.os.ServiceManager");
                Method getService = ServiceManager.getDeclaredMethod("getService", String.class);
                IBinder bluetoothBinder = (IBinder) getService.invoke(null, "bluetooth");
                Class stub = Class.forName("android.bluetooth.IBluetooth");
                Class[] classes = stub.getDeclaredClasses();
                Class bluetoothStub = IBluetooth.Stub.class;
                Method bluetoothAsInterface = bluetoothStub.getDeclaredMethod("asInterface", IBinder.class);
                bluetoothAsInterface.setAccessible(true);
                IBluetooth iBluetooth = (IBluetooth)bluetoothAsInterface.invoke(null, bluetoothBinder);
                if(bluetoothBinder==null){
                    Log.e(TAG,"for devices above 4.2");
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {

                        @Override
                        public void onServiceDisconnected(int profile) {
                            Log.e(TAG,"onServiceDisconnected bluetooth device");
                        }

                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            Log.e(TAG,"connecting to bluetooth device "+profile+":"+ BluetoothProfile.A2DP);
                            // Only the A2DP profile is acted on. The proxy is cast to
                            // BluetoothA2dp, whose connect and disconnect are hidden, so they are
                            // looked up by name with getMethod.
                            if(profile==BluetoothProfile.A2DP)
                                try {
                                    BluetoothA2dp bluetoothA2dp = (BluetoothA2dp) proxy;
                                    // Reads the service's operation field from the start intent,
                                    // not the local of the same name in doInBackground.
                                    if (operation)
                                    {
                                        Log.e(TAG, "calling connect method of bluetooth devuce class");
                                        Class btClass = bluetoothA2dp.getClass();
                                        Method connectMethod = btClass.getMethod("connect", BluetoothDevice.class);
                                        connectMethod.invoke(bluetoothA2dp, deviceToConnect);
                                        final List<BluetoothDevice> btConnectedDevices = bluetoothA2dp.getConnectedDevices();
                                        Log.e(TAG,"connection state is "+bluetoothA2dp.getConnectionState(deviceToConnect)+":"+BluetoothA2dp.STATE_CONNECTED);

                                        // The loop checks the same target state on every pass.
                                        // A2DPstatus becomes STATE_CONNECTED only when at least
                                        // one device is listed and the target itself reports
                                        // connected; with an empty list it is left unchanged.
                                        for(int i=0;i<btConnectedDevices.size();i++)
                                        {   Log.e(TAG,"connected devices are "+i);

                                            if(bluetoothA2dp.getConnectionState(deviceToConnect) == BluetoothA2dp.STATE_CONNECTED)
                                                Bt_iadl.A2DPstatus= BluetoothA2dp.STATE_CONNECTED;
                                        }
                                    }else
                                    {   Log.e(TAG, "calling disconnect method of bluetooth devuce class");
                                        Class btClass = bluetoothA2dp.getClass();
                                        Method disconnectMethod = btClass.getMethod("disconnect", BluetoothDevice.class);
                                        disconnectMethod.invoke(bluetoothA2dp, deviceToConnect);
                                        final List<BluetoothDevice> btConnectedDevices = bluetoothA2dp.getConnectedDevices();
                                        Log.e(TAG,"connection state is "+bluetoothA2dp.getConnectionState(deviceToConnect)+":"+BluetoothA2dp.STATE_CONNECTED);

                                        if(bluetoothA2dp.getConnectionState(deviceToConnect) == BluetoothA2dp.STATE_DISCONNECTED)
                                            Bt_iadl.A2DPstatus = BluetoothA2dp.STATE_CONNECTED;
                                    }
                                    // The proxy is released after each operation, so every
                                    // connection attempt obtains a fresh one.
                                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dp);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                else Log.e(TAG,"no a2dp profile ");
                        }
                    }, BluetoothProfile.A2DP);
                } else {
                    Log.e(TAG, "for devices below 4.2");
                    // $Stub names the nested AIDL class; its static asInterface is made accessible
                    // and invoked with the raw binder to get a callable IBluetoothA2dp.
                    Class bluetoothA2DPStub = Class.forName("android.bluetooth.IBluetoothA2dp$Stub");
                    Class[] classes1 = bluetoothA2DPStub.getDeclaredClasses();
                    Method bluetoothA2DPAsInterface = bluetoothA2DPStub.getDeclaredMethod("asInterface", IBinder.class);
                    bluetoothA2DPAsInterface.setAccessible(true);
                    IBluetoothA2dp iBluetoothA2dp = (IBluetoothA2dp)bluetoothA2DPAsInterface.invoke(null, bluetoothBinder);
                    iBluetoothA2dp.connect(deviceToConnect, context.getAttributionSource());
                    done();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }



        @Override
        protected Boolean doInBackground(String... deviceIdRaw) {

            android.util.Log.e(TAG, "starting the device");
            // Same address fragment as in serviceInit: for "ABCDE1234", id is "12:34" and name is
            // "1234".
            String id = deviceIdRaw[0].substring(5, 7) + ":" + deviceIdRaw[0].substring(7, 9);
            Log.e("Device", "In Connect");
            String name = "" + deviceIdRaw[0].substring(5, 9);
            Boolean operation = false;
            Log.e("Device", "Address" + id + "  status=" + operation);
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();

            if (bta != null && bta.isEnabled()) {
                Set<BluetoothDevice> devicesArray = bta.getBondedDevices();
                BluetoothDevice device = null;
                // Same selection rule as in serviceInit, but with a local device, so the service's
                // field is not touched.
                for (BluetoothDevice curDevice : devicesArray) {

                    if ("miko".equalsIgnoreCase(curDevice.getName())&&curDevice.getAddress().contains(id)) {
                        device = curDevice;
                        break;
                    } else if (deviceIdRaw[0].equalsIgnoreCase(curDevice.getName())) {
                        Log.e("Device", "In Old");
                        device = curDevice;
                        break;
                    }
                    android.util.Log.e(TAG,"finding devices "+curDevice.getName()+":"+deviceIdRaw[0]);
                }
                android.util.Log.e(TAG,"found the device");

                if (device != null) {

                    android.util.Log.e(TAG,"connecting the device");
                    // Returns true as soon as the request is issued; the connection outcome
                    // arrives later, if at all, and is not reflected in this result.
                    connectUsingBluetoothA2dp(application, device);
                    return true;
                } else
                    return false;

            } else {
                android.util.Log.e(TAG, "Bluetooth " + bta + ":" + (bta == null || !bta.isEnabled()));
                return false;
            }
        }
    }
}
