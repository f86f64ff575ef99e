/*
 * STAND-IN for the phone's Bluetooth audio, the part of Android that Robolectric leaves out: the
 * A2DP profile service behind the proxy (BluetoothA2dp's hidden connect/disconnect bring a
 * speaker's link up or down), the system Bluetooth service that apps find by its IBluetooth
 * action, and the app's services, started and bound as Android runs them.
 * Tests that use it install its shadows: @Config(shadows = {PhoneA2dp.Profile.class, PhoneA2dp.Adapter.class}).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public class PhoneA2dp {

    /** Addresses of speakers that are switched off: a connect request to them never comes up. */
    public static final Set<String> switchedOff = new HashSet<>();

    /** Set when Android refuses the app the hidden connect (its Bluetooth rights): connect throws. */
    public static boolean connectRefused;

    /** Set when Android refuses the app's enable(), as for an app that targets Android 13+: Bluetooth stays as it is. */
    public static boolean enableRefused;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** The A2DP profile proxy that every client of the phone gets. */
    public final BluetoothA2dp proxy;

    /** Bluetooth on, the A2DP profile and the system Bluetooth service ready. */
    public PhoneA2dp() {
        switchedOff.clear();
        connectRefused = false;
        enableRefused = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        proxy = ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, proxy);

        // Since Android 4.2 the service manager has no "bluetooth" entry: the Bluetooth app's
        // adapter service, a system service, answers the IBluetooth action.
        ShadowServiceManager.setServiceAvailability(Context.BLUETOOTH_SERVICE, false);
        ComponentName adapterService = new ComponentName("com.android.bluetooth", "com.android.bluetooth.btservice.AdapterService");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = adapterService.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg.packageName;
        service.name = adapterService.getClassName();
        service.applicationInfo = pkg.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(adapterService, new IntentFilter("android.bluetooth.IBluetooth"));
        // The bind succeeds, but the binder handed back is a bare Binder with no IBluetooth
        // methods behind it, unlike the real adapter service's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("android.bluetooth.IBluetooth").setComponent(adapterService), adapterService, new Binder());
    }

    /** Creates the app's service cls and hands its binder to the app's bindService, as Android does when the app binds it. */
    public void bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
        running.put(intent.getComponent(), c);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), c.get().onBind(intent));
    }

    /**
     * Runs the phone's main thread until done holds or ms have passed: its posted work, and each
     * service of the app that was started, created when it is not running, then given the start
     * command. A service that stopped itself is destroyed, so the next start creates it again.
     */
    public boolean run(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            // Robolectric only records startService intents. Here each one for this app becomes
            // onCreate, the first time only, and then onStartCommand with a fresh start id (1, 2,
            // 3 and so on), which Android would do on its own.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName name = intent.getComponent();
                if (name == null || !name.getPackageName().equals(app.getPackageName())) {
                    continue; // Robolectric lists binds here too: another app's service runs already
                }
                ServiceController<? extends Service> c = running.get(name);
                if (c == null) {
                    c = Robolectric.buildService(ReflectionHelpers.loadClass(app.getClassLoader(), name.getClassName()).asSubclass(Service.class), intent).create();
                    running.put(name, c);
                }
                c.withIntent(intent).startCommand(0, ++startId);
            }
            running.values().removeIf(c -> {
                if (!shadowOf(c.get()).isStoppedBySelf()) {
                    return false;
                }
                c.destroy();
                return true;
            });
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Android's A2DP profile service: a speaker that is switched on connects at once. */
    @Implements(BluetoothA2dp.class)
    public static class Profile extends ShadowBluetoothA2dp {

        @Implementation
        protected boolean connect(BluetoothDevice device) {
            if (connectRefused) {
                throw new SecurityException("Need BLUETOOTH_PRIVILEGED permission");
            }
            if (!switchedOff.contains(device.getAddress())) {
                // The state changes at once, inside the call, without the connecting state that
                // Android's asynchronous connect passes through first.
                setState(device, BluetoothProfile.STATE_CONNECTED);
            }
            return true;
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            setState(device, BluetoothProfile.STATE_DISCONNECTED);
            return true;
        }

        /** The device's state, and the adapter's A2DP state: connected while any device is. */
        private void setState(BluetoothDevice device, int state) {
            addDevice(device, state);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP,
                    getConnectedDevices().isEmpty() ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED);
        }
    }

    /**
     * Closing one client's proxy leaves the profile to the next client, as on Android; the proxy
     * reaches its listener on the main thread.
     */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {

        @Implementation
        protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
            // Returns true before the listener hears anything. The listener is called only when
            // the main looper is idled, for example by run or idleFor.
            new Handler(Looper.getMainLooper()).post(() -> super.getProfileProxy(context, listener, profile));
            return true;
        }

        @Implementation
        protected boolean enable() {
            return !enableRefused && super.enable();
        }

        @Implementation
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
        }
    }
}
