/*
 * The app's start (README): launches MainActivity_SpeechSythesis under Robolectric as Android
 * would, then plays a short part of what Unity does, printing each event Unity would receive.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.os.Looper;

import com.rendato.miko_blockly.MainActivity_SpeechSythesis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import rendato.acattsandroidsdkdemo.AndroidUnityInterface;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity_SpeechSythesis act = PhoneHost.launch();
        AndroidUnityInterface ui = AndroidUnityInterface.getInstance();
        System.out.println("[App] started: " + act.getClass().getSimpleName() + ", Unity bridge wired to " + ui.act);

        // Unity's part: ask for the robots this phone knows.
        ui.socialInteraction.findRobots();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
