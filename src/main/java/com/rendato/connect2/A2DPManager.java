/*
 * Connects the phone's A2DP audio link to a named robot and routes audio. init starts a Connector
 * service with an explicit intent carrying the robot name and a boolean "operation" flag, then
 * polls the static Bt_iadl.A2DPstatus once a second and reports the outcome through callback.
 * init_new instead finds the bonded device itself, invokes the A2DP proxy's connect method by
 * reflection and checks the connected-device list after fixed waits. routeDevice switches audio
 * between the Bluetooth A2DP path and the speakerphone with SCO, and config1 registers a receiver
 * that tracks ACL link events in a2dpstatus. application and callback must be set before these are
 * used.
 */
package com.rendato.connect2;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.support.annotation.Keep;

import com.rendato.arya.comm.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class A2DPManager {
    private static String TAG = "A2DPManager";
    IntentFilter intentFilter;
    static boolean receiver_registered = false;
    @Keep
    public Context application;

    @Keep
    public A2DPCallback callback;

    private AudioSystem _audioSystem = null;

    public A2DPManager() {
    }

    /**
     * Returns null instead of waiting when application is unset, unlike audioManager(Context).
     */
    public AudioManager audioManager() {
        if(application != null) {
            return  (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        } else {
            return null;
        }
    }

    /**
     * Prefers application.getApplicationContext() and falls back to application itself when that
     * is null; the result is null only when application is unset.
     */
    public Context getContext() {
        if(application != null){
            if(application.getApplicationContext() != null) {
                return application.getApplicationContext();
            }
            return application;
        }
        return null;
    }

    /**
     * With a null context this spins on the calling thread without sleeping until getContext
     * returns non-null, which happens only after application is assigned.
     */
    public AudioManager audioManager(Context context) {
        AudioManager am;
        if(context != null) {
            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } else {
            // wait until a context becomes available
            while(getContext() == null){}
            am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return am;
    }

    /**
     * Shared with the routing threads started by routeDevice; each routeDevice call overwrites it
     * before starting its thread.
     */
    AudioManager am;

    /**
     * The mode change runs on the caller's thread, while the speakerphone, A2DP and SCO changes
     * run on a new thread and may still be pending when this returns. true sends audio to the
     * Bluetooth A2DP device with SCO stopped; false turns the speakerphone on, turns A2DP off and
     * starts SCO.
     */
    public void routeDevice(boolean onDevice) {
        am = audioManager(application);
        am.setMode(AudioManager.MODE_NORMAL);
        if(onDevice) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    am.setSpeakerphoneOn(false);
                    Log.e(TAG, "a2dp status is "+ am.isBluetoothA2dpOn());
                    am.setBluetoothA2dpOn(true);
                    am.stopBluetoothSco();
                    Log.e("Bluetooth", "on Device");
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    am.setSpeakerphoneOn(true);
                    am.setBluetoothA2dpOn(false);
                    am.startBluetoothSco();
                    Log.d("Bluetooth", "on Phone");
                }
            }).start();
        }
    }

    public void onDestroy() {

    }

    public void onStart() {

    }


    public boolean a2dpstatus = false;
    /**
     * Reacts to ACL link events for any Bluetooth device, not just the robot, so a2dpstatus
     * reflects the last link change seen since registration.
     */
    private final BroadcastReceiver aclStatusReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.e(TAG,"ACTION_ACL_CONNECTED");
                a2dpstatus = true;
            }
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.e(TAG,"ACTION_ACL_DISCONNECTED");
                a2dpstatus = false;
            }

        }
    };
    /**
     * Registration is guarded by the instance field isReceiverRegistered, so repeated calls on the
     * same manager register the receiver only once, although the filter is rebuilt on every call.
     */
    public void config1(){
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        if(!isReceiverRegistered) {
            application.registerReceiver(aclStatusReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Set by init and sent to the Connector service as the "ID" extra by startService; init_new
     * does not change it.
     */
    String robotName = "";
    /**
     * Once set to true, later runs of the proxy callback's thread skip all their work; reset to
     * false at the start of every init_new.
     */
    boolean statusSent = false;
    public @Keep void init_new(String robotName, final boolean startWithConncetedDevice) {
        Log.e(TAG, "calling A2DP_CONNECT reco"+robotName );
        // Takes characters 5–6 and 7–8 of the name and joins them with a colon, so "ABCDE12F3"
        // gives "12:F3", which is then searched for inside bonded device addresses. Names shorter
        // than 9 characters throw StringIndexOutOfBoundsException here.
        final String robotNumber = robotName.substring(5, 7) +":"+robotName.substring(7,9);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        statusSent = false;
        // The listener is asynchronous: init_new returns at once and the outcome arrives later
        // through callback.connectStatus.
        adapter.getProfileProxy(application,  new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                Log.e("JORDAN", " bluetooth device disconnected");
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Android calls this on the main thread: the waits below run on a thread of their own.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(!statusSent) {
                            Method connect = null;
                            List<BluetoothDevice> a2dpsDevice;
                            BluetoothA2dp bluetoothA2dp = (BluetoothA2dp) proxy;
                            BluetoothDevice requiredDevice = null;
                            Log.e("Profile", "" + adapter.getProfileConnectionState(BluetoothProfile.A2DP));
                            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                            Boolean isConnected = false;
                            for (BluetoothDevice device : pairedDevices) {
                                // A device qualifies either by having the fixed name and an
                                // address containing robotNumber, or by matching the robot name
                                // exactly, ignoring case. The first bonded match wins.
                                if (("miko".equalsIgnoreCase(device.getName()) && device.getAddress().contains(robotNumber)) || robotName.equalsIgnoreCase(device.getName())) {
                                    requiredDevice = device;
                                    break;
                                }
                            }
                            // With no bonded match no connect attempt is made, and the failure is
                            // reported without setting statusSent.
                            if (requiredDevice == null) {
                                callback.connectStatus(false);
                                return;
                            }
                            Log.e("Jordan", "Device is" + requiredDevice.getName() + "   " + requiredDevice.getAddress());
                            try {
                                // Sleeps 5000 ms plus 100 ns on this thread before reading the
                                // profile state.
                                Thread.sleep(5000,100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // getProfileConnectionState reports the adapter-wide A2DP state, not
                            // this device's, so a CONNECTED result can belong to another device;
                            // the branches below therefore confirm the result by looking for
                            // requiredDevice in getConnectedDevices.
                            int state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                                Log.e("Jordan", "00000000000000000000");
                                try {
                                    // connect(BluetoothDevice) is looked up by reflection, so any of the
                                    // three caught exceptions ends this callback with a false status.
                                    connect = bluetoothA2dp.getClass().getMethod("connect", BluetoothDevice.class);
                                    // After the reflective connect, the thread waits another five
                                    // seconds and then reports success only if the robot is among
                                    // the connected devices; either outcome sets statusSent.
                                    connect.invoke(bluetoothA2dp, requiredDevice);
                                    try {
                                        Thread.sleep(5000,100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                                    a2dpsDevice = bluetoothA2dp.getConnectedDevices();
                                    Log.e("Jordan", "QWERTY" + state + "\nxx" + bluetoothA2dp.getConnectedDevices());
                                    if (a2dpsDevice.contains(requiredDevice)) {
                                        statusSent = true;
                                        callback.connectStatus(true);
                                        return;
                                    } else {
                                        callback.connectStatus(false);
                                        statusSent = true;
                                        return;
                                    }
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                    callback.connectStatus(false);
                                    return;
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                    callback.connectStatus(false);
                                    return;
                                } catch (NoSuchMethodException e) {
                                    Log.e(TAG, "ERRORRRRR");
                                    e.printStackTrace();
                                    callback.connectStatus(false);
                                    return;
                                }
                            } else if (state == BluetoothProfile.STATE_CONNECTING) {
                                Log.e(TAG, "Connecting State=");
                                // Polls without sleeping until the state leaves CONNECTING,
                                // keeping this thread busy for as long as the attempt lasts;
                                // whatever state follows falls through to the CONNECTED check
                                // below.
                                while (state == BluetoothProfile.STATE_CONNECTING) {
                                    state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                                }
                                Log.e(TAG, "Connected");
                                state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                            }
                            if (state == BluetoothProfile.STATE_CONNECTED) {
                                a2dpsDevice = bluetoothA2dp.getConnectedDevices();
                                Log.e("Jordan", "QWERTY" + state + "\nxx" + bluetoothA2dp.getConnectedDevices());
                                if (a2dpsDevice.contains(requiredDevice)) {
                                    Log.e(TAG, "Connected to correct bot");
                                    statusSent = true;
                                    callback.connectStatus(true);
                                    return;
                                } else {
                                    Log.e(TAG, "Connected to wrong bot");

                                    // Reflection failures here are only printed, and the code
                                    // still re-reads the connected devices, so the reported result
                                    // depends only on whether the robot appears in that list.
                                    try {
                                        connect = bluetoothA2dp.getClass().getMethod("connect", BluetoothDevice.class);
                                        connect.invoke(bluetoothA2dp, requiredDevice);
                                        try {
                                            Thread.sleep(5000,100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    }
                                    state = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
                                    a2dpsDevice = bluetoothA2dp.getConnectedDevices();
                                    Log.e("Jordan", "QWERTY" + state + "\nxx" + bluetoothA2dp.getConnectedDevices());
                                    if (a2dpsDevice.contains(requiredDevice)) {
                                        statusSent = true;
                                        callback.connectStatus(true);
                                        return;
                                    } else {
                                        callback.connectStatus(false);
                                        return;
                                    }
                                }
                            } else {
                                // Reached for DISCONNECTING, or when a CONNECTING wait ends in
                                // anything other than CONNECTED.
                                callback.connectStatus(false);
                                Log.e("JORDAN", "A2DP Disconnected");
                                return;
                            }
                        }
                    }
                }).start();
            }
        }, BluetoothProfile.A2DP);
    }

    /**
     * Guards config1 so the ACL receiver is registered at most once per manager instance.
     */
    boolean isReceiverRegistered = false;
    /**
     * Blocks the calling thread until the status is STATE_CONNECTED or the retry budget is spent.
     */
    public @Keep void init(String robotName, final boolean startWithConncetedDevice) {
        this.robotName = robotName;
        // Cleared before each start so that a leftover CONNECTED value from an earlier run cannot
        // end the wait at once. init itself only ever writes 0 here, so success depends on another
        // writer setting STATE_CONNECTED.
        Bt_iadl.A2DPstatus = 0;
        startService(application,startWithConncetedDevice);

        try {

            int WaitCounter = 10; // one retry per second until the budget runs out
            boolean status = true;
            while (true) {
                if (WaitCounter < 0) {
                    status = false;
                    break;
                }
                Log.e(TAG,"Waiting for status "+Bt_iadl.A2DPstatus +":"+this.robotName);
                // Tracing the budget: the counter goes 10, 9, … down to −1 over eleven failed
                // checks, each followed by a fresh startService and a one-second sleep. That makes
                // at most twelve service starts, counting the first, and about eleven seconds
                // before the failure callback.
                if (Bt_iadl.A2DPstatus != BluetoothProfile.STATE_CONNECTED) {
                    WaitCounter--;
                    Bt_iadl.A2DPstatus = 0;
                    startService(application,startWithConncetedDevice);
                } else if( Bt_iadl.A2DPstatus == BluetoothProfile.STATE_CONNECTED) {
                    break;
                }
                Thread.sleep(1000);
            }

            if (status == false) {
                Log.e(TAG,"Connect status is false");
                callback.connectStatus(false);
            } else if (startWithConncetedDevice) {
                // Only a connect is confirmed: a finished disconnect starts no robot handshake.
                Log.e(TAG,"Connect status is true");
                callback.connectStatus(true);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true whatever the lookup found. The service is started only when exactly one service
     * matches the Connector intent; it is then addressed explicitly by the resolved package and
     * class name, with the same "ID" and "operation" extras. Zero or several matches are only
     * logged.
     */
    public boolean startService(Context context,boolean value) {
        Log.e(TAG,"calling do startService");

        Intent intent = new Intent(context, Connector.class);
        intent.putExtra("ID",this.robotName);
        intent.putExtra("operation",value);
        Log.e(TAG,"getting intent do startService");
        List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(intent, 0x00000001);
        Log.e(TAG,"getting intent do startService 1 "+infos.size());
        if (infos.isEmpty()) {
            Log.e(TAG,"could not find any service");
        } else if (infos.size() > 1) {
            Log.e(TAG,"multiple services found");
        }else if (infos.size() == 1) {
            Log.e(TAG,"single services found");

            ResolveInfo info = infos.get(0);
            ServiceInfo serviceInfo = info.serviceInfo;
            try {
                Intent myIntent = new Intent(intent);
                myIntent.putExtra("ID",this.robotName);
                myIntent.putExtra("operation",value);
                ComponentName component = new ComponentName(serviceInfo.applicationInfo.packageName,
                        serviceInfo.name);
                myIntent.setComponent(component);
                context.startService(myIntent);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }else {
            Log.e(TAG,"invalid services found");
        }
        return true;
    }

    public void config() {
        routeDevice(true);
    }

}
