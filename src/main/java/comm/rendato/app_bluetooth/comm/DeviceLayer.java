/*
 * Abstract base for a device connection. Subclasses supply adapter control, scanning, connecting,
 * streams and read threads. This class holds the shared constants, the connected and enabled
 * flags, an opaque context object and the callback that receives Message objects.
 */
package comm.rendato.app_bluetooth.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class DeviceLayer {

  // Message types
  public static final int MESSAGE_STATE_CHANGE = 1;

  /**
   * Message kinds and connection states share one integer space and overlap: READ_MESSAGE and
   * STATE_DISCONNECTED are both 2, MESSAGE_STATE_CHANGE and STATE_NONE are both 1, and BOT_MESSAGE
   * and MESSAGE_DEVICE_NAME are both 11. A value only has meaning in its context, as in
   * ApplicationLayer, where msg.what picks the kind and the state sits in the message object.
   */
  public static final int READ_MESSAGE = 2;
  public static final int STATE_SCANNING = 5;
  public static final int STATE_CONNECTED = 0;
  public static final int STATE_DISCONNECTED = 2;
  public static final int STATE_CONNECTING = 8;
  public static final int STATE_DISABLED = 9;
  public static final int STATE_RECONNECT = 6;
  public static final int BOT_MESSAGE = 11;
  public static final int STATE_ENABLED = 3;
  public static final int STOP_SCAN = 4;
  // Constants that indicate the current connection state
  public static final int STATE_NONE = 1;
  public static final int MESSAGE_DEVICE_NAME = 11;
  public static final int MESSAGE_NACK = 13;
  public static final String DEVICE_NAME = "device_name";
  protected static final String TAG = "DeviceLayer";
  public boolean connected;
  public boolean enabled;
  Object obj;
  public CommHandler.Callback callback;

  public DeviceLayer(Object obj) {

    this.obj = obj;
  }

  /**
   * Replaces any earlier callback, so only one receiver is held.
   */
  public void setCallback(CommHandler.Callback cbk) {
    callback = cbk;
  }

  public abstract void setMode(int mode);

  public abstract boolean startReadThread();

  public abstract void stopReadThread();

  public abstract void stopConnectThread();

  public abstract void reConnect();

  public abstract byte[] read(int size);

  public abstract byte[] readBuffer(int size);

  public abstract int getInputStreamAvailable();

  public abstract boolean isScanning();



  public abstract OutputStream getOuts();

  public abstract void scanDevices();

  public abstract int write(byte[] data);

  public abstract InputStream getIns();

  public abstract boolean isOn();

  public abstract void unpairDevice();

  public abstract boolean isConnected();



  public abstract ArrayList<String> getDevices();

  public abstract boolean startConnectThread(String connectionType);

  public abstract boolean enable();

  public abstract boolean connect(String address);

  public abstract void disable();

  public abstract void stopScan();

  public abstract int getMode();

  public abstract void toggleOffAdaptor();

}
