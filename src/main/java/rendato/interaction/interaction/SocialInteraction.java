/*
 * Abstract base for an interaction session that receives callbacks from Bluetooth A2DP, speech
 * recognition, speech synthesis, the robot link and audio playback. It declares the operations a
 * concrete subclass must supply: lifecycle, speech, audio, recognition, A2DP and robot data. It
 * holds the shared engine references but assigns none of them, so subclasses set them up.
 */
package rendato.interaction.interaction;

import android.app.Activity;

import com.boot.download.UserDetails;
import com.rendato.app_bluetooth.device.RobotCallback;
import com.rendato.connect2.A2DPCallback;
import com.rendato.connect2.A2DPManager;
import com.lansalix.audio.AudioCallback;
import com.lansalix.audio.AudioPlayer;
import com.lansalix.synthesis.SpeechSynthesisCallback;
import com.lansalix.synthesis.speechSynthesis;

import comm.rendato.app_bluetooth.comm.ApplicationLayer;

import recognizer.SpeechRecognizer;
import recognizer.SpeechRecognizerCallback;

public abstract class SocialInteraction implements A2DPCallback, SpeechRecognizerCallback,
											SpeechSynthesisCallback, RobotCallback, AudioCallback {

	public static String TAG= SocialInteraction.class.getSimpleName();
	public speechSynthesis synthesis=null;
	public SpeechRecognizer speechreco=null;
	/**
	 * Not assigned here. getStatus dereferences it, so it has to be set before that call or a
	 * NullPointerException follows.
	 */
	public ApplicationLayer binterface;
	protected Activity act;
	public AudioPlayer audio;
	A2DPManager manager;
	protected String params;
	int mode=0;

	public int getStatus() {
		return binterface.getBluetoothStatus();
	}
	
	public Activity getActivity() {
		return act;
	}

	abstract public void OnSpeechError();

	/**
	 * Empty defaults for the recognizer progress callbacks; a subclass overrides only the ones it
	 * reacts to.
	 */
	@Override
	public void partialSpeech(int partialFrames, int full) {
	}

	@Override
	public void speechStarted() {
	}

	@Override
	public void speechEnd() {
	}

	public void run() { 	}

	/**
	 * Runs the subclass's shutdown through doEnd and drops its int result.
	 */
	public void end() {
		doEnd();
	}

	abstract public void setOfflineMode(boolean value);
	abstract public boolean getInteractionMode();
	abstract public void setInteractionMode(boolean value);
	abstract public void SendData(byte []data,boolean speak);
	abstract public void setParams(Activity a,String param);
	/**
	 * doInit, doProcess and doEnd return int codes whose meaning each subclass defines. In this
	 * class only doEnd is called, from end().
	 */
	abstract public int doInit();
	abstract public int doProcess();
	abstract public int doEnd();
	abstract public void startTutorial1();
	abstract public void setResponse(String response);
	abstract public void initSynthesis();
	abstract public void shutdownSynthesis();
	abstract public void speak(String s);
	abstract public void speak(final byte []data);
	abstract public void speak(final byte []data, final boolean isAttribution);
	abstract public void initAudio();
	abstract public void shutdownAudio();
	abstract public void audio(final byte []data);
	abstract public void audio(final String file);
	abstract public void initSpeechReco();
	abstract public void shutdownSpeechReco();
	abstract public void pauseSpeechReco();
	abstract public void stopSpeechReco();
	abstract public void runSpeechReco();
	abstract public void clientClose();
	abstract public void initSocialInteraction();
	abstract public void retryInternetConnection();
	abstract public void sendUpdatedLocation(String newLocation);
	abstract public void initA2DP(String address);
	abstract public void initA2DP(String address,int type);
	abstract public void startPopup(String message);
	abstract public void endPopup(String message);
	abstract public void disconnectA2DP( String address);
	abstract public void disconnectA2DP( String address,int type);
	abstract public void setUserData(UserDetails userDetails);
	abstract public void findRobots();

	abstract public void setBluetooth(boolean bluetooth);
	abstract public void resetPendingBluetoothACKs();
	abstract public void startGraph(String data);
	abstract public void delay_start(int delay);
	abstract public void start_expression();
	abstract public void  delay_stop();
	abstract public void delay(byte[] data);
}
