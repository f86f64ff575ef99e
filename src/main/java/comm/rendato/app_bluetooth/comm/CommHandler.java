/*
 * Passes each Message to an optional callback, and falls back to this class's own logging
 * handleMessage when that callback returns false.
 */
package comm.rendato.app_bluetooth.comm;

import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.handler.Message;

public class CommHandler {
  private static final String TAG = "Handler";
  public void handleMessage(Message msg) {
    Log.e(TAG, "default handler");
  }
  public void dispatchMessage(Message msg) {
    // With no callback nothing runs, not even the default handleMessage.
    if (mCallback != null) {
      if (mCallback.handleMessage(msg)) {
        return;
      }
      handleMessage(msg);
    }
  }
  public interface Callback {
    public boolean handleMessage(Message msg);
  }
  final Callback mCallback;

  public CommHandler(Callback callback)
  {
    mCallback=callback;
  }

}
