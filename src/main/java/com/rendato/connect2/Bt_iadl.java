/*
 * Binds to a service exposing the IBluetooth interface and keeps the binding in static state
 * shared across the process. getIBluetoothA2dp stores the context and calls doBind1, which
 * resolves the single system-app service for the IBluetooth action and binds it with mConnection.
 * When the binding connects, mConnection stores the proxy in ibta2 and broadcasts the INTERFACE
 * action through the stored context. A2DPstatus is a separate static status value that
 * A2DPManager.init reads and resets. unBind and doUnbindService release the binding.
 */
package com.rendato.connect2;

import android.bluetooth.IBluetooth;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.rendato.arya.comm.utils.Log;

import java.util.List;

public class Bt_iadl {
    private static String TAG = "Bt_iadl";
    static IBluetooth ibta2 = null;
    public static int A2DPstatus = 0;
    public static String NameFilter = "com.rendato.connect2.Connector.NAME";
    public final static String filter_1_string = "com.rendato.connect2.Connector.INTERFACE";
    public static boolean m2IsBound = false;

    static String address;
    static Context appContext;
    /**
     * sendIntent needs appContext, which only getIBluetoothA2dp sets, so the binding must be
     * started through getIBluetoothA2dp or after it has run.
     */
    public static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            Log.e(TAG, "Proxy object connected");
            m2IsBound = true;
            ibta2 = IBluetooth.Stub.asInterface(service);
            Log.e(TAG, "Starting the intent");
            sendIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            Log.e(TAG, "service is onServiceDisconnected");
            m2IsBound = false;
            ibta2 = null;
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE to the only service matching the IBluetooth action, whatever
     * package it comes from. Zero or several matches are only logged, and the method returns true
     * in every case, including a failed bind.
     */
    static boolean doBind(Context context) {
        Log.e(TAG,"calling do bind" );
        Intent intent = new Intent(IBluetooth.class.getName());

        Log.e(TAG,"getting intent do bind");
        List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(intent, 0x00000001);
        Log.e(TAG,"getting intent do bind 1 "+infos.size());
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
                ComponentName component = new ComponentName(serviceInfo.applicationInfo.packageName,
                        serviceInfo.name);
                myIntent.setComponent(component);
                context.bindService(myIntent, mConnection, Context.BIND_AUTO_CREATE);
                Log.e(TAG,"single bindService found");
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }else {
            Log.e(TAG,"invalid services found");
        }
        return true;
    }


    /**
     * Only services from apps flagged FLAG_SYSTEM count. If none match it returns null, if one
     * matches it returns that component, and a second match throws IllegalStateException naming
     * both.
     */
    public static ComponentName resolveSystemService(Intent service, PackageManager pm, int flags) {
        List<ResolveInfo> query = pm.queryIntentServices(service, flags);
        if (query != null) {
            final int count = query.size();
            ComponentName found = null;

            for (int i = 0; i < count; i++) {
                ResolveInfo resolve = query.get(i);
                ServiceInfo serviceInfo = resolve.serviceInfo;
                if ((serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    continue;
                }

                ComponentName componentName = new ComponentName(serviceInfo.applicationInfo.packageName,
                        serviceInfo.name);
                if (found != null) {
                    throw new IllegalStateException("Multiple system services handle " + service
                            + ": " + found + ", " + componentName);
                }
                found = componentName;
            }
            return found;
        }
        return null;
    }

    /**
     * Clears the bound flag and the proxy whether or not a binding existed. Android's
     * unbindService throws IllegalArgumentException for a connection that is not registered, and
     * this method does not catch it.
     */
    public static boolean unBind(Context context){
        Intent localIntent = new Intent(IBluetooth.class.getName());
        if (mConnection != null) {

            context.unbindService(mConnection);
            m2IsBound = false;
            ibta2 = null;
        }
        return true;
    }

    /**
     * Drops any existing binding first so mConnection is not bound twice. Binding with flags 0
     * means the system will not create the service, and the method returns false when no system
     * service was found or bindService refused.
     */
    public static boolean doBind1(Context context) {
        if (m2IsBound) {
            unBind(context);
        }
        Intent localIntent = new Intent(IBluetooth.class.getName());
        final ComponentName componentName = resolveSystemService(localIntent,context.getPackageManager(), 0);
        localIntent.setComponent(componentName);
        if ( componentName != null && context.bindService(localIntent, mConnection,0)) {
            Log.e(TAG,"completed binding");
            return true;
        } else {
            Log.e(TAG, "Could not bind to Bluetooth A2DP Service with " + localIntent);
            return false;
        }
    }


    public static void getIBluetoothA2dp(Context context) {
        appContext = context;
        doBind1(context);
    }

    private static void sendIntent() {
        Log.e(TAG,"Sending intent 1");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Bt_iadl.filter_1_string);
        appContext.sendBroadcast(sendIntent);
        Log.e(TAG,"Sending intent 2");
    }

    /**
     * Unlike unBind, a failing unbindService is caught and leaves m2IsBound true, and ibta2 is not
     * cleared here.
     */
    public static void doUnbindService(Context context) {
        if (m2IsBound) {
            try {
                context.unbindService(mConnection);
            } catch(Exception e) {
                e.printStackTrace();
                return;
            }
            m2IsBound = false;
        }
    }
}
