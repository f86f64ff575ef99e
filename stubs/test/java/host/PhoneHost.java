/*
 * STAND-IN for the phone: what Android itself would give the app, set up on Robolectric's
 * host (its networks named as Android names them, the notification provider), then the app launched as Android launches it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.rendato.miko_blockly.MainActivity_SpeechSythesis;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class PhoneHost {

    /** Launches the app's activity and runs its start-up until the Unity bridge is wired. */
    public static MainActivity_SpeechSythesis launch() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's networks carry no type names; Android's are "WIFI" and "MOBILE".
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }

        Notifications.install();

        MainActivity_SpeechSythesis act = Robolectric.buildActivity(MainActivity_SpeechSythesis.class).setup().get();
        // After setup only 50 ms of main-looper time runs here; work the activity posts later
        // waits until the caller idles the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return act;
    }
}
